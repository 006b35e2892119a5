/*
 * Shows the modal start-up dialog that collects user name, password, server host, port and realm
 * beneath a splash image. Callers fill fields through the setters, show the dialog, and after it
 * closes read isCanceled and the getters. OK closes it only once the port, host, name and password
 * pass their checks. Closing the window from the title bar ends the whole process instead of
 * canceling.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SplashDialog extends JDialog implements ActionListener {
    private JPasswordField m_passwordField;
    private JTextField    m_usernameField, m_portField, m_hostField;
    private JButton m_okButton, m_cancelButton;
    private boolean m_canceled;
    private String  m_password, m_username;
    private Image   m_splashImage;
    private int imageWidth, imageHeight;
    private final static String s_imageName= "images/splash.gif";
    private Cursor m_savedCursor;
    private JComboBox m_realmsCB;
    private DefaultComboBoxModel m_realmsModel;
    

    
    public SplashDialog (String title) {
	// Use the dialog constructor, because we want to be modal.
	super ((Frame)null, title, true);
	setResizable (false);


	// A title-bar close exits the JVM, unlike Cancel, which only hides the dialog and sets the
	// canceled flag.
	addWindowListener (new WindowAdapter() {
	  public void windowClosing (WindowEvent e) {
	    System.exit (0);
	  }


	  public void windowActivated (WindowEvent e) {
	    // Focus is requested later on the event queue so it lands after activation finishes. An
	    // empty name field gets focus; otherwise the password field does.
	    SwingUtilities.invokeLater (new Runnable () {
		public void run ()  {
		  if (m_usernameField.getText().length()==0)  
		    m_usernameField.requestFocus();
		  else
		    m_passwordField.requestFocus();
		}
	      });
	  }
	});
	
	JPanel panel = new JPanel();
	panel.setLayout (new BorderLayout (10, 10));
	      	  
	m_passwordField = new JPasswordField (15);
	m_usernameField = new JTextField (15);
	m_portField = new JTextField (6);
	m_hostField = new JTextField (15);
	m_realmsModel = new DefaultComboBoxModel();
	m_realmsCB = new JComboBox (m_realmsModel);
	
	JPanel centerPanel = new JPanel();
	// this panel will have everything but the splash.
	GridBagLayout      gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets (5, 5, 5, 5);

	centerPanel.setLayout (gbl);
	// Labels and fields share fill; labels take weight 33 and fields 100, so the fields get most
	// of the extra width.
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 33;
	gbc.weighty = 1;
	
	// holds jlabels
	JLabel passLabel =  new JLabel ("Password");
	JLabel nameLabel = new JLabel ("Name");
	JLabel hostLabel = new JLabel ("Hostname");
	JLabel portLabel = new JLabel ("Port");
	JLabel realmLabel = new JLabel ("Realm");

	nameLabel.setHorizontalAlignment (SwingConstants.RIGHT);
	passLabel.setHorizontalAlignment (SwingConstants.RIGHT);
	hostLabel.setHorizontalAlignment (SwingConstants.RIGHT);
	portLabel.setHorizontalAlignment (SwingConstants.RIGHT);
	realmLabel.setHorizontalAlignment (SwingConstants.RIGHT);
	
	addToGridBag (centerPanel, nameLabel, gbl, gbc, 0, 0, 1, 1);
	addToGridBag (centerPanel, passLabel, gbl, gbc, 0, 1, 1, 1);
	addToGridBag (centerPanel, hostLabel, gbl, gbc, 0, 2, 1, 1);
	addToGridBag (centerPanel, portLabel, gbl, gbc, 0, 3, 1, 1);
	addToGridBag (centerPanel, realmLabel, gbl, gbc, 0, 4, 1, 1);
	
	gbc.weightx = 100;
	addToGridBag (centerPanel, m_usernameField, gbl, gbc, 1, 0, 1, 1);
	addToGridBag (centerPanel, m_passwordField, gbl, gbc, 1, 1, 1, 1);
	addToGridBag (centerPanel, m_hostField, gbl, gbc, 1, 2, 1, 1);
	addToGridBag (centerPanel, m_portField, gbl, gbc, 1, 3, 1, 1);
	addToGridBag (centerPanel, m_realmsCB, gbl, gbc, 1, 4, 1, 1);
				

	// image
	Toolkit t = Toolkit.getDefaultToolkit();
	Class   c = getClass();
	// The splash image is loaded from the classpath relative to this class's package.
	URL url = c.getResource (s_imageName);
	ImageIcon icon = new ImageIcon (url);	
	JLabel splashLabel = new JLabel (icon);
	// A border in the panel's own background colour adds 5 pixels of space around the image.
	splashLabel.setBorder (BorderFactory.createLineBorder (panel.getBackground(), 5));
	panel.add ("North", splashLabel);


	// buttons
	m_cancelButton = new JButton ("Cancel");
	m_okButton = new JButton ("OK");
	m_cancelButton.addActionListener (this);
	m_okButton.addActionListener (this);
	this.getRootPane().setDefaultButton (m_okButton);

			
	JPanel bp = new JPanel();
	bp.setLayout (new GridLayout (1, 2, 5, 5));
	bp.add (m_okButton);
	bp.add (m_cancelButton);

	
	
	JPanel extraPanel;
	extraPanel = new JPanel();
	extraPanel.add (bp);

	panel.add ("Center", centerPanel);
	panel.add ("South", extraPanel);
	setContentPane (panel);
			
	pack();
	
	// default condition
	m_canceled = false;  
	
    } // default constructor
    
    
    /**
     * Centres the dialog on the screen each time it is shown. For example, a 1920x1080 screen and
     * a 400x300 dialog place it at 760,390.
     */
    public void setVisible (boolean how) {
	if (how==true) {
	    Toolkit t = Toolkit.getDefaultToolkit();
	    Dimension d = t.getScreenSize();
	    setLocation ((int)d.getWidth()/2-getWidth()/2, (int)d.getHeight()/2-getHeight()/2);
	}
	super.setVisible (how);
    }
    

    public void actionPerformed (ActionEvent e) {
	Object o = e.getSource();
	if  (o == m_cancelButton)  {
	    m_canceled = true;
	    setCursor (m_savedCursor);
	    setVisible (false);
	} else if (o == m_okButton)  {
	    // A blank or non-numeric port parses to 0 and is rejected first. Then the trimmed host and
	    // name and the password must all be non-empty. On either error the dialog stays open.
	    if (getPort() == 0)
		JOptionPane.showMessageDialog (this, "Bad Port Field", "Bad Input", JOptionPane.ERROR_MESSAGE);
	    else if (getHost().length() == 0 ||
		     getUsername().length() == 0 ||
		     getPassword().length == 0 )
		JOptionPane.showMessageDialog (this, "Required Input Missing", "Bad Input", JOptionPane.ERROR_MESSAGE);
	    else
		setVisible (false);
	}
    }
    
    

    public boolean isCanceled() {
	return m_canceled;
    }

        
    
    public void setUsername (String uid) {
	m_usernameField.setText (uid);
	// Setting a name also moves focus to the password field.
	m_passwordField.requestFocus();
    }
        
    
    public String getUsername() {
	return m_usernameField.getText().trim();
    }
    

    public void setPassword (String pwd) {
	m_passwordField.setText (pwd);
    }
    

    /**
     * Returns the field's characters as an array; unlike the user name and host, the password is
     * not trimmed.
     */
    public char[] getPassword() {
	return m_passwordField.getPassword();
    }


    public void setHost (String host) {
	m_hostField.setText (host);
    }

    public String getHost() {
	return m_hostField.getText().trim();
    }

    
    public void setPort (int port) {
	m_portField.setText (Integer.toString (port));
    }

    
    /**
     * Any parse failure, such as "abc" or an empty field, yields 0, which actionPerformed treats
     * as invalid.
     */
    public int getPort () {
	int port = 0;
	String portStr = m_portField.getText().trim();
	
	try {
	    port = Integer.parseInt (portStr);
	} catch (Exception e) {
	    port = 0;
	}	
	return port;
    }


    // default to the first argument.
    public void setRealm (String[] options) {
      // An empty array throws ArrayIndexOutOfBoundsException here.
      setRealm (options[0], options);
    }
    

    // The realm that is the default option
    public void setRealm (String realm) {
      setRealm (realm, new String[]  {realm});
    }
    

    // The realm that is the default option
    public void setRealm (String realm, String[] otherOptions) {
      // The default realm always goes first and is selected, and other options equal to it are
      // skipped. For example, realm "b" with options a, b, c gives the order b, a, c.
      m_realmsModel.removeAllElements();
      
      m_realmsModel.addElement (realm);
      
      for (int i=0; i<otherOptions.length; i++)  {
	if (!otherOptions [i].equals (realm))
	  m_realmsModel.addElement (otherOptions [i]);
      }

      m_realmsCB.setSelectedIndex (0);
    }
    
    
    public String getRealm() {
	// Throws NullPointerException when nothing is selected, as with an empty model before any
	// setRealm call.
	return m_realmsCB.getSelectedItem().toString();
    }


        
    private static void addToGridBag (Container p, Component c, GridBagLayout gbl,
			       GridBagConstraints gbc, int x, int y, int w, int h) {
	// setConstraints stores a copy of gbc, so the caller's later weight changes do not affect
	// components already added.
	gbc.gridx      = x;
	gbc.gridy      = y;
	gbc.gridwidth  = w;
	gbc.gridheight = h;
	
	gbl.setConstraints (c, gbc);
	p.add (c);
    }
    



}
