package landavio.talk;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * The start-up window: the splash image (image key "splash") centred on the screen. It closes
 * itself after the given time, or earlier on dispose().
 */
public class SplashScreen extends JWindow
{
	public SplashScreen(int millis)
	{
		getContentPane().add(new JLabel(SSIMUtility.getImage("splash")));
		pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);

		Timer timer = new Timer(millis, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		timer.setRepeats(false);
		timer.start();
		setVisible(true);
	}
}
