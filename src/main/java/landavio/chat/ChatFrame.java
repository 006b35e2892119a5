/*
 * Runs one conversation window for a MessageContainer. It builds a menu bar and a toolbar, then a
 * vertical split with the message display on top and an input area and status bar below; in chat
 * mode the top becomes a second split that adds a roster list. Outgoing text goes from the input
 * document or the Send button through sendMessage to the container and is echoed into the local
 * MessageQueue. Incoming turns reach the same queue through the ChatHandler that
 * setMessageContainer installs, and the queue calls back messageAdded and messageAcknowledged to
 * update status, sounds and window flashing. Participants live in m_participants, keyed by pid, as
 * PrincipalInfo records whose TYPING, FOCUS_IN or FOCUS_OUT status drives the status bar or roster
 * and is reported to the container. A repeating timer task turns a stale local TYPING status back
 * into FOCUS_IN, and the window switches from IM to chat mode once a third participant joins.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import landavio.im.CommunicationException;
import landavio.im.MessageContainer;
import landavio.im.SignatureBlock;
import landavio.im.Turn;
import landavio.im.common.TransferMeter;
import landavio.talk.SSIMClientConstants;
import landavio.talk.SSIMUtility;
import landavio.talk.SSIM_Prefs;
import landavio.talk.SoundPlayer;

public class ChatFrame
extends JFrame
implements   ActionListener, 
			 MessageQueueListener, 
			 WindowFocusListener,
			 CaretListener,
			 ComponentListener,
			 ItemListener,
			 MenuListener
{
	
	// vars	
	private JCheckBox 		m_muteCheck;
	/**
	 * Toolbar transcript toggle. When it is selected and the queue holds at least one message,
	 * cleanUpOnClose asks the container for a transcript; doMenuSaveLogEnable and
	 * setTranscriptsAlwaysEnabled keep it in step with the menu check.
	 */
	private JCheckBox 		m_saveLogCheck;

	// button vars
	private JButton			m_addButton;
	private JButton			m_attachButton;
	private JButton			m_sendButton;
	private JButton 		m_signButton;
		
	// window vars
	private JTextArea 		m_inputText;		
	/**
	 * Replaced with a fresh queue on every setMessageContainer call; this frame listens to it and
	 * the chat pane renders it.
	 */
	private MessageQueue 	m_messageQueue;	
	/**
	 * Assigned only by convertToChat; adjustRosterPaneDivider dereferences it, so callers invoke
	 * that method only in chat mode.
	 */
	private JSplitPane 		m_rosterSplitPane;
	private JSplitPane		m_inputSplitPane;
	private ChatTextPane	m_chatPane;
	/**
	 * Created by buildChatPane and null in IM mode, so code that touches it either checks m_mode
	 * or is reachable only from the Contacts menu, which convertToChat puts on the menu bar.
	 */
	private JList			m_userJList;
	private DefaultListModel m_listModel;
	private JScrollPane m_chatScrollPane;
	
	static public final String s_imagePath = "images/";	
	
	/**
	 * Maps pid to PrincipalInfo for everyone in the conversation, the local user included.
	 * Hashtable enumeration order is unspecified, so the title and roster order need not follow
	 * join order.
	 */
	private Hashtable 		m_participants;
	/**
	 * Maps pid to WatchListEntry; supplied by the caller and consulted by getEntry and the
	 * ChatHandler.
	 */
	private Hashtable 		m_watchList;

	private JMenuItem 		m_inviteMenuItem;
	private JMenuItem 		m_sendFileMenuItem;
	private JMenuItem 		m_requestSignatureMenuItem;
	private JMenuItem		m_addToWatchlistMenuItem;
	private JCheckBoxMenuItem m_muteMenuCheck;
	private JCheckBoxMenuItem m_saveLogMenuCheck;
	private JCheckBoxMenuItem m_showTimestampsMenuCheck;
	private JRadioButtonMenuItem m_smallestFontMenuRadio;
	private JRadioButtonMenuItem m_smallFontMenuRadio;
	private JRadioButtonMenuItem m_mediumFontMenuRadio;
	private JRadioButtonMenuItem m_largeFontMenuRadio;
	private JRadioButtonMenuItem m_largestFontMenuRadio;

	private JMenuItem m_sendMessageMenuItem;
	private JMenuItem m_addToWatchListMenuItem;
	private JMenuItem m_viewProfileMenuItem;	
	private JMenuItem m_saveChatGroupMenuItem;
	private JMenuItem m_cutMenuItem;
	private JMenuItem m_copyMenuItem;
	private JMenuItem m_pasteMenuItem;	
	
	private JPanel 			m_rootpanel;
	private JMenuBar	   	m_menuBar;
	private JMenu			m_contactsMenu;
	private JMenu			m_messageMenu;
	private JMenu			m_helpMenu;
    private JMenu			m_editMenu;

	private JLabel			m_leftStatusLabel;
	private JLabel			m_rightStatusLabel;
	private JLabel			m_statusIconLabel;

	private ImageIcon		m_focusIcon;
	private ImageIcon		m_nofocusIcon;
	private ImageIcon		m_typingIcon;
	private ImageIcon		m_closedIcon;

	private Color			m_typingColor;
	
	/**
	 * Ensures the manager's notifyFirstTextTurn runs at most once for this frame.
	 */
	private boolean			m_firstTextTurnHasBeenReceived;
		
	/**
	 * Milliseconds of quiet after which a message plays a sound even while the window has focus.
	 */
	public static final int SOUND_WAIT = 20000;
	/**
	 * Milliseconds without a keystroke before a local TYPING status reverts to FOCUS_IN; also the
	 * initial delay of the activity timer.
	 */
	public static final int INACTIVITY_TIME = 4500;
	/**
	 * Period, in milliseconds, at which the activity timer checks for typing inactivity.
	 */
	public static final int INACTIVITY_SAMPLE_INTERVAL = 500;
	
	/**
	 * Status codes stored in PrincipalInfo, passed to the container's reportActivity and rendered
	 * by the status bar and UserCellRenderer.
	 */
	public static final int TYPING = 0;
	public static final int FOCUS_IN = 1;
	public static final int FOCUS_OUT = 2;

	/**
	 * Values of m_mode; IM_MODE shows the peer's status in the status bar, CHAT_MODE shows every
	 * participant in the roster list.
	 */
	public static final int IM_MODE	= 0;
	public static final int CHAT_MODE	= 1;

	private int				m_mode;

	private MessageContainer	m_messageContainer;
	
	// data
	private WatchListEntry	m_localUser;
	/**
	 * Formatted time of the first complete message; stays null until one is added or acknowledged
	 * and is never reset afterwards.
	 */
	private String			m_startTimeStr;
	/**
	 * Set by ChatDocument on each non-newline insert and read by LocalActivityUpdater to detect
	 * idle typing.
	 */
	private long			m_lastKeystrokeTime;

	/**
	 * Wall-clock time of the previous messageAdded call for any sender; it starts at 0, so the
	 * first incoming message always passes the quiet-time test.
	 */
	private long			m_lastMessageTime;
	/**
	 * Drives LocalActivityUpdater; cancelled and nulled on close so that setVisible(true) can
	 * create a new one.
	 */
	private java.util.Timer	m_activityTimer;

	private ChatManager		m_manager;	
	/**
	 * The text component whose caret moved last; the Edit menu and popup actions act on it, and
	 * nothing happens while it is null.
	 */
	private JTextComponent	m_focusText;
	/**
	 * Selection background for roster cells, read from the look and feel's table selection colour.
	 */
	private Color			m_selectColor;
	/**
	 * Only its non-null value is checked; the flashing itself goes through static methods of flash
	 * called with this frame.
	 */
	private flash 			m_flash;

    
    /**
     * ChatFrame
     * 
     * @param manager
     */
    public ChatFrame( MessageContainer messageContainer,
    				  WatchListEntry localUser,
	    			  Hashtable watchList,    				  
    				  ChatManager manager, flash flashHook)
    			
   {   
   		m_flash = flashHook;
   		
		m_manager = manager;
			
		// Must exist before setMessageContainer and addParticipant below, which both fill it.
		m_participants = new Hashtable();

		// load our stuff
		m_localUser = localUser;	
		m_watchList = watchList;

		m_rootpanel = new JPanel();
		m_rootpanel.setLayout( new BorderLayout());

		// Built first because convertToChat later moves m_contactsMenu and m_helpMenu on this bar.
		m_menuBar = buildMenuBar();
		setJMenuBar( m_menuBar );

		// build toolbar
		JComponent toolBar = buildToolBar();		
		m_rootpanel.add( "North", toolBar );
					
		// build the split pane with input box at bottom
		m_inputSplitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, true );
		m_inputSplitPane.setContinuousLayout( true );
		m_inputSplitPane.setDividerSize( 3 );
		
		// Restores the height of the top pane saved by the resize listener below, defaulting to
		// 241 pixels.
		int loc = SSIM_Prefs.getPropertyToInt( "chat.im_pane_size", 241);		
		m_inputSplitPane.setDividerLocation( loc );
		
		// Must be built before setMessageContainer, since setChatMode writes to the status labels
		// and addParticipant paths rely on the input field and buttons.
		JPanel bottomPanel = buildBottomPanel();		
		m_inputSplitPane.setBottomComponent( bottomPanel );

		// create the chat display pane		
		m_chatPane = new ChatTextPane( null, this );
		// The popup listener and caret listener let the display pane act as a copy source for the
		// Edit menu and the context menu.
		addPopupTriggerListener ( m_chatPane );
		m_chatPane.addCaretListener( this );	

		m_chatScrollPane = new JScrollPane( m_chatPane );
		// Hands the pane its own vertical scroll bar so it can scroll itself as messages arrive.
		m_chatPane.setScrollBar( m_chatScrollPane.getVerticalScrollBar());
		
		// check to see if we are a chat or IM
		if ( messageContainer.isChat())
		{
			// For a chat container setMessageContainer below also calls setChatMode, which builds
			// another roster split pane and installs it as the top component in place of this one.
			m_mode = CHAT_MODE;
			m_inputSplitPane.setTopComponent( buildChatPane());
		}		
		else
		{
			m_mode = IM_MODE;
			// not chat mode, turn pane is top pane
			m_inputSplitPane.setTopComponent( m_chatScrollPane );
		}
		
		// setup listener to store size of contents pane
		Component top = m_inputSplitPane.getTopComponent();
		
		// Saves the top pane height on every resize, so the next frame opens with the same divider
		// position.
		top.addComponentListener(
			new ComponentAdapter()
			{
				public void componentResized ( ComponentEvent e )
				{
					Component c = e.getComponent();
					int height = c.getHeight();
					SSIM_Prefs.setPrefsProperty("chat.im_pane_size",height );
				}
			}
		 );
		
		// Must follow creation of m_chatPane, because it hands the new queue to the pane.
		setMessageContainer( messageContainer );

		m_rootpanel.add( "Center", m_inputSplitPane );
											
		setContentPane( m_rootpanel );

		// Runs after the container's principals are added; addParticipant ignores a pid already
		// present, so the local user is never listed twice.
		addParticipant( m_localUser );
		
		addWindowFocusListener( this );

		// JFrame's default close operation hides the window, so closing runs cleanUpOnClose
		// without disposing the frame.
		addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					cleanUpOnClose();					
				}
			}
		);	
		
		// Loaded through createImageIcon, which returns null when the resource is missing.
		m_focusIcon = createImageIcon( "focus.gif" );
		m_nofocusIcon = createImageIcon( "nofocus.gif" );
		m_typingIcon = createImageIcon( "typing.gif" );
		m_closedIcon = createImageIcon( "nowindow.gif" );		

		m_typingColor = new Color(0,156,0);
		
		// set the window icon for the task bar
		ImageIcon ii = createImageIcon( "instant_message_final.gif");
		Image iconImage = ii.getImage();
		if ( iconImage != null )
		{
			this.setIconImage( iconImage );
		}				
		
		// create task timer
		java.util.Timer timer = new java.util.Timer();	
		
		// First check after 4500 ms, then every 500 ms. This Timer's thread is not a daemon,
		// unlike the one startActivityTimer creates.
		timer.scheduleAtFixedRate(
				new LocalActivityUpdater(), 
				INACTIVITY_TIME, INACTIVITY_SAMPLE_INTERVAL);
		m_activityTimer = timer;
					
		// if mode is chat, adjust divider to show roster properly
		if ( m_mode == CHAT_MODE ) adjustRosterPaneDivider();
		
		// remember standard selection color
		m_selectColor = UIManager.getColor("Table.selectionBackground");

		// A resize weight of 1 gives all extra height to the conversation pane, so the input area
		// keeps its size when the window grows.
		m_inputSplitPane.setResizeWeight( 1 );

		// Registers the frame-level componentResized below, which re-places the roster divider and
		// scrolls to the newest message.
		addComponentListener( this );
		
		this.toFront();
		
	}
	
    /**
     * cleanUpOnClose
     * 
     * 
     * closes off everythings from the ChatFrame
     *  
     */
    private void cleanUpOnClose()
    {
    	// A transcript is requested only when the toggle is selected and at least one message was
    	// queued; an exception from hangup skips the transcript request but the window is still
    	// hidden.
    	if ( m_messageContainer != null )
    	{
    		try
    		{
	    		// hangup this message container
    			m_messageContainer.hangup();
	    		// see if there have been any turns exchanged
	    		if ( m_saveLogCheck.isSelected() && 
	    			 m_messageQueue.size() > 0 )
	    		{
	    			m_leftStatusLabel.setText( "Requesting Transcript..." );
    				this.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
	    			requestTranscript(); // requests transcript 
	    		}
    		}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}	    		
    	}
    	    	
		// just hide the window 
		this.setVisible( false );

		// Nulling the field lets startActivityTimer schedule a fresh timer if the frame is shown
		// again.
		if ( m_activityTimer != null )
		{
			m_activityTimer.cancel();
			m_activityTimer = null;
		}
    }
	
	/**
	 * setMessageContainer
	 * 
	 * @param messageContainer
	 */
	public void setMessageContainer( MessageContainer messageContainer )
	{
   		// create new messageQueue
		m_messageContainer = messageContainer;		
		// A new queue is created on each call, so messages shown for a previous container are not
		// carried over.
		m_messageQueue = new MessageQueue();				
		m_messageQueue.addListener( this );		
		
		// establish this new queue to render in the window
		m_chatPane.setMessageQueue( m_messageQueue );
		
		// create new chathandler 
		ChatHandler m_chatHandler = new ChatHandler( 
											m_messageQueue, 
											this,
											m_watchList );

		// Installs a handler that feeds the container's incoming turns into this frame's new
		// queue.
		messageContainer.resetHandler( m_chatHandler, this );

		// if this is a chat, then set it up as chat
		if ( messageContainer.isChat())
		{
			// Called on every call for a chat container, so convertToChat rebuilds the roster pane
			// and widens the window each time.
			this.setChatMode();
		}

		// see if this container has any participants and add them		
   		String[] pids = messageContainer.getPrincipals();
   		// Each principal is resolved through getEntry; addParticipant ignores pids already present
   		// and may switch the window to chat mode once two are held.
   		for ( int i = 0; i < pids.length; i++ )
   		{
   			this.addParticipant( getEntry( pids[i] ));
   		}		
	}	

	/**
	 * getEntry
	 * 
	 * looks for the watch list entry for pid
	 * 
	 * @param pid
	 * @return WatchListEntry
	 */
	protected WatchListEntry getEntry( String pid )
	{
		
		// Falls back to a new entry named by the manager's display name, or by the pid itself when
		// that is null; for example pid "u1" with no name gives an entry of ("u1", "u1"). The new
		// entry is not added to the watch list.
		WatchListEntry wle = (WatchListEntry) m_watchList.get( pid );
		
		if ( wle == null )
		{
			String fullName = getDisplayName( pid );
			if ( fullName == null ) fullName = pid;
			
			return new WatchListEntry( pid, fullName );
		}
		else
		{
			return wle;
		}	
	}
	
	/**
	 * getMessageContainer
	 * 
	 * @return MessageContainer
	 */
	public MessageContainer getMessageContainer()
	{
		return m_messageContainer;
	}

	public WatchListEntry getLocalUser()
	{
		return m_localUser;
	}
		
	
	/**
	 * buildChatPane
	 * 
	 * creates the chat window and new user list.  
	 * 
	 * @return
	 */
	private JSplitPane buildChatPane()
	{
		// Conversation on the left, roster on the right; the divider position is set afterwards by
		// convertToChat or adjustRosterPaneDivider.
		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true );
			
		splitPane.setContinuousLayout( true );
		splitPane.setDividerSize( 3 );

		// left pane
		splitPane.setLeftComponent( m_chatScrollPane );			

		// right pane
		m_listModel = new DefaultListModel();
		m_userJList = new JList( m_listModel );
		// A double-click opens a separate IM with the selected users through doMenuSendMessage.
		m_userJList.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					if ( e.getClickCount() == 2)
					{
						doMenuSendMessage();
					}
				}
			}
		);
		
		m_userJList.setCellRenderer( new UserCellRenderer());
		
		// The wrapper adds a 5-pixel left margin and takes the list's background so the padding
		// blends in.
		JPanel borderPanel = new JPanel();
		borderPanel.setLayout( new BorderLayout());
		borderPanel.add( "Center", m_userJList );
   		borderPanel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0));
		borderPanel.setBackground( m_userJList.getBackground());		
		
		splitPane.setRightComponent(  new JScrollPane( borderPanel ));		
		
		return splitPane;		

	}

	/**
	 * convertToChat
	 * 
	 * converts the window, which was IM to chat.  Also
	 * resets the divider on the split pane.
	 * 
	 */
	private void convertToChat()
	{
		// Removing Help and adding it again after Contacts keeps Help as the last menu.
		m_menuBar.remove( m_helpMenu );
		m_menuBar.add( m_contactsMenu );		
		m_menuBar.add( m_helpMenu );
		
			// save the entire component size from before the conversion
		Dimension d = this.getSize();	
		
			// create the chat pane with the user list
		m_rosterSplitPane = buildChatPane();
		m_inputSplitPane.setTopComponent( m_rosterSplitPane );

			// add each participant to the new roster list pane
		Enumeration enumeration = m_participants.elements();
		while ( enumeration.hasMoreElements())
		{
			PrincipalInfo info = (PrincipalInfo) enumeration.nextElement();
			m_listModel.addElement( info );
		}

			// get the size of the user list and set it as the divider location

		Dimension listSize = m_userJList.getPreferredSize();
		Dimension splitSize = this.getSize();
	
		// The divider leaves room for the list plus 30 pixels; for example a 400-pixel window and
		// a 90-pixel list put it at 280, computed before the window is widened.
		int where = splitSize.width - listSize.width - 30;		
		m_rosterSplitPane.setDividerLocation( where );
				
			// increase the window to accommodate it with the new dimension
		d.width += listSize.width;		
		m_rootpanel.revalidate();
		this.setSize( d.width, d.height );

		this.validate();
	}

	/**
	 * adjustRosterPaneDivider
	 * 
	 */
	private void adjustRosterPaneDivider()
	{
			// get the size of the user list and set it as the divider location

		Dimension listSize = m_userJList.getPreferredSize();
		// Recomputed on show, resize and participant changes with the same formula as
		// convertToChat: frame width minus the list's preferred width minus 30.
		Dimension splitSize = this.getSize();
	
		int where = splitSize.width - listSize.width - 30;		
		m_rosterSplitPane.setDividerLocation( where );		
	}
	
	/*
	 * this method initializes menus.
	 *   
	 * @return JMenuBar
	 */
	private JMenuBar buildMenuBar()
	{
	
		// The Contacts menu is built here but only added to the bar by convertToChat; the Contacts
		// and Edit menus use menuSelected to refresh item enablement each time they open.
		JMenuBar mb = new JMenuBar();
		JMenuItem item;
		
		// create the menus
		m_messageMenu = new JMenu( "Message" );
		m_messageMenu.setMnemonic( KeyEvent.VK_M );
		
		m_contactsMenu = new JMenu( "Contacts" );
		m_contactsMenu.addMenuListener( this );
		m_contactsMenu.setMnemonic( KeyEvent.VK_C );		

		m_editMenu = new JMenu( "Edit" );
		m_editMenu.addMenuListener( this );
		m_editMenu.setMnemonic( KeyEvent.VK_E );		
		
        JMenu helpMenu = new JMenu( "Help" );
        m_helpMenu = helpMenu;
        m_helpMenu.setMnemonic( KeyEvent.VK_H );		
		
		// create the menu items
		item = new JMenuItem( "Add User...", KeyEvent.VK_I );
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuInviteContact();
				}
			}
		);
		
		m_messageMenu.add( item );		
		m_inviteMenuItem = item;
		
		item = new JMenuItem( "Send File...", KeyEvent.VK_S );
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuSendFile();
				}
			}
		);
		
		m_messageMenu.add( item );
		m_sendFileMenuItem = item;
		
		item = new JMenuItem( "Request Digital Signature", 
									KeyEvent.VK_D );
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuRequestSignature();
				}
			}
		);
		m_messageMenu.add( item );
			
		// add separator
		m_messageMenu.addSeparator();

		// Its action mirrors the state onto the toolbar transcript toggle and stores it with the
		// manager through doMenuSaveLogEnable.
		JCheckBoxMenuItem check = 
			new JCheckBoxMenuItem( "Always Send Me a Transcript" );
			
		m_saveLogMenuCheck = check;
		check.setMnemonic( KeyEvent.VK_T );
		
		check.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuSaveLogEnable();
				}
			}
		);
		
		m_messageMenu.add( check );

		check = new JCheckBoxMenuItem( "Show Timestamps" );			
		m_showTimestampsMenuCheck = check;
		
		check.setMnemonic( KeyEvent.VK_T );		
		check.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuShowTimestamps();
				}
			}
		);
		
		m_messageMenu.add( check );

		mb.add( m_messageMenu );

		// add contacts item
		item = new JMenuItem( "Send IM", KeyEvent.VK_S );
		m_sendMessageMenuItem = item;
				
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuSendMessage();
				}
			}
		);
		
		// The size radio items are wired to actionPerformed, which maps each one to a point size
		// in doProcessMenuItem.
		JMenu fontMenu = new JMenu( "Font Size" );
		fontMenu.setMnemonic( KeyEvent.VK_F );
	
		m_sendMessageMenuItem = item;
		
		ButtonGroup bg = new ButtonGroup();
		
		m_smallestFontMenuRadio = addFontMenuItem( fontMenu, bg, "Smallest" );				
		m_smallFontMenuRadio    = addFontMenuItem( fontMenu, bg, "Small"    );
		m_mediumFontMenuRadio   = addFontMenuItem( fontMenu, bg, "Medium"   );
		m_largeFontMenuRadio    = addFontMenuItem( fontMenu, bg, "Large"    );
		m_largestFontMenuRadio  = addFontMenuItem( fontMenu, bg, "Largest"  );			

		// add the font size menu
		m_messageMenu.add( fontMenu );
		
		// The Send IM item is placed in Contacts; menuSelected enables it only when the roster
		// selection contains someone other than the local user.
		m_contactsMenu.add( item );

		item = new JMenuItem( "Add to Watch List", KeyEvent.VK_A );
		// menuSelected enables this item under the same rule as Send IM.
		m_addToWatchlistMenuItem = item;
		
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuAddToWatchList();
				}
			}
		);
		
		m_contactsMenu.add( item );

		item = new JMenuItem( "Save Chat Group", KeyEvent.VK_C);
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuSaveChatGroup();
				}
			}
		);
			
		m_contactsMenu.add( item );
	
		// add edit menu options
		item = new JMenuItem( "Cut", KeyEvent.VK_T);
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuCut();					
				}
			}
		);
		
		m_editMenu.add( item );
		m_cutMenuItem = item;

		item = new JMenuItem( "Copy", KeyEvent.VK_C);
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuCopy();
				}
			}
		);
		
		m_editMenu.add( item );		
		m_copyMenuItem = item;
		
		item = new JMenuItem( "Paste", KeyEvent.VK_P);
		item.addActionListener(
			new ActionListener()
			{
				public void actionPerformed( ActionEvent ev )
				{
					doMenuPaste();
				}
			}
		);
		
		m_editMenu.add( item );
		m_pasteMenuItem = item;
		
		mb.add( m_editMenu );

					
		createHelpMenuItems( helpMenu );
				
		mb.add( helpMenu );
		
		return mb;
      
	}	
	
	
	/**
	 * Send the email.
	 *
	 **/
	protected void sendEmail(String to, String subject)
	{
		// On "Windows 98" the address is quoted and no subject is passed; otherwise cmd.exe starts
		// a mailto link with the subject appended as given, so callers pass an already
		// percent-encoded subject. Launch failures are only printed.
		String osVersion = System.getProperty("os.name");
	
		try
		{
			if (osVersion.equals("Windows 98"))
			{
				Runtime.getRuntime().exec("start mailto:\"" + to + "\"");
			}
			else
			{
				Runtime.getRuntime().exec("cmd.exe /c start mailto:" + to +
										   "?subject=" + subject);
			}
		}
		catch (IOException err)
		{
			System.out.println( "IOException with launching email client " + err );
		}
	}
	
	/**
	 * createHelpMenuItems
	 * 
	 * @param menu
	 */
	protected void createHelpMenuItems(JMenu menu)
	{
		final JFrame frame = this;
		
		JMenuItem jMenuHelpAbout = new JMenuItem();
		
		JMenuItem help = new JMenuItem("Help with .mdSecureIM     ");
		help.setMnemonic('h');
		help.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A missing or empty support URL shows a non-modal notice instead of opening a
					// browser.
					String url = m_manager.getProperty("org.support_url");
					if (url == null || url.length() == 0)
					{
						JOptionPane optionPane = new JOptionPane("Please contact your administrator\n for help or customer support information.", JOptionPane.INFORMATION_MESSAGE);
						SSIMUtility.showNonModalDialog( frame, optionPane, "Help", false, false);
				
					}
					else
					{
						try
						{
							SSIMUtility.displayURL(url);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		);
		menu.add(help);
		
		JMenuItem feedback = new JMenuItem("Send Feedback");
		feedback.setMnemonic('f');
		feedback.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String email = m_manager.getProperty("org.feedback");
					// A feedback address must be longer than one character; otherwise a non-modal
					// notice is shown.
					if (email != null && email.length() > 1)
					{
						sendEmail(email, "FeedBack:%20Secure%20IM%20ver." + SSIMClientConstants.VERSION);
					}
					else
					{
						JOptionPane optionPane = new JOptionPane("We value your feedback very much. Please contact your\n administrator who will forward all your comments accordingly.", JOptionPane.INFORMATION_MESSAGE);
						SSIMUtility.showNonModalDialog( frame, optionPane, "Feedback", false, false);
					}
				}
			}
		);
		menu.add(feedback);
		
		menu.addSeparator();
		
		jMenuHelpAbout.setText("About .mdSecureIM     ");
		jMenuHelpAbout.setMnemonic('a');
		jMenuHelpAbout.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					m_manager.showAbout();
				}
			}
		);
		menu.add(jMenuHelpAbout);

	}
			
	/**
	 * addFontMenuItem
	 * 
	 * @param menu
	 * @param bg
	 * @param size
	 * 
	 * @return JRadioButtonMenuItem
	 */
	private JRadioButtonMenuItem addFontMenuItem( JMenu menu, 
												  ButtonGroup bg, 
												  String size )
	{
		// All size items share one ButtonGroup, so exactly one stays selected; this frame handles
		// their actions.
		JRadioButtonMenuItem item = new JRadioButtonMenuItem( size );
		bg.add( item );						
		menu.add( item );
		item.addActionListener( this );
		return item;
	}
		
	private JComponent buildToolBar()	
	{
		// Outer bar uses a BorderLayout with the action buttons on the west and the two toggles on
		// the east; none of the bars can float.
		JToolBar bar = new JToolBar();		
		bar.setBorderPainted(false);
		bar.setMargin(new Insets(0,0,0,0));
		bar.setFloatable(false);

		JToolBar rightpanel = new JToolBar();
		rightpanel.setBorderPainted(false);
		rightpanel.setLayout( new GridLayout( 1,2 ));
		rightpanel.setBorder(null);

		JToolBar leftpanel = new JToolBar();
		leftpanel.setBorderPainted(false);
		rightpanel.setFloatable(false);
		leftpanel.setFloatable(false);

		leftpanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,4));
		// One row of three cells with 14-pixel gaps for the Add, File and Sign buttons.
		leftpanel.setLayout( new GridLayout( 1,3,14,0 ));

		bar.setLayout(new BorderLayout(0,0) );
		bar.add("East",rightpanel);
		bar.add("West",leftpanel);

		// A selected box means sounds are off: messageAdded plays a sound only when this box is
		// not selected, and the selected icon is the crossed-out one.
		m_muteCheck = makeCheckBox("Sounds",
								   "Enable or disable sounds",
								   "sound_SM.gif", 
								   "sound_no_SM.gif");
	
	 	m_saveLogCheck = makeCheckBox("Transcript",
									  "Email me a transcript when the window is closed",
									  "trans_no_11_SM.gif",
									  "trans_11_SM.gif");

	   	rightpanel.add(m_saveLogCheck);	
		rightpanel.add(m_muteCheck);	

		m_addButton = makeIconButton( "Add ",
									  "add_SM.gif",
									  "Add a person to this conversation");
									  
		m_attachButton = makeIconButton( "File ",
									  "attach_SM.gif",
									  "Send a file");
	
		m_signButton = makeIconButton( "Sign ",
									  "signature_SM.gif",
									  "Request digital signature");
	
		leftpanel.add(m_addButton);
		leftpanel.add(m_attachButton);
		leftpanel.add(m_signButton);
		
		return bar;
	}

	private JButton makeIconButton( String name, String iconName, String tip )
	{
		// The icon may be null when the resource is missing, leaving a text-only button.
		ImageIcon ii = createImageIcon( iconName );
		JButton button = new JButton( name, ii );
		button.addActionListener( this );

		Font newFont = button.getFont().deriveFont( 11.0f );
		button.setFont( newFont );
		
		button.setContentAreaFilled( false );
		button.setBorder( null );
		button.setMargin( new Insets(0,0,0,0));
		button.setToolTipText( tip );
		button.setIconTextGap( 0 );
		// Centres the label under the icon with no gap, which gives the small stacked toolbar
		// look.
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition( SwingConstants.BOTTOM );  
		button.setRolloverEnabled( true );

		return button;
	}
		
	private JCheckBox makeCheckBox( String name, String tip )
	{
		JCheckBox box = new JCheckBox( name );
		box.setRolloverEnabled( true );
		Font newFont = box.getFont().deriveFont( 11.0f );
		box.setToolTipText( tip );
		box.setFont( newFont );
		box.setMargin( new Insets(0, 0, 0, 0));
		// State changes reach itemStateChanged, where only the mute box has an effect.
		box.addItemListener( this );
		return box;
	}
	
	private JCheckBox makeCheckBox( String name, 
									String tip, 
									String upImage, 
									String downImage)
	{
		// The base box supplies the text, tooltip, font and listener; the icons here show the
		// toggle state, with the second image used while selected.
		JCheckBox box = makeCheckBox( name, tip );
		
		ImageIcon upIcon = createImageIcon( upImage );
		box.setIcon( upIcon );
		box.setSelectedIcon( createImageIcon( downImage ));	

		box.setHorizontalTextPosition(SwingConstants.CENTER);
		box.setVerticalTextPosition( SwingConstants.BOTTOM );  

		box.setHorizontalAlignment(SwingConstants.CENTER);
		box.setBorderPainted( true );
		box.setIconTextGap( 0 );
		box.setContentAreaFilled( false );

		return box;
	}
	
	private ImageIcon createImageIcon( String path )
	{
	    // The path has no leading slash, so it resolves relative to this class's package, for
	    // example "images/focus.gif" next to the class file.
	    URL imgURL = this.getClass().getResource( s_imagePath + path );
	    if ( imgURL != null )
	    {
	        ImageIcon icon = new ImageIcon( imgURL );
	        return icon;
	    } 
	    else 
	    {
	    	return null;
		}
	}
			
	/*
	 * buildCenterPanel
	 * 
	 * @return JComponent
	 */ 
	public JComponent buildCenterPanel()	
	{
		// Returns null until the window has been converted to chat mode.
		return m_rosterSplitPane;		
	}
	
	private void doMenuCut()
	{
		// Acts on whichever text component last moved its caret, which may be the display pane
		// rather than the input area.
		if ( m_focusText != null )
		{
			m_focusText.cut();		
		}
	}
	
	private void doMenuCopy()
	{
		if ( m_focusText != null )
		{
			m_focusText.copy();
		}
	}	
	
	private void doMenuPaste()
	{
		if ( m_focusText != null )
		{
			m_focusText.paste();
		}
	}

	
	public boolean isChat()
	{
		return m_mode == CHAT_MODE;
	}
	
	/**
	 * setChatMode
	 * 
	 * sets the chat window to chat mode.  This converts the basic 
	 * chat window to have multiple chatters.
	 * 
	 */
	private void setChatMode()
	{
		// The conversion runs while m_mode still holds the old value; the IM status text and icon
		// are cleared because per-person status moves to the roster.
		convertToChat();
		
		m_leftStatusLabel.setText( "" );
		m_statusIconLabel.setIcon( null );		
	
		m_mode = CHAT_MODE;
	}
	
	/**
	 * addParticipants
	 * 
	 * @param invitees
	 */
	public void addParticipants( WatchListEntry[] invitees )
	{
		for ( int i = 0; i < invitees.length; i++ )
		{
			addParticipant( invitees[i]);		
		}	
	}	
	
 	/**
	 * addParticipant
	 * 
	 * @param wle
	 */
	public PrincipalInfo addParticipant( WatchListEntry wle )
	{		
		String pid = wle.getPid();
		
		// A pid already present returns its existing record without touching the window.
		if ( !m_participants.containsKey( pid ))
		{
			PrincipalInfo info = new PrincipalInfo( pid, wle.getFullName());			
		
			// Switching happens before the new entry is stored: with the local user and one peer
			// held, a third arrival converts the window, convertToChat copies the first two into
			// the list, and the branch below adds the third.
			if ( m_mode != CHAT_MODE )
			{
				// if more than one chatters, then upgrade to chat
				if ( m_participants.size() >= 2 )
				{
					setChatMode();
				}
			}
							
			m_participants.put( pid, info );

			// add to the user list only if it's create already at ChatMode
			if ( m_mode == CHAT_MODE )
			{
				m_listModel.addElement( info );
				
				// re-size the divider for the new user list
				adjustRosterPaneDivider();
			}			
		
			// Registers the pid and name with the display pane.
			m_chatPane.addUser( pid, wle.getFullName());
		
			updateTitleBar();
			
			return info;
		}
		else
		{
			return (PrincipalInfo) m_participants.get( pid );
		}	
	}	

	/**
	 * removeParticipant
	 * 
	 * removes the participant from the member list
	 * 
	 * @param pid
	 */
	public void removeParticipant( String pid )
	{
		// In IM mode the table is left as it is and only the title is refreshed.
		PrincipalInfo info = (PrincipalInfo) m_participants.get( pid );

		if ( m_mode == CHAT_MODE ) 
		{
			m_listModel.removeElement( info );
						
			m_participants.remove( pid );
			m_chatPane.removeUser(pid);
		}
		
		// if there is only one person left, this window is over
		if ( m_participants.size() == 1 && m_mode == CHAT_MODE )
		{
			disableChatWindow();
			setTitle( "Landavio Chat" );
		}
		else
		{			 
			updateTitleBar();
		}			
	}
	
	/**
	 * disableChatWindow
	 *
	 * indicate this conversation has ended. 
	 */	
	private void disableChatWindow()
	{
		m_leftStatusLabel.setText( "This Conversation Has Ended" );

		disableStandardButtons();	
	}
			
	/** 
	 * signOff
	 */
	public void signOff()
	{
		// Besides the standard controls, the transcript toggle is disabled too, so closing no
		// longer changes it.
		m_leftStatusLabel.setText( "This Window Was Signed Off" );
		disableStandardButtons();	
		m_saveLogCheck.setEnabled( false );
	}
	
	/**
	 * disableStandardButtons
	 * 
	 * disables buttons that are standard to all chat types
	 */
	private void disableStandardButtons()
	{
		// Help and the transcript toggle stay enabled; once disabled these controls are not
		// re-enabled anywhere in this class.
		m_inputText.setEnabled( false );
		m_sendButton.setEnabled( false );
		m_addButton.setEnabled( false );
		m_attachButton.setEnabled( false );
		m_signButton.setEnabled( false );
		m_sendFileMenuItem.setEnabled( false );
		m_inviteMenuItem.setEnabled( false );
		m_muteCheck.setEnabled( false );
		m_messageMenu.setEnabled( false );
		m_contactsMenu.setEnabled( false );
		m_editMenu.setEnabled( false );
	}
	
	/**
	 * updateTitleBar
	 *  
	 * sets the title bar of the window with the users in the conversation
	 *
	 */
	private void updateTitleBar()
	{
		Enumeration enumeration = m_participants.elements();
		StringBuffer sb = new StringBuffer();
		// Despite its name the flag becomes true after the first name, so a separator goes before
		// every name but the first; peers named Ann and Bo give "Ann, Bo", and a window holding
		// only the local user gets an empty title.
		boolean first = false;
		
		while ( enumeration.hasMoreElements())
		{
			PrincipalInfo info = (PrincipalInfo) enumeration.nextElement();
			// don't list the current user in the title 
			if ( !info.getPid().equals( m_localUser.getPid()))
			{
				if ( first )
					sb.append( ", " );

				sb.append( info.getFullName());
				first = true;
			}	
		}	
			
		this.setTitle( sb.toString());	
	}
	
	/**
	 * getChatTextPane
	 */
	public ChatTextPane getChatTextPane()
	{
		return m_chatPane;
	}

	/**
	 * sendMessage
	 * 
	 * sends the contents of the text area to the other participants
	 */
	private void sendMessage()
	{
		// The turn is created with no context and the TextMessage, sharing the turn's timestamp,
		// is attached afterwards.
		Turn t = new Turn( null, m_inputText.getText());
		TextMessage tm = new TextMessage( m_localUser, t.getTimestamp(), m_inputText.getText());
		t.setContext( tm );

		try
		{
			// On failure the text stays in the input area and nothing is queued, so the user can
			// retry.
			m_messageContainer.sendMessage( t );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this,
					"The message could not be sent.",
					"Send Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}	
		
		// The local copy is queued only after a successful send.
		m_messageQueue.addMessage( tm );	
		m_inputText.setText( "" );

		// clear users notification of typing
		setLocalUserStatus( FOCUS_IN );
		reportActivity( FOCUS_IN );
	}

	/**
	 * enqueueTurn
	 * 
	 */
	public void enqueueTurn( MessageBase message )
	{
		// Adds to the current queue, which notifies messageAdded and the chat pane.
		m_messageQueue.addMessage( message );
	}
	
	
	/**
	 * doSendFile
	 * 
	 *
	 */
	private void doSendFile()
	{	
		// The chooser sits in a non-modal dialog; its approve or cancel action arrives in
		// actionPerformed, which calls continueSendFile or disposes the dialog.
		String dirStr = m_manager.getFileUploadDir();
			
		JDialog dialog = new JDialog( this, "Send File" );
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		
		JFileChooser jfc = new JFileChooser( dirStr );
		jfc.setApproveButtonText( "Send" );
		jfc.setDialogType( JFileChooser.OPEN_DIALOG );
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add( jfc, BorderLayout.CENTER );	
		jfc.addActionListener( this );
		
		dialog.pack();	
		ChatManager.positionWindowAdjacentTo( dialog, this );
		dialog.setVisible( true );		
	}
	
	/**
	 * continueSendFile
	 *
	 */
	private void continueSendFile( JFileChooser jfc )	
	{
		File file = jfc.getSelectedFile();
		if ( file != null )
		{
			// Remembers the chosen directory so the next send opens there.
			String resultDir = jfc.getCurrentDirectory().getAbsolutePath();
			m_manager.setFileUploadDir( resultDir );
			
			// create a new turn
			Turn t = new Turn( null, 
							   "application/octet-stream", 
							   file.getAbsolutePath(),
								// give null message context here, we provide manually
							   new FileTransferMeter( false, 
							   						  file.getAbsolutePath(),
							   						  false ));                      
							                                                                                
			// create a new AttachmentMessage context
			AttachmentMessage am = 
							new AttachmentMessage( m_localUser, 
												    t.getTimestamp(), 
				  									file.getAbsolutePath(),
				  									"application/octet-stream" );
	
			// make the turn aware of the new AttachmentMessage
			t.setContext( am );
			// make the AttachmentMessage aware of the current turn 
			// since the turn's context was given as null in the 
			// constructor
			am.setTurn( t );
					
			// The attachment is shown locally only if sendMessage does not throw; in either case
			// the enclosing dialog is found by walking up the parents and disposed.
			try
			{
				m_messageContainer.sendMessage( t );
				m_messageQueue.addMessage( am );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(
						this,
						"The file could not be sent.",
						"File Transfer Error",
						JOptionPane.ERROR_MESSAGE );
			}	
		}	
		
		// find the dialog that this jfilechooser is in.  Dispose it.
		Container o = jfc;
		while ( !(o instanceof JDialog)) o = o.getParent();
		((JDialog) o).dispose();
	}	
	
	/**
	 * itemStateChanged(ItemEvent)
	 * 
	 * @param ev
	 */
	public void itemStateChanged( ItemEvent ev )
	{
		// Only the mute box is acted on; the transcript box is read when the window closes.
		Object source = ev.getSource();		
		
		// if the source is mute or save log, process them
		if ( source == m_muteCheck )
		{
			doCheckMuteEnable();
		}
		else if ( source == m_saveLogCheck )	
		{
		}	
	}
	
	public void actionPerformed( ActionEvent ev )
	{
		Object src = ev.getSource();
		
		// Empty input is ignored, so pressing Send on a blank field does nothing.
		if ( src == m_sendButton || src == m_inputText )
		{
			String msg = m_inputText.getText();
			
			if ( msg.length() > 0 )
			{			
				sendMessage();		
			}
		}
		else if ( src == m_attachButton )
		{
			doSendFile();
		}
		else if ( src == m_addButton )
		{
			doAddButton();
		}
		else if ( src == m_signButton )
		{
			doSignButton();	
		}
		else if ( src instanceof JRadioButtonMenuItem )
		{
			doProcessMenuItem( (JRadioButtonMenuItem) src );
		}
		else if ( src instanceof JFileChooser )
		{
			String cmd = ev.getActionCommand();
			
			// Any command other than approve, such as cancel, disposes the dialog that holds the
			// chooser.
			if ( cmd.equals( JFileChooser.APPROVE_SELECTION ))
			{
				continueSendFile( (JFileChooser) src );
			}
			else
			{				
				// hide the containing window.			
				((java.awt.Window) ((JFileChooser) src).getTopLevelAncestor()).dispose();
			}
		}
	}


	public void downloadFileAndSave( AttachmentMessage msg )
	{
		// guide the user to the proper saved file name
		
		// determine the directory
		String dirstr = m_manager.getFileDownloadDir();
			
		// Opens in the manager's download directory with the sender's file name preselected.
		JFileChooser jfc = new JFileChooser( dirstr );	
		jfc.setSelectedFile( new File( msg.getFilename()));
				
		int status = jfc.showSaveDialog( this );

		if ( status == JFileChooser.APPROVE_OPTION )
		{
			File file = jfc.getSelectedFile();
			downloadFile( msg, file, false );

			// The directory is stored, in canonical form, only when the user changed it.
			if (!dirstr.equals( jfc.getCurrentDirectory().getPath()))
			{
				try 
				{
					m_manager.setFileDownloadDir( jfc.getCurrentDirectory().getCanonicalPath());
				}
				catch( Exception e )
				{
					
					e.printStackTrace();
				}	
			}
			
		}

	}

	public void downloadFileAndExecute( AttachmentMessage msg )
	{
		try
		{
			// create a temporary file
			Turn turn = msg.getTurn();		
			// The turn's file name becomes the temp-file suffix so the extension is kept; the file
			// is deleted when the JVM exits, and open=true makes the meter open it on completion.
			File tmpFile = File.createTempFile( "ssim", turn.getFileName());
			tmpFile.deleteOnExit();
			
			// download the file
			downloadFile( msg, tmpFile, true );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void doSignStatusRequest( SignMessage msg )
	{
		// The dialog gets the "admin.realm" property and the manager's random source; it is shown
		// only when it holds a signature block the local user belongs to.
		String realm = m_manager.getProperty("admin.realm");
		SignStatusDialog ssd = 
			new SignStatusDialog( 
				this, 
				msg,
				m_localUser,				
				realm,				
				m_manager.getRandom());
	
		if ( !ssd.hasValidSigBlock())
		{
			JOptionPane.showMessageDialog(
					this,
					"You are not a party to this signed conversation",
					"Cannot Display Signature",
					JOptionPane.INFORMATION_MESSAGE );
		}			
		else
		{
			ChatManager.positionWindowAdjacentTo( ssd, this );		
			ssd.setVisible( true );
		}	
	}
	
	// a Download file thread is created - not running in event handler
	public void downloadFile( 
		final AttachmentMessage msg, 
		final File file,
		final boolean open )
	{
		// lock the AttachmentMessage
		if ( !msg.lock())
		{
			// discard request to download the same stuff more than once
			return;
		}
		
		// The download runs on its own thread; progress and completion reach the status bar
		// through FileTransferMeter, which posts to the event thread.
		Thread runner = new Thread()
		{
			public void run() 
			{
				try
				{
					String absPath = file.getCanonicalPath();					
					FileOutputStream fos = new FileOutputStream( file );	

					// download the file
					Turn turn = msg.getTurn();
					// The meter is created with download=true and the caller's open flag, so a
					// temp-file download is opened once it reaches 100 percent.
					turn.download( fos, new FileTransferMeter( true, 
															   absPath,
															   open ));
				}
				catch( Exception e )
				{
					// Exceptions without a message fall back to their toString text for the
					// dialog.
					String msg1 = e.getMessage();
					if ( msg1 == null ) msg1 = e.toString();
									
					JOptionPane.showMessageDialog(
							null,
							msg1,
							"File Display Error",
							JOptionPane.ERROR_MESSAGE );											
						
					return;
				}
				// ensure message unlock - even if fail
				finally
				{
					// Unlocking in finally lets a failed or finished download be started again;
					// while locked, repeat requests return early above.
					msg.unlock();
				}	
			}
		};
		
		// run it
		runner.start();
	}
	
		
	/**
	 * doProcessMenuItem
	 * 
	 * @param item
	 */
	private void doProcessMenuItem( JRadioButtonMenuItem item )
	{
		// Menu items map to 10, 12, 15, 18 or 24 points, with 12 for any other item; the size is
		// stored with the manager and applied to the pane.
		int size = 12;
		
		if ( item == m_smallestFontMenuRadio )
		{
			size = 10;
		}	
		else if ( item == m_smallFontMenuRadio )
		{
			size = 12;
		}	
		else if ( item == m_mediumFontMenuRadio )
		{
			size = 15;
		}	
		else if ( item == m_largeFontMenuRadio )
		{
			size = 18;
		}	
		else if ( item == m_largestFontMenuRadio )
		{
			size = 24;
		}	
		
		m_manager.setChatFontSize( size );
		m_chatPane.setFontSize( size );
	}

	/**
	 * setFontSize
	 */
	public void setFontSize( int size )
	{		
		// Maps a stored size to the nearest menu item: 8–10 Smallest, 11–12 Small, 13–15 Medium,
		// 16–18 Large, 19–24 Largest. Other values select Medium but the exact size is still
		// applied, so 30 shows Medium with 30-point text.
		switch ( size )
		{
			case 8:
			case 9:
			case 10:
			{
				m_smallestFontMenuRadio.setSelected( true );						
				break;
			}
				
			case 11:
			case 12:
			{
				m_smallFontMenuRadio.setSelected( true );
				break;
			}
				
			case 13:
			case 14:
			case 15:
			{
				m_mediumFontMenuRadio.setSelected( true );
				break;
			}
				
			case 16:
			case 17:
			case 18:
			{
				m_largeFontMenuRadio.setSelected( true );
				break;
			}
				
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			{
				m_largestFontMenuRadio.setSelected( true );
				break;
			}				
				
			default:
			{
				m_mediumFontMenuRadio.setSelected( true );
			}
		}		

		m_chatPane.setFontSize( size );		
	}
	
	/**
	 * requestTranscript
	 * 
	 * requests a transcript of this conversation from the message
	 * container.
	 */
	private void requestTranscript()
	{
		try
		{
			// Errors are shown with the exception's message; a successful request gives no
			// feedback here.
			m_messageContainer.getScript();		
		}
		catch ( Exception e )
		{
			JOptionPane.showMessageDialog(
							null,
							e.getMessage(),
							"Transcript Error",
							JOptionPane.ERROR_MESSAGE );					
		}		
	}

		
	/**
	 * doSignButton
	 *
	 * Makes sure that the message queue contains at least
	 * something before presenting the signature request dialog
	 */		
	private void doSignButton()
	{
		// Nothing happens on an empty conversation or when the container returns no signature
		// block.
		if ( m_messageQueue.size() > 0 )
		{
			SignatureBlock sigBlock = m_messageContainer.prepareToSign();
			
			if ( sigBlock != null )
			{
				String realm = m_manager.getProperty("admin.realm");
				SignRequestDialog srd = 
					new SignRequestDialog( 
							this, sigBlock, m_localUser,
							realm,
							m_manager.getRandom());
			
				ChatManager.positionWindowAdjacentTo( srd, this );				
				srd.setVisible( true );
			}				
		}		
	}
	
	/**
	 * doAddButton
	 * 
	 */
	private void doAddButton()
	{		 
		// get the users list and remove current participants
		Hashtable wlClone = m_manager.getAvailableUsers();

		// Takes out everyone already in the conversation, so the dialog offers only users who can
		// still be added; this removes entries from the table the manager returned.
		Enumeration enumeration = m_participants.elements();
		while( enumeration.hasMoreElements())
		{
			PrincipalInfo info = (PrincipalInfo) enumeration.nextElement();	
			wlClone.remove( info.getPid());
		}		
		
		// fill an array of elements
		WatchListEntry[] entries = new WatchListEntry[ wlClone.size() ];		
		// The array is sized from the table before copying, so toArray fills it in place.
		entries = (WatchListEntry[]) wlClone.values().toArray( entries );	
						
		AddChatMemberDialog d =	new AddChatMemberDialog( this, entries );

		ChatManager.positionWindowTiledTo( d, this );
		d.setVisible( true );
		return;		
	}		

	/**
	 * doInvite
	 * 
	 * Called from invitee dialog box to send invitations.
	 * @param invitees
	 */
	public void doInvite( WatchListEntry[] invitees )
	{
		String[] pids = new String[ invitees.length ];
		for ( int i = 0; i < pids.length; i++ )
		{
			pids[i] = invitees[i].getPid();
		}
		
		long timestamp = 0;

		// send the invitation
		try
		{			
			// The container's timestamp for the invitation is reused on each announce message; on
			// failure no one is added.
			timestamp = m_messageContainer.invite( pids );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					this,
					"The invitation could not be sent.",
					"Invitation Error",
					JOptionPane.ERROR_MESSAGE );
			return;
		}

		for ( int i = 0; i < invitees.length; i++ )
		{
			// Adding here may switch the window to chat mode; one announce message with type code
			// 1 is queued per invitee.
			addParticipant( invitees[i] );
			AnnounceMessage msg = new AnnounceMessage( invitees[i],
													   timestamp,
													   1 );
				
			m_messageQueue.addMessage( msg );
		}	
	}
	
	/**
	 * buildBottomPanel
	 * 
	 * Build the IM input panel and the associates status panel.  
	 * Return them in a component that is suitable for placing
	 * at the bottom.
	 */
	public JPanel buildBottomPanel()
	{		
		JPanel panel = new JPanel();
		
		// create the panel with the text area and send button 
		panel.setLayout( new BorderLayout());
		m_inputText = new JTextArea();
		addPopupTriggerListener( m_inputText );
		m_inputText.addCaretListener( this );
		// ChatDocument turns a typed Enter into a send and reports typing activity.
		m_inputText.setDocument( new ChatDocument());
		m_inputText.setLineWrap( true );
		m_inputText.setWrapStyleWord( true );
		m_sendButton = new JButton( "Send" );
		m_sendButton.addActionListener( this );
		
		JPanel sendButtonPanel = new JPanel();
		sendButtonPanel.add( m_sendButton );
	
		panel.add( BorderLayout.CENTER, new JScrollPane( m_inputText ));
		panel.add( BorderLayout.EAST, sendButtonPanel );
		
		// create the status bar
		JPanel statusPanel = new JPanel();
		
		// create the status labels	
		m_leftStatusLabel = new JLabel( "  " );
		// Labels start with a space so the status bar has text height before any status is set.
		m_rightStatusLabel = new JLabel( " " );
		m_statusIconLabel = new JLabel();

		GridBagLayout      gbl=new GridBagLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.insets           =new Insets(0,2,0,2);
		statusPanel.setLayout( gbl );
		// The left label gets weight 100 against 1 for the others, so it takes nearly all spare
		// width; cells run icon, left label, separator, right label.
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.BOTH;
		addToGridBag( statusPanel, m_leftStatusLabel, gbl, gbc, 1, 0, 1, 1 );		

		gbc.weightx = 1;
	
		JSeparator sep = 
			new JSeparator( JSeparator.VERTICAL ); 
	
		addToGridBag( statusPanel, m_statusIconLabel, gbl, gbc, 0, 0, 1, 1 );		
		addToGridBag( statusPanel, sep, gbl, gbc, 2, 0, 1, 1 );		
		addToGridBag( statusPanel, m_rightStatusLabel, gbl, gbc, 3, 0, 1, 1 );		
		
		panel.add( BorderLayout.SOUTH, statusPanel );
			
		return panel;	
	}
	
	private static void addToGridBag( Container p, 
									  Component c, 
									  GridBagLayout gbl, 
									  GridBagConstraints gbc, 
									  int x, 
									  int y, 
									  int w, 
									  int h )
	{
		// Only the grid fields are overwritten, so weights and fill set by the caller carry over;
		// GridBagLayout copies the constraints, which lets one object be reused.
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		gbl.setConstraints( c, gbc );
		p.add( c );		
	}
	
	/**
	 * reportActivity
	 * 
	 * @param wle
	 * @param state
	 */
	public void reportActivity( WatchListEntry wle, int state )
	{
		// A status from an unknown user adds that user first, which can switch the window to chat
		// mode.
		PrincipalInfo info = (PrincipalInfo) m_participants.get( wle.getPid());		
		
		if ( info == null )
		{
			//	new user - add.
			info = addParticipant( wle );
		}	
		
		info.setStatus( state );
		
		// In chat mode a repaint is enough because UserCellRenderer reads each status; in IM mode
		// the status bar shows it. Other codes are stored without changing the display.
		switch ( state )
		{
			case TYPING:
				if ( m_mode == CHAT_MODE )
				{
					// repaint to show change
					m_userJList.repaint();	
				}					
				else
				{
					m_leftStatusLabel.setText( 
							info.getFullName() + " is typing" );
					m_statusIconLabel.setIcon( m_typingIcon );
				}	
				break;

			case FOCUS_IN:
				if ( m_mode == CHAT_MODE )
				{
					// repaint to show change
					m_userJList.repaint();	
				}					
				else
				{
					m_leftStatusLabel.setText( info.getFullName() + 
						" is focused in this window" );
					m_statusIconLabel.setIcon( m_focusIcon );
				}	
				break;				

			case FOCUS_OUT:
				if ( m_mode == CHAT_MODE )
				{
					m_userJList.repaint();
				}	
				else
				{
					m_leftStatusLabel.setText( info.getFullName() + 
						" is not focused in this window" );
					m_statusIconLabel.setIcon( m_nofocusIcon );
				}	
				break;

			default:
				// do nothing
				break;										
		}		
	}
	
	public String getDisplayName( String pid )
	{
		return m_manager.getDisplayName( pid );
	}
	
	/**
	 * fileComplete
	 * 
	 * @param message
	 */
	public void fileComplete( MessageBase message )
	{		
	}
	
	private void addPopupTriggerListener( JComponent comp )
	{
		comp.addMouseListener(
			new MouseAdapter()
			{
				// Only the release event is checked for the popup trigger, and only the input area
				// and the display pane get a menu.
				public void mouseReleased( MouseEvent e )
				{
					if ( e.isPopupTrigger() )
					{
						Object o = e.getSource();
						
						if ( o == m_inputText || o ==  m_chatPane  )
						{	
							showPopupEditMenu( e );
						}
					}
				}
			}
		);	
	}	
	
	private void showPopupEditMenu( MouseEvent e )
	{
		Component src = (Component) e.getSource();
		
		// don't show menu if there is no selection
		JPopupMenu popup = new JPopupMenu();
		
		// Cut is offered only in the input area with a selection, Copy in either component with a
		// selection, Paste always in the input area; the menu is shown only if it has at least one
		// item.
		if ( shouldEnableEditMenuCutCopy( src ) && src == m_inputText )
		{
			popup.add( "Cut" ).addActionListener(
				new ActionListener()
				{
					public void actionPerformed( ActionEvent ev )
					{
						doMenuCut();
					}
				}
			);
		}
		
		if ( shouldEnableEditMenuCutCopy( src ))
		{			
			popup.add( "Copy" ).addActionListener(
				new ActionListener()
				{
					public void actionPerformed( ActionEvent ev )
					{
						doMenuCopy();
					}
				}
			);
		}
		if ( src == m_inputText )
		{
		
			popup.add( "Paste" ).addActionListener( 
				new ActionListener()
				{
					public void actionPerformed( ActionEvent ev )
					{	
						doMenuPaste();					
					}
				}
			);
		}
		
		if ( shouldEnableEditMenuCutCopy( src ) || src == m_inputText )
		{
			popup.show( src, e.getX(), e.getY());	
		}
		
	}
	

	// --------------------------------------------------------------------------
	// INNER CLASSES
	// --------------------------------------------------------------------------
		
	class UserCellRenderer 
		extends JLabel
		implements ListCellRenderer
	{
		/**
		 * The renderer loads its own copies of the status icons.
		 */
		private ImageIcon m_focusIcon;
		private ImageIcon m_nofocusIcon;
		private ImageIcon m_typingIcon;
		private ImageIcon m_closedIcon;		
		private Font m_regularFont;
		private Font m_boldFont;
				
		public UserCellRenderer()
		{	
			m_focusIcon = createImageIcon( "focus.gif" );
			m_nofocusIcon = createImageIcon( "nofocus.gif" );
			m_typingIcon = createImageIcon( "typing.gif" );
			m_closedIcon = createImageIcon( "nowindow.gif" );

			// Bold is used only for a participant who is typing.
			m_regularFont = this.getFont();
			m_boldFont = m_regularFont.deriveFont( Font.BOLD );
		}
		
		public Component getListCellRendererComponent(
												JList list,
												Object value,
												int index, 
												boolean isSelected, 
												boolean cellHasFocus )
		{
			PrincipalInfo pi = (PrincipalInfo) value;		
			
			setText( pi.toString());
			Font f = this.getFont();
			Color foreground = Color.black;
			
			// The closed-window icon is the fallback for any status other than the three codes.
			ImageIcon icon = m_closedIcon;
			
			int status = pi.getStatus();		
			
			switch( status )
			{
				case TYPING:
					setFont( m_boldFont );
					foreground = m_typingColor;
					icon = m_typingIcon;
					setToolTipText( pi.toString() + " is typing" );
					break;
				
				case FOCUS_IN:
					setFont( m_regularFont );
					foreground = Color.black;
					icon = m_focusIcon;
					setToolTipText( pi.toString() + " is focused within this window" );
					break;
					
				case FOCUS_OUT:
					setFont( m_regularFont );
					foreground = Color.gray;
					icon = m_nofocusIcon;	
					setToolTipText( pi.toString() + " is focused outside this window" );
					break;	
					
				default:
					// do nothing
			}
			
			setIcon( icon );

			// set the selection background 
			if ( isSelected )
			{
				// Background is set on every call because one label renders every cell.
				setBackground( m_selectColor );
			}	
			else
			{
				setBackground( Color.white );   
			}	
			
			setForeground( foreground );
			// A JLabel is transparent by default; making it opaque lets the selection background
			// show.
			setOpaque( true );
			
			return this;
		}
	}
		
	public void doMenuInviteContact()
	{
		doAddButton();
	}
	
	public void doMenuSendFile()
	{
		doSendFile();
	}	
	
	public void doMenuRequestSignature()
	{
		doSignButton();
	}
	
	public void doMenuSaveLogEnable()
	{
		// executes automatically when process the reverse of state
		m_saveLogCheck.setSelected( m_saveLogMenuCheck.getState());
		m_manager.setTranscriptsEnabled( m_saveLogMenuCheck.getState() );			
	}
	
	public void setTranscriptsAlwaysEnabled( boolean enable )
	{
		// sets the state, assumes something else is handling the 
		// checkbox
		m_saveLogMenuCheck.setState( enable );
		// Sets both controls without telling the manager.
		m_saveLogCheck.setSelected(	enable );	
	}
	
	public void doMenuMuteEnable()
	{
		// executes automatically when process the reverse of state
		m_muteCheck.setSelected( m_muteMenuCheck.getState());
	}
	
	public void doCheckMuteEnable()
	{
		// Passes the checkbox state to the manager, where selected means muted.
		m_manager.setMuteEnable( m_muteCheck.isSelected());
	}	
	
	public void doMenuShowTimestamps()
	{
		// executes automatically when process the reverse of state
		m_manager.setTimestampsEnable( m_showTimestampsMenuCheck.getState());
	}
	
	public void doMenuSendMessage()
	{
		// grab the selections and start IM mode to each
		// however, don't send a message to yourself
		Object[] selectedObjects = m_userJList.getSelectedValues();

		// The local user may be among the pids when selected together with others.
		String[] pids = new String[ selectedObjects.length ];
		
		for ( int i = 0; i < selectedObjects.length; i++ )
		{
			PrincipalInfo pi = (PrincipalInfo) selectedObjects[i];
			pids[i] = pi.getPid();
		}
		
		// if there is nobody or only the local user, return
		if ( pids.length == 0 
			||
			( pids.length == 1 && pids[0].equals( m_localUser.getPid())))
		{
			return;
		} 
		
		// Communication and security failures are swallowed here.
		try
		{
			// ask manager to create a new chatframe with the parties selected
			m_manager.newChatFrame( pids );
		}
		catch( CommunicationException ce )
		{
			// don't handle - assume manager has					
		}	
		catch( GeneralSecurityException gse )
		{
			// don't handle - assume manager has			
		}			
	}
	
	public void doMenuAddToWatchList()
	{
		Object[] selectedObjects = m_userJList.getSelectedValues();

		for ( int i = 0; i < selectedObjects.length; i++ )
		{
			PrincipalInfo pi = (PrincipalInfo) selectedObjects[i];
			// Each selected pid is sent to the manager's sendInvite.
			m_manager.sendInvite( pi.getPid());			
		}
	}
	
	public void doMenuViewProfile()
	{
		// for now.. nothing happens
	}
	
	public void doMenuSaveChatGroup()
	{
		// create the dialog
		StringDialog sd = 
			new StringDialog( 
					this,
					"Save Chat Group",
					"Enter Name Of New Group",
					"" );
		
		// getString is read as soon as setVisible returns; a null or blank name ends the action.
		sd.setVisible( true );
		String name = sd.getString();
		
		if ( name == null || name.trim().length() == 0 ) return;
		
		name = name.trim();
		
		// Existing group names are rejected.
		if ( m_manager.chatGroupExists( name ))
		{
			JOptionPane.showMessageDialog(
					this,
					"A group by that name already exists",
					"Duplicate Name",
					JOptionPane.ERROR_MESSAGE );				
				return;
		}
		
		// Build the array of PIDs for the group
		String[] pids = new String[ m_participants.size() ];
		Enumeration enumeration = m_participants.elements();
		int i = 0;
		while ( enumeration.hasMoreElements())
		{		
			PrincipalInfo pi = (PrincipalInfo)enumeration.nextElement();
			pids[i++] = pi.getPid();
		}
			
		// save the group
		m_manager.createChatGroup( name, pids );				
	}
	
	private void setStartTimeStatus()
	{
		m_rightStatusLabel.setText( "Started " + m_startTimeStr );	
	}
	
	public void messageAcknowledged( MessageBase message )
	{		
		// Whichever of add or acknowledge first sees a complete message fixes the start time.
		if ( m_startTimeStr == null && message.isComplete())
		{
			m_startTimeStr = TPMessageRendererBase.formatTime( message.getTime());
			setStartTimeStatus();
		}
	}
	
	public void messageAdded( MessageBase message )
	{		
		// The manager hears about the first TextMessage only, sent or received.
		if ( !m_firstTextTurnHasBeenReceived && message instanceof TextMessage )		
		{
			// indicate this one
			m_firstTextTurnHasBeenReceived = true;
			boolean ischat = this.isChat();
			
			// notify the manager of the first text turn
			m_manager.notifyFirstTextTurn(
					(TextMessage) message, this, ischat );
		}		
		
		if ( m_startTimeStr == null && message.isComplete())
		{
			m_startTimeStr = TPMessageRendererBase.formatTime( message.getTime());	
			setStartTimeStatus();
		}
		
		long time = System.currentTimeMillis();
		
		PrincipalInfo info = (PrincipalInfo) 
			m_participants.get( m_localUser.getPid());
				
		// Messages from the local user never flash the window or play a sound.
		if ( !message.getUser().getPid().equals( m_localUser.getPid()))
		{			
			// Flashing happens only when the local user's status is FOCUS_OUT.
			if ( info.getStatus() == FOCUS_OUT && m_flash != null )
			{
				flash.flashWindow(this);
			}			
						    		
					//only play sound if the sound is turned on and we 
					//are not focused or if we have been quiet 20 seconds
					
			if (!m_muteCheck.isSelected() && 
				( info.getStatus() == FOCUS_OUT ||
				  (time - m_lastMessageTime ) > SOUND_WAIT ))
			{
				// Plays the primary sound, falling back to a second one if that throws. The
				// condition: unmuted and either unfocused or more than 20 000 ms since the last
				// message; focused with the previous message at t=0 and this one at t=25 000
				// plays, at t=10 000 it does not.
				if ( m_mode == CHAT_MODE )
				{			
					try
					{
						SoundPlayer.getInstance().play( "sounds/text20_mon.wav" );
					}
					catch( Exception e )
					{
						try
						{
							SoundPlayer.getInstance().play( "sounds/active.wav" );
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
					}					
				}	
				else
				{
					try
					{
						SoundPlayer.getInstance().play( "sounds/text20_mon.wav" );
					}
					catch( Exception e )
					{
						try
						{
							SoundPlayer.getInstance().play( "sounds/active.wav" );
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
					}					
				}		
			}		
		}
		
		// Updated for every message, including the local user's own.
		m_lastMessageTime = time;

		// show when the other party has closed the window
		if ( message instanceof AnnounceMessage )		
		{
			// Announce type code 2 in IM mode shows that the peer closed the window.
			int type = ((AnnounceMessage) message).getType();
			
			if ( type == 2 && m_mode == IM_MODE ) 			
			{
				m_leftStatusLabel.setText( message.getUser().getFullName()	
										   + " has closed the window" );									   						
				m_statusIconLabel.setIcon( m_closedIcon );				
			}	
		}	
	}
	
	public void windowGainedFocus( WindowEvent e )
	{
		// Focus stops any flashing and reports FOCUS_IN locally and to the container.
		if ( m_flash != null )
		{
			flash.stopflashWindow(this);
		}
		
		setLocalUserStatus( FOCUS_IN );
		reportActivity( FOCUS_IN );		
	}
	
	public void windowLostFocus( WindowEvent e )
	{
		setLocalUserStatus( FOCUS_OUT );	
		reportActivity( FOCUS_OUT );		
	}
	
	private void setLocalUserStatus( int status )
	{
		// Relies on the local user being in the table, which the constructor ensures.
		PrincipalInfo info = (PrincipalInfo) m_participants.get( m_localUser.getPid());
		info.setStatus( status );
		
		// if chat mode, need to refresh the user list
		if ( m_mode == CHAT_MODE )
		{
			m_userJList.repaint();
		}	
	}
	
	public void setVisible( boolean visible )
	{
		// Showing the window restarts the activity timer if it was cancelled on close, focuses the
		// input field and re-places the roster divider.
		super.setVisible( visible );
		if ( visible )
		{
			startActivityTimer();
			m_inputText.requestFocus();
			
			if ( m_mode == CHAT_MODE )
			{
				adjustRosterPaneDivider();	
			}
		}
	}		
	
	private void startActivityTimer()
	{
		if ( m_activityTimer == null )
		{
			// Unlike the constructor's timer, this one runs on a daemon thread.
			m_activityTimer = new java.util.Timer( true );
			m_activityTimer.scheduleAtFixedRate(
					new LocalActivityUpdater(),
					INACTIVITY_TIME, INACTIVITY_SAMPLE_INTERVAL);
		}
	}
	
	private void reportActivity( int code )
	{
		try
		{
			// Communication failures are printed and otherwise ignored.
			m_messageContainer.reportActivity( code );							
		}
		catch( CommunicationException e )
		{
			// don't handle
			e.printStackTrace();
		}
	}	
	
	private class ChatDocument extends PlainDocument
	{
		/**
		 * A single typed newline is never inserted; it sends the message if the field has text.
		 * Longer inserts, such as a paste with line breaks, are inserted as typed.
		 */
		public void insertString(int offs, String str, AttributeSet attrs)
			throws BadLocationException
		{
			// a single newline sends the message instead of being inserted
			if ( str.length() == 1 && str.equals("\n") )
			{
				if ( getLength() > 0 )
				{
					sendMessage();
				}	
			}
			else
			{	
				// if we are not typing mode then set typing mode and
				// report to other client

				PrincipalInfo info = (PrincipalInfo) m_participants.get( m_localUser.getPid());
				
				// TYPING is reported only on the change into that state, so a burst of keys sends
				// one report.
				if ( info.getStatus() != TYPING )
				{
					info.setStatus( TYPING );	
					
					if ( m_mode == CHAT_MODE )
					{
						m_userJList.repaint();
					}	

					reportActivity( TYPING );
				}
				
				// set current time
				m_lastKeystrokeTime = System.currentTimeMillis();
				
				super.insertString(offs, str, attrs);
			}
		}
	}	
	
	/**
	 * caretUpdate
	 * 
	 * method receives for all text components
	 */
	public void caretUpdate( CaretEvent e )
	{
		// Both the input area and the display pane are registered, so this tracks the Edit menu
		// target.
		m_focusText = (JTextComponent) e.getSource();				
	}	

	public void setMuteEnable( boolean enable )
	{
		// setSelected fires itemStateChanged when the state changes, which passes the new value to
		// the manager.
		m_muteCheck.setSelected( enable );
	}
	
	public void setTimestampsEnable( boolean enable )
	{
		// setState on a menu check does not fire an action event, so doMenuShowTimestamps is not
		// called back.
		m_showTimestampsMenuCheck.setState( enable );
		m_chatPane.setDateEnable( enable );
	}	
	
	public void menuCanceled(MenuEvent e) {}
	public void menuDeselected(MenuEvent e) {}
	public void menuSelected(MenuEvent e)
	{
		Object src = e.getSource();
		
		// The Contacts menu exists on the bar only in chat mode, so the roster list is present
		// here.
		if ( src == m_contactsMenu )
		{
				// enable the items only if other users are selected

			Object[] selectedObjects = m_userJList.getSelectedValues();
		
			boolean enableMenus = containsOtherUsers( selectedObjects );		
			
			m_addToWatchlistMenuItem.setEnabled( enableMenus );
			m_sendMessageMenuItem.setEnabled( enableMenus );
		}
		else if ( src == m_editMenu )
		{
			// Cut needs a selection in the input area, Copy a selection anywhere, and Paste only
			// the input area as the caret target.
			m_cutMenuItem.setEnabled( shouldEnableEditMenuCutCopy() &&
									  m_focusText == m_inputText );
			m_copyMenuItem.setEnabled( shouldEnableEditMenuCutCopy() );

			m_pasteMenuItem.setEnabled( m_focusText == m_inputText );
		}					
	}

	
	private boolean shouldEnableEditMenuCutCopy()
	{
		return shouldEnableEditMenuCutCopy(
							(Component) m_focusText );		
	}
	
	// true if the text component has a selection
	private boolean shouldEnableEditMenuCutCopy( Component comp )
	{
		// Null gives false; otherwise true only when the selection is non-empty.
		JTextComponent text = (JTextComponent) comp;
		
		if ( text != null )
		{
			if ( text.getSelectionStart() != text.getSelectionEnd())
			{
				return true;
			}
		}
			
		return false;		
	}

	private boolean containsOtherUsers( Object[] selectedObjects )
	{
		// A single selection counts only if it is not the local user; two or more count even if
		// the local user is among them.
		if ( selectedObjects.length == 0 )
		{
			return false;
		}
		else if ( selectedObjects.length == 1 )
		{
			// check to see that it's not the local user, if it is, then
			// return false.
			PrincipalInfo pi = (PrincipalInfo) selectedObjects[0];
			
			if ( pi.getPid().equals( m_localUser.getPid()))
			{
				return false;
			}
			else
			{
				return true;
			}						
		}
		
		return true;	
	}
	
	// inner classes 

	class PrincipalInfo
	{
		private int m_status;
		private String m_pid;
		private String m_fullname;
		
		public PrincipalInfo( String pid, String fullName)
		{
			m_pid = pid;		
			m_fullname = fullName;
			// New participants start as FOCUS_OUT until a status report arrives.
			m_status = FOCUS_OUT;
		}
		
		/**
		 * setStatus(int)
		 * 
		 * @param status
		 */
		public void setStatus(int status)
		{	 
			m_status = status;
		}
		
		/**
		 * getStatus()
		 * 
		 * @return int
		 */
		public int getStatus()
		{	 
			return m_status;
		}

		/**
		 * getPid
		 * 
		 * @return String
		 */
		public String getPid()
		{
			return m_pid;
		}
		
		/**
		 * getFullName
		 * 
		 * @return String
		 */
		public String getFullName()
		{
			// Falls back to the pid when no name was given.
			if ( m_fullname == null ) return m_pid;
			return m_fullname;
		}
				
		// toString
		public String toString()
		{
			// The roster renderer and tooltips use this text.
			return getFullName();
		}
		
	}	
			
	private class LocalActivityUpdater extends TimerTask
	{
		public void run()
		{
			// The timer thread only posts the check to the event thread, so participant status and
			// Swing components are touched from one thread.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						checkInactivity();
					}
				}
			);
		}

		private void checkInactivity()
		{
			PrincipalInfo info = (PrincipalInfo) m_participants.get( m_localUser.getPid());
						
			if ( info.getStatus() == ChatFrame.TYPING )
			{
				long now = System.currentTimeMillis();
				
				// With the last key at 10 000 ms, a check at 14 600 sees 4 600 > 4 500 and
				// reverts; with 500-ms sampling the revert comes 4.5 to 5 seconds after the last
				// key.
				if ( now - m_lastKeystrokeTime > ChatFrame.INACTIVITY_TIME )
				{
					setLocalUserStatus( ChatFrame.FOCUS_IN );	
					reportActivity( ChatFrame.FOCUS_IN );
				}
			}	
		}
	}
	
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentResized ( ComponentEvent e )
	{
		// Resizing re-places the roster divider in chat mode and scrolls the conversation to its
		// newest message.
		if ( m_mode == CHAT_MODE )
		{
			adjustRosterPaneDivider();
			repaint();
		}		
		
		JScrollBar sb = m_chatScrollPane.getVerticalScrollBar();
		sb.setValue( sb.getMaximum());				
	}
	
	public void componentShown(ComponentEvent e) {}			

	// inner class for resetting status bar
	class ResetTransferStatusTask extends TimerTask
	{
		public ResetTransferStatusTask()
		{		
		}
		
		/**
		 * Posts the restoration of the "Started" status text to the event thread.
		 */
		public void run()
		{
			Runnable dosynch = 
				new Runnable()
				{
					public void run()
					{
						setStartTimeStatus();	
					}
				};
				
			SwingUtilities.invokeLater(dosynch);
		}
	}
	
	class FileTransferMeter implements TransferMeter
	{
		/**
		 * Set once per transfer: direction, target path, and whether to open the file when the
		 * download completes.
		 */
		private boolean m_download;
		private String  m_absolutePath;
		private boolean m_open;
		
		public FileTransferMeter( boolean download, 
								  String absPath, 
								  boolean open )
		{
			m_download = download;
			m_absolutePath = absPath;
			m_open = open;
		}
		public boolean update( final int current, final int total )
		{			
				// first determine status text
			float fcurrent = (float) current;
			float ftotal = (float) total;			
			// Integer percentage, truncated: 512 of 2048 gives 25. With current and total both 0
			// the float quotient is NaN and the cast yields 0.
			final int percent = (int) (( fcurrent / ftotal ) * 100 );			
						
			Runnable dosynch = 
				new Runnable()
				{
					public void run()
					{
						// An upload at 0 percent shows the encryption step; a download at 0
						// percent shows "Downloading 0% complete".
						if ( percent == 0 && !m_download )
						{
							m_rightStatusLabel.setText( "Encrypting File..." );							
						}
						else if ( percent == 100 )
						{
							if ( m_download )
							{
								m_rightStatusLabel.setText( "File Received" );
							}	
							else
							{
								m_rightStatusLabel.setText( "File Sent" );
							}	
						}		
						else
						{	
							if ( m_download )
							{
								m_rightStatusLabel.setText(
									 "Downloading " + percent + "% complete" );								
							}
							else
							{
								m_rightStatusLabel.setText( 
									"Sending " + percent + "% complete" );
							}	
						}
					}
				};				
				
			SwingUtilities.invokeLater( dosynch );
			
			// if complete and operation was download and it should be opened
			if ( m_download && percent == 100 && m_open )
			{
				displayFile();	
			}	
			
			// schedule a timer to reset the status bar
			long waitTime = 6000;
			// The "Started" status comes back 6000 ms after the final update.
			if ( current == total )
			{				
				java.util.Timer timer = new java.util.Timer();
				timer.schedule( new ResetTransferStatusTask(), waitTime );			
			}
						
			return true;
		}	
		
		public void cancelled( final Exception e )
		{
			// A null exception means the user cancelled; otherwise its message is shown in an
			// error dialog on the event thread.
			if ( e == null )
			{
				Runnable dosynch = 
					new Runnable()
					{
						public void run()
						{
							m_rightStatusLabel.setText( "File Transfer Canceled" );
						}
					};
					
				SwingUtilities.invokeLater( dosynch );
			}
			else
			{
				final String msg = e.getMessage();
				
				Runnable dosynch = 
					new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(
								null,
								msg,
								"File Transfer Error",
								JOptionPane.ERROR_MESSAGE );	
						}
					};
					
				SwingUtilities.invokeLater( dosynch );				
			}
			
			// Either way the status bar returns to the start time 6000 ms later.
			long waitTime = 6000;

			java.util.Timer timer = new java.util.Timer();			
			timer.schedule( new ResetTransferStatusTask(), waitTime );			
		}

		private void displayFile()
		{
			try 
			{
			    // display the file 			    			    			    
			    Desktop.getDesktop().open( new File( m_absolutePath ));
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}				
		}
	}
}
