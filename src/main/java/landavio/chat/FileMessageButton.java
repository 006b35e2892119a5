package landavio.chat;

import javax.swing.ImageIcon;

/**
 * A link-style button placed in the chat text for a file or signature message. It keeps the
 * message it stands for, so the text pane can act on it when the button is clicked.
 */
public class FileMessageButton extends LinkButton
{
	private MessageBase m_message;

	/**
	 * The icon may be null.
	 */
	public FileMessageButton(String text, ImageIcon icon, MessageBase msg)
	{
		super(text);
		setIcon(icon);
		m_message = msg;
	}

	public MessageBase getMessage()
	{
		return m_message;
	}
}
