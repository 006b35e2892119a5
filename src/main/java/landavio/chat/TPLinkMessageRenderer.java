/*
 * Serves as the base for renderers that draw a message as the user header followed by one inline
 * button. The subclass's three abstract methods supply the button's text, icon path and tooltip.
 * An incomplete message is appended with a gray, disabled button that has no tooltip, and its
 * range is stored in a RenderInfo set as the message's user object. A completed message that was
 * drawn before has that range removed and is redrawn in place with an enabled button in the
 * underlined end style. Buttons send their action and mouse events to the text pane.
 */
package landavio.chat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import landavio.im.Turn;

/**
 * Base class for message renderers that deal with attachment links
 */
 
public abstract class TPLinkMessageRenderer
	extends TPMessageRendererBase
{
	public static String ATT_BEGIN_STYLE = "attBeginIcon";
	public static String ATT_END_STYLE = "attEndIcon";

	/**
	 * Holds the button created by the most recent render call.
	 */
	protected JComponent m_iconButton;
	protected Style m_beginStyle;
	protected Style m_endStyle;

	public TPLinkMessageRenderer(ChatTextPane tp)
	{
		super(tp);
		
		// Create the styles

		m_beginStyle = tp.addStyle(ATT_BEGIN_STYLE, m_defaultStyle);
		m_endStyle = tp.addStyle(ATT_END_STYLE, m_defaultStyle);
		// Only the style used for completed messages is underlined.
		StyleConstants.setUnderline(m_endStyle, true);
	}

	/**
	 * Draws the message in the text pane
	 */
	
	public int render(MessageBase msg, Color color)
	{
		RenderInfo info = (RenderInfo)msg.getUserObject();
		boolean needsLineTermination = false;		
		int beginPos, nextPos;
		
		try	{
			// An enabled button is built first; the incomplete branch below replaces it with a
			// disabled one.
			m_iconButton = makeIconButton(msg.getTurn(), true, getButtonTooltip(), msg);
			m_iconButton.setForeground(color);				
			StyleConstants.setComponent(m_endStyle, m_iconButton);
			Style imageRenderStyle;
					
			// Is this an update with no text to be added?
			
			if ( msg.isComplete() && (info != null) )	{
				// The old provisional range is removed and redrawn from the same offset. Its
				// newline is still in the document, so no line termination is added.
				imageRenderStyle = m_endStyle;
				beginPos = info.m_beginPos;
				m_document.remove(beginPos, info.m_endPos - info.m_beginPos);
				msg.setUserObject(null);
			}
			else	{
				needsLineTermination = true;
				beginPos = m_document.getLength();
				if ( !msg.isComplete() )	{
					// An incomplete message gets a disabled, grayed button with an empty tooltip,
					// placed in the begin style.
					m_iconButton = makeIconButton(msg.getTurn(), false, "", msg);
					m_iconButton.setForeground(Color.gray);
					m_iconButton.setEnabled(false);
					StyleConstants.setComponent(m_beginStyle, m_iconButton);
					imageRenderStyle = m_beginStyle;
					color = Color.gray;
					info = new RenderInfo();
					info.m_beginPos = beginPos;
					msg.setUserObject(info);
				}
				else	{
					m_iconButton.setForeground(color);				
					imageRenderStyle = m_endStyle;
				}
			}
			
			nextPos = beginPos + super.render(msg, color, beginPos);
			// One space carries the button component through the chosen style, so the button takes
			// exactly one document position.
			m_document.insertString(nextPos, " ", imageRenderStyle);
			nextPos++;
							
			if ( !msg.isComplete() )	{
				// The end offset excludes the newline that terminateLine is about to append.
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

		// For example, a header of 20 characters plus the button's single position returns 21.
		return nextPos - beginPos;
	}
	
	/**
	 * Creates the icon rendered into the link button
	 */
	
	private ImageIcon createImageIcon(String path, boolean isComplete)	{
		// The resource is resolved relative to the package of the runtime subclass. When it is
		// absent, null is returned and the button is built without an icon.
		java.net.URL imgURL = getClass().getResource(getButtonIconPath());
		if ( imgURL != null )	{
			Image image = Toolkit.getDefaultToolkit().getImage(imgURL);
			if ( isComplete )	{
				return new ImageIcon(image);
			}
			else	{
				GrayFilter filter = new GrayFilter(false, 50); 
				return new ImageIcon(GrayFilter.createDisabledImage(image));
			}
		} 

		return null;
	}
	
	/**
	 * Creates a button that can be embedded in the output
	 */
	
	private JButton makeIconButton(Turn turn, boolean isComplete, String tip, MessageBase msg)
	{
		// The subclass supplies the text, and may return null.
		String buttonText = getButtonText(turn, msg);
		
		FileMessageButton button = 
			new FileMessageButton
				(buttonText, createImageIcon(getButtonIconPath(), isComplete), msg);
		// Both listeners are the text pane, which handles clicks and mouse events for every
		// attachment button.
		button.addActionListener(m_textPane);
		button.addMouseListener(m_textPane);
		button.setFocusPainted(false);
		button.setMargin(new Insets(0, 1, 0, 1));
		button.setToolTipText(tip);
		button.setHorizontalTextPosition(SwingConstants.RIGHT);
		button.setVerticalTextPosition(SwingConstants.CENTER);
		// This second margin call overrides the earlier one, so the button has zero insets and no
		// border.
		button.setMargin(new java.awt.Insets(0, 0, 0, 0));
		button.setBorder(null);
		Font newFont = 
			button.getFont().deriveFont
				((float)StyleConstants.getFontSize(m_defaultStyle));
		button.setFont(newFont);

		Graphics g = m_textPane.getGraphics();
		FontMetrics lm =  g.getFontMetrics();
		float ascent = lm.getAscent();
		float descent = lm.getDescent();
		g.dispose();
		// The ratio ascent/(ascent+descent) places the button's alignment point on the text
		// baseline; for example, 12 and 4 give 0.75.
		float percent = ascent / (ascent + descent);
		button.setAlignmentY(percent);
		
		return button;
	}
	
	/**
	 * Returns the text used in the link button
	 */
	
	protected abstract String getButtonText(Turn turn, MessageBase msg);
	
	/**
	 * Returns the path of the icon to be rendered in the link
	 */
	
	protected abstract String getButtonIconPath();
	
	/**
	 * Returns the tooltip text
	 */
	
	protected abstract String getButtonTooltip();

	/**
	 * Holds the document range of a provisional rendering, excluding its trailing newline.
	 */
	class RenderInfo
	{
		public int m_beginPos;
		public int m_endPos;
	}
}
