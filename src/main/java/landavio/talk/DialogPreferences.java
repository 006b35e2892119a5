/*
 * Presents a tabbed preferences window with General, Instant Messages and Contacts tabs. Each tab
 * reads its current values through SSIM_Prefs when it is built, and Save writes them back. Some
 * controls stage new values as string pairs in prefsHash. The two auto-status combo boxes, the
 * font size in chat_fontsize and the two radio-button groups are instead read directly at save
 * time. saveAction writes all of these, refreshes the contacts view when it is showing and closes
 * the window, while Cancel only disposes it. The constructor builds and shows the window at once,
 * so creating an instance is enough to open it.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DialogPreferences extends JFrame {
  /**
   * Obtained from the controller in init; supplies the status strings listed in both auto-status
   * combo boxes.
   */
  Talk talk;           
  SSIMController s_controller;
  private List s_list;
  /**
   * Placeholder combo boxes created in init; getStatusList replaces them with the boxes actually
   * shown, and saveAction reads whichever instances these fields hold at save time.
   */
  private JComboBox in_statusList;
  private JComboBox out_statusList;
  /**
   * Font size in points chosen on the IM tab; loaded from the stored preference, changed only by
   * the font combo listener, then always written on save.
   */
  int                      chat_fontsize;
  /**
   * Pending preference key/value strings staged by controls such as the download-directory chooser
   * and the notification toggle; nothing in it is written until saveAction iterates it.
   */
  HashMap                  prefsHash;
  JTabbedPane              prefsTabbedPane;
  JPanel					    pnl_container;
  ButtonGroup						  btngrp_time;
  ButtonGroup                       bg_onClose;
    
  /**
   * Preferred width shared by the tab sections; several inner panels use width minus 20 to fit
   * inside their bordered parents.
   */
  int width =365;
    
  public DialogPreferences(SSIMController app) {
    s_controller = app;
    init();
  }

  /**
   * Builds the appearance of the JFrame.
   */
  public void init() {
    // prefsHash and talk must be set before the tabs are built, because the panels stage values
    // into prefsHash and createGeneralPanel calls getStatusList, which reads talk.
    prefsHash = new HashMap();
    talk = s_controller.getTalk();
    // These instances are replaced when createGeneralPanel runs getStatusList, so saveAction ends
    // up reading the displayed boxes.
    in_statusList = new JComboBox();
    out_statusList = new JComboBox();
    prefsTabbedPane = new JTabbedPane();
    prefsTabbedPane.setTabPlacement(JTabbedPane.TOP);
    prefsTabbedPane.addTab("General", createGeneralPanel());   
    prefsTabbedPane.addTab("Instant Messages", createIMPanel());
    prefsTabbedPane.addTab("Contacts", createContactsPanel());
    getContentPane().add(prefsTabbedPane, BorderLayout.CENTER);
    getContentPane().add(createButtons(), BorderLayout.SOUTH);
    setIconImage(SSIMUtility.getImage("title").getImage());
    setTitle("Preferences");
    setSize(new Dimension(400, 550));
    setResizable(false);
    SSIMUtility.centerWindow(this);
    setVisible(true);
    toFront();
  }
  /**
   * 
   * @return JPanel a panel with all of the control buttons
   */
  private JPanel createButtons() {
    JPanel pnl = new JPanel();
    JButton btn_save = new JButton("Save");
    btn_save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        saveAction();
      }
    });
    JButton btn_cancel = new JButton("Cancel");
    btn_cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Cancel discards everything staged in prefsHash along with the unsaved combo, font and
        // radio selections.
        dispose();
      }
    });
    pnl.add(btn_save);
    pnl.add(btn_cancel);
    return pnl;
  }

  /**
   * Writes settings in a fixed order: the two auto-status selections and the font size on every
   * save, then each entry staged in prefsHash, then the close operation and time style from their
   * radio groups, and finally closes the window.
   */
  private void saveAction() {
    Set                       keys;
    Iterator                  itr;
    SSIMView view = s_controller.getView();
    keys = prefsHash.keySet();
    itr = keys.iterator();
    // The casts assume string items; the boxes are filled with the --None-- entry and status
    // strings.
    String auto_in = (String)in_statusList.getSelectedItem();
    String auto_out = (String)out_statusList.getSelectedItem();
    SSIM_Prefs.setPrefsProperty("user.autostatus_login", auto_in);
    SSIM_Prefs.setPrefsProperty("user.autostatus_exit", auto_out);
    SSIM_Prefs.setPrefsProperty("chat.font.size", chat_fontsize);
    while (itr.hasNext()) {
      String aKey = (String)itr.next();
      String aValue = (String)prefsHash.get(aKey);
      SSIM_Prefs.setPrefsProperty(aKey, aValue);
      // When the offline-contacts flag is among the staged entries and the contacts view is on
      // screen, it is reapplied at once from the value just stored, with true as the default.
      if (aKey.equals("user.view_offline") && view.isShowing()) 
    	  s_controller.showViewUnavailableUsers
    	  				( SSIM_Prefs.getPropertyToBool(aKey,  true) );
    }
    // getSelection returns null when no button in the group is selected, for example when the
    // stored close operation matched none of the three names; the preference is then left
    // unchanged.
    JRadioButton rb = getSelection(bg_onClose);
    if (rb != null) {
    	String onclose = rb.getName();
    	SSIM_Prefs.setPrefsProperty("user.close_operation", onclose);
    }
    JRadioButton rbTime = getSelection(btngrp_time);
    if (rbTime != null) {
    	String nm = rbTime.getName();
    	// Only the ABSOLUTE button maps to 1 and RELATIVE maps to 0, matching how
    	// createContactsPanel selects the buttons.
    	int style = 0;
    	if ( nm.equals("ABSOLUTE") )
    		style = 1;
		SSIM_Prefs.setPrefsProperty("user.time_style",style) ;
		// The roster is redrawn only while the view is showing, so a time-style change takes
		// effect immediately; the offline-contacts flag is reapplied first from its stored value.
		if ( view.isShowing()) {
			s_controller.showViewUnavailableUsers
				( SSIM_Prefs.getPropertyToBool( "user.view_offline",  true) );
			s_controller.refreshRoster();
		}
	}
    dispose();
  }

  /* FIXME : This is just a placeholder */
  private JPanel createAppearancePanel() {
     JPanel pnl = new JPanel();
     TitledBorder tb = new TitledBorder(new LineBorder(Color.lightGray,1),
               "Buttons : ");
     JPanel pnl_buttons = new JPanel();
     pnl_buttons.setBorder(tb);
     tb = new TitledBorder(new LineBorder(Color.lightGray,1),"Skins : ");
     JPanel pnl_skin = new JPanel();
     pnl_skin.setBorder(tb);
     JLabel lbl_sampleSkin = new JLabel();
     tb = new TitledBorder(new LineBorder(Color.lightGray,1),"IM Font Size : ");
     JPanel pnl_font = new JPanel();
     pnl_font.setBorder(tb);
     return pnl;
  }
    
    
  
  /**
   * 
   * @return JPanel the 'IM' panel
   */
  private JPanel createIMPanel() {
    // Builds the IM tab with three stacked sections: the download-directory chooser, three
    // preference checkboxes, and the message font-size picker with a live sample.
    JPanel pnl = new JPanel();
    JPanel pnl_IM = new JPanel(new FlowLayout(FlowLayout.CENTER));
    pnl_IM.setPreferredSize( new Dimension(width, 300 ));
    pnl_IM.setBorder(new EmptyBorder(4, 4, 4, 4));
    JPanel pnl_tnsfr = new JPanel();
    TitledBorder tb = new TitledBorder(new LineBorder(Color.lightGray, 1), "File Transfers : ");
    pnl_tnsfr.setBorder(tb);
    // Falls back to the user's home directory when no download directory is stored.
    String dir =SSIM_Prefs.getProperty("chat.file_download_dir",  System.getProperty("user.home"));
    JTextField lbl_dir = new JTextField(dir);
    lbl_dir.setPreferredSize(new Dimension(250, 35));
    lbl_dir.setEditable(false);
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // Only a path longer than one character sets the chooser's starting folder; otherwise the
    // chooser keeps its own default.
    if (dir.length() > 1)
      fc.setCurrentDirectory(new File(dir));
    // The action stages a chosen directory in prefsHash and shows it in the read-only field.
    Action openAction = new OpenFileAction(this, fc, lbl_dir);
    JButton btn_trnsfrDir = new JButton(openAction);
    btn_trnsfrDir.setPreferredSize(new Dimension(90, 35));
    pnl_tnsfr.add(lbl_dir);
    pnl_tnsfr.add(btn_trnsfrDir);
    /**************************************/
    String prefKey = "chat.transcripts_enabled";
    Action   i_a = SSIMUtility.getCheckBoxAction("Always send me a transcript", prefKey);
    JCheckBox box_sendtrns = new JCheckBox(i_a);
    // isSelected defaults to false, so a missing preference leaves each of these boxes unchecked.
    box_sendtrns.setSelected(isSelected(prefKey));
    /**************************************/
    prefKey = "chat.timestamps";
    Action   i_b = SSIMUtility.getCheckBoxAction("Show timestamp with message", prefKey);
    JCheckBox box_timeStamp = new JCheckBox(i_b);
    box_timeStamp.setSelected(isSelected(prefKey));
    /**************************************/
    prefKey = "chat.minimize_window";
    Action   i_c = SSIMUtility.getCheckBoxAction("Minimize incoming IM/Chat windows", prefKey);
    JCheckBox box_minimize = new JCheckBox(i_c);
    box_minimize.setSelected(isSelected(prefKey));
    /**************************************/
    JPanel panel_box = new JPanel(new GridLayout(3,1));
    panel_box.setPreferredSize(new Dimension(width, 75));
    tb = new TitledBorder(new LineBorder(Color.lightGray, 1), "Message Font Size: ");
    JPanel pnl_fonts = new JPanel(new GridLayout(1, 2));
    pnl_fonts.setBorder(tb);
    Dimension d = new Dimension(150, 35);
    // Defaults to 15 points, which the table below labels Medium.
    chat_fontsize = SSIM_Prefs.getPropertyToInt("chat.font.size", 15);
    // h maps each label to its size string and h_reversed maps back, so both must list the same
    // five pairs. For example, a stored 18 looks up to Large, and choosing Large parses 18 back
    // into chat_fontsize.
    final Hashtable h =new Hashtable();
    h.put("Smallest","10");
    h.put("Small","12");
    h.put("Medium","15");
    h.put("Large","18");
    h.put("Largest","24");
    final Hashtable h_reversed =new Hashtable();
    h_reversed.put("10","Smallest");
    h_reversed.put("12","Small");
    h_reversed.put("15","Medium");
    h_reversed.put("18","Large");
    h_reversed.put("24","Largest");
    String[] items = { "Smallest", "Small", "Medium", "Large", "Largest" };
    final JLabel lbl_fonts = new JLabel("Sample Text", JLabel.CENTER);
    Font font = new Font("Arial", Font.PLAIN, chat_fontsize);
   
    final JComboBox combo_fonts = new JComboBox(items);
    combo_fonts.setPreferredSize(d);
    combo_fonts.setOpaque(false);
    combo_fonts.setEditable(false);
    String fontSize =String.valueOf(chat_fontsize) ;
    String select = (String) h_reversed.get(fontSize);
    // A stored size outside the table, such as 14, finds no label and leaves no item selected, yet
    // chat_fontsize keeps 14 and is saved unchanged unless the user picks a label.
    combo_fonts.setSelectedItem(select) ;
    // The listener is added after the initial selection, so loading the stored size does not fire
    // it.
    combo_fonts.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent e) {
		JComboBox cb = (JComboBox)e.getSource();
		String item = (String)e.getItem();
		// A change fires once for the deselected item and once for the newly selected one; only
		// the selected event updates the size and the sample label.
		if( e.getStateChange()==ItemEvent.SELECTED){
			chat_fontsize = Integer.parseInt( (String)h.get(item) );
			Font f = new Font("Arial",Font.PLAIN,chat_fontsize);
			lbl_fonts.setFont(f);
		}
			
	}   
   });
    pnl_fonts.add(combo_fonts);
    // The sample starts in the stored size, so it matches the picker before any change.
    lbl_fonts.setFont(font);
    pnl_fonts.add(lbl_fonts);
    pnl_fonts.setEnabled(false);
    /**********************************/
    panel_box.add(box_sendtrns);
    panel_box.add(box_timeStamp);
    panel_box.add(box_minimize);
    pnl_IM.add(pnl_tnsfr);
    pnl_IM.add(panel_box) ;
    pnl_IM.add(pnl_fonts);
    pnl.add(pnl_IM);
    return pnl;
  }

  /**
   * 
   * @return <code>JPanel</code> the contacts panel
   */
  private JPanel createContactsPanel() {
    // Builds the Contacts tab: two watch-list checkboxes and the relative/absolute time-format
    // radio pair, each section sized from width.
    JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
    pnl.setPreferredSize( new Dimension(width, 300 ));
    Dimension   panelsdim = new Dimension( (width-20), 100);
    TitledBorder tb = new TitledBorder(new LineBorder(Color.lightGray,1),
              "Watch List : ");
    JPanel pnl_list = new JPanel(new GridLayout(2,1));
    pnl_list.setBorder(tb);
    /*****************************/
    String  prefKey = "user.view_offline";
    Action   a_offline = SSIMUtility.getCheckBoxAction("Show all offline contacts", prefKey);
    JCheckBox box_offline = new JCheckBox(a_offline);
    // Unlike isSelected, these two reads default to true, so both boxes start checked when nothing
    // is stored.
    box_offline.setSelected(SSIM_Prefs.getPropertyToBool(prefKey,true));
    prefKey = "user.view_fullnames";
    Action   a_name = SSIMUtility.getCheckBoxAction("Display full names of contacts", prefKey);
    JCheckBox box_names = new JCheckBox(a_name);
    box_names.setSelected(SSIM_Prefs.getPropertyToBool(prefKey,true));
    /*****************************/
    pnl_list.add(box_offline);
    pnl_list.add(box_names);
    pnl_list.setPreferredSize(panelsdim);
    pnl.add(pnl_list);
    /**********************************************/
    tb = new TitledBorder(new LineBorder(Color.lightGray,1),
    	              "Display Time Format: ");
    JPanel pnl_time = new JPanel(new GridLayout( 2,1) );
    pnl_time.setBorder(tb);
    // Style 0 selects Relative and 1 selects Absolute; any other stored value selects neither, and
    // saveAction then leaves the time style untouched.
    int style = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
    JRadioButton rb_relative = new JRadioButton("Relative (i.e. 1h 33m)");
    // saveAction compares against the button names, not their labels.
    rb_relative.setName("RELATIVE");
    rb_relative.setSelected( (style==0) ); 
	JRadioButton rb_absolute = new JRadioButton("Absolute (i.e. 1:33PM)");
	rb_absolute.setName("ABSOLUTE");
	rb_absolute.setSelected( (style==1) );
    btngrp_time = new ButtonGroup();
    btngrp_time.add(rb_absolute);
    btngrp_time.add(rb_relative);
    pnl_time.add(rb_relative);
    pnl_time.add(rb_absolute);
    pnl_time.setPreferredSize(panelsdim);
    pnl.add(pnl_time);
    return pnl;
  }

  /**
   * 
   * @return <code>JPanel</code> - Builds the 'general' sub-tab
   */
  private JPanel createGeneralPanel( ) {
    // Builds the General tab: a button opening advanced connection settings, status prompts and
    // auto-status lists, notification toggles and the close-window behavior.
    JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
    TitledBorder tb = new TitledBorder(new LineBorder(Color.lightGray,1),
        				"Connection: ");
    
    JPanel pnl_conn = new JPanel();
    pnl_conn.setBorder(tb);
    JButton btn_adv = new JButton("Advanced Settings");
    btn_adv.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Opens a separate advanced settings window; nothing in this dialog reads back from
            // it.
            DialogAdvSettings adv = new DialogAdvSettings(s_controller, false);
            adv.setVisible(true);
        }
      });
    pnl_conn.add(btn_adv);
    pnl_conn.setPreferredSize(new Dimension(width, 60));
    pnl.add(pnl_conn);
    /*****************************************************************/
    tb = new TitledBorder(new LineBorder(Color.lightGray, 1), "Change My Status: ");
    JPanel pnl_status = new JPanel(new FlowLayout());
    pnl_status.setBorder(tb);
    /**********************************************************************/
    String prefKey = "user.status_on_login";
    Action s_a = SSIMUtility.getCheckBoxAction("Prompt to change on sign in", prefKey);
    final JCheckBox box_sIn = new JCheckBox(s_a);
    box_sIn.setSelected(isSelected(prefKey));
    /**********************************************************************/
    tb = new TitledBorder( new LineBorder(Color.lightGray,1),
        "Manually: ");
    JPanel manualPnl = new JPanel(new GridLayout(2,1));
    manualPnl.setBorder(tb) ;
    manualPnl.setPreferredSize(new Dimension(width-20, 70));
    /**********************************************************************/
    tb = new TitledBorder(new LineBorder(Color.lightGray, 1), "Automatically: ");
    JPanel autoPnl = new JPanel(new GridLayout(2, 1));
    autoPnl.setBorder(tb) ;
    /*************/
    prefKey = "user.status_on_exit";
    Action s_b = SSIMUtility.getCheckBoxAction("Prompt to change on exit", prefKey);
    final JCheckBox box_sExit = new JCheckBox(s_b);
    box_sExit.setSelected(isSelected(prefKey));
    /**********************************************************/
    manualPnl.add(box_sIn);
    manualPnl.add(box_sExit);
    /**********************************************************/
    autoPnl.add(getStatusList("user.autostatus_login", " Upon Sign In") );
    autoPnl.add(getStatusList("user.autostatus_exit", "Upon Exit") );
    autoPnl.setPreferredSize(new Dimension(width-20, 120));
    /**********************************************************/
    box_sIn.addChangeListener(new ChangeListener() {
   	  public void stateChanged(ChangeEvent e) {
      	if (box_sIn.isSelected() )
      	{

      	}
      };
   });
    box_sExit.addChangeListener( new ChangeListener() {
    	public void stateChanged(ChangeEvent e) {
    		if(box_sExit.isSelected() )
    		{
    			
    		}
    	};
    	
    });
    /**********************************************************/
    pnl_status.add(manualPnl);
    pnl_status.add(autoPnl);
    pnl_status.setPreferredSize( new Dimension(width, 230));
    pnl.add(pnl_status);
    /**********************************************************/
    tb = new TitledBorder( new LineBorder(Color.lightGray,1), "Notifications (win 2000 & XP): ");
    JPanel pnl_notify = new JPanel(new BorderLayout());
    pnl_notify.setBorder(tb);
    Box box = new Box(BoxLayout.X_AXIS);

    prefKey = "notify.on_sign_in";
    Action n_b = SSIMUtility.getCheckBoxAction("When contact signs in", prefKey);
    final JCheckBox box_nIM = new JCheckBox(n_b);
    box_nIM.setSelected(isSelected(prefKey));
    box.add(Box.createHorizontalStrut(10)); 
    box.add(box_nIM);
    prefKey = "notify.on_im";
    Action n_c = SSIMUtility.getCheckBoxAction("When IM is received", prefKey);
    final JCheckBox box_sSign =new JCheckBox(n_c);
    box_sSign.setSelected(isSelected(prefKey));
    box.add(Box.createHorizontalStrut(10)); 
    box.add(box_sSign);

    // The enable toggle stages its value in prefsHash rather than writing it, and greys out the
    // two per-event boxes while it is off.
    prefKey = "notify.enabled";
    final String key = prefKey;
    Action action = new AbstractAction("Enable notifications") {
        public void actionPerformed(ActionEvent evt) {
          JCheckBox cb = (JCheckBox)evt.getSource();
          boolean isSel = cb.isSelected();
          if ( isSel )
            prefsHash.put(key,"true");
          else
            prefsHash.put(key,"false");

          box_nIM.setEnabled(isSel);
          box_sSign.setEnabled(isSel);
        }
    };
    JCheckBox box_enable = new JCheckBox(action);
    // The two dependent boxes start enabled or disabled according to the stored flag, which
    // defaults to off, so they match the toggle before the first click.
    boolean select = isSelected(prefKey);
    box_enable.setSelected(select);
    box_nIM.setEnabled(select);
    box_sSign.setEnabled(select);

    pnl_notify.add(box_enable,BorderLayout.NORTH);
    pnl_notify.add(box, BorderLayout.CENTER);
    pnl_notify.setPreferredSize(new Dimension(width, 80));
    pnl.add(pnl_notify);

    /**********************************************************/
    tb = new TitledBorder(new LineBorder(Color.lightGray, 1), "Start SSIM: ");
    JPanel pnl_start = new JPanel(new BorderLayout());
    pnl_start.setBorder(tb);
    JCheckBox box_start = new JCheckBox("Run SSIM on StartUp");
    box_start.setEnabled(false);
    pnl_start.add(box_start);
 /*************************************************************************/
    tb = new TitledBorder( new LineBorder(Color.lightGray, 1), "When \"Contacts\" Window is Closed (Only on Windows): ");
    JPanel pnl_telneto = new JPanel(new GridLayout(1,3));
    pnl_telneto.setBorder(tb);
    bg_onClose = new ButtonGroup();
    // The stored close operation is compared with the button names OPTIONS, SYSTRAY and EXIT, and
    // defaults to OPTIONS.
    String pref_option  =  SSIM_Prefs.getProperty("user.close_operation","OPTIONS");
    final JRadioButton box_prompt = new JRadioButton("Show options");
    box_prompt.setName("OPTIONS");
    bg_onClose.add(box_prompt);
    final JRadioButton box_minimize =  new JRadioButton("Minimize to tray ");
    box_minimize.setName("SYSTRAY");
    bg_onClose.add(box_minimize);
    final JRadioButton box_close = new JRadioButton("Close application");
    box_close.setName("EXIT");
    bg_onClose.add(box_close);
    // Off Windows, or when the view's isTelnetoLoaded check fails, only Close application stays
    // usable and is preselected, so saving writes EXIT.
    if ( !SSIMUtility.isWindows() || !s_controller.getView().isTelnetoLoaded() )
    {
        box_prompt.setSelected(false);
        box_prompt.setEnabled(false);

        box_minimize.setSelected(false); 
        box_minimize.setEnabled(false);
        
        box_close.setSelected(true);
    }
    else
    {
        // A stored value matching none of the three names leaves all of them unselected, and
        // saveAction then skips the close-operation preference.
        box_prompt.setSelected( "OPTIONS".equals(pref_option) );
        box_minimize.setSelected( "SYSTRAY".equals(pref_option) );
        box_close.setSelected( "EXIT".equals(pref_option) );
    }
    pnl_telneto.add( box_prompt );
    pnl_telneto.add( box_minimize );
    pnl_telneto.add( box_close );
    pnl_telneto.setPreferredSize(new Dimension(width, 60));    
    /*************************************************************************/

    pnl.add(pnl_telneto);
    return pnl;
  }

  /**
   * Builds an editable status combo box listing --None-- followed by each status string from talk.
   * It preselects the stored value for the given preference and registers the box as in_statusList
   * for the login key, or as out_statusList for any other key.
   */
  private JPanel getStatusList(String prefName,String title) {
	String status = "";
	TitledBorder tb = BorderFactory.createTitledBorder(title) ;
    final JComboBox statusList = new JComboBox();
    statusList.setPreferredSize(new Dimension(200,40));
    statusList.setOpaque(false);
    statusList.setBorder(tb);
    statusList.setName(prefName);
    statusList.setEditable(true);
	statusList.addKeyListener(new KeyAdapter() { 
	   public void keyPressed(final KeyEvent e)
		{ if ( e.getKeyCode() == KeyEvent.VK_ENTER )
			{
			}
			
	   }
	});
    JPanel p = new JPanel();
    p.setOpaque(true);
    s_list = talk.getStatusList();
    Iterator itr = s_list.iterator();
    statusList.addItem("--None--");
    while (itr.hasNext()) {
    	Object obj = itr.next();
    	// Each status entry is cast to String, so the list must hold only strings.
    	String str = (String)obj;
    	statusList.addItem(str);
    	}
   if (prefName.equals("user.autostatus_login")) {
	   status = SSIM_Prefs.getProperty("user.autostatus_login","--None--");
	   in_statusList = statusList;
    } else {
	   status = SSIM_Prefs.getProperty("user.autostatus_exit","--None--");
	   out_statusList = statusList;
    }
    // Because the box is editable, a stored status that is not in the list still shows as the
    // selection; a missing preference selects --None--.
    statusList.setSelectedItem(status);
    statusList.updateUI();
    p.add(statusList);
    return p;
  }
  private void setPreference( ){

  }
 
 /**
  * Returns a listener that stages true or false in prefsHash under the given key as the radio
  * button's selected state changes.
  */
 private ChangeListener getRBChangeListener(final String preference)  {
	   return new ChangeListener() {
	      public void stateChanged(ChangeEvent e) {
	        JRadioButton rb = (JRadioButton)e.getSource();
	        boolean isSel = rb.isSelected();
	        if ( isSel )
	          prefsHash.put(preference,"true");
	        else
	          prefsHash.put(preference,"false");
	      }
	   };
  }
 private boolean isSelected(String preference)  {
	   // Reads a boolean preference with a default of false; the Contacts tab uses its own reads
	   // with a true default.
	   boolean select = SSIM_Prefs.getPropertyToBool(preference,false);
	   return select;
 } 
 
 /** Get the selected button. **/
   public static JRadioButton getSelection(ButtonGroup group) {
      // Compares each button's model with the group's selected model, returning the first match or
      // null when nothing is selected. Every element is cast to JRadioButton, so the group must
      // hold only radio buttons.
      Enumeration e = group.getElements();
      while (e.hasMoreElements()) {
         JRadioButton b = (JRadioButton)e.nextElement();
         if (b.getModel() == group.getSelection()) {
            return b;
         }
      }
      return null;
  }
 
 /**
  * Opens a directory chooser over the given frame; on approval it stages the selected path under
  * the download-directory key and shows it in the text field. As an inner class it writes to the
  * enclosing dialog's prefsHash.
  */
 public class OpenFileAction extends AbstractAction {
   JFrame frame;
   JFileChooser chooser;
   JTextField  jField;
   OpenFileAction(JFrame frame, JFileChooser c, JTextField text) {
     super("Change...");
     jField = text;
     chooser = c;
     this.frame = frame;
   }
   public void actionPerformed(ActionEvent evt) {
     chooser.setApproveButtonText("Set Directory");
     int result = chooser.showOpenDialog(frame);
     // Cancel returns without change; any other result, such as an error, matches no case and also
     // changes nothing.
     switch (result) {
       case JFileChooser.CANCEL_OPTION:
         return;
       case JFileChooser.APPROVE_OPTION:
         File file = chooser.getSelectedFile();
         String path = file.getPath();
         prefsHash.put("chat.file_download_dir", path);
         jField.setText(path);
         chooser.cancelSelection();
         break;
     }
   }
 }
}
