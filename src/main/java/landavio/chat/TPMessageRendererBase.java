package landavio.chat;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Base class for message renderers for text panes
 */

public class TPMessageRendererBase
{
	/**
	 * Name of the base style used by the chat text pane.
	 */

	public static String BASE_STYLE = "base";
	
	/**
	 * Default style for the text pane
	 */
	 
	protected Style m_defaultStyle;
	
	/**
	 * Base style
	 */
	 
	protected Style m_baseStyle;
	
	/**
	 * True if we should display a date with each message
	 */
	 
	protected boolean m_displayDate;
	
	/**
	 * Display the time using 24 hour time
	 */
	 
	protected static boolean s_useMilitaryTime;

	/**
	 * The text pane in which the message is to be rendered
	 */

	protected ChatTextPane m_textPane;

	/**
	 * The document of the text pane
	 */

	protected Document m_document;
		
	/**
	 * Constructor
	 */
	
	public TPMessageRendererBase(ChatTextPane tp)	{
		m_textPane = tp;
		// This is the shared default style. Changing its font size affects every style derived
		// from it, across all renderers.
		m_defaultStyle = 
			StyleContext.getDefaultStyleContext().getStyle
				(StyleContext.DEFAULT_STYLE);
		StyleConstants.setFontSize(m_defaultStyle, 14);
		
		// Create the main style
		
		m_baseStyle = tp.addStyle(BASE_STYLE, m_defaultStyle);
		
		m_document = tp.getDocument();
		
		m_displayDate = true;
	}
	
	/**
	 * The font size
	 */
	 
	public void setFontSize(int size)	{
		StyleConstants.setFontSize(m_defaultStyle, size);
	}
	
	/**
	 * Draws the message in the text pane
	 */
	
	protected int render(MessageBase mb, Color color)	{
		return render(mb, color, m_document.getLength());
	}
	
	/**
	 * Draws the message in the text pane
	 */
	
	protected int render(MessageBase mb, Color color, int position)
	{
		// Inserts the bold full name, then " (time): " or just ": ". Returns the characters
		// inserted. Example: "Ann" with dates off inserts "Ann: " and returns 5.
		try {
			StyleConstants.setForeground(m_baseStyle, color);
			
			// Put in bold the full name of the user

			String principal = mb.getUser().getFullName();
			int principalLength = principal.length();
			// Bold is switched on in the shared base style only for the name. It is switched off
			// again so later text is not bold.
			StyleConstants.setBold(m_baseStyle, true);
			m_document.insertString(position, principal, m_baseStyle);
			StyleConstants.setBold(m_baseStyle, false);

			// Put the message with the date if necessary

			StringBuffer sb = new StringBuffer();
			if ( m_displayDate )	{
				sb.append(" (");
				sb.append(formatTime(mb.getTime()));
				sb.append(")");
			}
			sb.append(": ");
			String text = sb.toString();	
			m_document.insertString(position+principalLength, text, m_baseStyle);
			
			return text.length() + principalLength;
		}
		catch ( BadLocationException ble )	{	
			ble.printStackTrace();			
			// Returns 0 on failure, and callers advance their positions by this value.
			return 0;
		}
	}
	
	public int renderText(String text, Color color)	{
		return renderText(text, color, m_document.getLength());
	}
	
	public void terminateLine()
	{
		try {
			// The newline always goes at the document end, so it must be called after the message
			// content.
			m_document.insertString(m_document.getLength(), "\n", m_baseStyle);
		}
		catch ( BadLocationException ble )	{	
			ble.printStackTrace();		
		}
	}
	
	public int renderText(String text, Color color, int position)
	{
		// Sets the color of the shared base style, so it also affects later inserts.
		StyleConstants.setForeground(m_baseStyle, color);
		
		try {	
			m_document.insertString(position, text, m_baseStyle);
		}
		catch ( BadLocationException ble )	{	
			ble.printStackTrace();		
		}
				
		// Returns the text length even when the insert failed.
		return text.length();
	}
	
	/**
	 * Controls 24 hour mode
	 */
	
	public static void setUseMilitaryTime(boolean enable)	{
		// Static, so the setting applies to every renderer.
		s_useMilitaryTime = enable;		
	}
	
	/**
	 * Controls 24 hour mode
	 */
	
	public static boolean getUseMilitaryTime()	{
		return s_useMilitaryTime;		
	}
	
	/**
	 * Formats the time from the calendar objact 
	 */
	
	public static String formatTime(Calendar cal)
	{
		int hourConst = s_useMilitaryTime ? Calendar.HOUR_OF_DAY : Calendar.HOUR;
		if ( s_useMilitaryTime )	{
			return String.format("%02d:%02d:%02d", cal.get(hourConst),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		}
		// Otherwise uses the default locale's time format.
		return DateFormat.getTimeInstance().format((cal.getTime()));
	}
	
	/**
	 * Enabled timestamping of messages
	 */
	
	public void setDateEnable(boolean enable)	{
		m_displayDate = enable;
	}
	
	/**
	 * True if timestamping is turned on
	 */
	 
	public boolean getEnableDate()	{
		return m_displayDate;
	}
}
