/*
 * Resizable non-modal dialog that shows a given source string in a scrollable 40 by 40 text area.
 */
package landavio.chat;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SignSourceDialog extends JDialog {
	
	public SignSourceDialog(Frame frame, String source) {
		super(frame, "Signature Source", false);
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(4,4));
		setResizable(true);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing only hides the dialog, so the same instance can be shown again with its
				// text intact.
				setVisible(false);
			}
		});
		JTextArea textArea = new JTextArea(40,40);
		textArea.setText(source);
		JScrollPane scrollPane = new JScrollPane(textArea); 
		panel.add("Center", scrollPane);
		setContentPane(panel);
  	  	pack();
	}
}
