/*
 * A Swing login window that collects a user ID and password, shows progress and status text in an
 * HTML pane, and passes the credentials to the Talk object it gets from the controller. The
 * constructor records its flags and preferences, installs window listeners, then calls createGUI,
 * which lays out the panels, wires the buttons, positions and shows the frame, and can pre-enable
 * Sign In. Pressing Sign In runs MainLogin, which prepares the client, checks the fields, calls
 * talk.login and, on a returned watchlist, either reports a reauthentication or hands the
 * watchlist to the controller. In reauthenticate mode the user ID panel and the Advanced button
 * are left out.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import landavio.xml.XMLElement;

public class DialogLogin extends JFrame
{
    /**
     * Static, so one Advanced Settings window is shared by every login window; the Advanced button
     * brings it forward while it is still showing instead of opening another.
     */
    private static DialogAdvSettings adv;
    
    /**
    * Constructor.
    * @throws HeadlessException
    **/
    public DialogLogin(final SSIMController contrl, boolean isDomainError, boolean isSecuritySessionAlert, boolean isReAuthenticate) throws HeadlessException
    {
        // The field initializers at the end of the class (panels, text fields, Sign In and Cancel
        // buttons) have already run before this body, so createGUI can use them; lblError and
        // btnAdv are created below and must also exist before createGUI is called.
        isSessionAlert = isSecuritySessionAlert;
        errorflag = isDomainError;
        domain = new String();
        
        if (isReAuthenticate)
            strTitle = new String("Reauthenticate");
        else
            strTitle = new String(".mdSecureIM     ");
        
        keystore_path = "shagger_info/keystore";
        szOther = new Dimension(40, 22);
        szButton = new Dimension(80, 30);
        szText = new Dimension(50, 19);
        node = null;

        // s_controller must be assigned before talk is read from it two lines down.
        s_controller = contrl;
        font = SSIM_Prefs.getProperty("common.font", "Arial");
        imgLogin = SSIMUtility.getImage("login");
        lblImage = new JLabel( imgLogin );
        talk = s_controller.getTalk();
        // The saved username decides the initial focus in windowActivated: an empty or blank value
        // puts focus on the user field, otherwise on the password field.
        username = SSIM_Prefs.getProperty("user.username", "");
        reauth = isReAuthenticate;

        final DialogLogin dialog = this;

        lblError = new JEditorPane();
        btnAdv = new JButton("Advanced");

        // Reads isSessionAlert when clicked, so a session alert only closes the window while a
        // normal login exits the application; it is attached to Cancel in createGUI and detached
        // in dispose.
        cancel = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                cancel(isSessionAlert);
            }
        };
        
        // On close, a session alert, a non-Windows platform or the "EXIT" option clears the
        // password and cancels; otherwise "OPTIONS" opens the tray message dialog, "SYSTRAY" adds
        // nothing further, and any other value calls controller.exit(false).
        addWindowListener(new WindowAdapter(){
        	
                public void windowClosing(WindowEvent e) 
                {
                        boolean isWin = SSIMUtility.isWindows();
                        String option = SSIM_Prefs.getProperty("user.close_operation", "OPTIONS");
                        if ( isSessionAlert || !isWin || option.equals("EXIT") )
                        {
                                password = null;
                                cancel(isSessionAlert);
                        }
                        else
                        {
                                if ( "OPTIONS".equals(option) )
                                {
                                        new DialogSysTrayMessage(s_controller);
                                }
                                else
                                {
                                        if ( !"SYSTRAY".equals(option) )
                                        {
                                                s_controller.exit(false);
                                        }
                                }
                        }
                }

                public void windowActivated(WindowEvent evt)
                {
                        if ( username.trim().length() == 0 )
                        {
                                cmbUsername.grabFocus();
                        }
                        else
                        {
                                // With a known username, focus is pushed past the user field and
                                // then requested on the password field from several calls in turn.
                                cmbUsername.transferFocus();
                                FocusManager.getCurrentManager().focusNextComponent(txtPassword);
                                txtPassword.requestFocus(true);
                                txtPassword.grabFocus();
                        }
                }
        });
            
        createGUI();
    }

    /**
     * Enables the login button while the password field holds input.
     * @return KeyAdapter
     **/
    private KeyAdapter getKeyAdapter()
    {
        KeyAdapter key = new KeyAdapter()
        {
                public void keyPressed( KeyEvent event )
                {
                        // Tab and Shift key presses are consumed until validDataEntered is true,
                        // which only a qualifying key in the password field sets.
                        if ( event.getKeyCode() == java.awt.event.KeyEvent.VK_TAB ||
                                event.getKeyChar() == '\t' ||
                                event.getKeyCode() == java.awt.event.KeyEvent.VK_SHIFT )
                        {
                                if ( !validDataEntered )
                                {
                                    event.consume();
                                }
                        }
                        else 
                        {
                                // Enter clicks Sign In only when the button is already enabled, so
                                // it never starts a login from a disabled state.
                                if (event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
                                {
                                        if ( btnLogin.isEnabled() )
                                                btnLogin.doClick();
                                }
                                else
                                {
                                        // keyPressed fires before the field changes, so a
                                        // Backspace on a field holding one character (say "a")
                                        // leaves it empty; that case, and Backspace on an empty
                                        // field, disables Sign In, while any other key enables it.
                                        if ( txtPassword.getPassword().length >= 0 &&
                                                !(event.getKeyCode() ==
                                                java.awt.event.KeyEvent.VK_BACK_SPACE
                                                && txtPassword.getPassword().length <= 1) )
                                        {
                                                btnLogin.setEnabled(true);
                                                validDataEntered = true;
                                        }
                                        else
                                        {
                                                validDataEntered = false;
                                                btnLogin.setEnabled(false);
                                        }
                                }
                        }
                }
        };
        return key;
    }

    /**
     * Only enables Sign In; it does not click it, so the user still starts the login. createGUI
     * calls it when the user.autologin preference is true.
     */
    public void autoLogin()
    {
        btnLogin.setEnabled( true );
    }
    
    /**
     * Action listener for Sign In that drives the whole login sequence on the event thread.
     */
    class MainLogin implements ActionListener
    {
        private DialogLogin dialog; 

        public MainLogin (boolean reauthenticate, DialogLogin loginDialog)
        {
            dialog = loginDialog;
            // MainLogin has no reauth field of its own, so this writes the enclosing window's
            // reauth.
            reauth = reauthenticate;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // setprogress repaints at once, so the message appears before the blocking calls
            // below.
            setprogress("Connecting...");
            try
            {
                // On a first login the defaults must be set; a false result ends the attempt
                // without a message from this method.
                if (!reauth) {
                    if (!talk.setDefaultValues())
                        return;
                }
                
                String domain = talk.getDomain();
                

                // Sets the stamm client to use the domain if it isn't
                // set in the login
                if( talk.getStamrClient() == null )
                {
                    // A client is created for the domain only when none exists yet; failure shows
                    // the Talk error and stops.
                    if( !talk.setStmrClient( domain ) )
                    {
                        showLoginErrorMessage( talk.getError(), true );
                        return;
                    }
                }
                
                try
                {
                        // This local talk hides the field and is fetched again from the
                        // controller.
                        Talk talk = s_controller.getTalk();
                        username = cmbUsername.getText();
                        password = txtPassword.getPassword();

                        // The username is checked first, so with both fields empty only the
                        // username message appears.
                        if( username.length() == 0 )
                        {
                            showLoginErrorMessage( "Username cannot be left " +
                                                  "empty. Please enter your " +
                                                  "username", false );
                            return;
                        }
                        else if( password.length == 0 )
                        {
                            showLoginErrorMessage( "Password cannot be " +
                                                  "left empty. Please enter " +
                                                  "your password", false);
                            return;
                        }

                        // The username is saved before login is attempted, so it is kept even if
                        // the login fails.
                        SSIM_Prefs.setPrefsProperty("user.username", username);

                        setprogress("Starting services...");
                        XMLElement watchlist = null;
                        
                        // A null watchlist means the login did not succeed; the window then stays
                        // open and this method shows no message.
                        watchlist = talk.login(dialog, username, password);        
                        
                        password = null;
                        if (watchlist != null)
                        {
                                // Reauthentication success closes this window, reports success in
                                // the main view and brings that view to the front; the
                                // controller's login is not called again.
                                if (reauth)
                                {
                                    setprogress("Complete...");
                                    password = null;
                                    dispose();
                                    s_controller.getView().setStatePaneText(SSIMUtility.getImage("info"),
                                                    "You have successfully reauthenticated.");
                                    s_controller.getView().setStatePaneText( SSIMUtility.getImage( "info" ),
                                                    "You have successfully reauthenticated." );
                                    s_controller.getView().toFront();
                                    s_controller.getView().setVisible( true );
                                    return;
                                }
                                else
                                {
                                    // First login hands the watchlist to the controller; this
                                    // method does not dispose the window on this path.
                                    s_controller.login( watchlist );
                                    password = null;
                                }
                        }
                }
                catch( Exception ex )
                {
                    // Any exception from the steps above is shown, falling back to toString when
                    // it carries no message.
                    showLoginErrorMessage( ex.getMessage() != null ? ex.getMessage() : ex.toString(), true );
                }       
            }
            catch( IOException ex )
            {
                // Only the setup calls before the inner try can reach here, since the inner catch
                // already takes every Exception.
                showLoginErrorMessage(talk.getError(), true);
                return;
            }
        }
    }
    
    public void setProgressBar(String separatorTitle, int time)
    {
            setprogress(separatorTitle);
    }

    /**
     * The message is placed into HTML with the configured font face and is not escaped, so markup
     * inside msg is rendered.
     */
    public void setprogress(String msg)
    {
            String progress = "<html><body>" +
                            "<center><font face=" +
                            font + " size=3>" +
                            msg + "</font></center>" +
                            "</body></html>";
            lblError.setText(progress);
            updateUI();
    }

    /**
     * update(getGraphics()) paints synchronously, which lets new text show while the event thread
     * is busy; pack then resizes the frame to the new content.
     */
    public void updateUI()
    {
            DialogLogin.this.invalidate();
            DialogLogin.this.validate();
            DialogLogin.this.update(DialogLogin.this.getGraphics());
            DialogLogin.this.pack();
    }

    /**
     * A session alert only closes this window; otherwise the application ends through the tray's
     * exit action when a tray exists, or through System.exit(0) when none does.
     */
    private void cancel(boolean isSessionAlert)
    {
        if ( isSessionAlert )
        {
                dispose();
        }
        else
        {
                SSIMJTray tray = s_controller.getView().getSSIMJTray();
                System.out.println( "Inside Login Dialog, telneTo: " + tray );
                if ( tray != null )
                {
                        tray.exitAction();
                }
                else
                {
                        System.exit(0);
                }
        }
    }
    
    /**
     * Called once from the constructor after every field it reads (reauth, username, font,
     * lblError, btnAdv, the listeners) has been set; it ends by showing the frame.
     */
    public void createGUI()
    {
        final JFrame frame = this;
        setResizable( false );
        setTitle( strTitle.toString() );
        setIconImage(SSIMUtility.getImage("title").getImage());
        
        pnl1.setOpaque( false );
        pnl2.setOpaque( false );
        panelEast.setOpaque( false );
        panelWest.setOpaque( false );
        final Color backgroundBlueColor = Color.decode("#448CCB");
        GridBagConstraints c = new GridBagConstraints();
        Insets insets = new Insets(2, 2, 2, 2);
        // The message pane carries the version number as its centered border title, so the version
        // stays visible whatever status text is shown.
        TitledBorder tb = new TitledBorder(new EmptyBorder(0,10, 2, 2), "Version " + SSIMClientConstants.VERSION );
        tb.setTitleJustification(TitledBorder.CENTER);
        tb.setTitleFont(new Font(font, Font.PLAIN, 11));
        lblError.setBorder(tb);
        lblError.setPreferredSize(new Dimension(100,60));
        lblError.setContentType( "text/html" );
        lblError.setFocusable(false);
        lblError.setOpaque(false);
        lblError.setMargin(insets);
        lblError.setAlignmentY(Component.CENTER_ALIGNMENT);
        lblError.setEditable(false);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weighty = 0.0;
        c.weightx = 1.0;
        
        cmbUsername.setPreferredSize(szOther);
        cmbUsername.addKeyListener( new KeyAdapter()
        {
            public void keyPressed( KeyEvent e )
            {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    btnLogin.doClick();
                }
            }
        });
        // The user ID cannot be changed while reauthenticating.
        cmbUsername.setEditable( !reauth );                                                
        cmbUsername.setText(username);
        cmbUsername.setBorder(new EmptyBorder(0,0,0,0));
        tb = new TitledBorder(new LineBorder(Color.darkGray, 1), "User ID: ");
        pnl1.setBorder(tb);
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(0, 2, 2, 2);
        pnl1.add(cmbUsername, c);
       
        txtPassword.setPreferredSize( szText );
        // The password field is prefilled from the user.pass preference, empty if it is absent.
        txtPassword.setText(SSIM_Prefs.getProperty("user.pass", ""));        
        txtPassword.setEchoChar('\u2022');
        txtPassword.addKeyListener( getKeyAdapter() );
        txtPassword.setBorder(new EmptyBorder(0,0,0,0));        
        tb = new TitledBorder(new LineBorder(Color.darkGray, 1), "Password: ");
        pnl2.setBorder(tb);
        c.gridy = 2;
        pnl2.add(txtPassword, c);
        
        pnl5.setBorder(new EmptyBorder(0,2,2,2));
        pnl5.setOpaque(false);
        Font btnFont = new Font(font, Font.PLAIN, 11);
        btnLogin.setMnemonic( 's' );
        // Sign In starts disabled until a key in the password field or the autologin preference
        // enables it.
        btnLogin.setEnabled( false );
        btnLogin.setPreferredSize( szButton );
        btnLogin.setFont(btnFont);
        
        btnLogin.addKeyListener(new KeyAdapter()
        {
            public void keyPressed( KeyEvent e )
            {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    btnLogin.doClick();
                }
            }
        });
        
        // MainLogin receives this window so it can pass it to talk.login as the dialog.
        btnLogin.addActionListener(new MainLogin(reauth, this));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weighty = 0.0;
        c.insets = new Insets(2, 0, 2, 2);
        pnl5.add( btnLogin, c );
        
        btnCancel.setFont(btnFont);
        btnCancel.setMnemonic( 'c' );
        btnCancel.setPreferredSize( szButton );
        btnCancel.addActionListener( cancel );
        btnCancel.addKeyListener( new KeyAdapter()
        {
            public void keyPressed( KeyEvent e )
            {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    btnCancel.doClick();
                }
            }
        });
        
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets(2, 0, 2, 2);
        pnl5.add( btnCancel, c );
        
        btnAdv.setFont(btnFont);
        btnAdv.setPreferredSize(szButton);
        btnAdv.setMnemonic( 'a' );
        btnAdv.addActionListener(new ActionListener ()
        {
            public void actionPerformed(ActionEvent e)
            {
                // An Advanced window that is still showing is brought forward; otherwise,
                // including when the old one was closed, a new one is created.
                if ( ( adv != null ) &&
                        adv.isShowing() )
                {
                        if ( adv.isShowing() )
                                adv.toFront();
                }
                else
                {
                    adv = new DialogAdvSettings( s_controller, false );
                    adv.setVisible(true);
                    adv.toFront();
                }
            }
        });
        
        btnAdv.addKeyListener(new KeyAdapter()
        {
            public void keyPressed( KeyEvent e )
            {
                if ( e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    btnAdv.doClick();
                }
            }
        });
        
        c.gridx = 2;
        c.insets = new Insets(2, 0, 2, 0);
        c.weighty = 0.0;
        // Advanced settings are offered only on a first login.
        if (!reauth)
            pnl5.add( btnAdv, c );
        
        // Constraints are reset for the rows of panelEast: full weight in both directions and no
        // insets.
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0, 0, 0, 0);
        
        final JButton btn_hlp = new JButton(SSIMUtility.getImage("help"));
        btn_hlp.setToolTipText("Help");
        
        btn_hlp.setFont(new Font(font, Font.PLAIN, 11));
        
        btn_hlp.addActionListener( new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
        		// With no support URL configured a non-modal notice is shown; otherwise a
        		// HelpBrowser opens the URL.
        		String url = s_controller.getProperty("org.support_url");
        		if (url == null || url.length()==0)
        		{
                    JOptionPane optionPane = new JOptionPane("Please contact your administrator\n for help or customer support information.", JOptionPane.INFORMATION_MESSAGE);
                    SSIMUtility.showNonModalDialog(frame, optionPane, "Help", false, false);
        		}             
        		else
        		{
        			HelpBrowser hb = new HelpBrowser(SSIMUtility.getImage("title").getImage(), url);
        		} 
            }
        });
        
        btn_hlp.setPreferredSize(new Dimension(56,23));
        final JPanel pnl_help = new JPanel(new BorderLayout());
        pnl_help.setBorder(new EmptyBorder(0,5,0,5));
        pnl_help.setOpaque(false);
        
        
        pnl_help.add(btn_hlp,BorderLayout.EAST);

        panelWest.add(lblImage, BorderLayout.NORTH);
        panelWest.add(lblError, BorderLayout.CENTER);
        panelWest.add(pnl_help, BorderLayout.SOUTH);

        // User ID goes in row 0, password in row 1 and buttons in row 2; in reauth mode row 0
        // stays empty.
        if (!reauth)
            panelEast.add(pnl1,c);
        c.gridy = 1;
        panelEast.add(pnl2, c);
        c.gridy = 2;
        panelEast.add(pnl5, c);
        panelEast.setBorder(new EmptyBorder(0,5,0,5));

        getContentPane().add(panelWest, BorderLayout.NORTH);
        getContentPane().add(panelEast, BorderLayout.SOUTH);
        ((JPanel)getContentPane()).setOpaque(true);
        ((JPanel)getContentPane()).setBackground(Color.white);
        ((JPanel)getContentPane()).setForeground(Color.white);

        Dimension dim = getToolkit().getScreenSize();

        // Hide splash screen now to set the dialog to be centered
        SSIMUtility.hideSplashScreen();

        pack();
        
        // Reauth uses the shared centering helper; otherwise the position is computed, e.g. a
        // 1920x1080 screen and a 300x400 frame give (960-150, 540-200) = (810, 340).
        if (reauth)
            SSIMUtility.centerWindow(this);
        else
            setLocation( (dim.width/2) - (this.getWidth()/2),
                            (dim.height/2) - (this.getHeight()/2) );
        
        setVisible( true );
        toFront();
        super.getFont();
        if ( SSIM_Prefs.getPropertyToBool( "user.autologin", false) == true )
        {
            autoLogin();
        }
    }

    /**
     * Opens the error dialog, then clears the status pane by showing an empty warning.
     */
    public void showLoginErrorMessage(String msg, boolean logOption)
    {
        new DialogErrorMessage(s_controller, "Login Error",
        msg, false, logOption);
        showLoginWarningMessage("");
    }

    public void showLoginWarningMessage(String error)
    {
        // Unlike setprogress, this keeps the text in errormsg and forces black text before
        // repainting.
        errormsg = "<html><body>" +
        "<center><font face=" +
        font + " size=3>" +
        error + "</font></center>" +
        "</body></html>";
        lblError.setForeground(Color.black);
        lblError.setText( errormsg );
        updateUI();
    }

    /**
     * Detaches the listeners held in the login and cancel fields before releasing the frame;
     * MainLogin calls it after a successful reauthentication, and cancel calls it for a session
     * alert.
     */
    public void dispose()
    {
        btnLogin.removeActionListener(login);
        txtPassword.removeActionListener(login);
        btnCancel.removeActionListener(cancel);
        super.dispose();
    }

    Object lock = new Object();
    boolean stop = false;

    String domain;
    String username;
    protected char[] password;
    protected String errormsg;
    String strTitle;
    String keystore_path;
    Dimension szWindow;
    Dimension szOther;
    Dimension szButton;
    Dimension szText;
    boolean errorflag;
    /**
     * Set and cleared only by the password key adapter; it gates the Tab and Shift handling there.
     */
    boolean validDataEntered = false;

    /**
     * Built by field initializers before the constructor body runs, which createGUI relies on.
     */
    final JPanel panelWest = new JPanel(new BorderLayout());
    final JPanel panelEast = new JPanel(new GridBagLayout());
    final JPanel panel = new JPanel( new GridBagLayout() );

    final JPanel pnl1 = new JPanel(new GridBagLayout());
    final JPanel pnl2 = new JPanel(new GridBagLayout());

    final JPanel pnl5 = new JPanel( new GridBagLayout() );

    String font;
    ImageIcon imgLogin;
    final JLabel lblImage;

    final JTextField cmbUsername = new JTextField();
    final JPasswordField txtPassword = new JPasswordField();
    final JButton btnLogin = new JButton("Sign In");
    final JButton btnCancel = new JButton("Cancel");
    JButton btnAdv;
    JProgressBar progressBar;

    
    JEditorPane lblError;
    SSIMController s_controller;
    Talk talk;
    ProfileNode node;

    /**
     * Written by the constructor and written again by MainLogin's constructor; createGUI and
     * MainLogin both read it to choose the reauthenticate layout and path.
     */
    private boolean reauth;
    /**
     * Fixed at construction; the window listener and the cancel listener pass it to cancel to
     * choose between closing the window and exiting.
     */
    private boolean isSessionAlert;
    
    ActionListener login;
    ActionListener cancel;
}
