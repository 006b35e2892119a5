/*
 * Shows a modal Swing dialog that asks for one line of text and records whether the user confirmed
 * or canceled. The constructor builds the layout, wires both buttons to actionPerformed and
 * centers the packed dialog on the screen. The caller shows the dialog, which blocks because the
 * dialog is modal, then reads isCanceled and getString once it hides. OK hides the dialog only
 * when the field has text or setEmptyAllowed(true) was called; otherwise the request message
 * appears as an error and the dialog stays open. Closing the window counts as Cancel.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A dialog box that prompts the user for a string
 */

class StringDialog 
	extends JDialog
	implements ActionListener
{	
	private JTextField m_stringField;
	private JButton m_okButton;
	private JButton m_cancelButton;
	/**
	 * Set to true by Cancel or the close box and never set back to false, so once a dialog
	 * instance is canceled it keeps reporting cancellation.
	 */
	private boolean m_canceled;
	/**
	 * Stays null until OK is pressed; after a rejected empty entry it holds that empty text.
	 */
	private String m_string;
	private String m_requestMessage;
	/**
	 * Defaults to false, so empty input is rejected unless setEmptyAllowed(true) is called before
	 * the dialog is shown.
	 */
	private boolean m_emptyAllowed;

	/**
	 * Constructor
	 */

	public StringDialog(Frame frame, 
		String title, String labelText, 
		String requestMessage, String preload)
	{
		// The preload text can only be set after the delegating constructor has created the field.
		this(frame, title, labelText, requestMessage);
		m_stringField.setText(preload);
	}

	/**
	 * Constructor
	 */

	public StringDialog(Frame frame, 
		String title, String labelText, 
		String requestMessage)
	{
		// True makes the dialog modal, so setVisible(true) blocks until a button or the close box
		// hides it again.
		super(frame, title, true);
		m_requestMessage = requestMessage;

		setResizable(false);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e) {
				m_canceled = true;
				setVisible(false);
			}
		});
            
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(10, 10));

		m_stringField = new JTextField(20);
		panel.add("Center", m_stringField);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

		JLabel stringLabel = new JLabel(labelText);
		stringLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		centerPanel.add(stringLabel);
		// Adding the field here removes it from the outer panel, because a component has only one
		// parent; centerPanel then takes the outer center slot, with the label to the left of the
		// field.
		centerPanel.add(m_stringField);

		panel.add("Center", centerPanel);	

		JLabel label = new JLabel(requestMessage);
		// A border in the panel's background color acts as 20 pixels of blank padding around the
		// request message.
		label.setBorder
			(BorderFactory.createLineBorder(panel.getBackground(), 20));
		label.setHorizontalAlignment(JLabel.CENTER);
		panel.add("North", label);

		m_cancelButton = new JButton("Cancel");
		m_okButton = new JButton("OK");

		// Pressing Enter in the text field triggers OK.
		getRootPane().setDefaultButton(m_okButton);
		
		m_cancelButton.addActionListener(this);
		m_okButton.addActionListener(this);

		JPanel bp = new JPanel();
		bp.setLayout(new GridLayout(1, 2, 5, 5));
		bp.add(m_okButton);
		bp.add(m_cancelButton);
		JPanel extraPanel = new JPanel();
		extraPanel.add(bp);
		panel.add("South", extraPanel);
		setContentPane(panel);
            
		// pack must run first, because the centering below needs the final width and height. For
		// example, on a 1920x1080 screen a 300x150 dialog is placed at (810, 465).
		pack();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation
			(((int)d.getWidth()) / 2 - this.getWidth() / 2, 
			 ((int)d.getHeight()) / 2 - this.getHeight() / 2);
	}

	/**
	 * Handles the button actions
	 */

	public void actionPerformed(ActionEvent e) 
	{
		Object o = e.getSource();

		if ( o == m_cancelButton )	{
			m_canceled = true;
			setVisible(false);
		}
		else if ( o == m_okButton )	
		{
			m_string = m_stringField.getText();

			// getText returns an empty string rather than null for an empty field, so the length
			// test is enough to reject blank input.
			if ( !m_emptyAllowed && (m_string.length() < 1) )	{
				JOptionPane.showMessageDialog(this, 
					m_requestMessage, "Bad entry", 
					JOptionPane.ERROR_MESSAGE);
			}
			else	{
				setVisible(false);
			}
		}
	}

	/**
	 * Returns the string entered by the user
	 */

	public String getString()	{
		return m_string;
	}

	/**
	 * Returns true if the user canceled instead of a valid result
	 */

	public boolean isCanceled()	{
		return m_canceled;
	}
	
	/**
	 * Sets whether empty strings are valid or not
	 */
	
	public void setEmptyAllowed(boolean enable)	{
		m_emptyAllowed = enable;
	}
}
