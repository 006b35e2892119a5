package landavio.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import landavio.chat.ChatManager;
import landavio.fast.NameAssertion;
import landavio.stamr.client.SCP;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.common.ResourceState;
import landavio.util.ASCIIString;
import standin.Router;
import standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The session jobs of the desktop client against the stand-ins: session expiry and
 * re-authentication, reconnecting after a lost router connection, sign out, and exit as
 * user.close_operation says. The client's timers are not shortened: a test fires their action
 * as the Swing timer would.
 */
public class SessionTest
{
    private StandInFixture m_f;
    private StandInFixture.Peer m_bob;

    @Before
    public void setUp() throws Exception
    {
        m_f = StandInFixture.start();
        m_bob = m_f.loginPeer("bob@example.com", "builder");
    }

    @After
    public void tearDown() throws Exception
    {
        Preferences.userRoot().node("/landavio/talk").remove("sessiontime");
        m_f.stop();
    }

    /** runs the action of a Swing timer on the event thread, as the timer fires it */
    private static void fire(final Timer t) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                t.getActionListeners()[0].actionPerformed(new ActionEvent(t, ActionEvent.ACTION_PERFORMED, null));
            }
        });
    }

    /** the name of the user's resource at the router, or null */
    private String resource(String pid) throws Exception
    {
        List all = SCP.getConnectedResources(m_bob.m_stamr, m_bob.m_log);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).toString().startsWith("stamr:" + pid + "/"))
                return all.get(i).toString();
        return null;
    }

    private boolean connected(String pid) throws Exception
    {
        return resource(pid) != null;
    }

    @Test
    public void sessionCountdownAsksToReauthenticateAndANewAssertionGoesOn() throws Exception
    {
        // an assertion of 11 minutes: the first minute tick finds 10 minutes left
        Preferences.userRoot().node("/landavio/talk").put("sessiontime", "11");
        SSIMController c = m_f.loginDesktop("alice@example.com", "wonderland");
        Talk talk = m_f.m_talk;
        NameAssertion first = talk.getAssertion();
        assertEquals(11 * 60 * 1000L, ((Calendar)first.get("notafter")).getTimeInMillis()
                     - ((Calendar)first.get("date")).getTimeInMillis());

        fire(talk.timer);
        DialogLogin reauth = c.getView().getLoginDialog();
        assertTrue(reauth.isShowing());
        assertEquals("Reauthenticate", reauth.getTitle());
        assertTrue(reauth.lblError.getText(), reauth.lblError.getText().indexOf("expire in") > 0);

        StandInFixture.signIn(reauth);
        assertFalse(reauth.isShowing());
        NameAssertion second = talk.getAssertion();
        assertNotSame(first, second);
        // the new assertion has the session time asked for
        assertEquals(11 * 60 * 1000L, ((Calendar)second.get("notafter")).getTimeInMillis()
                     - ((Calendar)second.get("date")).getTimeInMillis());
        // the same router session goes on under the new assertion
        assertEquals(ResourceState.CONNECTED, talk.getStamrClient().getResource().getState());
        assertTrue(connected("alice@example.com"));
        assertNotNull(talk.getStatusList());
    }

    @Test
    public void lostRouterConnectionIsNoticedAndReconnects() throws Exception
    {
        SSIMController c = m_f.loginDesktop("alice@example.com", "wonderland");
        Talk talk = m_f.m_talk;
        STAMRClient lost = talk.getStamrClient();
        ChatManager chats = c.getChatManager();

        // the router drops the connection: the client's listener notices the end of its stream
        Router router = (Router)StandInFixture.field(StandIn.class, m_f.m_standin, "m_router");
        router.getResource(new ASCIIString(resource("alice@example.com"))).close();
        for (int i = 0; talk.getNetworkTimer() == null && i < 100; i++)
            Thread.sleep(100);
        Timer retry = talk.getNetworkTimer();
        assertNotNull("no reconnect scheduled", retry);
        assertEquals(60 * 1000, retry.getInitialDelay());
        for (int i = 0; connected("alice@example.com") && i < 100; i++)
            Thread.sleep(100);
        assertFalse(connected("alice@example.com"));

        // the first retry, a minute later
        fire(retry);
        assertNull(talk.getNetworkTimer());
        assertNotSame(lost, talk.getStamrClient());
        assertEquals(ResourceState.CONNECTED, talk.getStamrClient().getResource().getState());
        assertTrue(connected("alice@example.com"));
        assertNotNull(talk.getStatusList());
        assertNotSame(chats, c.getChatManager());
        assertNotNull(m_f.getIMClient());
    }

    @Test
    public void signOutFromTheMeMenuShowsTheLoginWindowAndSignsInAgain() throws Exception
    {
        final SSIMController c = m_f.loginDesktop("alice@example.com", "wonderland");
        SSIMView view = c.getView();
        JMenu me = view.getTopMenuBar().getMenu(0);
        JMenuItem signOut = null;
        for (int i = 0; i < me.getItemCount(); i++)
            if (me.getItem(i) != null && "Sign Out".equals(me.getItem(i).getText()))
                signOut = me.getItem(i);
        assertNotNull("no Sign Out in the Me menu", signOut);

        final JMenuItem item = signOut;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                item.doClick();
            }
        });
        assertFalse(view.isShowing());
        DialogLogin login = view.getLoginDialog();
        assertTrue(login.isShowing());
        assertFalse(connected("alice@example.com"));

        StandInFixture.signIn(login);
        for (int i = 0; !view.isShowing() && i < 100; i++)
            Thread.sleep(100);
        assertTrue(view.isShowing());
        assertTrue(connected("alice@example.com"));
    }

    @Test
    public void closingTheMainWindowExitsAsCloseOperationSays() throws Exception
    {
        final SSIMView view = m_f.loginDesktop("alice@example.com", "wonderland").getView();
        // without a tray (off Windows) the client keeps close_operation EXIT
        assertEquals("EXIT", Preferences.userRoot().node("/landavio/talk").get("user.close_operation", null));

        // the fixture's trap turns the exit into a SecurityException
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING));
                }
            });
            fail("the client did not exit");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SecurityException);
        }
        assertEquals(0, m_f.m_noExit.m_status);
        // it signed off the router before exiting
        assertFalse(connected("alice@example.com"));
    }
}
