/*
 * Builds and shows a small dialog where the user types an email-style id and sends a contact
 * invitation through the SSIMController. The constructor creates the Invite and Cancel listeners,
 * then createGUI lays out two GridBag panels and attaches those listeners, then the dialog is
 * shown. Invite checks the trimmed text, calls sendInvite, reports the result in a non-modal
 * message over the application's view, and disposes the dialog. Pressing Enter in the text field
 * or on the Invite button clicks Invite, so every path goes through the same check.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** This class creates a dialog for giving users the opportunity
 *  to add new contacts. */
public class DialogAddPrincipal extends JDialog{

	JDialog parent = this;

	String strTitle = new String("Invite a Contact");

	// Preferred sizes ----------------------------------------

		Dimension szWindow = new Dimension(300,140);
		Dimension szOther = new Dimension(100,22);
		Dimension szLabel = new Dimension(100,22);
		Dimension szText = new Dimension(150,22);
		Dimension szCombo;
		Dimension szButton = new Dimension(75,22);

	// Panels -------------------------------------------------
	
		final JPanel pnlNorth = new JPanel(new GridBagLayout());
		final JPanel pnlSouth = new JPanel(new GridBagLayout());
		
	// Labels -------------------------------------------------

		private JLabel label = new JLabel();
		
	// Text ---------------------------------------------------
	
		private final JComboBox cmbGroupList = new JComboBox();
		private final JTextField txtJID = new JTextField();
		private final JTextField txtNickname = new JTextField();

	// Buttons ------------------------------------------------
	
		private final JButton btnAdd = new JButton("Invite");
		private final JButton btnCancel = new JButton("Cancel");

	// Controllers --------------------------------------------

		private SSIMController application = null;

	// Actions ------------------------------------------------

		ActionListener add;
		WindowListener WLcloseWindow;
		ActionListener cancel;
	
	/**
	 * app must be non-null, because createGUI reads its client model and the Invite listener uses
	 * its view. The dialog is already visible when the constructor returns.
	 */
	public DialogAddPrincipal(SSIMController app) {
		super();
		
		parent = this;

		szCombo = new Dimension(150,23);

		application = app;

		// add button action
		add = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				
				// Empty or whitespace-only input does nothing: no warning is shown and the dialog
				// stays open.
				if(txtJID.getText().trim().length() == 0)
					return;
				
				String id = txtJID.getText().trim();
				// The only format rule is that an "@" is present, so "a@" passes. "alice" shows a
				// warning and returns without disposing, so the user can correct the text.
				if(id.indexOf("@") == -1 || id.length() == 0){
					JOptionPane optionPane = new JOptionPane("Please provide a valid id.", JOptionPane.WARNING_MESSAGE);
					SSIMUtility.showNonModalDialog(application.getView(), optionPane, "Input Error", false, false);
					return;
				} // end if 
				
				String invited = id;
				// The invite is sent before the confirmation is built. The dialog is disposed only
				// on this success path.
				application.sendInvite(invited);

				JOptionPane optionPane = new JOptionPane(
				"Your invitation to " + invited + " was sent. " + 
				"\n You may manage your pending contacts from the Contacts menu.", 
				JOptionPane.INFORMATION_MESSAGE);
				SSIMUtility.showNonModalDialog(application.getView(), 
                optionPane, "Invitation Sent", false, false);
				dispose();
			}
		};

		// cancel button action
		cancel = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};

		// The listeners are assigned above so that createGUI has them to attach to the buttons.
		createGUI();
		setVisible(true);
	}
		
	/** Build the graphical user interface elements. */
	public void createGUI(){

		setSize(szWindow);
		setTitle(strTitle);
		setResizable(false);
		
		// Gridbag constraints
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		// Background color
		Color background_color = Color.white;
		Color foreground_color = Color.blue;

		((JPanel)getContentPane()).setOpaque(true);
		((JPanel)getContentPane()).setBackground(background_color);
		((JPanel)getContentPane()).setForeground(background_color);
		pnlNorth.setBorder(new EmptyBorder(8,8,8,8));
		pnlSouth.setBorder(new EmptyBorder(8,8,8,8));
		pnlNorth.setOpaque(false);
		pnlSouth.setOpaque(false);
		
		getContentPane().add(pnlNorth,BorderLayout.CENTER);
		getContentPane().add(pnlSouth,BorderLayout.SOUTH);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(1,1,1,1);

		// Contact group label
		label = new JLabel("Group: ");
		label.setPreferredSize(szLabel);
		
		// One constraints object is reused for every add. GridBagLayout keeps its own copy on each
		// add, so changing c later does not move components already added.
		c.anchor = c.EAST;
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;

		// Group list combo box
		cmbGroupList.setPreferredSize(szCombo);
		// Each value in the clusters map must be a TreeTableNode, or the cast throws a
		// ClassCastException. Names are added in the TreeMap's key order.
		TreeMap grps = application.getClientModel().getMapOfAllClusters();
		Iterator it = grps.values().iterator();
		while(it.hasNext()){
			TreeTableNode node = (TreeTableNode)it.next();
			cmbGroupList.addItem(node.getName());
		}
		cmbGroupList.setEditable(false);
		cmbGroupList.setBorder(new EmptyBorder(0,0,0,0));
		
		c.gridx = 1;
		c.weightx = 1.0;

		// Contact JID label
		label = new JLabel("Email address: ");
		label.setPreferredSize(szLabel);
		
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		
		// The label sits in column 0 with weight 0 and the text field in column 1 with weight 1.0,
		// so any extra width goes to the field.
		pnlNorth.add(label, c);
		
		// Contact JID textfield
		txtJID.setPreferredSize(szText);
		txtJID.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					btnAdd.doClick();
				} // end if 
			} // end keyPresssed
		}); // end addKeyListener
		txtJID.setBorder(new LineBorder(Color.darkGray,1));

		c.gridx = 1;
		c.weightx = 1.0;
		pnlNorth.add(txtJID, c);
		
		c.weightx = 1.0;
		
		// Add button
		btnAdd.setPreferredSize(szButton);
		btnAdd.setMnemonic('a');
		btnAdd.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					btnAdd.doClick();
				}
			}
		});
		btnAdd.addActionListener(add);
		// gridy is still 0 from the email row, so Invite and Cancel share one row of the south
		// panel, in columns 0 and 1.
		c.gridx = 0;
		pnlSouth.add(btnAdd, c);

		// Cancel button
		btnCancel.setPreferredSize(szButton);
		btnCancel.setMnemonic('d');
		btnCancel.addActionListener(cancel);
		c.gridx = 1;
		pnlSouth.add(btnCancel, c);
			
		//Center the window
		Dimension screenSize = this.getToolkit().getScreenSize();
		SSIMUtility.centerWindow(this);

		//More
		addWindowListener(WLcloseWindow);
		// pack replaces the earlier setSize with the preferred sizes, so the window is centered
		// again afterwards using its packed size.
		pack();
		SSIMUtility.centerWindow(this);
				
	}
		
	/**
	 * Closes the dialog without sending anything.
	 */
	void cancel(){
		dispose();
	}
}
