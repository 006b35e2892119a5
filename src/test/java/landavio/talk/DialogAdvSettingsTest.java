/*
 * Drives the advanced login settings window and the findtalk window of the desktop client against
 * StandInFixture, and checks what they write to the user node /landavio/talk. setUp starts the
 * fixture and removes the trustpoints child node, and tearDown removes it again, so each test sees
 * only the trust points it stores itself. Helper methods find buttons by their text, wait for the
 * settings frame to show, and import the fixture's trust point file through the tab's file
 * chooser. Clicks go through StandInFixture.click, and chooser actions run on the event thread.
 */
package landavio.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Advanced login settings against the stand-ins: findtalk host and port and its query, the
 * domain and realm it lists, trust-point import from a file and removal.
 */
public class DialogAdvSettingsTest
{
    private StandInFixture m_f;
    private Preferences m_prefs = Preferences.userRoot().node("/landavio/talk");

    @Before
    public void setUp() throws Exception
    {
        m_f = StandInFixture.start(true);
        m_prefs.node("trustpoints").removeNode();
    }

    @After
    public void tearDown() throws Exception
    {
        m_prefs.node("trustpoints").removeNode();
        m_f.stop();
    }

    /**
     * Depth-first search of the component tree for the first button whose text equals text;
     * returns null if there is none.
     */
    private static AbstractButton button(Container c, String text)
    {
        Component[] all = c.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof AbstractButton && text.equals(((AbstractButton)all[i]).getText()))
                return (AbstractButton)all[i];
            if (all[i] instanceof Container) {
                AbstractButton b = button((Container)all[i], text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Polls all frames every 100 ms, up to 100 times (about 10 seconds), for a showing
     * DialogAdvSettings, and returns null if none appears.
     */
    private static DialogAdvSettings showing() throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++)
                if (frames[j] instanceof DialogAdvSettings && frames[j].isShowing())
                    return (DialogAdvSettings)frames[j];
            Thread.sleep(100);
        }
        return null;
    }

    /** imports a trust point file through the TrustPoints tab's file chooser */
    private void importTrustPoint(DialogAdvSettings adv) throws Exception
    {
        AbstractButton open = button(adv.tp, "Import by file...");
        // The chooser is taken from the button's action before the click, so the test drives the
        // same instance the dialog opens.
        final JFileChooser chooser = ((DialogAdvSettings.OpenFileAction)open.getAction()).chooser;
        StandInFixture.click(open);
        // Waits up to 100 polls of 100 ms for the chooser to show after the click.
        for (int i = 0; !chooser.isShowing() && i < 100; i++)
            Thread.sleep(100);
        // Selecting and approving on the event thread, as Swing requires, imports the file as if
        // the user had chosen it; waitForEventThread then lets the import's events finish.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                chooser.setSelectedFile(m_f.getTrustPointFile());
                chooser.approveSelection();
            }
        });
        StandInFixture.waitForEventThread();
    }

    @Test
    public void newUserSetsFindTalkDomainRealmAndTrustPointThenSignsIn() throws Exception
    {
        // a new user: nothing of the install-time settings
        String[] keys = { "admin.domain", "admin.realm", "admin.trustpoint", "admin.findtalk_host",
                          "admin.findtalk_port" };
        // Without these keys the dialog starts with no install-time values, so everything checked
        // below comes from the dialog itself.
        for (int i = 0; i < keys.length; i++)
            m_prefs.remove(keys[i]);
        DialogLogin login = m_f.startDesktop("alice@example.com", "wonderland");
        StandInFixture.click(login.btnAdv);
        DialogAdvSettings adv = showing();
        assertNotNull("no Advanced Login Settings window", adv);

        // FindTalk tab: host and port, then Apply queries findtalk for the routers
        ((JTextField)adv.ft.getComponent(1)).setText("127.0.0.1");
        ((JTextField)adv.ft.getComponent(3)).setText("" + m_f.m_httpPort);
        adv.ftapply.setEnabled(true);
        StandInFixture.click(adv.ftapply);
        // takeMessage(1) returning null means no error message appeared, and the findtalk answer
        // has filled the domain list.
        assertNull(StandInFixture.takeMessage(1));
        assertEquals(StandInFixture.DOMAIN, adv.cmbDomain.getSelectedItem());

        // TrustPoints tab: the realm's trust point file; its realm becomes selectable
        adv.pane.setSelectedIndex(2);
        importTrustPoint(adv);
        // The fixture's trust point file gives one row, with the realm in column 1 and the
        // authentication URL on the fixture's HTTP port in column 2.
        assertEquals(1, adv.table.getRowCount());
        assertEquals(StandInFixture.REALM, adv.table.getValueAt(0, 1));
        assertEquals("http://127.0.0.1:" + m_f.m_httpPort + "/auth",
                     adv.table.getValueAt(0, 2).toString().trim());

        // Server tab: the domain and realm findtalk lists
        adv.pane.setSelectedIndex(1);
        assertEquals(StandInFixture.REALM, adv.cmbRealm.getSelectedItem().toString());
        // Save writes the domain, realm, port and trust point text to preferences; the trust point
        // check only requires the realm to appear after position 0.
        StandInFixture.click(adv.save);
        assertEquals(StandInFixture.DOMAIN, m_prefs.get("admin.domain", null));
        assertEquals(StandInFixture.REALM, m_prefs.get("admin.realm", null));
        assertEquals("" + m_f.m_httpPort, m_prefs.get("admin.findtalk_port", null));
        assertTrue(m_prefs.get("admin.trustpoint", "").indexOf(StandInFixture.REALM) > 0);

        // Signs in with the saved settings, then waits up to about 10 seconds for the main view to
        // show.
        StandInFixture.signIn(login);
        for (int i = 0; !m_f.m_controller.getView().isShowing() && i < 100; i++)
            Thread.sleep(100);
        assertTrue(m_f.m_controller.getView().isShowing());
        assertEquals("alice@example.com", m_f.m_talk.getStamrClient().getPrincipalId());
    }

    @Test
    public void findTalkWindowSavesHostAndPortOnApply() throws Exception
    {
        m_f.startDesktop("alice@example.com", "wonderland");
        // A one-element array lets the anonymous Runnable hand the window it builds on the event
        // thread back to the test thread.
        final DialogConfigFindTalk[] w = new DialogConfigFindTalk[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                w[0] = new DialogConfigFindTalk(null);
                w[0].cmbHost.getEditor().setItem("127.0.0.1");
                w[0].txtPort.setText("" + m_f.m_httpPort);
            }
        });
        // Removing the port first shows that Apply, not the window's creation, writes
        // admin.findtalk_port.
        m_prefs.remove("admin.findtalk_port");
        StandInFixture.click(w[0].btnApply);
        assertEquals("" + m_f.m_httpPort, m_prefs.get("admin.findtalk_port", null));
        // Apply also closes the window.
        assertFalse(w[0].isShowing());
    }

    @Test
    public void trustPointRemovalPassesOverStoredOnesThatDoNotParse() throws Exception
    {
        // The stored text under BROKEN does not parse, so the table lists only the realm's trust
        // point, and row 0 is that one.
        m_prefs.node("trustpoints").put("BROKEN", "<TrustPoint name=\"BROKEN\"><K>");
        m_prefs.node("trustpoints").put(StandInFixture.REALM, m_f.m_trustPoint);
        DialogLogin login = m_f.startDesktop("alice@example.com", "wonderland");
        StandInFixture.click(login.btnAdv);
        DialogAdvSettings adv = showing();
        adv.pane.setSelectedIndex(2);
        assertEquals(1, adv.table.getRowCount());

        // Ticking column 0 marks the row for Remove, which deletes it from preferences at once.
        adv.table.setValueAt(Boolean.TRUE, 0, 0);
        StandInFixture.click(button(adv.tp, "Remove"));
        assertNull(m_prefs.node("trustpoints").get(StandInFixture.REALM, null));
        assertEquals(0, adv.table.getRowCount());

        // Cancel puts the removed trust point back
        StandInFixture.click(button(adv, "Cancel"));
        // Cancel closes the window and restores the removed entry with its exact original text.
        assertFalse(adv.isShowing());
        assertEquals(m_f.m_trustPoint, m_prefs.node("trustpoints").get(StandInFixture.REALM, null));
    }
}
