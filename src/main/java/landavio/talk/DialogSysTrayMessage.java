/*
 * Asks the user, in a centered dialog, whether closing should leave the program running in the
 * system tray or exit it, and stores the answer in the user.close_operation preference. The OK
 * handler does the work: it records a preference value, ends the program if exit was chosen, and
 * disposes the dialog. The main method shows the dialog on its own, with no controller.
 */
package landavio.talk;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class DialogSysTrayMessage extends JDialog
{
	private JPanel panel = new JPanel();
	/**
	 * Seven rows in one column, one row for each component added at the end of jbInit. Every row
	 * gets the same height.
	 */
	private GridLayout grid = new GridLayout(7,1);
	private JCheckBox chk_dont;
	private ButtonGroup btnGrp;
	private JRadioButton radio_run;
	private JRadioButton radio_exit;
	private Talk talk;
	private SSIMController parent;
		
	/**
	 * A null frame (the standalone preview) has no Talk. Any exception is printed and the
	 * remaining steps are skipped.
	 */
	public DialogSysTrayMessage(SSIMController frame)
	{
		try 
		{
			parent = frame;
			talk = (frame == null) ? null : frame.getTalk();
			jbInit();
			pack();
			// Overrides the packed size. It must come before centerScreen, which centers the
			// dialog using its current width and height.
			setSize(450, 300);
			centerScreen();
			setVisible(true);
			toFront();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public DialogSysTrayMessage()
	{
		this(null);
	}
	
	private void jbInit() throws Exception
	{
		panel.setLayout(grid);
		panel.setBorder(new EmptyBorder(2,4,2,4));		
		
		String topmsg = "Would you like SSIM to exit or continue to run in the taskbar " +
		"(near the clock) so that you can continue to receive notifications and " + 
		"instant messages?";
		
		JTextArea txtPane = new JTextArea();
		txtPane.setText(topmsg);
		txtPane.setPreferredSize(new Dimension(448, 150));
		txtPane.setLineWrap(true);
		txtPane.setWrapStyleWord(true);
		txtPane.setEditable(false);
		txtPane.setOpaque(false);
		txtPane.setBorder(new EmptyBorder(4,4,4,4));
		
		JPanel pnl_taskbar = new JPanel();
		ImageIcon img_taskbar = SSIMUtility.getImage("taskbar");
		JLabel lbl_taskbar = new JLabel(img_taskbar);
		pnl_taskbar.add(lbl_taskbar);
		
		btnGrp = new ButtonGroup();
		radio_run = new JRadioButton("Minimize to the tray and run in background");
		radio_run.setSelected(true);
		radio_exit = new JRadioButton("Completely exit the program");
		btnGrp.add(radio_run);
		btnGrp.add(radio_exit);
		
		String exitmsg = "To exit SSIM, right click the taskbar icon and " + 
		"select \"Exit\" from the menu.";
		JLabel lbl = new JLabel(exitmsg);
		
		chk_dont = new JCheckBox("Do not show me this message again.");
		chk_dont.setSelected(true);
		
		JButton btn_ok = new JButton("OK");
		btn_ok.addActionListener(
				new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						// The stored value follows from the two controls. With the box cleared it
						// is OPTIONS, whichever radio is chosen. With the box ticked it is EXIT or
						// SYSTRAY, by the selected radio. With the defaults (run selected, box
						// ticked), OK stores SYSTRAY.
						if (!chk_dont.isSelected())
							SSIM_Prefs.setPrefsProperty("user.close_operation","OPTIONS");
						
						if (radio_exit.isSelected())
						{
							if (chk_dont.isSelected())
								SSIM_Prefs.setPrefsProperty("user.close_operation","EXIT");
							// With an active client, shutdown goes through parent.exit(false).
							// Otherwise (or with no parent, the preview) the JVM is ended at once
							// and dispose is never reached.
							if (parent != null && parent.getView().isClientActive())
							{
								parent.exit(false);
							}
							else
							{
								System.exit(0);
							}
						}
						else
						{
							if (chk_dont.isSelected())
								SSIM_Prefs.setPrefsProperty("user.close_operation","SYSTRAY");
						}
						dispose();
					}
				}
		);
		btn_ok.addKeyListener(
				new KeyAdapter()
				{
					public void keyPressed(KeyEvent e)
					{
						if (e.getKeyCode() == KeyEvent.VK_ENTER)
							btn_ok.doClick();
					}
				}
		);
		JPanel btn_pnl = new JPanel();
		btn_pnl.add(btn_ok);
		
		
		panel.add(txtPane);
		panel.add(pnl_taskbar);
		panel.add(radio_run);
		panel.add(radio_exit);
		panel.add(lbl);
		panel.add(chk_dont);
		panel.add(btn_pnl);
		
		getContentPane().add(panel);
	}
	
	private void centerScreen()
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920 by 1080 screen, the 450 by 300 dialog lands at (735, 390).
		int x = (int) ((d.getWidth() - this.getWidth()) / 2);
		int y = (int) ((d.getHeight() - this.getHeight()) / 2);
		this.setLocation(x, y);
	}
	
	public static void main(String[] args)
	{
		// Preferences and SSIMUtility are initialized before the dialog is built, since jbInit and
		// the OK handler call into both.
		SSIM_Prefs.setPreferences();
		SSIMUtility.init();
		new DialogSysTrayMessage();
	}
}
