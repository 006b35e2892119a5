/*
 * Checks that starting the client with auto sign-in turned off brings up the login dialog with its
 * image loaded. After each test, every window is disposed so later tests start with none open.
 */
package landavio.talk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class LandavioTalkEIMTest
{
    @After
    public void closeWindows() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                // Window.getWindows also returns hidden windows, so disposing each one on the
                // event thread leaves nothing for the next test's window searches to find.
                Window[] w = Window.getWindows();
                for (int i = 0; i < w.length; i++)
                    w[i].dispose();
            }
        });
    }

    @Test
    public void mainShowsTheLoginWindowWithItsImage() throws Exception
    {
        Preferences.userRoot().node("/landavio/talk").putBoolean("user.autologin", false);

        LandavioTalkEIM.main(new String[0]);

        DialogLogin login = StandInFixture.findLoginWindow();
        assertNotNull("no login window", login);
        // A positive icon width shows the image data actually loaded, not just that an icon object
        // exists.
        ImageIcon image = (ImageIcon) login.lblImage.getIcon();
        assertNotNull(image);
        assertTrue(image.getIconWidth() > 0);
    }
}
