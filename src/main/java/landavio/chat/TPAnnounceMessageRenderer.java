/*
 * Appends an announcement as one black line of the form "<full name> <event> at <time>", with the
 * event chosen by the message's numeric type. Unknown types insert nothing and return 0; otherwise
 * the return value is the number of characters inserted.
 */
package landavio.chat;

import java.awt.Color;

/**
 * Renders announcement messages in text panes
 */
 
public class TPAnnounceMessageRenderer
	extends TPMessageRendererBase
{
	/**
	 * Constructor
	 */
	 
	public TPAnnounceMessageRenderer(ChatTextPane tp)	{
		super(tp);
	}
	
	/**
	 * Draws the announcement in the text pane
	 */
	
	public int render(MessageBase msgBase, Color color)
	{
		AnnounceMessage msg = (AnnounceMessage)msgBase;
		
		StringBuffer sb = new StringBuffer(msg.getUser().getFullName());
		
		sb.append(" ");
		
		String label;
		
		// For example, type 2 with 24-hour time on gives "Name left at 14:05:00\n".
		switch ( msg.getType() )	{
			case 1: 
				label = "joined at"; 
				break;
			case 2: 
				label = "left at"; 
				break;
			case 3: 
				label = "offline at"; 
				break;
			case 4: 
				label = "became disconnected at"; 
				break;
			default:	
				return 0;
		}
		
		sb.append(label);
		sb.append(" ");
		sb.append(formatTime(msg.getTime()));		
		sb.append("\n");
		
		// The color argument is ignored. renderText appends at the end of the document and returns
		// the full length, including the newline.
		return renderText(sb.toString(), Color.black);
	}
}
