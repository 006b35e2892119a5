package landavio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;

import landavio.ContainerElement;
import landavio.Log;
import landavio.StringElement;
import landavio.UnexpectedJavaException;

/**
 * Logging utility which contains catalogs of log messages.
 * This centralized method of accessing messages is intended to support the
 * standardization of logging and output.
 * 
 * When initialized, the Catalog Manager will find all catalog files and
 * create these catalogs for future usage.
 * 
 * Catalog files are named XXX.cat and are located by default in a directory
 * named "messages".  The location may be overridden with the
 * landavio.catalog.messageDir property.
 * 
 * Catalog files begin with one line which is the catalog name.  Blank lines
 * and lines starting with '#' before it are skipped.
 * 
 * The next several lines are message lines.  See CatalogEntry.addMessage()
 * for the format: number;screen text;log text.  Message numbers and message
 * text can be any valid java String.  Parameter substitution can be done via
 * %0, %1, %2....%9 (where avail.)
 * 
 * For example, a valid catalog might be:
 * 
 * foobar
 * 100;error; Remember when %1 ate some %0?
 * 101;error; %1 shouldn't have eaten %0.
 * 102;debug; foo bar dude man.
 * 
 * and send it to Catalog.getLogMessage("foobar", 100, {"bologna", "the cat"}) with
 * parameter 0 being bologna and parameter 1 being the cat.
 * 
 * Would result in:  Remember when the cat ate some bologna?
 * 
 * The use of '%' and ';' characters can be achieved by preceeding the
 * character by '%', ie '%%' will get a '%' and '%;' will get a ';'.
 */

public class Catalog {
	/**
	 * Name of the properties passed into the Catalog.
	 */
	public static final String LOCATION_ARG = "landavio.catalog.messageDir";
	/**
	 * Values are read with Boolean.valueOf, so anything but "true" (any case) means false.
	 */
	public static final String LOG_PREPEND_NAME = "landavio.catalog.logPrependName";
	public static final String SCREEN_PREPEND_NAME = "landavio.catalog.screenPrependName";
	public static final String LOG_PREPEND_NUMBER = "landavio.catalog.logPrependNumber";
	public static final String SCREEN_PREPEND_NUMBER = "landavio.catalog.screenPrependNumber";
	
	/**
	 * Name of the default location where the Catalog will look for catalogs.
	 */
	public static final String DEFAULT_LOCATION = "messages";
	
	/**
	 * Name of the container name that goes with the MessageCatalog
	 */
	public static final String CONTAINER_NAME = "MessageCatalog";
	/**
	 * The following is the default status for the various prepend properties.
	 * Currently, the default for all is false.
	 */
	public static final boolean DEFAULT_LOG_PREPEND_NAME = false;
	public static final boolean DEFAULT_SCREEN_PREPEND_NAME = false;
	public static final boolean DEFAULT_LOG_PREPEND_NUMBER = false;
	public static final boolean DEFAULT_SCREEN_PREPEND_NUMBER = false;
	
	/**
	 * Do we prepend the catalog name for the particular messages type?
	 */
	static boolean logPrependName = DEFAULT_LOG_PREPEND_NAME;
	/**
	 * Static, so every Catalog shares these flags and the latest init decides them.
	 */
	static boolean screenPrependName = DEFAULT_SCREEN_PREPEND_NAME;
	
	/**
	 * Do we prepend the message number for the particular messages type?
	 */
	static boolean logPrependNumber = DEFAULT_LOG_PREPEND_NUMBER;
	static boolean screenPrependNumber = DEFAULT_SCREEN_PREPEND_NUMBER;
	
	/**
	 * Shared by all Catalog instances and created on first add. A catalog with the same name
	 * replaces the earlier one.
	 */
	private static Hashtable catalogEntries = null;
	
	/**
	 * SCREEN is a constant used to get the screen message.
	 * LOG is a constant used to get the log message.
	 */
	public static int SCREEN = 0;
	/**
	 * Index into each message's two-element text array; CatalogEntry.getMessage rejects values
	 * outside 0..MAX_INDEX.
	 */
	public static int LOG = 1;
	public static int MAX_INDEX = 1;
	
	/**
	 * Used to hold an instance of this Catalog.
	 */
	public static Catalog theOne = null;

	/**
	 * Logging system to be used for our own internal logging.
	 * Because the Catalog logs other things, it's not proper to get the
	 * messages from the Catalog, since Catalog is already busy :-)
	 */
	public static Log m_log = null;
	
	/**
	 * The following is a standard SimpleDateFormat to log a date and colon,
	 * ie:  fecha:Mensaje....
	 * Tue Oct 02 17:30:36 CDT 2001:Mensaje....
	 * 
	 * Note the ease of locating this date via the colon character.
	 */
	public static final DateFormat sdf = 
		new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy:");

	/**
	 * Flag to determine whether or not we've been initialized or not.
	 */
	private static boolean initialized = false;
	
	/**
	 * Create a Catalog.
	 */
	public Catalog()
		throws Exception
	{
		this((java.util.Properties)null);
	}

	/**
	 * Create a Catalog with a properties list.
	 */
	public Catalog(Properties properties)
		throws Exception
	{
			init(properties);
	}
	
	/**
	 * Create a catalog and register its properties under the given parent.
	 */
	public Catalog(ContainerElement parent, Log log)
		throws Exception
	{
		// Set before init so messages logged during loading are recorded. The other constructors
		// leave m_log as it was.
		m_log = log;
		
		ContainerElement ourRoot =
			new ContainerElement(CONTAINER_NAME, "The Message Catalog properties");
		
		StringElement location = new StringElement(ourRoot, "MessageDir", 
				"The location of message catalogs", DEFAULT_LOCATION);
		// These elements default to "true", unlike the static DEFAULT_ values, so this constructor
		// prepends names and numbers unless configured otherwise.
		StringElement logName = new StringElement(ourRoot, "LogPrependName", 
				"Whether or not to prepend catalog name for log messages", "true");

		StringElement logNumber = new StringElement(ourRoot, "LogPrependNumber", 
				"Whether or not to prepend message number for log messages", "true");

		StringElement screenName = new StringElement(ourRoot, "ScreenPrependName", 
				"Whether or not to prepend catalog name for screen messages", "true");
		
		StringElement screenNumber = new StringElement(ourRoot, "ScreenPrependNumber", 
				"Whether or not to prepend message number for screen messages", "true");
		
		parent.addChild(ourRoot);
		
		Properties props = new Properties();
		props.put(LOCATION_ARG, location.getValue());
		props.put(LOG_PREPEND_NAME, logName.getValue());
		props.put(SCREEN_PREPEND_NAME, screenName.getValue());
		props.put(LOG_PREPEND_NUMBER, logNumber.getValue());
		props.put(SCREEN_PREPEND_NUMBER, screenNumber.getValue());
		
		init(props);

	}
	
	public void init(Properties properties)
		throws Exception
	{
		// Set before any check, so even an init that finds no directory becomes theOne.
		theOne = this;
		
		String messagesDir = null;
		String val = null;
		
		if(properties == null)
		{
			properties = new Properties();
		}
		messagesDir = properties.getProperty(LOCATION_ARG);
		if(messagesDir == null)
		{
			messagesDir = DEFAULT_LOCATION;
		}
		
		val = properties.getProperty(LOG_PREPEND_NAME);
		// Only properties present change a flag; absent ones keep their previous value rather than
		// returning to the defaults.
		if (val != null)
			logPrependName = Boolean.valueOf(val).booleanValue();
		val = properties.getProperty(SCREEN_PREPEND_NAME);
		if (val != null)
			screenPrependName = Boolean.valueOf(val).booleanValue();
		val = properties.getProperty(LOG_PREPEND_NUMBER);
		if (val != null)
			logPrependNumber = Boolean.valueOf(val).booleanValue();
		val = properties.getProperty(SCREEN_PREPEND_NUMBER);
		if (val != null)
			screenPrependNumber = Boolean.valueOf(val).booleanValue();

		File catalogDir = null;
		String[] catalogFiles = null;

		try
		{
			catalogDir = new File(messagesDir);
			// With no directory, initialized stays false and every getMessage returns "No
			// Message". Catalogs from an earlier init are kept.
			if (!catalogDir.isDirectory())
			{
				error("Catalog manager cannot find messages directory " + messagesDir);
				initialized = false;
				return;
			}
			catalogFiles = catalogDir.list(new CatFilter());
		}
		catch (Exception e)
		{
			error("Catalog manager unable to get list of message files in directory " + 
					messagesDir + ".  Message is " + e.getMessage());
		}
		// Reached when listing failed. The manager still counts as initialized, so lookups return
		// "not found" text.
		if (catalogFiles == null)
		{
			initialized = true;
			error("Catalog manager initialized with no message catalogs");
			return;
		}
		
		BufferedReader in = null;
		String catName = null;
		String msg = null;
		String fName = null;
		CatalogEntry entry = null;
		
		for (int i=0; i < catalogFiles.length; i++)
		{
			fName = messagesDir + "/" + catalogFiles[i];
			info("Catalog manager Processing " + fName);
			try
			{
				in = new BufferedReader(new FileReader(fName));
				catName = in.readLine();
				if (catName != null)
				{
					catName = catName.trim();
					// Skips blank and '#' lines before the catalog name. A file with nothing else
					// ends with catName null.
					while (catName.length() == 0 || catName.startsWith("#"))
					{
						catName = in.readLine();
						if (catName == null)
						{
							error("Catalog manager unable to process catalog " + fName + 
									" because it contained no data.");
							break;
						}
						catName = catName.trim();
					}
					if (catName == null)
					{
						error("Catalog manager unable to process catalog " + fName + 
								" because it contained no data.");
						// After the break above this reports the same error a second time, then
						// skips the file.
						continue;
					}
					entry = new CatalogEntry(catName);
					msg = in.readLine();
					while (msg != null)
					{
						msg = msg.trim();
						// Blank lines reach addMessage, which ignores them.
						if (!msg.startsWith("#"))
							entry.addMessage(msg);
						msg = in.readLine();
					}
					// Registered even if it holds no messages, and even if its name matches an
					// earlier file.
					addCatalogEntry(entry);
					info("Catalog manager added catalog named " + catName + ".");
				}
				else
				{
					error("Catalog manager unable to process catalog " + fName + 
							" because it contained no data.");
				}
			}
			catch (Exception e)
			{
				error("Catalog manager unable to process catalog " + fName + 
					  ".  Message is " + e.getMessage());
			}
			finally
			{
				if (in != null)
				{
					try { in.close(); } catch (Exception e) { }
					in = null;
				}
			}
		}
		// True even if some files failed; those catalogs are simply absent.
		initialized = true;
	}
	
	public static void addCatalogEntry(CatalogEntry catalogEntry)
	{
		if (catalogEntries == null)
			catalogEntries = new Hashtable();
		String name = catalogEntry.getName();
		catalogEntries.put(name, catalogEntry);
	}

	public static CatalogEntry getCatalogEntry(String name)
	{
		if (catalogEntries == null)
			return null;
		return (CatalogEntry)catalogEntries.get(name);
	}
	
	public static String getScreenMessage(String catalogName, int messageNumber)
	{
		return Catalog.getMessage(catalogName, String.valueOf(messageNumber), Catalog.SCREEN, null);
	}
	public static String getLogMessage(String catalogName, int messageNumber)
	{
		return Catalog.getMessage(catalogName, String.valueOf(messageNumber), Catalog.LOG, null);
	}
	public static String getScreenMessage(String catalogName, String messageNumber)
	{
		return Catalog.getMessage(catalogName, messageNumber, Catalog.SCREEN, null);
	}
	public static String getLogMessage(String catalogName, String messageNumber)
	{
		return Catalog.getMessage(catalogName, messageNumber, Catalog.LOG, null);
	}
	
	public static String getScreenMessage(String catalogName, int messageNumber, String[] params)
	{
		return Catalog.getMessage(catalogName, String.valueOf(messageNumber), Catalog.SCREEN, params);
	}
	public static String getLogMessage(String catalogName, int messageNumber, String[] params)
	{
		return Catalog.getMessage(catalogName, String.valueOf(messageNumber), Catalog.LOG, params);
	}
	public static String getScreenMessage(String catalogName, String messageNumber, String[] params)
	{
		return Catalog.getMessage(catalogName, messageNumber, Catalog.SCREEN, params);
	}
	public static String getLogMessage(String catalogName, String messageNumber, String[] params)
	{
		return Catalog.getMessage(catalogName, messageNumber, Catalog.LOG, params);
	}
		
	/**
	 * Never returns null; failures come back as readable text. With both flags on, a log line
	 * reads "(foobar [100]): text". With only the number flag it reads " [100]text".
	 */
	public static String getMessage(String catalogName, String messageNumber, int display, String[] params)
	{		
		String msg = null;

		if (!initialized)
		{
			error("Catalog manager not initialized.");
			return "No Message";
		}
		
		CatalogEntry entry = Catalog.getCatalogEntry(catalogName);
		if (entry == null)
			return "No Message - Catalog [" + catalogName + "] not found";

		msg = entry.getMessage(messageNumber, display, params);
		// Not-found text is returned without any prefix.
		if (msg == null)
			msg = "No Message - Message [" + messageNumber + "] not found";
		else if (display == Catalog.LOG)
		{
			// A display other than SCREEN or LOG makes CatalogEntry return "", which is returned
			// unprefixed.
			String prepend = new String();
			if (logPrependName)
			{
				prepend = "(" + catalogName;
			}
			if (logPrependNumber)
			{
				prepend = prepend + " [" + messageNumber + "]";
			}
			if (logPrependName)
			{
				prepend = prepend + "): ";
			}
			msg = prepend + msg;
		}
		else if (display == Catalog.SCREEN)
		{
			String prepend = "";
			if (screenPrependName)
			{
				prepend = "(" + catalogName;
			}
			if (screenPrependNumber)
			{
				prepend = prepend + " [" + messageNumber + "]";
			}
			if (screenPrependName)
			{
				prepend = prepend + "): ";
			}			
			msg = prepend + msg;
		}
		return msg;
	}
	/**
	 * The log helpers do nothing until a Log is supplied.
	 */
	private static void debug(String msg)
	{
		if (m_log != null)
			m_log.debug(msg);
	}
	private static void info(String msg)
	{
		if (m_log != null)
			m_log.info(msg);
	}
	private static void warning(String msg)
	{
		if (m_log != null)
			m_log.warning(new UnexpectedJavaException(new Exception(msg)));
	}
	private static void error(String msg)
	{
		if (m_log != null)
			m_log.error(new UnexpectedJavaException(new Exception(msg)));
	}
	class CatFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			// Case-sensitive: "x.CAT" is not loaded.
			if (name.endsWith(".cat"))
				return true;
			return false;
		}
	}
}
