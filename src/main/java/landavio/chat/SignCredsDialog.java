/*
 * Asks for a user ID, password and realm in a modal dialog. The caller shows it, and once it is
 * hidden, checks isCanceled and reads the values through the getters. Sign closes the dialog only
 * when all three fields are filled. Cancel and the close box set the canceled flag and hide the
 * dialog. User ID and realm start prefilled, and focus goes to the password field.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SignCredsDialog extends JDialog implements ActionListener
{
	private JButton m_cancelButton;
    private JButton m_signButton;
    /**
     * Starts false and is only ever set to true, by Cancel or the close box.
     */
    private boolean m_canceled;
    private JTextField m_userField;
    private JTextField m_realmField;
    private JPasswordField m_passwordField;
    private JLabel m_userLabel;
    private JLabel m_passwordLabel;
    private JLabel m_realmLabel;
    private String m_realm;
    private WatchListEntry m_localUser;
	
    public SignCredsDialog(Frame frame, WatchListEntry localUser, String realm)
    {
        // Modal, so showing it blocks the caller until setVisible(false) runs.
        super(frame, "Signing Credentials", true);
        m_realm = realm;
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        setResizable(true);
        addWindowListener(new WindowAdapter()
        					{
		        				public void windowClosing(WindowEvent e)
		        				{
		        					m_canceled = true;
		        					setVisible(false);
		        				}
				        	});
        JPanel creds = buildCredsPanel(localUser, realm);
        panel.add("Center", creds);
        JPanel buttonPanel = new JPanel();
        m_signButton = makeButton("Sign");
        m_cancelButton = makeButton("Cancel");
        buttonPanel.add(m_signButton);
        buttonPanel.add(m_cancelButton);
        panel.add("South", buttonPanel);
        // Pressing Enter triggers Sign and with it the field checks.
        getRootPane().setDefaultButton(m_signButton);

        setContentPane(panel);
        pack();
        m_passwordField.requestFocus();
    }
    
    /**
     * Each show or hide is followed by a focus request on the password field, since the other two
     * fields are prefilled.
     */
    public void setVisible(boolean enable)
    {
        super.setVisible(enable);
        m_passwordField.requestFocus();
    }

    private JButton makeButton(String name)
    {
        JButton butt = new JButton(name);
        butt.addActionListener(this);
        return butt;
    }
    
	private JPanel buildCredsPanel(WatchListEntry localUser, String realm)
	{
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        panel.setLayout(gbl);
       
        // One constraints object serves every cell. addToGridBag sets the cell before each add,
        // and the layout keeps its own copy, so the weight and fill changes below affect only the
        // fields.
        gbc.insets = new Insets(2, 0, 2, 0);
        gbc.weightx = 1.0;
        gbc.weighty = 100.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;

        m_realmLabel = new JLabel("Realm");
        m_passwordLabel = new JLabel("Password");
        m_userLabel = new JLabel("User ID");
        
        addToGridBag(panel, m_userLabel, gbl, gbc, 0, 0, 1, 1);
        addToGridBag(panel, m_passwordLabel, gbl, gbc, 0, 1, 1, 1);
        addToGridBag(panel, m_realmLabel, gbl, gbc, 0, 2, 1, 1);

        m_userField = new JTextField(20);
        m_userField.setText(localUser.getPid());

        // Fields take almost all spare width (weight 100 against 1 for the labels) and stretch
        // across it.
        gbc.weightx = 100.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        m_passwordField = new JPasswordField();
        m_realmField = new JTextField(20);
        m_realmField.setText(realm);

        addToGridBag(panel, m_userField, gbl, gbc, 1, 0, 1, 1);
        addToGridBag(panel, m_passwordField, gbl, gbc, 1, 1, 1, 1);
        addToGridBag(panel, m_realmField, gbl, gbc, 1, 2, 1, 1);
        return panel;
	}
	
	private void displayError(String error)
	{
		JOptionPane.showMessageDialog(null,
		                              error,
		                              "All Fields Must Be Supplied",
		                              JOptionPane.ERROR_MESSAGE);	
	}

	public void actionPerformed(ActionEvent e)
	{
	    Object src = e.getSource();
	    if (src == m_signButton)
	    {
	        // Checks run in form order and stop at the first empty field. User and realm are
	        // trimmed, but a password of spaces passes.
	        if (m_userField.getText().trim().length() == 0) {
	        	displayError("Please fill in your user ID");
	            return;
	        }
	        if (m_realmField.getText().trim().length() == 0) {
	        	displayError("Please fill in your realm");
	            return;
	        }
	        if (m_passwordField.getPassword().length == 0) {
	        	displayError("Please fill in your password");
	            return;
	        }
	        // Hiding without setting the flag is what tells the caller the input is complete.
	        setVisible(false);
	    }
	    else
	    {
	    	// Any source other than Sign, which here is Cancel, counts as cancel.
	    	m_canceled = true;
	    	setVisible(false);
	    }
	}
	
    public boolean isCanceled() { return m_canceled; }

    private static void addToGridBag(Container parent, Component c, GridBagLayout gbl, GridBagConstraints gbc, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbl.setConstraints(c, gbc);
        parent.add(c);
    }
    
    public char[] getPassword() { return m_passwordField.getPassword(); }
    public String getUser() { return m_userField.getText(); }
    public String getRealm() { return m_realmField.getText(); }
}
