package landavio.chat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import javax.swing.JButton;

/**
 * A button drawn as a hyperlink: no border or fill, a hand cursor and underlined text.
 * getText returns the text it was made with, which in chat text is the URL itself.
 */
public class LinkButton extends JButton
{
	public LinkButton(String text)
	{
		super(text);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFont(getFont());
	}

	/**
	 * Every font given is underlined, so the deriveFont calls of the callers keep the look.
	 */
	public void setFont(Font font)
	{
		if (font != null)
		{
			Hashtable attr = new Hashtable();
			attr.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			font = font.deriveFont(attr);
		}
		super.setFont(font);
	}
}
