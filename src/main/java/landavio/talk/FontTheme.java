/*
 * Supplies the Alloy look and feel with fonts made from one family name and point size. It falls
 * back to a second name when the first is not installed. Each getter builds its font on the first
 * call and returns the same cached object afterwards.
 */
package landavio.talk;

import com.incors.plaf.alloy.AlloyFontTheme;

import java.awt.Font;

import javax.swing.plaf.FontUIResource;

/**
 * Alloy font theme that builds all of its fonts from one font name and size.
 *
 * @see com.incors.plaf.alloy.AlloyFontTheme
 *
 * Provides the following fonts:
 * controlTextFont, systemTextFont, menuTextFont, userTextFont,
 * windowTitleFont (bold), subTextFont (two points smaller)
 */
public class FontTheme implements AlloyFontTheme
{
	
	private FontUIResource controlTextFont;
	private FontUIResource systemTextFont;
	private FontUIResource menuTextFont;
	private FontUIResource userTextFont;
	private FontUIResource windowTitleFont;
	private FontUIResource subTextFont;
	
	private String fName;
	private int fSize;
	
	public FontTheme(String fontName, String fallbackFontName, int fontSize)
	{
		Font fCheck = new Font(fontName, Font.PLAIN, 10);
		// Java maps an unknown font name to the Dialog family. A Dialog result therefore means the
		// font is missing, unless Dialog itself was requested. So an absent name switches to
		// fallbackFontName, while "Dialog" is kept.
		if (!Font.DIALOG.equals(fCheck.getFamily()) || Font.DIALOG.equalsIgnoreCase(fontName))
		{
			fName = fontName;
		}
		else
		{
			fName = fallbackFontName;
		}
		fSize = fontSize;
	}
	
	public FontUIResource getControlTextFont() 
	{
		if (controlTextFont == null)
			controlTextFont = new FontUIResource(new Font(fName, Font.PLAIN, fSize));
		return controlTextFont;
	}
	
	public FontUIResource getSystemTextFont() 
	{
		if (systemTextFont == null)
			systemTextFont = new FontUIResource(new Font(fName, Font.PLAIN, fSize));
		return systemTextFont;
	}
	
	public FontUIResource getMenuTextFont() 
	{
		if (menuTextFont == null)
			menuTextFont = new FontUIResource(new Font(fName,Font.PLAIN, fSize));
		return menuTextFont;
	}
	
	public FontUIResource getUserTextFont() 
	{
		if (userTextFont == null)
			userTextFont = new FontUIResource(new Font(fName, Font.PLAIN, fSize));
		return userTextFont;
	}
	
	public FontUIResource getWindowTitleFont() 
	{
		if (windowTitleFont == null)
			windowTitleFont = new FontUIResource(new Font(fName, Font.BOLD, fSize));
		return windowTitleFont;
	}
	
	public FontUIResource getSubTextFont() 
	{
		// A size of 12 gives a 10-point sub-text font.
		if (subTextFont == null)
			subTextFont = new FontUIResource(new Font(fName, Font.PLAIN, fSize-2));
		return subTextFont;
	}
}
