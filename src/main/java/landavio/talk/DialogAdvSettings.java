/*
 * Builds a non-modal window with three tabs for editing login preferences: a FindTalk host and
 * port, a domain and realm chosen from the server's descriptors with a key server URL, and a table
 * of stored trust points keyed by realm. Connecting, through the first tab's Apply button or by
 * switching to the second tab, asks the FindTalk client for descriptors; these fill the domain
 * combo, and the talk object then supplies the realm list. Trust points live in a "trustpoints"
 * child preference node; removals first copy each value into a backup table so Cancel can write it
 * back. Save writes proxy, domain, trust point and key server preferences. Several fields are
 * static, so every instance shares the talk object, controller, connection flag and descriptors.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import landavio.fast.NameAssertion;
import landavio.stamr.common.FindTalkClient;
import landavio.stamr.common.STAMRDescriptor;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

/******************************************************************************
 * This class exposes a settings dialog that allows a user to alter
 * key settings of the application.
 * <P>
 * This will frequently be configured by an admin or should be.
 * To facilitate that form of interaction the dialog has been setup
 * as non-modal.
 *******************************************************************************/
public class DialogAdvSettings extends JFrame {
	/**
	 * Trust point table, created in buildTrustPointTab over a CheckBoxTableModel that reads the
	 * data and names arrays directly.
	 */
	JTable table;
	
	/**
	 * Starts disabled; connect enables it on success and disables it on failure, and selecting the
	 * third tab also enables it.
	 */
	JButton save; 
	JButton mainApply;
    /**
     * Bordered grid panel of the FindTalk tab, holding the host and port rows.
     */
    JPanel ft = new JPanel(); 
 	/**
 	 * Content panel of the Server tab: domain combo at the top, realm combo in the center, key
 	 * server choice at the bottom.
 	 */
 	JPanel srvr = new JPanel(); 
 	/**
 	 * Trust point tab panel; receives the scrolled table and then the import/remove button panel.
 	 */
 	JPanel tp = new JPanel();
 	JTabbedPane pane = new JTabbedPane();
    JPanel cntnrServ = new JPanel(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());


 	/**
 	 * Reconnect button of the FindTalk tab; a key press in the host or port field enables it, and
 	 * Reset and the start of connect disable it.
 	 */
 	JButton ftapply = new JButton("Apply Changes"); 
    /**
     * Holds the distinct domains from the last descriptor query; its change listener is detached
     * while loadDomains repopulates it.
     */
    final JComboBox cmbDomain = new JComboBox(); 
	/**
	 * Holds ComboItem entries only, so saveSettings can cast its selection to ComboItem.
	 */
	final JComboBox cmbRealm = new JComboBox();
	JTable trustpoints = new JTable();	
   
	Dimension txtfldSize = new Dimension(160,25);
	/**
	 * One constraints object reused for every add on the FindTalk tab; GridBagLayout copies the
	 * constraints on each add, so changing gridx and gridy afterwards does not move components
	 * already placed.
	 */
	GridBagConstraints c = new GridBagConstraints();

    private JTextField txtHost = new JTextField(); 
    private JTextField txtPort = new JTextField(); 
    
    /*proxy server settings*/
    private JTextField txtHttpHost, txtHttpPort;
    private JTextField txtSocksHost, txtSocksPort;
    private JTextField txt_ksUrl;
    /**
     * Set only by the two key server radio actions; saveSettings stores the text field's URL when
     * true and "default" when false.
     */
    private boolean s_isKsUrl=false;
    
    private TableModel dataModel; 
    private JLabel fileLbl; 
    private JButton removeButton;
    private static Talk talk;
    private static SSIMController app;
    /**
     * True after a descriptor query returns a non-null result; while true, connect returns at once
     * without querying again.
     */
    private static boolean s_isconnected;  
    /**
     * When true, saving also tells the user to log in again before the new settings apply.
     */
    private static boolean inside;
    private static Preferences prefs;
    /**
     * Child node "trustpoints": each key is a realm name and each value that realm's trust point
     * XML string.
     */
    private static Preferences prefsTrustpoints;  
    /**
     * Last domain acted on, so the domain listener ignores a reselection of the same value.
     */
    private String prevDomain;
    /**
     * Kept so loadDomains can remove it before clearing and refilling the combo; otherwise each
     * add would log off and switch the client.
     */
    private ActionListener domainChangedAction;
    private static String TAB1 = "FindTalk"; 
    private static String TAB2 = "Server";
    private static String TAB3 = "TrustPoints";

    /**
     * Client returned by talk after setFindTalk; queried for descriptors in connect.
     */
    private static FindTalkClient s_ftc; 
    /**
     * Descriptors from the last query; each carries the domain its realms belong to.
     */
    private static STAMRDescriptor[] s_stmrdescs;

    /**
     * Shared by both key adapters: until any non-Tab key is pressed in the host or port field, Tab
     * presses there are consumed.
     */
    boolean validDataEntered = false;
    /**
     * Column names of the trust point table; the table has one column per entry.
     */
    private String[] names; 
    /**
     * Table rows as {Boolean remove flag, realm, URL}; loadTableTrustPoints replaces the whole
     * array rather than editing it.
     */
    private Object[][] data; 

    /**
     * Host read once at construction; Reset and the initial field text use it, and it is null when
     * no preference exists.
     */
    private final String prefsHost;
	/**
	 * Port read once at construction; 0 when the preference is missing.
	 */
	private final int prefsPort;
	/**
	 * Maps realm to trust point URL for each row loaded; importTrustPoint uses it to detect an
	 * existing trust point for a realm.
	 */
	private Hashtable tpHash;
	/**
	 * Host and port that Cancel restores on the talk object; set at construction from the same
	 * preferences as prefsHost and prefsPort.
	 */
	private String tempHost; 
	private int tempPort;
	private Vector removeList;
	/**
	 * Maps realm to the trust point XML held just before removal; Cancel writes each entry back to
	 * preferences.
	 */
	private Hashtable tempHash;
	
  /**
   * Fields are filled before buildGUI because the tab builders read prefsHost, prefsPort, talk and
   * prefsTrustpoints. Each new instance overwrites the static talk, controller, flag and
   * preference fields shared with earlier instances.
   */
  public DialogAdvSettings(SSIMController parent, boolean isFromInside) {
    super();
    inside=isFromInside; 
    // Cleared so that the first switch to the Server tab in this window runs a fresh descriptor
    // query.
    s_isconnected = false; 
    tempHash = new Hashtable();
    removeList = new Vector();
    app = parent;
    talk=app.getTalk();
    tpHash = new Hashtable();
    
    prefs=SSIM_Prefs.getPreferenceNode();
    prefsTrustpoints = prefs.node("trustpoints"); 
	
    // Centering here runs before any size is set; buildGUI centers again after setSize.
    SSIMUtility.centerWindow(this); 

	prefsHost=SSIM_Prefs.getProperty("admin.findtalk_host", null);
	prefsPort=SSIM_Prefs.getPropertyToInt("admin.findtalk_port",0);
	tempHost = prefsHost; 
	tempPort = prefsPort; 
     
     buildGUI();
  }

  /**
   * Builds the three tabs, the Save/Cancel/Apply button row and the tab listener, then sizes,
   * centers and fixes the window size.
   */
  public void buildGUI() {
      setIconImage(SSIMUtility.getImage("title").getImage()); 

	  setTitle("Advanced Login Settings");
	  JLabel explanDomain=new JLabel("Domain Explanation");
	  JLabel explanRealm=new JLabel("Realm Explanation");
	  JLabel explanTP=new JLabel("TrustPoint Explanation");
	  
	  fileLbl = new JLabel("<html><center>To import or overwrite a TrustPoint select an import button.</center></html>");
	  fileLbl.setPreferredSize(new Dimension(280,25));
	  
	  JPanel cntButtons = new JPanel(); 
	  save= new JButton("Save");
	  // Enabled later by a successful connect or by opening the third tab, so nothing is saved
	  // before the user has reached those steps.
	  save.setEnabled(false);
	  
	  save.addActionListener(new ActionListener(){
	  	public void actionPerformed(ActionEvent e) {
			 saveAndExit();
		 }
	  }); 	 
	  
	  JButton cancel= new JButton("Cancel"); 
	  cancel.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
		 	// Puts back removed trust points and the construction-time FindTalk host and port
		 	// before the window closes.
		 	cancelRestoreData();
		 	dispose(); 
			}
	  });
    
	  mainApply = new JButton("Apply");
	  mainApply.setEnabled(false);

	  int location=SwingConstants.TOP;
	  pane.setPreferredSize(new Dimension(300,300));

     // The builders add tabs in index order 0, 1, 2, which the change listener below relies on:
     // index 1 is Server and index 2 is TrustPoints.
     buildFindTalkTab();
      buildServerTab(); 
      buildTrustPointTab(); 
      
      cntButtons.add(save); 
      cntButtons.add(cancel);
      cntButtons.add(mainApply);
      mainPanel.setPreferredSize(new Dimension(300,350));
      
      // Index 0 does nothing; index 1 runs connect once per connection; index 2 only enables Save
      // without connecting.
      pane.addChangeListener(new ChangeListener() {
	      	public void stateChanged(ChangeEvent evt) {
	      		 JTabbedPane pane = (JTabbedPane) evt.getSource();
	      		 int sel = pane.getSelectedIndex();
	      		 if (sel != 0) {
		      		if (sel == 1) {                 	       
		      			if (!s_isconnected) {
		      				// connect shows its own error messages and sets the Save button
		      				// itself, so its result is not needed here.
		      				if (connect()) {                          
		      				}
		      			}
		      		} else {
		      			save.setEnabled(true);
		      		}
	      		 }
		      }
	   });

	   
      JPanel pnl_proxy = new JPanel(new BorderLayout());
      // getProxyPanel assigns the four proxy text fields that saveSettings reads, so these calls
      // must run before any save.
      pnl_proxy.add(getProxyPanel("Http"), BorderLayout.NORTH);
      pnl_proxy.add(getProxyPanel("Socks"), BorderLayout.SOUTH);
      
      mainPanel.add(pane, BorderLayout.NORTH);
      mainPanel.add(cntButtons, BorderLayout.SOUTH);

	  getContentPane().add(mainPanel);
	  // The size is set before centering, so centerWindow works from the final dimensions.
	  setSize(new Dimension(400,375));
	  SSIMUtility.centerWindow(this); 
	  setResizable(false); 
  }
  
  /**
   * Builds a titled panel with an enable checkbox above address and port fields, prefilled from
   * preferences, and stores the fields in the Http or Socks members by type.
   */
  public JPanel getProxyPanel(String proxyType) {
    JPanel pnl_proxy = new JPanel(new GridLayout(2,1));
    pnl_proxy.setPreferredSize(new Dimension(250,110));
    TitledBorder tb= new TitledBorder(new LineBorder(Color.lightGray), proxyType + " Proxy Server");      
    pnl_proxy.setBorder(tb);       

    String prefKey = null;
    String portNum = null; 
    String hostName = null;
    
    JPanel pnl_settings = new JPanel(); 
    pnl_settings.setPreferredSize(new Dimension(250,75));
    JLabel lbl_1 = new JLabel("Address: ");
    JTextField txtF_addr = new JTextField();
    txtF_addr.setPreferredSize(new Dimension(75,30));
    JLabel lbl_2 = new JLabel("Port: ");
    JTextField txtF_prt = new JTextField(); 
    // Matched case-insensitively; any type other than HTTP takes the Socks keys and fields.
    if (proxyType.equalsIgnoreCase("HTTP")) {
        prefKey = "admin.enable_http_proxy";
        hostName = SSIM_Prefs.getProperty("net.HttpProxyHost", "");
        // Default ports apply only when no preference is stored: 80 for HTTP, 1080 for Socks.
        portNum = SSIM_Prefs.getProperty("net.HttpProxyPort", "80");
        txtHttpHost = txtF_addr;
        txtHttpPort = txtF_prt;
    } else {
        prefKey = "admin.enable_socks_proxy";        
        hostName = SSIM_Prefs.getProperty("net.SocksProxyHost", "");
        portNum = SSIM_Prefs.getProperty("net.SocksProxyPort", "1080");
        txtSocksHost = txtF_addr;
        txtSocksPort = txtF_prt;        
    }
    
    // saveSettings later reads this preference key, not the checkbox, to decide whether to store
    // host and port.
    Action enableAction = SSIMUtility.getCheckBoxAction(
				   "Use a " + proxyType + " proxy server", 
				   prefKey);
    JCheckBox chk_enable = new JCheckBox(enableAction);
    chk_enable.setSelected(SSIM_Prefs.getPropertyToBool(prefKey, false));  
    boolean sel = chk_enable.isSelected();    
    chk_enable.setEnabled(true);
    pnl_proxy.add(chk_enable);

    txtF_prt.setPreferredSize(new Dimension(55,30));
    
    // The fields start enabled only when the stored flag is true, and the listener below keeps
    // them in step with the checkbox.
    txtF_addr.setEnabled(sel);
    txtF_addr.setText(hostName);
    txtF_prt.setEnabled(sel);
    txtF_prt.setText(portNum);
    pnl_settings.add(lbl_1);
    pnl_settings.add(txtF_addr);
    pnl_settings.add(lbl_2);
    pnl_settings.add(txtF_prt);
    Box box = new Box(BoxLayout.X_AXIS);
    box.add(Box.createHorizontalStrut(10));
    box.add(pnl_settings);
    pnl_proxy.add(box);

    prefKey = "admin.bypass_proxy_for_local";
    // The listener reads the box from the event source, so the same code serves whichever panel
    // created it.
    chk_enable.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
         JCheckBox box = (JCheckBox)e.getSource();
         boolean sel = box.isSelected();
         txtF_addr.setEnabled(sel);
         txtF_prt.setEnabled(sel);       
        }
     }); 
     
    return pnl_proxy;
      
  }

  /**
   * Returns a new adapter per field, but both share validDataEntered and the single ftapply
   * button. Example: pressing Tab before typing anything is consumed, so focus stays put; typing
   * "8" enables Apply, and later Tabs pass through.
   */
  private KeyAdapter getKeyAdapter() {
  	KeyAdapter key = new KeyAdapter(){
  		public void keyPressed (KeyEvent event) {
			if (event.getKeyCode() != KeyEvent.VK_TAB && event.getKeyChar() != KeyEvent.VK_TAB) {
			 	ftapply.setEnabled(true);
			 	validDataEntered=true; 
			} else {
				if (!validDataEntered) 
					event.consume();   
			}
  		}      	
  	};
  	return key; 
  } 
 

  /**************************************************************************
   *  Saves the changes in the dialog and closes it.
   **************************************************************************/
  public void saveAndExit() {
       // Preferences are written before dispose, and saveSettings may show notices owned by the
       // main view.
       saveSettings(); 
       dispose();	
  }
 
  /**
   * Writes proxy settings, the selected domain, realm trust point and key server choice to
   * preferences, and passes the realm and trust point to talk.
   */
  private void saveSettings() {
      // Host and port are stored only when the proxy flag is set; otherwise the earlier stored
      // values are left unchanged.
      if (SSIM_Prefs.getPropertyToBool("admin.enable_http_proxy", false)) {    
          SSIM_Prefs.setPrefsProperty("net.HttpProxyHost", txtHttpHost.getText());
          SSIM_Prefs.setPrefsProperty("net.HttpProxyPort", txtHttpPort.getText());        
      }
      if (SSIM_Prefs.getPropertyToBool("admin.enable_socks_proxy", false)) {    
          SSIM_Prefs.setPrefsProperty("net.SocksProxyHost", txtSocksHost.getText());
          SSIM_Prefs.setPrefsProperty("net.SocksProxyPort", txtSocksPort.getText());
      }
      // Nothing about domain or realm is saved while the domain combo has no selection, as before
      // any connect.
      String domain=(String)cmbDomain.getSelectedItem();
      if(domain!=null) { 
	   	SSIM_Prefs.setPrefsProperty("admin.domain", domain);
      	ComboItem realm=(ComboItem)cmbRealm.getSelectedItem(); 
      	if (realm != null) {
      	talk.setRealm(realm.toString());
      	// The trust point is looked up by the realm's text; when none is stored, an empty string
      	// is saved and passed on.
      	String aTrustPoint = prefsTrustpoints.get(realm.toString(), "");
      	// The preference receives the trimmed XML, while talk receives the string as read.
      	SSIM_Prefs.setPrefsProperty("admin.trustpoint",aTrustPoint.trim());
      	talk.setTrustPoint(aTrustPoint);
      	}
      }      
      
      if (s_isKsUrl) {
	      // a blank url is reset to the default
	      String ksUrl = txt_ksUrl.getText().trim(); 
	      // Example: a field holding only spaces trims to length 0, so the user is told and
	      // "default" is stored instead.
	      if (ksUrl.length() == 0) {              
	      	  JOptionPane optionPane = new JOptionPane("The trustpoint url cannot be left blank, \n" + 
	      	  		"therefore it will be reset to use the \ndefault trustpoint url.", JOptionPane.INFORMATION_MESSAGE);     
		      SSIMUtility.showNonModalDialog(app.getView(), optionPane, "Trustpoint URL", false, true);	                      	                
	     	  SSIM_Prefs.setPrefsProperty("admin.ks_url", "default");
	      } else {
	          SSIM_Prefs.setPrefsProperty("admin.ks_url", ksUrl);
	      }    
      } else {
      	SSIM_Prefs.setPrefsProperty("admin.ks_url", "default");
      }
      // Only a dialog opened after login shows this notice.
      if (inside) { 
	      JOptionPane optionPane = new JOptionPane("You must exit and log back in for your\nnew settings to take effect.", JOptionPane.INFORMATION_MESSAGE);     
	      SSIMUtility.showNonModalDialog(app.getView(), optionPane, "Advanced Login ", false, true);
      }
  }
 
   /**
    * Returns at once when already connected; otherwise parses the port, points talk at the host
    * and port, queries descriptors, picks a domain, sets the client for it and loads the combos.
    * It returns false on a bad port, a null descriptor result, an IOException, or a failed client
    * switch.
    */
   public boolean connect() {
      if (s_isconnected) {
      		return true;
      }
      ftapply.setEnabled(false); 
      String h=txtHost.getText(); 
      int p;
      try {
          // A non-numeric port such as "80a" fails here, before any query, and Save keeps its
          // state.
          p=Integer.parseInt(txtPort.getText());
      } catch (NumberFormatException ex) {
          talk.promptError("The port \""+ txtPort.getText() +"\" is not a valid number.", false, true);
          return false;
      }
      talk.setFindTalk(h,p);    
      s_ftc=talk.getFindTalk();
      
      try{
      		// The wait cursor covers the blocking query and is reset on both the null and the
      		// IOException paths.
      		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            s_stmrdescs=s_ftc.queryForSTAMR();
            setCursor(Cursor.getDefaultCursor());
            if(s_stmrdescs==null) {
            	save.setEnabled(false);
            	talk.promptError("The Host address \""+ h +"\" is not available.", false, true);
                s_isconnected=false;
            	return false; 
            } else {
            	// The flag is set before setStmrClient, so even if that call fails, switching tabs
            	// will not query again.
            	s_isconnected = true;
            	save.setEnabled(true);
            	String this_domain=null; 
            	String d = SSIM_Prefs.getProperty("admin.domain", null);
            	int desc_count = s_stmrdescs.length;
            	boolean domainMatched = false; 
            	for (int i = 0; desc_count > i; i ++) {
            		String a_domain = s_stmrdescs[i].getDomain().trim();
            		// equalsIgnoreCase(null) is false, so without a saved domain no descriptor
            		// matches and the first one is used. Example: saved "east" with descriptors "
            		// EAST " and "west" matches after trimming, and the saved spelling "east" is
            		// kept.
            		if (a_domain.equalsIgnoreCase(d)) {
            			domainMatched = true; 
            		}
            	}
            	if (domainMatched) {
               		this_domain = d;
            	} else {
            		this_domain = s_stmrdescs[0].getDomain();
            	}
                if (talk.setStmrClient(this_domain)){      	
                	loadDomains();
             	    return true;
               	} else {
               		talk.promptError(talk.getError(), false, false);
                	// The domain and realm combos are refilled even when setting the client fails,
                	// so they reflect the query result.
                	loadDomains();
               		return false;
               	}   	
            }
      } catch (IOException ex) {
      		setCursor(Cursor.getDefaultCursor());
         	save.setEnabled(false);
            // Reached when the query throws IOException; Save is disabled and the flag stays false
            // so a later attempt queries again.
            talk.promptError("Either the host+port combination you provided is not valid\n or the server is not available.", false, true);
            s_isconnected = false; 
            return false;
       } 
  }
  
  /**
   * Builds the warning label, host and port rows, and Apply and Reset buttons; Apply forces a
   * fresh connect and replaces the warning with a note when more than one descriptor came back.
   */
  public void buildFindTalkTab() {
  	JLabel txtFT = new JLabel("<html><b>Warning:</b> These are <i>\"advanced\"</i> settings and should only <br>" +
	  									 "be modified by your administrator or an experienced user.</html>"); 
  	JPanel container = new JPanel(new BorderLayout());
  	JPanel pnlbutton = new JPanel();   
  	
    JLabel lblHost = new JLabel("Host:");
    JLabel lblPort = new JLabel("Port:"); 
    ftapply.setEnabled(false); 
     
    // Restores the construction-time values and clears the connection flag without connecting; the
    // next Apply or Server tab switch queries again.
    JButton reset = new JButton("Reset"); 
    reset.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
		 	txtHost.setText(prefsHost);
		 	txtPort.setText(String.valueOf(prefsPort));
		 	s_isconnected = false; 
		 	ftapply.setEnabled(false);
			}
    });  
    ftapply.addActionListener(new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
		 	// Cleared so connect runs a new query instead of returning early.
		 	s_isconnected = false; 
		 	if (connect())  {
		 		// Example: with exactly one descriptor the warning text stays; with two or more
		 		// the user is sent to the Server tab to choose.
		 		if (s_stmrdescs.length > 1) {
		 			String msg = "<html> <b>Note:</b> Please go to the \"Server\" tab and choose<br> a Domain and a Realm from those available.</html>";
		 			txtFT.setText(msg); 
		 		}
		 	}
		}   	
    }); 
	
	TitledBorder tb= new TitledBorder(new LineBorder(Color.darkGray,1), TAB1 + ": ");
	ft.setBorder(tb); 		
	ft.setLayout(new GridBagLayout());

	Insets insets = new Insets(4,4,4,4); 
	txtFT.setHorizontalAlignment(SwingConstants.CENTER);
	txtFT.setPreferredSize(new Dimension(100,50));
    
    // Labels go in column 0 and fields in column 1, on rows 1 and 2.
    c.gridx = 0; c.gridy = 1; 
	lblHost.setHorizontalTextPosition(SwingConstants.RIGHT);     
    ft.add(lblHost,c);	
    c.gridx = 1; c.gridy = 1; 
	txtHost.setPreferredSize(txtfldSize);  
	// setText with a null host leaves the field empty; a missing port shows "0".
	txtHost.setText(prefsHost);
	txtHost.addKeyListener(getKeyAdapter());
    ft.add(txtHost,c);
    
    c.gridx = 0; c.gridy = 2; 
   	lblPort.setHorizontalTextPosition(SwingConstants.RIGHT);     
    ft.add(lblPort,c); 	
    c.gridx = 1; c.gridy = 2; 
	txtPort.setPreferredSize(txtfldSize); 
	txtPort.setText(String.valueOf(prefsPort));
	txtPort.addKeyListener(getKeyAdapter());	
    ft.add(txtPort,c);
     
    pnlbutton.add(ftapply);
    pnlbutton.add(reset);
    
    container.add(txtFT, BorderLayout.NORTH);
    container.add(ft, BorderLayout.CENTER);
    container.add(pnlbutton, BorderLayout.SOUTH);

    pane.addTab(TAB1, container); 
  }

  /**
   * Builds the domain combo, the realm combo with its explanation, and the key server radio pair;
   * the combos are filled later by loadDomains and loadRealms.
   */
  public void buildServerTab() {
	  Insets insets = new Insets(4,4,2,4);  
	  JLabel txtExpl = new JLabel("<html><b>Note:</b> Select from realms available for the chosen domain. <br>" + 
	  								"<i>(Those without a Trustpoint will appear disabled.)</i></html>"); 
	  txtExpl.setPreferredSize(new Dimension(50,60));

	  // Font name and size come from preferences, with Arial at 12 points as defaults.
	  Font fnt = new Font(SSIM_Prefs.getProperty("common.font", "Arial"),
	  				Font.PLAIN, 
	  				SSIM_Prefs.getPropertyToInt("common.fontsize",12));
	  txtExpl.setFont(fnt);
	  txtExpl.setHorizontalAlignment(SwingConstants.CENTER);
	 	
	  txtExpl.setBorder(new LineBorder(Color.lightGray,1));
	  srvr.setLayout(new BorderLayout());
 

	  Dimension szCmb = new Dimension(50, 35);
	  cmbDomain.setPreferredSize(szCmb);  
	  
	  JPanel pnlDom = new JPanel(new BorderLayout()); 
	  cmbDomain.setBackground(Color.white); 
	  cmbDomain.setOpaque(true); 
	  TitledBorder tb= new TitledBorder(new LineBorder(Color.darkGray,1), "Available Domains: ");
	  pnlDom.setBorder(tb);
	  pnlDom.add(cmbDomain);
	  srvr.add(pnlDom, BorderLayout.NORTH);
	
	  JPanel cmbPanel = new JPanel(new BorderLayout());
	  // The renderer greys out realms without a trust point, and the listener turns a choice of
	  // one back to the last enabled item.
	  cmbRealm.setRenderer(new ComboRenderer());
	  // The listener is created while the combo is still empty, so its remembered item starts as
	  // null.
	  cmbRealm.addActionListener(new ComboListener(cmbRealm));
	  
	  cmbRealm.setPreferredSize(szCmb);
	  cmbRealm.setEditable(false);
	  cmbRealm.setBackground(Color.white);
	  cmbRealm.setOpaque(true);
	 
	  tb= new TitledBorder(new LineBorder(Color.darkGray,1), "Available Realms: ");
	  cmbPanel.setBorder(tb);
	  cmbPanel.setOpaque(true); 
	  cmbPanel.add(txtExpl, BorderLayout.CENTER);  
	  cmbPanel.add(cmbRealm, BorderLayout.SOUTH);
	
	  srvr.setBorder(new EmptyBorder(5,5,20,5));
	  srvr.add(cmbPanel, BorderLayout.CENTER); 
	  	  
	  tb= new TitledBorder(new LineBorder(Color.darkGray,1), "KeyServer: ");
	  JPanel p_kscontainer = new JPanel(new GridLayout(2,1)); 
	  p_kscontainer.setPreferredSize(new Dimension(300,95));
	  
	  p_kscontainer.setBorder(tb); 
	  p_kscontainer.setOpaque(true);                
	  
      txt_ksUrl = new JTextField();
      txt_ksUrl.setPreferredSize(new Dimension(200,30));                                       
      // The radio actions set s_isKsUrl and enable or disable the URL field together, so
      // saveSettings follows the last radio clicked.
      Action action_default = new AbstractAction("Use default KeyServer ") {
		    public void actionPerformed(ActionEvent evt) {
		          s_isKsUrl = false; 	
	             txt_ksUrl.setEnabled(false);
		    }
      };
      Action action_ksUrl = new AbstractAction("Use KeyServer URL: ") {
		    public void actionPerformed(ActionEvent evt) {
		          s_isKsUrl = true;
		          txt_ksUrl.setEnabled(true);                
		    }                    
      };                    
      JRadioButton rdo_default = new JRadioButton(action_default);
      JRadioButton rdo_ksUrl = new JRadioButton(action_ksUrl);
      ButtonGroup group = new ButtonGroup();
      group.add(rdo_default); 
      group.add(rdo_ksUrl);

      ButtonModel model_default = rdo_default.getModel();
      ButtonModel model_ks = rdo_ksUrl.getModel();

      // A stored value other than "default" that is not blank selects the URL radio and fills the
      // field; otherwise the default radio is selected and the field disabled.
      String ks = SSIM_Prefs.getProperty("admin.ks_url", "default");
      if (!ks.equals("default") && ks.trim().length() != 0) {
          group.setSelected(model_ks, true);
          txt_ksUrl.setEnabled(true);
          txt_ksUrl.setText(ks);
      } else {
          group.setSelected(model_default, true);
          txt_ksUrl.setEnabled(false);
      }            
       JPanel p_def = new JPanel(new FlowLayout(FlowLayout.LEFT));          
       p_def.add(rdo_default);
       JPanel p_url = new JPanel(new FlowLayout(FlowLayout.LEFT));          
       p_url.add(rdo_ksUrl); 	   
       p_url.add(txt_ksUrl);
       
       p_kscontainer.add(p_def);
       p_kscontainer.add(p_url);
       
       srvr.add(p_kscontainer, BorderLayout.SOUTH);    
       cntnrServ.add(srvr); 
       pane.addTab(TAB2, cntnrServ);
   }
	
    /**
     * Renders realm entries with one reused label: selection colors first, then disabled items are
     * drawn with the list background and the disabled foreground, so they never look selected.
     * Every non-null value must implement CanEnable because of the cast.
     */
    class ComboRenderer extends JLabel implements ListCellRenderer {
		public ComboRenderer() {
       		 setOpaque(true);
       		 setBorder(new EmptyBorder(1, 1, 1, 1));
  		}
  		
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            if (value != null && !((CanEnable)value).isEnabled()) {
                setBackground(list.getBackground());
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
            setFont(list.getFont());
            setText((value == null) ? "" : value.toString());
            return this;
        }    
    }
    
    /**
     * Remembers the last enabled selection and re-selects it when a disabled item is chosen.
     * Example: with "east" selected, choosing a disabled "west" sets the selection back to "east",
     * which fires this listener again with an enabled item.
     */
    class ComboListener implements ActionListener {
    	JComboBox combo;
    	Object currentItem;

        ComboListener(JComboBox combo) {
            this.combo = combo;
            // getItemAt returns null on an empty combo, so index 0 is selected only when an item
            // exists.
            Object obj = combo.getItemAt(0);
            if (obj != null) {
            	combo.setSelectedIndex(0);
            }
            currentItem = combo.getSelectedItem();
        }

        public void actionPerformed(ActionEvent e) {
            Object tempItem = combo.getSelectedItem();         
			if (tempItem != null) {
	            if (!((CanEnable)tempItem).isEnabled()) {
	                combo.setSelectedItem(currentItem);
	            } else {
	                currentItem = tempItem;
	            }
            } else {
            	// A null selection, as after removeAllItems, is remembered as null.
            	currentItem = tempItem; 
            }
        }
    }    
    
    /**
     * Wraps a realm name with an enabled flag; toString delegates to the wrapped object, so the
     * renderer, saveSettings and realm comparisons all use the realm text.
     */
    class ComboItem implements CanEnable {
        Object obj;
        boolean isEnable;
        
        ComboItem(Object obj, boolean isEnable) {
            this.obj = obj;
            this.isEnable = isEnable;
        }
        
        ComboItem(Object obj) {
            this(obj, true);
        }

        public boolean isEnabled() {
            return isEnable;
        }

        public void setEnabled(boolean isEnable) {
            this.isEnable = isEnable;
        }
        
        public String toString() {
            return obj.toString();
        }
    }
    
     /**
      * Refills the domain combo with the distinct domains from the stored descriptors, selects
      * talk's current domain when it is present, records it in prevDomain, reloads realms, then
      * attaches a new change listener. Domain matching here is exact and case-sensitive. The
      * HashSet fixes no order, so the listed order may differ from the descriptor order.
      */
     public void loadDomains() {
		String selected = talk.getDomain();
		int i=0; 
		// The listener is removed first so the clearing and adding below do not log off or switch
		// the client.
		cmbDomain.removeActionListener(domainChangedAction);
		cmbDomain.removeAllItems();
		STAMRDescriptor[] list = s_stmrdescs;
		HashSet set = new HashSet();
		STAMRDescriptor desc; 
		for(i=0; list.length > i; i++) {
			desc=list[i];
			String d = desc.getDomain();
			set.add(d);
		}
		Iterator itr=set.iterator();
		while(itr.hasNext()) {
			String domain=(String)itr.next();
			// Adding to an empty combo selects the first item, so a domain is selected even when
			// none equals talk's domain.
			cmbDomain.addItem(domain);
			if(domain.equals(selected)) {
				cmbDomain.setSelectedItem(selected);
			}
		}
		prevDomain=(String)cmbDomain.getSelectedItem();
		loadRealms();
		domainChangedAction = getDomainChangedAction();
		cmbDomain.addActionListener(domainChangedAction);
	}	
   
   
    /**
     * Loads the trust point rows before creating the model, because the model reads names and data
     * from the start. Auto-resize is off and the columns get fixed minimums of 50, 150 and 300
     * pixels, so wide URLs scroll horizontally.
     */
    public void buildTrustPointTab() {
	    JScrollPane scroll_pane = new JScrollPane();
	    scroll_pane.setVisible(true);    
	    scroll_pane.getViewport().setBackground(Color.WHITE);
	    scroll_pane.setOpaque(true);
	    scroll_pane.getViewport().setPreferredSize(new Dimension(350,200));
	    scroll_pane.setPreferredSize(new Dimension(370,150));


		names = new String[] {"Remove", "Realm", "Url"};
		loadTableTrustPoints();
        dataModel = new CheckBoxTableModel();
        table = new JTable(dataModel);       
         
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumn column = null;
        column = table.getColumnModel().getColumn(0);
        column.setMaxWidth(50);
        column.setMinWidth(50);
        column.setWidth(50);
         
        column = table.getColumnModel().getColumn(1);
        column.setMinWidth(150);
        column.setWidth(150);
         
        column = table.getColumnModel().getColumn(2);
        column.setMinWidth(300);
        column.setWidth(300);
         
        table.setVisible(true);
        table.setRowSelectionAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setOpaque(false);
        table.setOpaque(false);
        table.updateUI(); 
        scroll_pane.getViewport().add(table);
        tp.add(scroll_pane);
        addFileChooser();
    	pane.addTab(TAB3, tp);	    
    }
    
    /**
     * Empties tpHash only when the table has two or more rows; loadTableTrustPoints refills it
     * from preferences afterwards.
     */
    public void clearTable() {
 	   	int count = dataModel.getRowCount();    	
 	   	if (count > 1) {
 	   		for (int i=0;count > i; i++) {
 	   			
 	   		}
 	   		tpHash.clear();
 	   	}     		  	   		
    }	
    
    public void loadRemove() {
    	
    }
	
	/**
	 * For each row with its remove box checked, backs up the trust point, deletes it from
	 * preferences and tpHash, and reloads the table and realm combo. Example: with rows A
	 * (checked), B and C (checked), both A and C are removed, the reloads run twice, and the new
	 * rows all start unchecked.
	 */
	public void removeTrustPoints() {
		// loadTableTrustPoints() replaces data, so walk the rows as they were
		Object[][] rows = data;
		int count = rows.length;
		for (int i=0; count > i; i++) {
			Object[] val = rows[i]; 
			// Column 0 always holds a Boolean, set when the rows are built or by the checkbox
			// editor.
			Boolean bool = (Boolean)val[0];
			boolean isremove = bool.booleanValue();
			if (isremove) {
				String realm = (String)val[1];
				sendToTemp(realm);
				prefsTrustpoints.remove(realm);
				tpHash.remove(realm);
				loadTableTrustPoints();
				loadRealms();
			}	
		}
	}

	/**
	 * Records the realm's current XML, or an empty string when none is stored, replacing any
	 * earlier backup for that realm.
	 */
	public void sendToTemp(String realm) {
		String tp = prefsTrustpoints.get(realm, "");
		tempHash.put(realm,tp); 
	}
	
	/**
	 * Writes each backed-up trust point back to preferences, points talk at the construction-time
	 * host and port, resets the fields, and refreshes the realm combo and table only when a
	 * connection exists.
	 */
	public void cancelRestoreData() {	
		Enumeration enumeration = tempHash.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String)enumeration.nextElement();
			prefsTrustpoints.put(key, (String)tempHash.get(key));
		}
		talk.setFindTalk(tempHost,tempPort);
		txtHost.setText(tempHost); 
		txtPort.setText(String.valueOf(tempPort));  
     	
		if (s_isconnected) {
			loadRealms();
			loadTableTrustPoints();
		}
	}
	
	/**
	 * Reads every realm key, registers its XML with the trust kernel, and asks for its URL under
	 * the upper-cased realm name; rows are built only for realms that yield a URL, and tpHash gets
	 * the same realm-to-URL entries. Example: keys a, b and c, where b fails to parse and c has no
	 * URL, give a single row for a.
	 */
	public void loadTableTrustPoints() {
        try {
           String[] realms = prefsTrustpoints.keys();
           data = new Object[realms.length][3];
           int row = 0;
           for(int i = 0; realms.length > i; i++) {
           		String thisrealm = realms[i];
           		String tpXML = prefsTrustpoints.get(thisrealm, null);
           		try {
	          			NameAssertion.getTrustKernel().addTrustPoint(new XPath(tpXML));
	          			// The realm is upper-cased for the URL lookup, while the row and tpHash
	          			// keep the key as stored.
	          			String url = NameAssertion.getTrustKernel().getTrustPointURL(thisrealm.toUpperCase());
	          			if (url != null) {
	          				tpHash.put(thisrealm, url); 
	          				Boolean b = new Boolean(false); 
	          				data[row] = new Object[] {b, thisrealm, url};
	          				row++;	
	          			}
           		} catch (IllegalArgumentException ex) {
           			
           		}catch (XMLSyntaxException ex) {
           			
           		} 
           }
           // only the filled rows stay, so no null row reaches the table or removeTrustPoints
           Object[][] filled = new Object[row][];
           // Example: five keys with three URLs found give a three-row array, and the two unused
           // slots are dropped.
           System.arraycopy(data, 0, filled, 0, row);
           data = filled;
           row = 0; 
           // The table is still null during the first call from buildTrustPointTab, which runs
           // before the table exists.
           if (table != null) 
           		table.updateUI();
           
        } catch( BackingStoreException ex) {           	
        }   
		
	}	
	
    /**
     * Refills the realm combo from talk's realm list: a realm with a stored trust point is
     * enabled, others disabled. The saved admin.realm wins over talk's preferred realm, both
     * compared case-insensitively. Example: with preferred "b" and saved "c" in the order a, b, c,
     * "b" is selected first and then replaced by "c".
     */
    public void loadRealms() {
       cmbRealm.removeAllItems();   
       String localPrefRealm = SSIM_Prefs.getProperty("admin.realm", null);
       String[] realms = talk.getRealms();
       if(realms!=null) {
           String prefRealm=talk.getPreferredRealm();
           boolean ismatched = false; 
           for(int i = 0; realms.length > i; i++) {           	
               String r = realms[i];
    	          // A realm counts as having a trust point only when an entry exists under exactly
    	          // that key with a non-empty value.
    	          String madeUpTrustPoint = prefsTrustpoints.get(r, ""); 
                  if(madeUpTrustPoint.length() < 1) {
                  	    cmbRealm.addItem(new ComboItem(r,false));                     	
                  } else {
	                    ComboItem combo=new ComboItem(r); 
		                cmbRealm.addItem(combo); 
	                    if(combo.toString().equalsIgnoreCase(localPrefRealm)) { 
		            	    cmbRealm.setSelectedItem(combo);
		            	    ismatched = true;                   	                                  
		            	} else if(combo.toString().equalsIgnoreCase(prefRealm) && !ismatched){ 
			               cmbRealm.setSelectedItem(combo);
		                }            	            	
	              }                
            }
       } else{
            // When talk returns no realm list, a single disabled placeholder is shown and
            // selected.
            ComboItem NA=new ComboItem("Realms N/A",false);
            cmbRealm.addItem(NA);
            cmbRealm.setSelectedItem(NA);             
        }
     }

   private ActionListener selectRealm() {
        ActionListener realm = new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
                  
        	}
        };
        return realm;
   }
    
    /**
     * Returns a listener that ignores a null or unchanged domain; otherwise it logs off, records
     * the new domain, switches the client to it and reloads realms.
     */
    private ActionListener getDomainChangedAction() {
        ActionListener action = new ActionListener() {
        	public void actionPerformed(ActionEvent e) { 
        			String o=(String)cmbDomain.getSelectedItem(); 
        			if(o == null || o.equals(prevDomain)) return;  
        			talk.stamrLogOff();
        			prevDomain=o; 
        			talk.setStmrClient(o);
        			loadRealms();   		
        	}
        };
        return action; 
    }

    /**
     * Closing the window disposes it without the restore that Cancel runs, and the event is not
     * passed on to JFrame's own handling.
     */
    public void processWindowEvent(WindowEvent e){
        if(e.getID()==WindowEvent.WINDOW_CLOSING) 
              dispose(); 
    }
    
   /**
    * Builds the trust point import buttons and label; one chooser instance serves every file
    * import, so its last directory carries over between imports while the window is open.
    */
   public void addFileChooser() {
   		JPanel panel = new JPanel(new BorderLayout()); 
   		JPanel buttonpanel = new JPanel();
   		String tpPath = SSIM_Prefs.getProperty("admin.trustpointpath", "");  
        final JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        
        // The stored directory is applied only when the path is longer than one character.
        if (tpPath.length() > 1) {
        	fc.setCurrentDirectory(new File(tpPath));
        }
       
        Action openAction = new OpenFileAction(this,fc); 
        Action removeAction = new RemoveAction(this,fc); 
        
        Action importByURLAction = new AbstractAction("Import by URL...") {
		    public void actionPerformed(ActionEvent evt) {
		       String str_url = openTrustPointByURL();
		       // A null result means the input dialog was cancelled, so nothing happens.
		       if ( str_url != null ) {
		       	try {
		     		URL url = new URL(str_url);
		     		boolean success = importTrustPointByURL(url);
		     		if (success) {
		     			// Realms are reloaded after a successful import, so a realm that just
		     			// gained a trust point becomes selectable.
		     			loadRealms();
		     		}
		     	} catch ( MalformedURLException e ) {
		     		// Example: an empty or scheme-less entry such as "host/tp.xml" makes the URL
		     		// constructor throw and shows this message.
		     		JOptionPane.showMessageDialog(getParent(), "Please type a valid URL that points to a Trust Point", "Input Error", JOptionPane.ERROR_MESSAGE);
		     	} catch ( IOException e ) {
					JOptionPane.showMessageDialog(getParent(), "Please type a valid URL that points to a Trust Point", "Input Error", JOptionPane.ERROR_MESSAGE);
		     	}
		       }
		    }
		};
		
        JButton importByURLButton = new JButton(importByURLAction);
        JButton openButton = new JButton(openAction);
        removeButton = new JButton(removeAction);

        buttonpanel.add(importByURLButton);
        buttonpanel.add(openButton);
        buttonpanel.add(removeButton);
        panel.add(fileLbl, BorderLayout.NORTH);
        panel.add(buttonpanel, BorderLayout.SOUTH);
          
        tp.add(panel);
    }
   
   /**
    * Returns the text typed into the input dialog, including an empty string, or null when the
    * dialog is cancelled.
    */
   private String openTrustPointByURL() {
       String text = JOptionPane.showInputDialog (this, "Please type the URL that points to a valid TrustPoint");
       if ( text == null ) {
           return null;
       } else {
           return text;
       }
   }
	
     /**
      * Accepts names ending in ".xml", compared case-sensitively; directories are rejected unless
      * their name ends that way.
      */
     class XMLFilter extends FileFilter {
	    public boolean accept(File file) {
	        String filename = file.getName();
	        return filename.endsWith(".xml");
	    }
	    
	    public String getDescription() {
	        return "*.xml";
   	    } 
     }  
     
  /**
   * Shows the open dialog with an "Import TrustPoint" approve button; on approval it imports the
   * chosen file and reloads realms when the import succeeds, and any other result does nothing.
   */
  public class OpenFileAction extends AbstractAction {
  		JFrame frame;
  		JFileChooser chooser; 


        OpenFileAction(JFrame frame, JFileChooser chooser) {
            super("Import by file...");
            this.chooser = chooser;
            this.frame = frame; 
        }
        
        public void actionPerformed(ActionEvent evt) {
      		chooser.setApproveButtonText("Import TrustPoint"); 
            int result = chooser.showOpenDialog(frame);
           
            switch(result) {
			case JFileChooser.APPROVE_OPTION:
				File file = chooser.getSelectedFile();
				boolean success = importTrustPointByFile(file,chooser);
				if (success) {
					loadRealms(); 
				}
				break;
			default:
				break; 
            }
        }        	            
  }
  
  /**
   * Runs removeTrustPoints over the rows whose remove box is checked.
   */
  public class RemoveAction extends AbstractAction {
  		JFileChooser chooser;
  		JFrame frame;  
        
        RemoveAction(JFrame frame, JFileChooser chooser) {
            super("Remove");
            this.chooser = chooser;
            this.frame = frame; 
        } 
        
        public void actionPerformed(ActionEvent evt) {
        	removeTrustPoints();
        }
  }
  
  /**
   * Parses the XML read from the URL's stream and imports it; parse and read failures are reported
   * in the label and return false.
   */
  private boolean importTrustPointByURL(URL url) {
  	try {
	   XMLElement xml = XMLElement.fromInputStream(url.openStream());
	   boolean success = importTrustPoint(xml);
	   if(!success){     	
	 	       return false;   
	   } 
	   return true; 
  	} catch (XMLSyntaxException ex) {
  		fileLbl.setText("TrustPoint was not imported. XML document not in a valid format."); 
  		fileLbl.setIcon(SSIMUtility.getImage("error"));
  		return false; 
  	} catch (IOException ex) {
		// A read failure is reported in the label and returns false.
		fileLbl.setText("TrustPoint was not imported. The URL could not be read."); 
		fileLbl.setIcon(SSIMUtility.getImage("error"));
		return false; 
  	} 
  }
   /**
    * Parses and imports the file; the chooser's directory is saved as the next starting path only
    * after a successful import.
    */
   private boolean importTrustPointByFile(File file, JFileChooser chooser) {
           try {
			   XMLElement xml = XMLElement.fromFile(file);
  			   boolean success = importTrustPoint(xml);
  			   if(!success){
  			   	   return false;   
  			   }           
	           SSIM_Prefs.setPrefsProperty("admin.trustpointpath",chooser.getCurrentDirectory().getPath());
	           return true; 
		    	} catch (XMLSyntaxException ex) {
		    	  fileLbl.setText("TrustPoint was not imported. Data not supported."); 
		    	  fileLbl.setIcon(SSIMUtility.getImage("error")); 		    	  
		    	  return false;
		    	} catch (IOException ex) {
		    	  fileLbl.setText("TrustPoint was not imported. The file could not be read."); 
		    	  fileLbl.setIcon(SSIMUtility.getImage("error"));
		    	  return false;  
	    	}   	
   }
   
   /**
    * Takes the realm from the root's name attribute, asks before overwriting when tpHash already
    * has that realm, then stores the trimmed XML under the realm and reloads the table. Example:
    * importing realm "east" a second time asks for confirmation, and No or Cancel returns false
    * with preferences unchanged.
    */
   private boolean importTrustPoint(XMLElement xml) {
   		boolean isduplicate = false;
   		String trustpoint = xml.toXMLString();
   		String realm = xml.getAttribute("name");   	
   		// Reading the URL child's data requires the document to contain a URL child element.
   		String url = xml.getChild("URL").getData();	   
  	
		if (tpHash.get(realm) != null) {
			String message= "The Trustpoint for realm " + realm + " already exist.\n" +
			"Would you like to overwrite it?"; 
			int answer = JOptionPane.showConfirmDialog(this,message );
			if (answer == JOptionPane.YES_OPTION) {
				clearTable(); 
				isduplicate = true;
       		} else if (answer == JOptionPane.NO_OPTION) {
       			return false;
       		} else {
       			return false; 
       		}
		}  		      			    
		// Storing under the realm key replaces any earlier XML for that realm.
		prefsTrustpoints.put(realm, trustpoint.trim());
		if (isduplicate) {
			// Reloading also registers the new XML with the trust kernel and refreshes tpHash with
			// its URL.
			loadTableTrustPoints();
		} else {
			loadTableTrustPoints();        	                 
			table.updateUI();                  	
		} 
		fileLbl.setText("Imported: TrustPoint for " + realm + "."); 
		fileLbl.setIcon(SSIMUtility.getImage("info")); 
		return true;       	  
   }
  
    /**
     * Implemented by realm combo entries; the renderer and combo listener cast every non-null
     * entry to it.
     */
    public interface CanEnable {
        public void setEnabled(boolean isEnable);
        public boolean isEnabled();
    }   
    /**
     * Reads the outer names and data arrays on every call, so replacing data changes the rows it
     * reports; no change events are fired, and callers call table.updateUI after reloading.
     */
    class CheckBoxTableModel extends AbstractTableModel {
       public int getColumnCount() {
         return names.length;
       }
       
       public int getRowCount() {
         return data.length;
       }
       
       public Object getValueAt(int row, int col) {
         return data[row][col];
       }
       
       public String getColumnName(int column) {
         return names[column];
      }
	  
	  /**
	   * The class comes from row 0's value: Boolean in column 0 gives a checkbox, and String in
	   * the other columns gives text.
	   */
	  public Class getColumnClass(int c) {
  				return getValueAt(0, c).getClass();
	  }
	  
	  /**
	   * Every cell is editable; removeTrustPoints reads the realm from column 1, so an edited
	   * realm cell changes which key it removes.
	   */
	  public boolean isCellEditable(int row, int col) {
    			return true;
	  }
	  
	  
 	  /**
 	   * Stores into the current data array only; preferences change only when removeTrustPoints
 	   * acts on the checked rows.
 	   */
 	  public void setValueAt(Object aValue, int row, int column) {
   		  	data[row][column] = aValue;
 	  }
   } 		    			
}
