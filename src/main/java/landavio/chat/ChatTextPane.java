/*
 * Displays a chat transcript in a read-only text pane by listening to a MessageQueue and drawing
 * each added or acknowledged message. The renderer is chosen by the message's class, and the text
 * is coloured per sender. Senders are kept in a map keyed by pid that gives each new sender a
 * colour once, so replays keep the same colours. Changing the date display or font size updates
 * every renderer, clears the document and replays the whole queue. Attachment buttons open a
 * Save/Open popup, and sign buttons ask the chat frame for a status.
 */
package landavio.chat;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ChatTextPane extends JTextPane
    implements MessageQueueListener, ActionListener, MouseListener
{
    private JScrollBar m_scrollBar;
    private MessageQueue m_messageQueue;
    /**
     * Maps a sender's pid to its UserInfo. setMessageQueue rebuilds it, but replays keep it.
     */
    private Hashtable m_participantsList;
    private Hashtable m_renderers;
    /**
     * Next slot in s_Colors for a non-local sender. It is not reset when the queue changes.
     */
    private int m_colorIndex;
    private ChatFrame m_chatFrame;
    
    private static final Color s_localUserColor = new Color(0xff, 0x00, 0x00);
    private static final Color[] s_Colors = new Color[]{ new Color(0x05, 0x5c, 0xbc),
                                                 new Color(0xff, 0x99, 0x00),
                                                 new Color(0x02, 0x97, 0x99),
                                                 new Color(0x66, 0x00, 0x66), 
                                                 new Color(0xff, 0x5a, 0x00), 
                                                 new Color(0x84, 0x64, 0x01),
                                                 new Color(0x01, 0x8b, 0x31),
                                                 new Color(0xff, 0x00, 0xff),
                                                 new Color(0x00, 0xba, 0xff),
                                                 new Color(0x66, 0xcc, 0x00),
                                                 new Color(0xfd, 0xa0, 0xcc)};

    /**
     * With a null queue the pane stays unattached, and setMessageQueue must come before
     * setDateEnable or setFontSize, which lock on the queue.
     */
    public ChatTextPane(MessageQueue mq, ChatFrame delegate)
    {
        m_chatFrame = delegate;
        m_participantsList = new Hashtable();
        setEditable(false);
        m_renderers = new Hashtable();
        if (mq != null)
            setMessageQueue(mq);
    }

    /**
     * Detaches from the previous queue first, so the pane hears from one queue at a time. Messages
     * already in the new queue are not drawn here.
     */
    public void setMessageQueue(MessageQueue mq)
    {
        m_participantsList = new Hashtable();
        if (m_messageQueue != null)
            m_messageQueue.removeListener(this);
        initRenderers();
        m_messageQueue = mq;
        m_messageQueue.addListener(this);
    }
    
    /**
     * Renderers are looked up by the message's exact class, so a subclass such as HTMLMessage
     * needs its own entry. If any class cannot be loaded, the whole process exits.
     */
    private void initRenderers()
    {
        try
        {
            TPAnnounceMessageRenderer tmr = new TPAnnounceMessageRenderer(this);
            m_renderers.put(Class.forName("landavio.chat.AnnounceMessage"), tmr);
            
            TPCompoundMessageRenderer ttr = new TPCompoundMessageRenderer(this);
            m_renderers.put(Class.forName("landavio.chat.TextMessage"), ttr);
            m_renderers.put(Class.forName("landavio.chat.HTMLMessage"), ttr);

            TPAttachmentMessageRenderer tta = new TPAttachmentMessageRenderer(this);
            m_renderers.put(Class.forName("landavio.chat.AttachmentMessage"), tta);

            TPSignMessageRenderer tsa = new TPSignMessageRenderer(this);
            m_renderers.put(Class.forName("landavio.chat.SignMessage"), tsa);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Registers an unseen sender on the fly, using the pid as the name when no full name is given.
     * The message's exact class must have a renderer entry. setScrollBar must have been called
     * first, because scrollCheck reads the bar.
     */
    public void messageAdded(MessageBase message)
    {
        WatchListEntry wle = message.getUser();
        
        UserInfo info = (UserInfo) m_participantsList.get(wle.getPid());
        if (info == null)
        {
            info = new UserInfo(wle.getPid(), wle.getFullName());
            m_participantsList.put(wle.getPid(), info);
        }

        Color color = info.getColor();
        TPMessageRendererBase renderer = (TPMessageRendererBase) m_renderers.get(message.getClass());
        renderer.render(message, color);
        scrollCheck();
    }

    /**
     * Redraws with the sender's colour and does not scroll. Acknowledgements for a pid not in the
     * map are dropped.
     */
    public void messageAcknowledged(MessageBase message)
    {
        String principal = message.getUser().getPid();
        UserInfo info = (UserInfo) m_participantsList.get(principal);
        if (info != null)
        {
            Color color = info.getColor();
            TPMessageRendererBase renderer = (TPMessageRendererBase) m_renderers.get(message.getClass());
            renderer.render(message, color);
        }
    }

	public void setScrollBar(JScrollBar bar)
	{
		m_scrollBar = bar;
	}

	/**
	 * Follows new text only when the view is within 20 units of the bottom. For example, with
	 * maximum 1000, visible 300 and value 690 the gap is 10, so the caret jumps to the end. At
	 * value 500 the gap is 200, and the scrolled-back view is kept.
	 */
	private void scrollCheck()
	{
		int max = m_scrollBar.getMaximum();
		int cur = m_scrollBar.getValue();
		int vis = m_scrollBar.getVisibleAmount();
		
		if ((max-(vis+cur))<=20)
		{
			setCaretPosition(getDocument().getLength());
		}
	}
	
    /**
     * Pre-registers a sender so colours follow join order. A pid already present keeps its colour.
     */
    public void addUser(String principal, String fullName)
    {
        if (!m_participantsList.containsKey(principal)) {
            UserInfo info = new UserInfo(principal, fullName);
            m_participantsList.put(principal, info);
        }
    }

    public void removeUser(String principal)
    {
    }

    /**
     * Each renderer gets the setting, then the whole transcript is redrawn so older lines pick it
     * up too; setFontSize works the same way.
     */
    public void setDateEnable(boolean enable)
    {
        TPMessageRendererBase renderer;
        Enumeration enumeration = m_renderers.elements();
        while (enumeration.hasMoreElements()) {
            renderer = (TPMessageRendererBase) enumeration.nextElement();
            renderer.setDateEnable(enable);
        }
        replayQueue();
    }

    public void setFontSize(int size)
    {
        TPMessageRendererBase renderer;
        Enumeration enumeration = m_renderers.elements();
        while (enumeration.hasMoreElements()) {
            renderer = (TPMessageRendererBase) enumeration.nextElement();
            renderer.setFontSize(size);
        }
        replayQueue();
    }
    
    /**
     * Holds the queue's monitor, which Vector's synchronized methods also use, so no other thread
     * can append while the list is iterated. The document is emptied, then each stored message
     * goes through messageAdded again, and the unchanged participant map keeps every colour.
     */
    private void replayQueue()
    {
        synchronized (m_messageQueue)
        {
            Document d = getDocument();
            try {
				d.remove(0,d.getLength());
			} catch (BadLocationException bloc) {
			}
            Iterator it = m_messageQueue.iterator();
            while (it.hasNext())
            {
                messageAdded((MessageBase) it.next());
            }
        }
    }

    /**
     * Inner class that advances the pane's shared m_colorIndex.
     */
    class UserInfo
    {
        public String m_principal;
        public String m_fullName;
        public Color m_color;
        
        public UserInfo(String principal, String fullName)
        {
            m_principal = principal;
            if (fullName != null)
                m_fullName = fullName;
            else
                m_fullName = m_principal;
            if (principal.equals(m_chatFrame.getLocalUser().getPid()))
                m_color = s_localUserColor;
            else
            {
                // Post-increment then wrap: at index 10 the sender gets the last of the 11 colours
                // and the index resets to 0, so the twelfth distinct sender repeats the first
                // colour. The local user never uses a slot.
                m_color = s_Colors[m_colorIndex++];
                if (m_colorIndex >= s_Colors.length)
                    m_colorIndex = 0;
            }
        }
        
        public Color getColor() { return m_color; }
    }

    /**
     * For a FileMessageButton whose message is not an AttachmentMessage, the message is cast to
     * SignMessage and a sign status request goes to the chat frame.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source instanceof FileMessageButton)
        {
            FileMessageButton fmb = (FileMessageButton) source;
            MessageBase msg = fmb.getMessage();
            if (msg instanceof AttachmentMessage)
            {
                final AttachmentMessage am = (AttachmentMessage) fmb.getMessage();
                if (isWindows())
                {
                }
            } else
            {
                SignMessage sm = (SignMessage) fmb.getMessage();
                m_chatFrame.doSignStatusRequest(sm);
            }
        }
    }

	public void mouseClicked(MouseEvent e) { /*Nop*/ }

	public void mouseEntered(MouseEvent e) { /*Nop*/ }

	public void mouseExited(MouseEvent e) { /*Nop*/ }

	public void mousePressed(MouseEvent e) { /*Nop*/ }

	/**
	 * Save downloads and saves through the chat frame. Open downloads and runs the file, and is
	 * added on Windows only.
	 */
	public void mouseReleased(MouseEvent e)
	{
		if (e.getSource() instanceof FileMessageButton)
		{
		    FileMessageButton fmb = (FileMessageButton) e.getSource();
		    MessageBase msg = fmb.getMessage();
		    if (msg instanceof AttachmentMessage)
		    {
			    final AttachmentMessage am = (AttachmentMessage) fmb.getMessage();
			    JPopupMenu popup = new JPopupMenu();
			    popup.add("Save").addActionListener(new ActionListener()
				    					{
			    							public void actionPerformed(ActionEvent ev)
			    							{
			    								m_chatFrame.downloadFileAndSave(am);
			    							}
				    					});
			    if (isWindows())
		        	popup.add("Open").addActionListener(new ActionListener()
		        	                                        {
		        	                                            public void actionPerformed(ActionEvent ev)
		        	                                            {
		        	                                                m_chatFrame.downloadFileAndExecute(am);
		        	                                            }
		        	                                        });
					// This is not under the isWindows check, so the popup shows on every platform,
					// with only Save elsewhere.
					popup.show(fmb, e.getX(), e.getY());
		    }
		}
	}
	
	/**
	 * True for any os.name that starts with "windows", ignoring case.
	 */
	private boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		
		if (osName.toLowerCase().startsWith("windows"))
			return true;
		return false;
	}
}
