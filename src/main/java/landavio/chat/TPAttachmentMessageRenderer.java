package landavio.chat;

import landavio.im.Turn;

/**
 * Renders attachment messages in text panes
 */

public class TPAttachmentMessageRenderer
	extends TPLinkMessageRenderer
{
	/**
	 * Constructor
	 */
	 
	public TPAttachmentMessageRenderer(ChatTextPane tp)	{
		super(tp);
	}
	
	/**
	 * Returns the text used in the link button
	 */
	
	protected String getButtonText(Turn turn, MessageBase msg)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(turn.getFileName());
		sb.append(" (");
		// Uses decimal KB with integer division, floored at 1 so small files never show 0.
		// Example: 250 bytes gives 1 KB, and 25600 bytes gives 25 KB.
		int size = java.lang.Math.max(turn.getSize() / 1000, 1);
		sb.append(size);
		sb.append(" KB)");
		
		return sb.toString();		
	}
	
	/**
	 * Returns the path of the icon to be rendered in the link
	 */
	
	protected String getButtonIconPath()	{
		return "images/attach.gif";
	}
	
	/**
	 * Returns the tooltip text
	 */
	
	protected String getButtonTooltip()	{
		return "Click here to download file";
	}
}
