/*
 * Shows a non-modal window where the local user reviews the turns covered by a signature block,
 * sees each roster member's signing status, and signs, declines or views the block's source. The
 * constructor looks up the block for the message's turn through the chat frame's message
 * container. It stops building the window if the block lacks a non-empty region or a roster, so
 * callers should check hasValidSigBlock before showing it. The roster table reads status from the
 * shared block on every cell request. Signing or declining produces a new turn that is wrapped in
 * a SignMessage and queued on the chat frame.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import landavio.HttpRemoteXmlProtocol;
import landavio.XmlProtocol;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.fast.TrustKernel;
import landavio.im.MessageContainer;
import landavio.im.SignatureBlock;
import landavio.im.Turn;

public class SignStatusDialog extends JDialog implements ActionListener {
    private JButton m_signButton, m_denyButton, m_cancelButton, m_sourceButton;
    private JList m_rosterList;
    private boolean m_canceled;
    private ChatFrame m_chatFrame;  // parent frame
    private SignListPanel m_signListPanel;
    private JTextField    m_userField, m_realmField;
    private JPasswordField m_passwordField;
    private JLabel m_userLabel, m_passwordLabel, m_realmLabel;
    private WatchListEntry[] m_fullRoster;
    private WatchListEntry m_localUser;
    private MessageContainer m_messageContainer;
    private SignatureBlock m_sigBlock;
    private JButton[] m_statusButtons;
    private Random m_random;
    private String m_realm;
    private Frame m_frame;
    /**
     * Set only when the block exists, its region holds at least one turn and its roster is
     * non-null; otherwise it stays false and the dialog is left without content.
     */
    private boolean m_validSigBlock;

    

    public SignStatusDialog (ChatFrame frame, SignMessage msg, WatchListEntry localUser,  String realm,
			     Random r) {
	
	// Non-modal dialog
	super (frame, "Check Signatures and Sign", false);
	m_frame = frame;
	m_realm = realm;
			
	setResizable (true);
	m_random = r;
	m_chatFrame = frame;
	m_localUser = localUser;
	m_messageContainer = frame.getMessageContainer();
	
	// Gather useful stuff
	Turn turn = msg.getTurn();
	// May return null when no block exists for this turn yet, which the checks below handle.
	m_sigBlock = m_messageContainer.getSignatureBlock (turn);

	
	Turn[] turns = null;
	String[] pids = null;


	// if the sig block does not exist yet, then bail out
	if (m_sigBlock!=null)  {
	  turns = m_sigBlock.getRegion();
	  if (turns!=null && turns.length != 0)  {
	    pids = m_sigBlock.getRoster();
	    if (pids!=null)  m_validSigBlock = true;
	  }
	}


	// if the sig block is not valid, we can't do anything
	if (m_validSigBlock == false)  return;


	
	// From here pids and turns are non-null. Each roster pid becomes an entry carrying the display
	// name the chat frame resolves for it.
	WatchListEntry[] roster = new WatchListEntry[pids.length];
	for (int i=0; i<roster.length; i++)  {
	  WatchListEntry newEntry = new WatchListEntry (pids[i], frame.getDisplayName (pids[i]));
	  roster[i] = newEntry;
	}

	// The local user's current status decides below whether Sign and Decline start enabled.
	int localStatus = m_sigBlock.getStatus (localUser.getPid());

	// Closing from the title bar counts as a cancel, the same as the Close button, and only hides
	// the dialog.
	addWindowListener (new WindowAdapter() {
	  public void windowClosing (WindowEvent e) {
	    m_canceled = true;
	    setVisible (false);
	  }
	});
		
	
	
	// layout of dialog box
	JPanel panel = new JPanel();
	GridBagLayout      gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets (10, 10, 10, 10);
	panel.setLayout (gbl);
		
	
	m_signButton = makeButton ("Sign...");
	m_denyButton = makeButton ("Decline");
	m_sourceButton = makeButton ("View Source");
	m_cancelButton = makeButton ("Close");

	
	JComponent rosterPanel, messagePanel;
	rosterPanel  = buildRosterPanel (roster, localUser);
	messagePanel = buildMessagePanel (turns, roster);
	
		
	// The conversation spans both columns of row 0 and takes nearly all extra space; row 1 holds
	// the roster table and the button column.
	gbc.weightx = 100;
	gbc.weighty = 100;
	gbc.fill = GridBagConstraints.BOTH;
	addToGridBag (panel, messagePanel, gbl, gbc, 0, 0, 2, 1);

	gbc.insets = new Insets (4, 10, 4, 10);
	gbc.weighty = 1;
	gbc.weightx = 100;
	addToGridBag (panel, rosterPanel, gbl, gbc, 0, 1, 1, 1);

	JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout (new GridLayout (4,1,4, 4));
	buttonPanel.add (m_signButton);
	buttonPanel.add (m_denyButton);
	buttonPanel.add (m_sourceButton);
	buttonPanel.add (m_cancelButton);

	// Low horizontal weight and no fill keep the buttons at their preferred size beside the
	// roster.
	gbc.weightx = 1;
	gbc.fill = GridBagConstraints.NONE;
	addToGridBag (panel, buttonPanel, gbl, gbc, 1, 1, 1, 1);

	enableSignPanel (localStatus);

	
	// Install hooks
	getRootPane().setDefaultButton (m_signButton);
		    
	
	setContentPane (panel);
	
	pack();

    }



    
    /**
     * Tells callers whether the constructor finished building the window; when false the dialog
     * has no content to show.
     */
    public boolean hasValidSigBlock() {
      return m_validSigBlock;
    }

    


    // Enable sign-part of the panel appropriately
    private void enableSignPanel (int status) {
	// 5: not yet signed
	boolean enable = status == 5;
	// Only status 5, shown in the table as "Hasn't signed yet", leaves Sign and Decline usable.
	// Any other code, for example 1 after a successful sign, disables both so the user cannot act
	// twice.
	m_signButton.setEnabled (enable);
	m_denyButton.setEnabled (enable);
    }


    
    /**
     * Every button reports to this dialog's actionPerformed, which tells them apart by source
     * identity.
     */
    private JButton makeButton (String name) {
	JButton butt = new JButton (name);
	butt.addActionListener (this);
	return butt;
    }


    
    private JComponent buildRosterPanel (WatchListEntry[] roster, WatchListEntry localUser) {
	JTable table = new JTable (new RosterTableModel (roster, localUser));
	table.setCellSelectionEnabled (false);
	table.setColumnSelectionAllowed (false);
	table.setRowSelectionAllowed (true);
	// Adds 10 pixels to the default row height to give room for the status icons.
	int h = table.getRowHeight();
	table.setRowHeight (h+10);
	table.setShowVerticalLines (false);

	// Column 0 holds the status icon, so it is pinned to 17 pixels and cannot be resized.
	TableColumn col = table.getColumnModel().getColumn (0);
	col.setResizable (false);
	col.setWidth (17);
	col.setPreferredWidth(17);
	col.setMinWidth(17);
	col.setMaxWidth(17);
	
	JPanel panel = new JPanel();
	JScrollPane sp = new JScrollPane (table);
	sp.setViewportBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
	panel.setLayout (new BorderLayout());
	panel.add ("Center", sp);
	panel.setBorder (BorderFactory.createTitledBorder ("Signer Status"));
	return panel;
    }


    
    private JPanel buildMessagePanel (Turn[] turns, WatchListEntry[] roster) {
	JPanel      panel = new JPanel();
	panel.setBorder (BorderFactory.createTitledBorder ("Conversation"));
	panel.setLayout (new BorderLayout ());

	JPanel innerPanel = new JPanel();
	innerPanel.setLayout (new BorderLayout ());
	panel.add (innerPanel);

	// Shows the turns covered by the signature block. It and the scroll viewport are made
	// non-opaque so the surrounding panel's background shows through.
	m_signListPanel = new SignListPanel (m_chatFrame, turns, false);
	m_signListPanel.setOpaque (false);
	m_signListPanel.setBorder (BorderFactory.createEmptyBorder (5, 0, 5, 0));
	JScrollPane sp = new JScrollPane (m_signListPanel);
	innerPanel.setBorder (BorderFactory.createEmptyBorder (2, 0, 0, 0));
	sp.getViewport().setOpaque (false);
	innerPanel.add (sp);

	return panel;
    }




    /**
     * Builds a right-aligned label column and a stretching field column. The fields are prefilled
     * with the local pid and the given realm, and the password starts blank.
     */
    private JPanel buildCredsPanel (WatchListEntry localUser, String realm) {
	JPanel panel = new JPanel();
	panel.setBorder (BorderFactory.createTitledBorder ("Your Signing Credentials"));
	GridBagLayout      gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	
	panel.setLayout (gbl);
	gbc.insets = new Insets (2, 0, 2, 0);
	gbc.weightx = 1;
	gbc.weighty = 100;
	gbc.fill = GridBagConstraints.NONE;
	gbc.anchor = GridBagConstraints.EAST;
	
	m_realmLabel = new JLabel ("Realm");
	m_passwordLabel = new JLabel ("Password");
	m_userLabel = new JLabel ("User ID");

	addToGridBag (panel, m_userLabel, gbl, gbc, 0, 0, 1, 1);
	addToGridBag (panel, m_passwordLabel, gbl, gbc, 0, 1, 1, 1);
	addToGridBag (panel, m_realmLabel, gbl, gbc, 0, 2, 1, 1);
	

	m_userField = new JTextField (10);
	m_userField.setText (localUser.getPid());
	gbc.weightx = 100;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	
	m_passwordField = new JPasswordField();
	m_realmField = new JTextField();
	m_realmField.setText (realm);
	
	addToGridBag (panel, m_userField, gbl, gbc, 1, 0, 1, 1);
	addToGridBag (panel, m_passwordField, gbl, gbc, 1, 1, 1, 1);
	addToGridBag (panel, m_realmField, gbl, gbc, 1, 2, 1, 1);
	return panel;
    }



    

    // Expands a pid to the user's display name.
    private String pidToFullName (String pid) {
      return m_chatFrame.getDisplayName (pid);
    }


    
    
    

    // callback for the sign button.  Do everything that is necessary,
    // return whether sign succeeded or not.
    private boolean doSign() {
      // Credentials are collected in a separate dialog centred on this one and read back once
      // setVisible returns.
      SignCredsDialog scd = new SignCredsDialog (m_frame, m_localUser, m_realm);
      ChatManager.positionWindowCenteredTo (scd, this);
      scd.setVisible (true);
      
      if (!scd.isCanceled())  {
	try {
	  // The wait cursor covers the network authentication; the finally block restores it on
	  // success and failure alike.
	  setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
	  String uid = scd.getUser();
	  String pwd = new String (scd.getPassword());
	  String realm = scd.getRealm();
	           
	  // Authenticates against the realm's trust point to obtain a name assertion, then signs the
	  // block with it. A failure in either step lands in the catch and is shown to the user.
	  Turn turn = m_sigBlock.sign (getNameAssertion (uid, pwd, realm));
	  // The new turn and its message are linked both ways before the message is queued on the chat
	  // frame.
	  SignMessage sm = new SignMessage (m_localUser, turn.getTimestamp(), 2);
	  sm.setTurn (turn);
	  turn.setContext (sm);
	  m_chatFrame.enqueueTurn (sm);
	  // 1: signed
	  enableSignPanel (1);
	  return true;
	} catch (Exception e)  {
	  e.printStackTrace();
	  displayError (e.getMessage());
	} finally {
	  setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
	}
      } // if user did not cancel

      // Reached on cancel or on failure; the caller keeps the dialog open in both cases.
      return false;
    }
    


    
    private boolean doDeny() {
	try {
	    // Declining needs no credentials; the resulting turn is queued the same way as a
	    // signature.
	    Turn turn = m_sigBlock.decline();
	    SignMessage sm = new SignMessage (m_localUser, turn.getTimestamp(), 3);
	    sm.setTurn (turn);
	    turn.setContext (sm);
	    m_chatFrame.enqueueTurn (sm);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    displayError (e.getMessage());
	    return false;
	}

    }

    

    /**
     * Passes a null parent, so the message box is not positioned relative to this dialog.
     */
    private void displayError (String error) {
	JOptionPane.showMessageDialog (null, error, "Could Not Be Signed",
				       JOptionPane.ERROR_MESSAGE);
    }



    
    public void actionPerformed (ActionEvent e) {
	Object  src = e.getSource();

	// Sign hides the dialog only when doSign reports success. Decline hides it whatever doDeny
	// returns, so a failed decline shows an error and still closes.
	if (src == m_signButton)  {
	    if (doSign()) 
		setVisible (false);
	} else if (src == m_denyButton)  {
	    doDeny();
	    setVisible (false);
	} else if (src == m_sourceButton) {
	  // View Source opens a separate window next to this one and leaves this dialog showing.
	  SignSourceDialog ssd = new SignSourceDialog (m_frame, m_sigBlock.getSource());
	  ChatManager.positionWindowAdjacentTo (ssd, this);
	  ssd.setVisible (true);
	}else {
	    // Any other source, in practice the Close button, marks the dialog as canceled.
	    m_canceled = true;
	    setVisible (false);
	}

    }



    
    public boolean isCanceled() {
	return m_canceled;
    }



    

    // convenience functions
    private static void addToGridBag (Container p, Component c, GridBagLayout gbl,
				      GridBagConstraints gbc, int x, int y, int w, int h) {
	// GridBagLayout.setConstraints stores a copy, so callers may keep changing the shared gbc for
	// later components. Fields not set here, such as weights, fill and insets, carry over from the
	// caller's last settings.
	gbc.gridx      = x;
	gbc.gridy      = y;
	gbc.gridwidth  = w;
	gbc.gridheight = h;

	gbl.setConstraints (c, gbc);
	p.add (c);
    }




    // a convenience class for getting at the watchlist entry of the CB
    class MyCheckBox extends JCheckBox {
	private WatchListEntry m_entry;

	public MyCheckBox (String name, WatchListEntry wle) {
	    super (name);
	    m_entry = wle;
	}
	
	public WatchListEntry getWatchListEntry() {
	    return m_entry;
	}

    } // MyCheckBox



    
    class RosterTableModel extends AbstractTableModel {
	private WatchListEntry[] m_roster;


	private static final int IMAGE_COL = 0;
	private static final int NAME_COL  = 1;
	private static final int STATUS_COL = 2;
	

	public RosterTableModel (WatchListEntry[] roster, WatchListEntry localUser) {
	    m_roster = roster;
	    // AbstractTableModel has no doLayout, so this call goes to the enclosing dialog.
	    doLayout();
	}



	public int getRowCount() {
	    return m_roster.length;
	}
	


	public int getColumnCount () {
	    return 3;
	}


	
	public boolean isCellEditable (int row, int col) {
	    return false;
	}




	public String getColumnName (int n) {
	    return null;
	}


	
	public Object getValueAt (int row, int column) {
	    WatchListEntry entry = m_roster[row];
	    // Status is read from the signature block on every call rather than cached, so a repaint
	    // shows the block's current state.
	    int status = m_sigBlock.getStatus (entry.getPid());
	    switch (column) {
	    case IMAGE_COL:
		return getImage (status);
	    case NAME_COL:
		return entry.getFullName();
	    case STATUS_COL:
		
		return getStatusString (status);
	    }
	    // Unknown column indexes give null.
	    return null;
	}

	
	
		
	/**
	 * Declaring ImageIcon for column 0 lets JTable render the icon instead of its text form; any
	 * other index yields null.
	 */
	public Class getColumnClass (int col) {
	    try {
		switch ( col )  {
		case IMAGE_COL:
		    return Class.forName ("javax.swing.ImageIcon");
		case NAME_COL:
		    return Class.forName ("java.lang.String");
		case STATUS_COL:
		    return Class.forName ("java.lang.String");
		}
		return null;
	    }catch (Exception e) {
		e.printStackTrace();
		return null;
	    }
	}

	

	/**
	 * Codes 2, 3 and 4 share one image. Codes outside 1 to 5 give no icon, leaving the cell empty.
	 */
	private ImageIcon getImage (int status) {
	    switch (status) {
	    case 1:
		return createImageIcon ("images/bulbs_18.gif");
	    case 2:
		return createImageIcon ("images/bulbs_15.gif");
	    case 3:
		return createImageIcon ("images/bulbs_15.gif");
	    case 4:
		return createImageIcon ("images/bulbs_15.gif");
	    case 5:
		return createImageIcon ("images/bulbs_20.gif");
            default:
                return null;
	    }
	}
	
    }




    /**
     * Labels for the same status codes the icons use; an unknown code yields null.
     */
    private String getStatusString (int status) {
	switch (status) {
	case 1:
	    return "Signed";
	case 2:
	    return "Declined";
	case 3:
	    return "Signature Invalid";
	case 4:
	    return "Left without signing";
	case 5:
	    return "Hasn't signed yet";
	default:
          return null;
	}
    }





    /** Returns an ImageIcon, or null if the path was invalid. */
    private ImageIcon createImageIcon (String path) {
	// Resolves the path relative to this class's package on the classpath.
	URL imgURL = getClass().getResource (path);
	if (imgURL != null) {
	    ImageIcon icon = new ImageIcon (imgURL);
	    return icon;
	} else {
	    return null;
	}
    }



    private NameAssertion getNameAssertion (String uid, String pwd, String realm) throws Exception  {
	// The realm selects the trust point URL through the trust kernel. The authenticator talks to
	// that URL over HTTP using the Random passed into the dialog.
	TrustKernel tk = NameAssertion.getTrustKernel();
	String auth = tk.getTrustPointURL (realm);
	
	XmlProtocol ppi = new HttpRemoteXmlProtocol (auth);
	PasswordAuthenticator pa = new PasswordAuthenticator ("SSIM-SigRequest", ppi, m_random);
		    
	return pa.authenticate (uid, pwd, realm);
    }
}
