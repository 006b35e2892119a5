/*
 * Non-modal dialog where the local user picks a range of turns, picks which other participants to
 * ask, and enters credentials to sign. On Sign, unchecked participants are removed from the
 * signature block and the block's first and last turns are set from the slider range. A name
 * assertion is then obtained by password authentication and the block is signed. The resulting
 * turn is wrapped in a request message and enqueued on the chat frame. Cancel and closing the
 * window set a flag that callers read through isCanceled after the dialog hides.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import landavio.HttpRemoteXmlProtocol;
import landavio.XmlProtocol;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.fast.TrustKernel;
import landavio.im.SignatureBlock;
import landavio.im.Turn;

/**
 * Dialog for signing a conversation and requesting signatures from
 * the other participants.
 */
public class SignRequestDialog extends JDialog implements ActionListener {
  private JButton m_signButton;
  private JButton m_cancelButton;
  /**
   * Set by Cancel or by closing the window; nothing here resets it.
   */
  private boolean m_canceled;
  private ChatFrame m_chatFrame;
  private SignListPanel m_signListPanel;
  private JTextField m_userField;
  private JTextField m_realmField;
  private JPasswordField m_passwordField;
  private WatchListEntry[] m_fullRoster;
  private WatchListEntry m_localUser;
  private SignatureBlock m_sigBlock;
  /**
   * One per roster entry other than the local user, in roster order.
   */
  private MyCheckBox[] m_checkBoxes;
  /**
   * Passed unchanged to the password authenticator.
   */
  private Random m_random;

  
  public SignRequestDialog(ChatFrame frame, SignatureBlock sigBlock, WatchListEntry localUser, String realm, Random random) {
	super(frame, "Sign Conversation and Request Signatures", false);
	setResizable(true);
	m_random = random;
	m_chatFrame = frame;
	m_localUser = localUser;
	m_sigBlock = sigBlock;
	Turn[] turns = m_sigBlock.getRegion();
	String[] pids = m_sigBlock.getRoster();
	// Each roster id is paired with its display name from the chat frame.
	WatchListEntry[] roster = new WatchListEntry[pids.length];
	for (int i = 0; i < roster.length; ++i) {
	  roster[i] = new WatchListEntry(pids[i], pidToFullName(pids[i]));
	}
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
  	    // Closing the window counts as a cancel.
  	    m_canceled = true;
  	    setVisible(false);
      }
    });
    
    JPanel panel = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(10, 10, 10, 10);
    panel.setLayout(gbl);
    m_signButton = makeButton("Sign");
    m_cancelButton = makeButton("Cancel");
    JPanel rosterPanel = buildRosterPanel(roster, localUser);
    JPanel messagePanel = buildMessagePanel(turns, roster);
    JPanel credsPanel = buildCredsPanel(localUser, realm);
    
    // The message panel gets weight 100 against 1.0 for the rows below, so extra height goes
    // mostly to the turn list.
    gbc.weightx = 100;
    gbc.weighty = 100;
    gbc.fill = GridBagConstraints.BOTH;
    addToGridBag(panel, messagePanel, gbl, gbc, 0, 1, 3, 1);
    gbc.weighty = 1.0;
    gbc.insets = new Insets(4, 10, 4, 10);
    addToGridBag(panel, rosterPanel, gbl, gbc, 0, 2, 1, 1);
    addToGridBag(panel, credsPanel, gbl, gbc, 1, 2, 2, 1);
    gbc.fill = GridBagConstraints.NONE;
    addToGridBag(panel, m_signButton, gbl, gbc, 1, 3, 1, 1);
    addToGridBag(panel, m_cancelButton, gbl, gbc, 2, 3, 1, 1);
    
    // Pressing Enter triggers Sign.
    getRootPane().setDefaultButton(m_signButton);
    setContentPane(panel);
    pack();
  }
  
  
  private JButton makeButton(String name) {
    JButton butt = new JButton(name);
    butt.addActionListener(this);
    return butt;
  }
  
  private JPanel buildRosterPanel(
    WatchListEntry[] roster, WatchListEntry localUser) 
  {
	JPanel checkBoxPanel = new JPanel();
	// Sized for every roster entry but one, the local user's, which the loop skips by pid.
	int checkCount = roster.length - 1;
	checkBoxPanel.setLayout(new GridLayout(checkCount, 1));
	m_checkBoxes = new MyCheckBox[checkCount];
	int checkIndex = 0;
	for (int i = 0; i < roster.length; ++i) {
		WatchListEntry entry = roster[i];
		if (entry.getPid().equals(localUser.getPid()))
		  continue;
		MyCheckBox check = new MyCheckBox(roster[i].getFullName(), roster[i]);
        // Everyone starts checked; unchecking someone removes them from the signature block in
        // doSign.
        check.setSelected(true);
        checkBoxPanel.add(check);
        m_checkBoxes[checkIndex++] = check;
	}
	
	JScrollPane sp = new JScrollPane(checkBoxPanel);
	sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	sp.setViewportBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	JPanel panel = new JPanel();
	panel.setLayout(new BorderLayout());
	panel.add("Center", sp);
	panel.setBorder(BorderFactory.createTitledBorder("Requested Signers"));
	return panel;	
  }
  
  /**
   * Holds the slider list that doSign reads the range from, inside a scroll pane with a label
   * above it.
   */
  private JPanel buildMessagePanel(
    Turn[] turns, WatchListEntry[] roster) 
  {
  	 JLabel messageInstructionLabel = new JLabel("Green dividers may be used to limit the range of message turns");
     messageInstructionLabel.setHorizontalAlignment(JLabel.CENTER);
    
	JPanel panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder("Conversation To Be Signed"));
	panel.setLayout(new BorderLayout());
	
	JPanel innerPanel = new JPanel();
	innerPanel.setLayout(new BorderLayout());
	panel.add(innerPanel);
	innerPanel.add("North", messageInstructionLabel);
	
	// place message list in a scroller, set look and feel
	m_signListPanel = new SignListPanel(m_chatFrame, turns);
	m_signListPanel.setOpaque(false);
	m_signListPanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
    JScrollPane sp = new JScrollPane(m_signListPanel);
    innerPanel.setBorder(BorderFactory.createEmptyBorder(2,0,0,0));
	sp.getViewport().setOpaque(false);
	innerPanel.add(sp);
	return panel;	
  }
  
  /**
   * Labels sit right-aligned in column 0 and stretching fields in column 1. The user field is
   * prefilled with the local pid and the realm field with the given realm.
   */
  private JPanel buildCredsPanel(WatchListEntry localUser, String realm) {
	JPanel panel = new JPanel();
	panel.setBorder(BorderFactory.createTitledBorder("Your Signing Credentials"));
	GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    panel.setLayout(gbl);
    gbc.insets = new Insets(2, 0, 2, 0);
    gbc.weightx = 1.0;
    gbc.weighty = 100;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;
    addToGridBag(panel, new JLabel("User ID"), gbl, gbc, 0, 0, 1, 1);
    addToGridBag(panel, new JLabel("Password"), gbl, gbc, 0, 1, 1, 1);
    addToGridBag(panel, new JLabel("Realm"), gbl, gbc, 0, 2, 1, 1);
    
    m_userField = new JTextField(10);
    m_userField.setText(localUser.getPid());
    gbc.weightx = 100;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    m_passwordField = new JPasswordField();
   
    m_passwordField.requestFocus();
    m_realmField = new JTextField();
    m_realmField.setText(realm);
    addToGridBag(panel, m_userField, gbl, gbc, 1, 0, 1, 1);
    addToGridBag(panel, m_passwordField, gbl, gbc, 1, 1, 1, 1);
    addToGridBag(panel, m_realmField, gbl, gbc, 1, 2, 1, 1);
    return panel;	
  }
   
  public void setVisible(boolean enable) {
	super.setVisible(enable);
	// Focus goes to the password field each time visibility changes, so the user can type it and
	// press Enter.
	m_passwordField.requestFocus();  
  }
  
  /**
   * Returns true on success. On any exception it shows the message in an error box and returns
   * false, so the dialog stays open. The finally block restores the normal cursor in both cases.
   */
  private boolean doSign() {
	  try {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    // determine principals whose signature is not requested,
	    // remove from signature block.  also active region sub set adjustments
		for (int i = 0; i < m_checkBoxes.length; ++i) {
		  MyCheckBox check = m_checkBoxes[i];
		  if (!check.isSelected()) {
		    WatchListEntry wle = check.getWatchListEntry();
		    m_sigBlock.removePrincipal(wle.getPid());
		  }
		}
		// The range comes from the slider cursors and is set on the block before sign is called.
		m_sigBlock.setFirstTurn(m_signListPanel.getFirstTurn());
		m_sigBlock.setLastTurn(m_signListPanel.getLastTurn());
		Turn turn = m_sigBlock.sign(getNameAssertion());
		// The request message takes the signed turn's timestamp, and the turn and the message are
		// linked both ways before enqueueing.
		SignMessage sm = new SignMessage(m_localUser, turn.getTimestamp(), SignMessage.REQUEST);
		sm.setTurn(turn);
		turn.setContext(sm);
		m_chatFrame.enqueueTurn(sm);
		return true;  	     
	  } catch (Exception e) {
        e.printStackTrace();
        displayError(e.getMessage());
        return false;
	  } finally {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));  
	  }
  }
  
  private String pidToFullName(String pid) {
	return m_chatFrame.getDisplayName(pid);
  }
  
  private void displayError(String error) {
	JOptionPane.showMessageDialog(null, error, "Could Not Be Signed", JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Sign hides the dialog only if signing succeeded; any other source is treated as Cancel.
   */
  public void actionPerformed(ActionEvent e) {
  	Object src = e.getSource();
  	if (src == m_signButton) {
  	  if (doSign()) {
  	    setVisible(false);
  	  }
  	} else {  // cancel button
  		m_canceled = true;
  	    setVisible(false);
  	}
  }
  
  public boolean isCanceled() {
  	return m_canceled;
  }


  /**
   * One constraints object is shared across calls; GridBagLayout.setConstraints keeps its own
   * copy, so later changes to gbc do not affect components already added.
   */
  private static void addToGridBag(
    Container p,
    Component c,
    GridBagLayout gbl,
    GridBagConstraints gbc,
    int x,
    int y,
    int w,
    int h)
  {
  	gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbl.setConstraints(c, gbc);
    p.add(c);
  }  
  
  
    /**
     * Pairs a check box with the roster entry it stands for, so doSign can get the pid back from
     * it.
     */
    class MyCheckBox extends JCheckBox {
      private WatchListEntry m_entry;
      public MyCheckBox(String name, WatchListEntry wle) {
        super(name);	
    	m_entry = wle;
      }
      public WatchListEntry getWatchListEntry() {
        return m_entry;	
      }
    }
    
    /**
     * Used to get a name assertion in order to sign a turn.
     */
    
    private NameAssertion getNameAssertion()
        throws Exception 
    {
		    
  	  // Looks up the trust point URL for the entered realm, talks to it over HTTP with the XML
  	  // protocol, and authenticates the entered user and password. Any failure propagates to
  	  // doSign.
  	  String realm = m_realmField.getText();
  	  String uid = m_userField.getText();
  	  String pwd = new String(m_passwordField.getPassword());
  		TrustKernel tk = NameAssertion.getTrustKernel();
  		String auth = tk.getTrustPointURL(realm);
  		XmlProtocol ppi = new HttpRemoteXmlProtocol(auth);
  		PasswordAuthenticator pa = new PasswordAuthenticator("SSIM-SigRequest", ppi, m_random);
  		return pa.authenticate(uid, pwd, realm);
    }
  }
