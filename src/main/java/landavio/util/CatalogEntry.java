package landavio.util;

import java.util.Date;
import java.util.Hashtable;

public class CatalogEntry {
	
	String name = null;
	Hashtable messages = null;
	/**
	 * Shared counter used for default names "CatalogEntry 0", "CatalogEntry 1", and so on.
	 */
	static int staticEntry = 0;
	
	public CatalogEntry()
	{
		this("CatalogEntry " + (staticEntry++));
	}
	
	public CatalogEntry(String name)
	{
		this.name = name;
		messages = new Hashtable();
	}

	/**
	 * Parses a catalog line of the form "number;screen text;log text".
	 * A ';' inside the text can be escaped as "%;".
	 */
	public void addMessage(String msg) 
	{
		msg = msg.trim();
		if (msg == null || msg.length() == 0)
			return;
		String screenText = new String();
		String logText = new String();
		String number = new String();
		int ind = msg.indexOf(";");
		// "123" alone gives empty screen and log text.
		if (ind == -1)
		{
			// The whole line is the message number; screen and log text
			// are empty.
			number = msg;
			String[] text = { "", "" };
			addMessage(number, text);
			return;
		}

		// if ind is at 0, we had the following:  ";...."
		// We don't want to have an empty message number, so make 
		// this an illegal parameter.
		if (ind == 0)
		{
			return;
		}
		
		// Message number is saved.
		number = msg.substring(0, ind).trim();
		// Now, ind points to the first ";" after the message number.
		
		// If the line does not have anything after the message number,
		// then it's just a default message a la:  "123;"
		if (ind + 1 == msg.length())
		{
			// No parameters were specified, so the message is empty.
			String[] text = { "", "" };
			addMessage(number, text);
			return;
		}

		// Get ready to start parsing, first point past the ';'
		ind++;

		// Keep track of the end of this parameter
		int screenEnd = 0;

		int screenStart = ind;

		// Find the ";" that ends the screen text.
		ind = msg.indexOf(";", screenStart);

		// No further ';' (or only a trailing one): the rest of the line is the
		// screen text and there is no log text.
		if (ind <= 0 || ind == msg.length() - 1)
		{
			// We were unable to find a ';" after the screen text.
			if (ind == msg.length() - 1)
				screenText = msg.substring(screenStart, ind).trim();
			else
				screenText = msg.substring(screenStart).trim();
			String[] text = { screenText, "" };
			addMessage(number, text);
			return;
		}
		
		// The ';' found might have been %-escaped.  If so, keep it as text and
		// search for the next one.
		char previous = msg.charAt(ind - 1);
		int subStart = screenStart;
		// "%;" keeps a literal ';'. Example: "1;a%;b;c" gives screen "a;b" and log "c".
		while (previous == '%')
		{
			screenText += msg.substring(subStart, ind - 1);
			screenText += msg.charAt(ind);
			subStart = ind + 1;
			ind = msg.indexOf(";", ind + 1);
			if (ind <= 0 || ind == msg.length() - 1)
			{
				// We were unable to find another ';" after the screen text.
				if (ind == msg.length() - 1)
				{
					// reached end of str
					screenText += msg.substring(subStart, ind);
				}
				else
				{
					screenText += msg.substring(subStart);
				}
				screenText = screenText.trim();
				String[] text = { screenText, "" };
				addMessage(number, text);
				return;
			}
			previous = msg.charAt(ind - 1);
		}
		
		screenEnd = ind;
		screenText += msg.substring(subStart, screenEnd).trim();
		screenText = screenText.trim();
		
		// Point past the ';' that ended the screen text.
		ind++;

		int logStart = ind;
		ind = msg.indexOf(";", logStart);

		// No further ';' (or only a trailing one): the rest of the line is the
		// log text.
		if (ind <= 0 || ind == msg.length() - 1)
		{
			logText = (ind == msg.length() - 1 ? msg.substring(logStart, ind) : msg.substring(logStart)).trim();
			String[] text = { screenText, logText };
			addMessage(number, text);
			return;
		}

		previous = msg.charAt(ind - 1);
		subStart = logStart;
		while (previous == '%')
		{
			logText += msg.substring(subStart, ind - 1);
			logText += msg.charAt(ind);
			subStart = ind + 1;
			ind = msg.indexOf(";", ind + 1);
			if (ind <= 0 || ind == msg.length() - 1)
			{
				// We were unable to find another ';" after the log text.
				logText += ind == msg.length() - 1 ? msg.substring(subStart, ind) : msg.substring(subStart);
				logText = logText.trim();
				String[] text = { screenText, logText };
				addMessage(number, text);
				return;
			}
			previous = msg.charAt(ind - 1);
		}

		// Anything after the ';' that ends the log text is ignored: "1;a;b;c" gives log "b".
		int logEnd = ind;
		logText += msg.substring(subStart, logEnd);
		logText = logText.trim();
		String[] text = { screenText, logText };
		addMessage(number, text);
		return;
	}
	
	public void addMessage(int number, String[] msg) 
	{
		addMessage(String.valueOf(number), msg);
	}
	public void addMessage(String number, String[] msg) 
	{
		// A repeated number replaces the earlier texts.
		messages.put(number, msg);
	}
	public String getScreenMessage(int number)
	{
		return getMessage(String.valueOf(number), Catalog.SCREEN, null);
	}
	public String getLogMessage(int number)
	{
		return getMessage(String.valueOf(number), Catalog.LOG, null);
	}
	public String getScreenMessage(String number)
	{
		return getMessage(number, Catalog.SCREEN, null);
	}
	public String getLogMessage(String number)
	{
		return getMessage(number, Catalog.LOG, null);
	}	
	public String getScreenMessage(int number, String[] params)
	{
		return getMessage(String.valueOf(number), Catalog.SCREEN, params);
	}
	public String getLogMessage(int number, String[] params)
	{
		return getMessage(String.valueOf(number), Catalog.LOG, params);
	}	
	public String getScreenMessage(String number, String[] params)
	{
		return getMessage(number, Catalog.SCREEN, params);
	}
	public String getLogMessage(String number, String[] params)
	{
		return getMessage(number, Catalog.LOG, params);
	}	
	/**
	 * Returns null for an unknown number; Catalog relies on that to build its not-found text.
	 * Substitutions: "%%" gives '%', "%D" the current date, and "%0" to "%9" the parameter at that
	 * index. "%10" gives parameter 1 followed by "0".
	 */
	public String getMessage(String number, int display, String[] params)
	{
		if (display < 0 || display > Catalog.MAX_INDEX)
			return "";
		String[] msgArr = (String[])messages.get(number);
		if (msgArr == null)
			return null;
		String msg = msgArr[display];
		StringBuffer ret = new StringBuffer();
		int ind = msg.indexOf('%');
		int currentInd = 0;
		char tag = 0;
		String insert = null;
		while (ind > -1)
		{
			ret.append(msg.substring(currentInd, ind));
			
			// tag points to the next character; a trailing '%' has none.
			tag = ind + 1 < msg.length() ? msg.charAt(ind + 1) : 0;
			
			// Check for input parameter.
			if (tag == '%')
			{
				insert = "%";
				ind += 2;
			}
			else if (tag == 'D')
			{
				insert = new Date().toString();
				ind += 2;
			}
			else if (!Character.isDigit(tag))
			{
				// Invalid parameter
				insert = "";
				// An unknown tag drops only the '%'; the character after it is copied as text.
				ind++;
			}
			else if (params == null)
			{
				insert = "<no paramaters specified (" + tag + ")>";
				ind += 2;
			}
			else
			{
				int num = -1;
				try
				{
					// tag is a digit here, so this parses to a single-digit index.
					num = Integer.parseInt(String.valueOf(tag));
				}
				catch (Exception e)
				{
					num = -1;
				}
				if (num < 0)
				{
					insert = "<Invalid message tag " + tag + ">";
					ind += 2;
				}
				else if (num > (params.length -1))
				{
					insert = "<paramater " + tag + " not specified>";
					ind += 2;
				}
				else
				{
					insert = params[num];
					ind += 2;
				}
			}
			
			ret.append(insert);
			currentInd = ind;
			ind = msg.indexOf('%', ind);
		}
		ret.append(msg.substring(currentInd));
		
		return ret.toString();
	}
	public String getName()
	{
		return name;
	}
}
