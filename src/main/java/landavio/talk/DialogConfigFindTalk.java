/*
 * Shows a small fixed-size window where the user types or picks a FindTalk host and enters a port,
 * then stores both as preferences. The components and the Apply and Cancel listeners are field
 * initialisers, so they exist before the constructor calls createGUI. That method lays the parts
 * out with one reused GridBagConstraints, wires the listeners and shows the window centred on the
 * screen. Apply, or Enter in the port field, saves and closes; Cancel only closes.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.net.InetAddress;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class DialogConfigFindTalk extends JFrame {

  String domain = new String();
  String host;
  int port = 0;
  String strTitle = new String("Advance FindTalk Settings");
  String keystore_path = "shagger_info/keystore";
  Dimension szWindow = new Dimension(300,255);
  Dimension szOther = new Dimension(40,22);
  Dimension szButton = new Dimension(90,22);
  Dimension szLabel = new Dimension(70,24);
  Dimension szText =  new Dimension(70,19);

  /* UI Var declarations */
  final JPanel panelWest = new JPanel(new GridBagLayout());
  final JPanel panelSouth = new JPanel(new GridBagLayout());
  final JPanel panel = new JPanel(new GridBagLayout());
  final JPanel pnl1 = new JPanel(new GridBagLayout());
  final JPanel pnl2 = new JPanel(new GridBagLayout());
  final JPanel pnl3 = new JPanel(new GridBagLayout());
  /**
   * Loaded from the classpath each time a window is built, and shown above the host and port
   * panels.
   */
  ImageIcon imgLogin = new ImageIcon(getClass().getResource("/landavio/images/LandavioLogo.gif"));
  final JLabel lblImage = new JLabel(imgLogin);
  /**
   * Editable, so the user can type a host instead of only picking one.
   */
  final JComboBox cmbHost = new JComboBox();
  final JTextField txtPort = new JTextField();
  final JButton btnApply = new JButton("Apply Changes");
  final JButton btnCancel = new JButton("Cancel");

  /* class members */
  InetAddress addr;
  LandavioTalkEIM application = null;
  ProfileNode node = null;
  boolean debug = false;

  // Listeners
  WindowListener termProgram;
  // Apply, and Enter in the port field, save the host and port where the login reads them. A
  // port that is not a number leaves the window open.
  ActionListener login = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        // The port is parsed before anything is saved, so an invalid value stores neither setting.
        // Surrounding spaces are trimmed, so " 8080 " becomes 8080, while "abc" shows the message
        // and returns.
        port = Integer.parseInt(txtPort.getText().trim());
      } catch (NumberFormatException ex) {
        JOptionPane.showMessageDialog(DialogConfigFindTalk.this, "The port \"" + txtPort.getText() + "\" is not a valid number.");
        return;
      }
      // Reads the editor's current text, so a host that was typed but not yet committed to the
      // combo box is still used.
      host = cmbHost.getEditor().getItem().toString();
      SSIM_Prefs.setPrefsProperty("admin.findtalk_host", host);
      SSIM_Prefs.setPrefsProperty("admin.findtalk_port", port);
      dispose();
    }
  };
  ActionListener profileSelection;
  Runnable saveMRU;
  // Cancel closes the window without saving.
  ActionListener edit_profiles = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      dispose();
    }
  };


  public DialogConfigFindTalk(LandavioTalkEIM app) throws HeadlessException {
    super();
    application = app;
    createGUI();
  }

  private void createGUI() {
  	 // Title colour shared by the two titled borders below.
  	 final Color color = Color.decode("#448CCB");

    setResizable(false);
    setTitle( strTitle );
    setSize(szWindow);
    setIconImage(SSIMUtility.getImage("title").getImage());

    /* Create Components*/
    pnl1.setOpaque(false);
    pnl2.setOpaque(false);
    pnl3.setOpaque(false);
    panelSouth.setOpaque(false);
    panelWest.setOpaque(false);

    /* Create constraints */
    GridBagConstraints c = new GridBagConstraints();
    // One constraints object is reused for every add, so values set for one component carry over
    // to the next unless reset. The port field, for example, inherits gridx 0 and the insets set
    // for the combo box.
    c.fill = GridBagConstraints.HORIZONTAL;

    /* Pack components */
    /* Combo box */
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weighty = 0.0;
    c.weightx = 1.0;
    cmbHost.setPreferredSize( szOther );
    cmbHost.setEditable(true);
    cmbHost.setToolTipText("Host Selection");
    cmbHost.setBorder(new EmptyBorder(0,0,0,0));
    cmbHost.addActionListener( profileSelection );
    TitledBorder tb = new TitledBorder(new LineBorder(Color.darkGray,1)," Select Host: ");
    tb.setTitleColor( color );
    pnl1.setBorder(tb);
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0,2,2,2);
    pnl1.add(cmbHost,c);

    /* Port Field */
    txtPort.setPreferredSize(szText);
    txtPort.setToolTipText("Port Field");
    // Alt+P moves keyboard focus to the port field.
    txtPort.setFocusAccelerator('p');
    // A JTextField fires its action on Enter, so pressing Enter here saves the same way as the
    // Apply button.
    txtPort.addActionListener( login );
    txtPort.setBorder(new EmptyBorder(0,0,0,0));
    tb = new TitledBorder(new LineBorder(Color.darkGray,1)," Enter Port: ");
    tb.setTitleColor( color );
    pnl2.setBorder(tb);
    c.gridy = 1;

    pnl2.add(txtPort,c);

    /* Button Panel */
    pnl3.setBorder(new EmptyBorder(0,2,2,2));

    /* Apply */
    btnApply.setPreferredSize( szButton );
    btnApply.setMnemonic('a');
    btnApply.addActionListener( login );
    btnApply.setToolTipText("Apply changes");
    btnApply.setBorder(new LineBorder(Color.darkGray,1));
    btnApply.setFocusPainted(false);
    btnApply.setDefaultCapable(true);
    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 1;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.insets = new Insets(4,0,2,4);
    pnl3.add(btnApply,c);

    /* Cancel Button */
    btnCancel.setPreferredSize(szButton);
    btnCancel.setMnemonic('c');
    btnCancel.addActionListener( edit_profiles  );
    btnCancel.setToolTipText("Cancel");
    btnCancel.setBorder(new LineBorder(Color.darkGray,1));
    btnCancel.setFocusPainted(false);
    c.gridx = 1;
    c.insets = new Insets(4,4,2,0);
    pnl3.add(btnCancel,c);

    /* Assemble the whole thing */
    c.gridx = 0; c.gridy = 0;
    // The outer panels reset the constraints to weight 1 and no insets; gridwidth stays 1 from the
    // Apply button.
    c.weightx = 1.0; c.weighty= 1.0;
    c.insets = new Insets(0,0,0,0);
    panelWest.add(lblImage,c);

    /* Stitch bottom panels together */
    panelSouth.add(pnl1,c);
    // The three panels stack in rows 0 to 2 of the south panel: host, then port, then buttons.
    c.gridy=1; panelSouth.add(pnl2,c);
    c.gridy=2; panelSouth.add(pnl3,c);
    panelSouth.setBorder(new EmptyBorder(15,15,0,15));

    /* Add panels to panel */
    this.getContentPane().add(panelWest,BorderLayout.NORTH);
    this.getContentPane().add(panelSouth,BorderLayout.SOUTH);
    ((JPanel)this.getContentPane()).setOpaque(true);
    ((JPanel)this.getContentPane()).setBackground(Color.white);
    ((JPanel)this.getContentPane()).setForeground(Color.white);

    /* Set location and display */
    Dimension dim  = this.getToolkit().getScreenSize();
    // Centres the window on the screen. A 1920x1080 screen and the 300x255 window give (810, 413),
    // because integer division drops the half pixel.
    this.setLocation((dim.width/2)-(this.getWidth()/2),(dim.height/2)-(this.getHeight()/2));
    this.addWindowListener( termProgram );
    setVisible(true);
  }
}
