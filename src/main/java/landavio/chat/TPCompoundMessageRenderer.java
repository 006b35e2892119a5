package landavio.chat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import landavio.talk.SSIMUtility;

/**
 * Renders compound messages in text panes
 */

public class TPCompoundMessageRenderer
	extends TPMessageRendererBase
	implements ActionListener
{
	/**
	 * Lookup matches whole tokens exactly, so a shortcut followed by punctuation, such as ":),"
	 * stays plain text. Several shortcuts share one image.
	 */
	private static SmileyData[] s_smilies =	{
		new SmileyData(":))", "biggrin.gif"), 
		new SmileyData(":-))", "biggrin.gif"), 
		new SmileyData(":-O)", "shocked.gif"), 
		new SmileyData(":-o)", "shocked.gif"), 
		new SmileyData(":)", "smile.gif"), 
		new SmileyData(":-)", "smile.gif"), 
		new SmileyData(":(", "sad.gif"), 
		new SmileyData(":-(", "sad.gif"), 
		new SmileyData(";)", "wink.gif"), 
		new SmileyData(";-)", "wink.gif"), 
		new SmileyData(":wave:", "wave.gif"), 
		new SmileyData(":huh:", "shocked.gif"), 
		new SmileyData(":mad:", "mad.gif"), 
		new SmileyData(":thumb:", "thumb.gif"), 
		new SmileyData(":rofl:", "roflmao.gif"), 
		new SmileyData(":shocked:", "shocked.gif"), 
		new SmileyData(":doh:", "doh.gif")
		};
		
	/**
	 * Maps each shortcut to its Smiley. Shortcuts whose images could not be loaded are absent, so
	 * they render as plain text.
	 */
	private Hashtable m_smilies;
	
	protected Style m_linkStyle;
	
	public static String LINK_STYLE = "link";

	/**
	 * Constructor
	 */
	 
	public TPCompoundMessageRenderer(ChatTextPane tp)
	{
		super(tp);
		
		// Create the styles

		m_linkStyle = tp.addStyle(LINK_STYLE, m_defaultStyle);
		m_smilies = new Hashtable();
		
		// Create the smiley styles
		
		for ( int i = 0; i < s_smilies.length; i++)	{
			SmileyData sd = s_smilies[i];
			// load returns false when either icon is missing, and that smiley is skipped silently.
			// An exception while creating its styles only prints the image name.
			if ( sd.load(getClass()) )	{
				try {
					Smiley smiley = new Smiley(sd, tp);
					m_smilies.put(sd.m_shortcut, smiley);
				}
				catch ( Exception e )	{
					System.out.println
						("Error reading smiley: " + sd.m_filename);
				}
			}
		}
	}
	
	/**
	 * Draws the message in the text pane
	 */
	
	public int render(MessageBase msgBase, Color color)
	{
		TextMessage msg = (TextMessage)msgBase;
		RenderInfo info = (RenderInfo)msg.getUserObject();
		boolean needsLineTermination = false;
		int beginPos, nextPos;
				
		try {
			// Is this an update with no text to be added?
			
			if ( msg.isComplete() && (info != null) )	{
				// A message that was first drawn as incomplete is redrawn in place: its old range
				// is removed and rendering restarts at the same offset, even if later messages
				// were appended after it. No newline is added here, because the one written after
				// the provisional text is still in the document.
				beginPos = info.m_beginPos;
				m_document.remove(beginPos, info.m_endPos-info.m_beginPos);
				msg.setUserObject(null);
			}
			else	{
				// Only incomplete messages get a RenderInfo. A message that arrives complete is
				// appended once and is never replaced later.
				needsLineTermination = true;
				beginPos = m_document.getLength();
				if ( !msg.isComplete() )	{
					color = Color.gray;
					info = new RenderInfo();
					info.m_beginPos = beginPos;
					msg.setUserObject(info);
				}
			}
			
			// super.render inserts the bold name and the optional time header at beginPos and
			// returns its length.
			nextPos = beginPos + super.render(msgBase, color, beginPos);
			String text = msg.getText();
			ArrayList renderList = parseMessage(info, text);
			// Each smiley and each link button adds exactly one document position.
			nextPos += 
				renderTextAndImages
					(renderList, color, nextPos, msg.isComplete());
				
			if ( !msg.isComplete() )	{
				// The end offset is taken before the newline is added, so removing the range later
				// keeps the line break.
				info.m_endPos = nextPos;
			}
			
			if ( needsLineTermination )	{
				// terminateLine appends at the document end. This is the same as nextPos, because
				// this branch always starts drawing at the end.
				terminateLine();
			}
		}
		catch ( BadLocationException ble )	{
			ble.printStackTrace();
			return 0;
		}
		
		// Example: a header "Name: " (6 characters) plus "hi :)" parsed as "hi", " " and a smiley
		// gives 6 + 2 + 1 + 1 = 10.
		return nextPos - beginPos;
	}
	
	/**
	 * Renders text and images in the text pane
	 */
	
	private int renderTextAndImages(ArrayList pieces, Color color, int beginPos, boolean enabled)
		throws BadLocationException
	{
		// Each piece is a String, a Smiley or a LinkButton, as produced by parseMessage.
		int nextPos = beginPos;
		Iterator it = pieces.iterator();
		while ( it.hasNext() )	{
			Object next = it.next();
			
			if ( next instanceof Smiley )	{
				Smiley smiley = (Smiley)next;
				// A single space carries the icon style, so the icon takes one document position.
				// The enabled flag picks either the colored icon or the grayed one.
				m_document.insertString(nextPos, " ", 
					enabled ? smiley.m_enabledStyle : smiley.m_disabledStyle);
				nextPos++;
			}
			else if ( next instanceof LinkButton )	{
				LinkButton lb = (LinkButton)next;
				lb.setForeground(enabled ? color : Color.gray);
				lb.setEnabled(enabled);
				// The shared link style gets this button as its component just before the insert,
				// so the space that is inserted carries this particular button.
				StyleConstants.setComponent(m_linkStyle, lb);
				m_document.insertString(nextPos, " ", m_linkStyle);
				nextPos++;
			}
			else	{
				nextPos += renderText((String)next, color, nextPos);
			}
		}
		
		return nextPos - beginPos;
	}
	
	/**
	 * Returns a smily with a given shortcut 
	 */
	
	private Smiley getSmiley(String str)	{
		return (Smiley)(m_smilies.get(str));
	}
	
	/**
	 * Parses the text of a message to substitute images and links for text
	 */
	
	private ArrayList parseMessage(RenderInfo info, String text)
	{
		ArrayList pieces = new ArrayList();
		
		// Text with neither ':' nor ';' skips tokenizing. Every URL contains ':', so link
		// detection still reaches the tokenizer branch.
		if ( (text.indexOf(':') == -1) && (text.indexOf(';') == -1) )	{
			pieces.add(text);
		}
		else	{
			int index = 0;
			// Returning the delimiters gives spaces and tabs back as their own tokens, so they are
			// reinserted unchanged. Each token has at least one character, so charAt(0) does not
			// throw. Newlines are not delimiters.
			StringTokenizer st = new StringTokenizer(text, " \t", true);
			while ( st.hasMoreTokens() )	{
				String tok = st.nextToken();		
				char firstChar = tok.charAt(0);
				
				// A token that starts with ':' or ';' but is not a known shortcut falls through as
				// text; only other tokens are checked for a URL.
				if ( (firstChar == ':') || (firstChar == ';') )	{
					Smiley smiley = getSmiley(tok);
					if ( smiley != null )	{
						pieces.add(smiley);
						continue;
					}
				}	
				else if ( tok.startsWith("http://") || 
					tok.startsWith("https://") )	{
					pieces.add(makeLinkButton(tok));
					continue;
				}
					
				pieces.add(tok);
			}		
		}

		return pieces;
	}
	
	/**
	 * Creates a link button
	 */
	
	private LinkButton makeLinkButton(String name)	{
			
		// The URL becomes the button text, which actionPerformed reads back to open it.
		LinkButton button = new LinkButton(name);

		button.addActionListener(this);
		button.setToolTipText("Open link in a browser window");
		
		Font newFont = 
			button.getFont().deriveFont
				((float)StyleConstants.getFontSize(m_defaultStyle));
		button.setFont(newFont);

		// The metrics come from the pane's graphics font, not from newFont. An ascent of 12 and a
		// descent of 4 give an alignment of 0.75, which lines the button up with the text
		// baseline.
		Graphics g = m_textPane.getGraphics();
		FontMetrics lm =  g.getFontMetrics();
		g.dispose();
		float ascent = lm.getAscent();
		float descent = lm.getDescent();
		float percent = ascent / (ascent + descent);
		button.setAlignmentY(percent);

		return button;
	}
	
	/**
	 * Holds the document range of a provisional rendering. The end offset excludes the trailing
	 * newline.
	 */
	class RenderInfo
	{
		public int m_beginPos;
		public int m_endPos;
		
		public RenderInfo()	{
		}
		
		public String toString()	{
			return "Info: beg: " + m_beginPos + "  end: " + m_endPos;
		}
	}
	
	/**
	 * Shared by all renderers through the static table. After the first successful load, isValid
	 * short-circuits, so each image is read only once.
	 */
	static class SmileyData
	{
		public String m_shortcut;
		public String m_filename;
		public ImageIcon m_enabledIcon;
		public ImageIcon m_disabledIcon;
		
		public SmileyData(String shortcut, String filename)	{
			m_shortcut = shortcut;
			m_filename = filename;
		}
		
		public boolean load(Class classref)	{
			if ( !isValid() )	{
				m_enabledIcon = 
					createImageIcon("images/" + m_filename, true, classref);
				m_disabledIcon = 
					createImageIcon("images/" + m_filename, false, classref);
			}
			
			return isValid();
		}
		
		public boolean isValid()	
		{
			return (m_enabledIcon != null) && (m_disabledIcon != null);
		}
	}
	
	/**
	 * Builds two styles named after the shortcut, each holding one icon and inheriting the default
	 * style.
	 */
	class Smiley
	{
		public String m_shortcut;
		public Style m_enabledStyle;
		public Style m_disabledStyle;
		
		public Smiley(SmileyData sd, ChatTextPane tp)
		{
			m_enabledStyle = 
				tp.addStyle(sd.m_shortcut + "_enabled", m_defaultStyle);		
			m_disabledStyle = 
				tp.addStyle(sd.m_shortcut + "_disabled", m_defaultStyle);

			StyleConstants.setIcon(m_enabledStyle, sd.m_enabledIcon);
			StyleConstants.setIcon(m_disabledStyle, sd.m_disabledIcon);
		}
	}
	
	/**
	 * Creates an icon to be used in a button or menu item
	 */
	
	private static ImageIcon createImageIcon
		(String path, boolean enabled, Class classref)
	{
		// Returns null when the resource is missing or loading throws; the caller then sees the
		// smiley as invalid. The path is resolved relative to the package of classref.
		ImageIcon result = null;
		
		try {
			java.net.URL imgURL = classref.getResource(path);
			if ( imgURL != null )	{
				Image image = Toolkit.getDefaultToolkit().getImage(imgURL);
				if ( enabled )	{
					result = new ImageIcon(image);
				}
				else	{
					GrayFilter filter = new GrayFilter(false, 50); 
					result = new ImageIcon(GrayFilter.createDisabledImage(image));
				}
			} 
		}
		catch ( Exception e )	{
		}
		
		return result;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// Only link buttons are handled here; the button text is used as the URL.
		if ( src instanceof LinkButton )	{
			LinkButton lb = (LinkButton)src;
			String url = lb.getText();
			if ( url != null )	{
				try {	
					SSIMUtility.displayURL(url);	
				}
				catch ( Exception ex )	{
					ex.printStackTrace();
				}
			}
		}
	}
}
