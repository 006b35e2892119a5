package landavio.chat;

import landavio.im.Turn;

/**
 * Renders sign messages in text panes
 */

public class TPSignMessageRenderer
	extends TPLinkMessageRenderer
{
	/**
	 * Constructor
	 */
	 
	public TPSignMessageRenderer(ChatTextPane tp)	{
		super(tp);
	}
	
	/**
	 * Returns the text used in the link button
	 */
	
	protected String getButtonText(Turn turn, MessageBase msg)
	{
		SignMessage sm = (SignMessage)msg;		
		// Maps the sign type codes to status labels. An unknown code yields null button text.
		switch ( sm.getType() )	{
			case 0: 
				return "Hasn't signed yet";
			case 1: 
				return "Signature Requested";
			case 2: 
				return "Has Signed";
			case 3: 
				return "Declined to Sign";
			case 4:
				return "Quit left without signing";			
			case 5:
				return "Signature Invalid";			
			default:
				return null;
		}
	}
	
	/**
	 * Returns the path of the icon to be rendered in the link
	 */
	
	protected String getButtonIconPath()	{
		return "images/signature.gif";
	}
	
	/**
	 * Returns the tooltip text
	 */
	
	protected String getButtonTooltip()	{
		return "Click here to sign, or to check other signatures";
	}
}
