/*
 * Signs in through the desktop client's own classes against the services StandInFixture starts,
 * and checks the state that results. That state covers the router principal, the presence and IM
 * clients, the visible watch list, proxy system properties taken from preferences, and the message
 * shown for a refused password. setUp starts a fresh fixture for each test and tearDown stops it.
 */
package landavio.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.Authenticator;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sign In through the client's own classes against the stand-ins: findtalk,
 * authentication, router logon, presence, IM hello; the main window shows the watch list.
 */
public class DesktopLoginTest
{
    private StandInFixture m_f;

    @Before
    public void setUp() throws Exception
    {
        m_f = StandInFixture.start(true);
    }

    @After
    public void tearDown() throws Exception
    {
        m_f.stop();
    }

    @Test
    public void signInShowsTheWatchList() throws Exception
    {
        // loginDesktop returns the controller once sign-in has gone through.
        SSIMController c = m_f.loginDesktop("alice@example.com", "wonderland");

        assertEquals("alice@example.com", m_f.m_talk.getStamrClient().getPrincipalId());
        assertNotNull(m_f.getPresence());
        assertNotNull(m_f.getIMClient());
        assertFalse(c.getView().getLoginDialog().isShowing());
        JTreeTable tree = c.getView().getTree();
        assertTrue(tree.isShowing());
        // the watch list holds oneself, as the presence service lists the user
        TreeTableNode self = (TreeTableNode)tree.getTree().getPathForRow(0).getLastPathComponent();
        assertTrue(self.isSelf());
        assertEquals("alice@example.com", self.getStamerId());
        assertEquals("ACTIVE", self.getState());
    }

    @Test
    public void signInSetsUpAnHttpProxyEnabledAlone() throws Exception
    {
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        p.putBoolean("admin.enable_http_proxy", true);
        p.putBoolean("admin.enable_socks_proxy", false);
        p.put("net.HttpProxyHost", "proxy.example.com");
        p.put("net.HttpProxyPort", "3128");
        // The flags, proxy properties and default Authenticator are JVM-wide, so the finally block
        // resets all of them for the tests that follow.
        try {
            // the stand-ins on 127.0.0.1 are reached directly, as Java's http.nonProxyHosts says
            m_f.loginDesktop("alice@example.com", "wonderland");
            // With only the HTTP proxy enabled, sign-in copies the host and port preferences into
            // http.proxyHost and http.proxyPort.
            assertEquals("proxy.example.com", System.getProperty("http.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
        } finally {
            p.remove("admin.enable_http_proxy");
            p.remove("admin.enable_socks_proxy");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Authenticator.setDefault(null);
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithTheClientsMessage() throws Exception
    {
        final DialogLogin login = m_f.startDesktop("alice@example.com", "not-her-password");
        // The click runs on the event thread through invokeLater, leaving the test thread free to
        // wait for the message with takeMessage.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                login.btnLogin.doClick();
            }
        });
        assertEquals("Could not log in. Please check your email address and password.", StandInFixture.takeMessage());
        // After a refusal the login dialog stays open and no presence client is created.
        assertTrue(login.isShowing());
        assertNull(m_f.getPresence());
    }
}
