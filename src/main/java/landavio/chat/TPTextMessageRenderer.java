/*
 * Renders a plain text message as the bold user header followed by its text, with no
 * substitutions. An incomplete message is appended in gray and its range is stored in a
 * TextRenderInfo set as the message's user object. When the completed message arrives, that range
 * is removed and redrawn at the same offset in the real color, without adding a second newline.
 */
package landavio.chat;

import java.awt.Color;

import javax.swing.text.BadLocationException;

/**
 * Renders text messages in text panes
 */
 
public class TPTextMessageRenderer
	extends TPMessageRendererBase
{
	/**
	 * Constructor
	 */
	 
	public TPTextMessageRenderer(ChatTextPane tp)	{
		super(tp);
	}
	
	/**
	 * Draws the message in the text pane
	 */
	
	public int render(MessageBase msgBase, Color color)
	{
		TextMessage msg = (TextMessage)msgBase;
		TextRenderInfo info = (TextRenderInfo)msg.getUserObject();
		boolean needsLineTermination = false;		
		int beginPos, nextPos;
		
		try	{
			// Is this an update with no text to be added?
			
			if ( msg.isComplete() && (info != null) )	{
				// The stored range is replaced in place, even if later messages were appended
				// after it.
				beginPos = info.m_beginPos;
				m_document.remove(beginPos, info.m_endPos-info.m_beginPos);
				msg.setUserObject(null);
			}
			else	{
				needsLineTermination = true;
				beginPos = m_document.getLength();
				// Only incomplete messages record a range. A message that arrives complete is
				// simply appended.
				if ( !msg.isComplete() )	{
					color = Color.gray;
					info = new TextRenderInfo();
					info.m_beginPos = beginPos;
					msg.setUserObject(info);
				}
			}
			
			nextPos = beginPos + super.render(msgBase, color, beginPos);
			nextPos += renderText(msg.getText(), color, nextPos);
				
			if ( !msg.isComplete() )	{
				// The end offset excludes the newline added next, so a later removal keeps the
				// line break.
				info.m_endPos = nextPos;
			}
			
			if ( needsLineTermination )	{
				terminateLine();
			}
		}
		catch ( BadLocationException ble )	{
			ble.printStackTrace();
			return 0;
		}
		
		// Example: "Name: " (6 characters) plus "hello" (5) returns 11; the newline is not
		// counted.
		return nextPos - beginPos;
	}
	
	class TextRenderInfo
	{
		public int m_beginPos;
		public int m_endPos;
		
		public String toString()	{
			return "Info: beg: " + m_beginPos + "  end: " + m_endPos;
		}
	}
}
