/*
 * Drives the desktop client's presence features end to end: each test starts a StandInFixture,
 * signs peers in through it, signs the desktop client in as alice, then works the Swing dialogs,
 * menus and tables as a user would. Results are checked both in the client's tree nodes and in the
 * server-side watch list. Swing work runs on the event thread through onEdt, while outcomes that
 * arrive later are polled with waitFor, notice and the peers' awaitEvent. Helpers find components
 * by class, button text or component name by depth-first descent through containers.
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
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.tree.TreePath;

import landavio.chat.ChatFrame;
import landavio.presence.SPPReplyPacket;
import landavio.stamr.common.SMRP;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The presence jobs of the desktop client (alice) and peers (bob, carol) against the stand-ins;
 * invitations, the watch list with live presence, status, blocking, sounds, online notice.
 */
public class PresenceJobsTest
{
    /**
     * Account ids of the three participants; members also drops ALICE's own entry from group
     * listings.
     */
    static final String ALICE = "alice@example.com";
    static final String BOB = "bob@example.com";
    static final String CAROL = "carol@example.com";

    /**
     * Started afresh in setUp and stopped in tearDown, so no peer or server state crosses tests.
     */
    StandInFixture m_f;
    /**
     * Controller of the signed-in desktop client, set by each test through loginDesktop and used
     * by every helper that reads the tree or the view.
     */
    SSIMController m_c;

    @Before
    public void setUp() throws Exception
    {
        m_f = StandInFixture.start();
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        // The shared preferences node persists between tests, so each test is reset to off-line
        // contacts shown, full ids shown, relative times (style 0) and sounds muted, with no
        // per-group off-line view.
        p.putBoolean("user.view_offline", true);
        p.putBoolean("user.view_fullnames", true);
        p.putInt("user.time_style", 0);
        p.putBoolean("user.mute", true);
        p.remove("user.view_offline_by_cluster");
    }

    @After
    public void tearDown() throws Exception
    {
        m_f.stop();
    }

    /** a user known to the directory: logged in once */
    StandInFixture.Peer peer(String user, String pwd) throws Exception
    {
        // Each call signs the user in again through the fixture; the online-notice test uses this
        // to bring bob back on line.
        return m_f.loginPeer(user, pwd);
    }

    @Test
    public void inviteByAddressThenTheContactShowsWithLivePresence() throws Exception
    {
        // bob signs in once first so the directory knows him before alice invites him.
        StandInFixture.Peer bob = peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");

        // Contacts > Invite a Contact, an address typed, Invite
        final DialogInvitePrincipals[] d = new DialogInvitePrincipals[1];
        // The dialog is built and driven on the event thread; clicking Invite sends the invitation
        // to the address typed into the text area.
        onEdt(new Runnable() {
            public void run()
            {
                d[0] = new DialogInvitePrincipals(m_c);
                ((JTextArea)find(d[0], JTextArea.class, null)).setText(BOB);
                ((AbstractButton)find(d[0], AbstractButton.class, "Invite")).doClick();
            }
        });
        // notice closes the confirmation and returns its text; the contact then stays PENDING
        // until bob answers.
        assertTrue(notice().startsWith("Your invitation was sent."));
        assertEquals("PENDING", state(BOB));
        assertNotNull(bob.awaitEvent("access " + ALICE));

        // bob's acceptance changes the state asynchronously, so the state is polled rather than
        // asserted at once.
        bob.m_presence.sendAccessResponse(new ASCIIString(ALICE), true);
        waitFor(new Check() {
            boolean holds()
            {
                return "ACTIVE".equals(state(BOB));
            }
        });
        bob.m_presence.notifyNewStatus("Out to lunch");
        waitFor(new Check() {
            boolean holds()
            {
                // data() holds the id at index 0, the time since the last change at 1 and the
                // status text at 2.
                return "Out to lunch".equals(node(BOB).data()[2]);
            }
        });
        TreeTableNode n = node(BOB);
        assertEquals(BOB, n.data()[0]);
        // With time style 0 from setUp, a status set moments ago reads as 0m.
        assertEquals("0m", n.data()[1]);
        // Once active, bob is also a key in the client model's getMapUL map.
        assertTrue(m_c.getClientModel().getMapUL().containsKey(BOB));
    }

    @Test
    public void directoryInviteFilesEachSubGroupUnderItsOwnGroup() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");

        // the directory lists "com", below it "example" with the users of example.com; choosing
        // "com" makes a group per directory group and invites the users into the innermost one
        onEdt(new Runnable() {
            public void run()
            {
                DialogInvitePrincipals d = new DialogInvitePrincipals(m_c);
                JTree tree = (JTree)find(d, JTree.class, null);
                // Row 0 of the directory tree is the top "com" entry.
                assertEquals("com", tree.getPathForRow(0).getLastPathComponent().toString());
                tree.setSelectionRow(0);
                ((AbstractButton)find(d, AbstractButton.class, "Invite")).doClick();
            }
        });
        // The text is not checked; the call waits for the confirmation and closes it so it does
        // not stay open for later steps.
        notice();
        assertNotNull(bob.awaitEvent("access " + ALICE));

        // child throws when an element is missing, so these lookups alone assert the nesting:
        // example inside com, with bob pending in example, mirrored by the client tree.
        XMLElement wl = m_f.getPresence().getWatchList(true);
        XMLElement com = child(wl, "cluster", "com");
        XMLElement example = child(com, "cluster", "example");
        assertEquals(BOB, example.getChild("pending-principal").getAttribute("id"));
        TreeTableNode pending = node(BOB);
        assertEquals("example", pending.getParent().getName());
        assertEquals("com", pending.getParent().getParent().getName());
    }

    @Test
    public void manageInvitationsAllowsDefersDeniesAndRevokes() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        StandInFixture.Peer carol = peer(CAROL, "secret");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        // The saved tab is set to 1 first, so the assertion after the dialog opens shows that an
        // incoming request switches it back to 0.
        Preferences.userRoot().node("/landavio/talk").putInt("common.dialog_pending_tab", 1);

        // bob's request opens Manage Invitations on the received tab; carol's joins it
        bob.m_presence.addToWatchList(new ASCIIString(ALICE), "0");
        // The dialog opens by itself on the first request; until then getDialogPending returns
        // null.
        waitFor(new Check() {
            boolean holds()
            {
                return m_c.getView().getDialogPending() != null;
            }
        });
        assertEquals(0, Preferences.userRoot().node("/landavio/talk").getInt("common.dialog_pending_tab", -1));
        carol.m_presence.addToWatchList(new ASCIIString(ALICE), "0");
        final DialogPendingApprovals d = m_c.getView().getDialogPending();
        // carol's request joins the dialog already open, so its table grows to two rows.
        waitFor(new Check() {
            boolean holds()
            {
                return d.getRSVPTable().getRowCount() == 2;
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                // Column 3 holds the requester id; columns 0, 1 and 2 allow, deny and defer,
                // clicked through mouse events so the cell editors act as for a user.
                assertEquals(BOB, d.getRSVPTable().getValueAt(0, 3));
                clickCell(d.getRSVPTable(), 0, 0);   // allow bob
                clickCell(d.getRSVPTable(), 1, 2);   // defer carol
                ((AbstractButton)find(d, AbstractButton.class, "Apply")).doClick();
            }
        });
        // Allowing answers bob with ALLOW and he then receives alice's ACTIVE presence; the
        // deferred carol stays in the server's pending list.
        assertNotNull(bob.awaitEvent("response ALLOW"));
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE"));
        waitFor(new Check() {
            boolean holds()
            {
                return "ACTIVE".equals(state(BOB));
            }
        });
        XMLElement pending = m_f.m_talk.getPendingPrincipals();
        assertEquals(1, pending.getNumChildren());
        assertEquals(CAROL, pending.getChild(0).getAttribute("id"));

        // alice asks to watch carol, then denies carol's request and revokes her own
        m_c.sendInvite(CAROL);
        assertNotNull(carol.awaitEvent("access " + ALICE));
        onEdt(new Runnable() {
            public void run()
            {
                // A fresh dialog over the current pending list: row 0 is carol again, denied
                // through column 1, and the sent table, read from a private field, holds alice's
                // own invitation to carol, which a tick in column 0 revokes.
                DialogPendingApprovals m = new DialogPendingApprovals(m_c, m_f.m_talk.getPendingPrincipals(), false);
                clickCell(m.getRSVPTable(), 0, 1);
                try {
                    JTable sent = (JTable)StandInFixture.field(DialogPendingApprovals.class, m, "invtable");
                    assertEquals(CAROL, ((TreeTableNode)sent.getValueAt(0, 1)).getStamerId());
                    sent.setValueAt(Boolean.TRUE, 0, 0);
                } catch (Exception e) {
                    // The reflective read throws checked exceptions that run cannot declare;
                    // rethrown unchecked, onEdt passes them on and the test fails.
                    throw new RuntimeException(e);
                }
                ((AbstractButton)find(m, AbstractButton.class, "Apply")).doClick();
            }
        });
        assertNotNull(carol.awaitEvent("response DENY"));
        // Both directions are gone: no node for carol and nothing pending on either side.
        assertNull(node(CAROL));
        assertEquals(0, m_f.m_talk.getPendingPrincipals().getNumChildren());
        assertEquals(0, carol.m_presence.requestPendingApprovals().getNumChildren());
    }

    @Test
    public void changeMyStatusAndEditTheStatusList() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        // Status notices need alice and bob to watch each other.
        watchEachOther(bob);

        // Me > Change My Status > Busy
        onEdt(new Runnable() {
            public void run()
            {
                // getStatusList fills a bare JMenu with the status entries, so Busy can be clicked
                // in its popup without opening the real menu.
                JMenu menu = new JMenu();
                new BrowseItemMenu(m_c).getStatusList(menu);
                ((AbstractButton)find(menu.getPopupMenu(), AbstractButton.class, "Busy")).doClick();
            }
        });
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE Busy"));
        waitFor(new Check() {
            boolean holds()
            {
                // alice's own node in the tree shows the new status as well as bob's notice.
                return "Busy".equals(node(ALICE).data()[2]);
            }
        });

        // Me > Change My Status > Edit list...: New, Save
        onEdt(new Runnable() {
            public void run()
            {
                JMenu menu = new JMenu();
                new BrowseItemMenu(m_c).getStatusList(menu);
                ((AbstractButton)find(menu.getPopupMenu(), AbstractButton.class, "Edit list...")).doClick();
            }
        });
        final DialogEditStatus[] edit = new DialogEditStatus[1];
        // The Edit list dialog may appear after the click returns, so it is polled for rather than
        // looked up once.
        waitFor(new Check() {
            boolean holds()
            {
                edit[0] = (DialogEditStatus)window(DialogEditStatus.class);
                return edit[0] != null;
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                ((AbstractButton)find(edit[0], AbstractButton.class, "New")).doClick();
                ((AbstractButton)find(edit[0], AbstractButton.class, "Save")).doClick();
            }
        });
        // Save made "New status" the current status while the server's list keeps Busy next to it.
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE New status"));
        assertTrue(m_f.m_talk.getStatusList().contains("New status"));
        assertTrue(m_f.m_talk.getStatusList().contains("Busy"));

        // the prompt at sign-in (C6): Yes sets the status and does not count as leaving
        final DialogChangeStatus[] prompt = new DialogChangeStatus[1];
        // Created with invokeLater, as popup does for its confirmation, so the test thread is not
        // held while the dialog waits for an answer.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                prompt[0] = new DialogChangeStatus(m_c, true);
            }
        });
        final JComboBox[] list = new JComboBox[1];
        // Polling for the showing dialog and its combo box also waits until construction has got
        // far enough for both to exist.
        waitFor(new Check() {
            boolean holds()
            {
                Window w = window(DialogChangeStatus.class);
                list[0] = w == null ? null : (JComboBox)find(w, JComboBox.class, null);
                return list[0] != null;
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                list[0].setSelectedItem("Be right back");
                ((AbstractButton)find(window(DialogChangeStatus.class), AbstractButton.class, "Yes")).doClick();
            }
        });
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE Be right back"));
        onEdt(new Runnable() {
            public void run()
            {
                // Read on the event thread only after bob has seen the change, so the profile
                // already holds the chosen status.
                assertFalse(prompt[0].isExit());
                assertEquals("Be right back", m_c.getProfile().getStatus());
            }
        });
    }

    @Test
    public void blockMessagesAndMuteSounds() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        watchEachOther(bob);

        // Earlier notices are cleared from bob's event list so the awaits below can only be
        // satisfied by what the Block click causes.
        clear(bob);
        onEdt(new Runnable() {
            public void run()
            {
                click("Block");
                // the own state shows do-not-disturb at once, before the server answers
                assertEquals("ACTIVE-DND", m_c.getProfile().getState());
            }
        });
        // The server passes ACTIVE-DND on to bob and back to alice's own node in the tree.
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE-DND"));
        waitFor(new Check() {
            boolean holds()
            {
                return "ACTIVE-DND".equals(state(ALICE));
            }
        });
        clear(bob);
        click("Block");
        // The second click turns blocking off; the trailing space sets the expected text apart
        // from the ACTIVE-DND text awaited above.
        assertNotNull(bob.awaitEvent("notify " + ALICE + " ACTIVE "));

        // Sounds: the toolbar toggle is the user.mute preference that playSound reads
        click("Sounds");
        assertFalse(Preferences.userRoot().node("/landavio/talk").getBoolean("user.mute", true));
        click("Sounds");
        assertTrue(Preferences.userRoot().node("/landavio/talk").getBoolean("user.mute", false));
    }

    @Test
    public void notifyMeWhenAContactComesOnline() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        watchEachOther(bob);
        // bob leaves so the notice has a return to report.
        bob.logoff();
        waitFor(new Check() {
            boolean holds()
            {
                return "OFF-LINE".equals(state(BOB));
            }
        });

        // right-click bob: Notify Me When ... is Online
        onEdt(new Runnable() {
            public void run()
            {
                // The first JCheckBoxMenuItem in the node popup built for bob's row is taken as
                // the online-notice item.
                select(BOB);
                JPopupMenu popup = new BrowseItemMenu(m_c).build("node");
                ((AbstractButton)find(popup, JCheckBoxMenuItem.class, null)).doClick();
            }
        });
        assertTrue(node(BOB).NOTIFY_ACTIVE);
        // A fresh sign-in by bob brings the came-online message with its time and resets
        // NOTIFY_ACTIVE to false.
        peer(BOB, "builder");
        assertTrue(notice().startsWith(BOB + " came online at "));
        assertEquals("ACTIVE", state(BOB));
        assertFalse(node(BOB).NOTIFY_ACTIVE);
    }

    @Test
    public void signInNoticeOpensAnImWithItsOwnContact() throws Exception
    {
        peer(BOB, "builder");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        final JLabel[] bobs = new JLabel[1];
        onEdt(new Runnable() {
            public void run()
            {
                // Frames open before the notice are remembered, so the one frame not in this list
                // is the notice; its header style holds a JLabel component.
                ArrayList before = new ArrayList(Arrays.asList(Frame.getFrames()));
                SSIMNotify.notifyIncomingMessage(m_c.getView(), BOB, BOB, "signed in", null, SSIMNotify.USER_SIGN_IN);
                Frame[] after = Frame.getFrames();
                for (int i = 0; i < after.length; i++)
                    if (!before.contains(after[i])) {
                        JTextPane pane = (JTextPane)find(after[i], JTextPane.class, null);
                        bobs[0] = (JLabel)StyleConstants.getComponent(pane.getStyle("header"));
                    }
                // carol's notice comes before bob's is clicked
                SSIMNotify.notifyIncomingMessage(m_c.getView(), CAROL, CAROL, "signed in", null, SSIMNotify.USER_SIGN_IN);
                // One MOUSE_CLICKED event (when 0, no modifiers, at 1,1, click count 1) on bob's
                // label, sent after carol's notice appeared, must still open a chat with bob.
                bobs[0].dispatchEvent(new MouseEvent(bobs[0], MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            }
        });
        waitFor(new Check() {
            boolean holds()
            {
                // Success is a showing ChatFrame titled with bob's id.
                Frame[] frames = Frame.getFrames();
                for (int i = 0; i < frames.length; i++)
                    if (frames[i] instanceof ChatFrame && frames[i].isShowing() && BOB.equals(frames[i].getTitle()))
                        return true;
                return false;
            }
        });
    }

    /**
     * C14: while one contact's off-line delay runs, another contact coming on line is still put
     * back into the list (the delay flag is each node's own).
     */
    @Test
    public void aContactComingOnLineShowsWhileAnotherGoesOffLine() throws Exception
    {
        // Off-line contacts are hidden here, so being a child of the tree's top marks a contact as
        // on line.
        Preferences.userRoot().node("/landavio/talk").putBoolean("user.view_offline", false);
        // before alice signs in, bob and carol let her watch them; carol then leaves
        StandInFixture.Peer a = peer(ALICE, "wonderland");
        StandInFixture.Peer bob = peer(BOB, "builder");
        StandInFixture.Peer carol = peer(CAROL, "secret");
        StandInFixture.Peer[] both = { bob, carol };
        for (int i = 0; i < both.length; i++) {
            a.m_presence.addToWatchList(new ASCIIString(both[i].getId()), "0");
            assertNotNull(both[i].awaitEvent("access " + ALICE));
            both[i].m_presence.sendAccessResponse(new ASCIIString(ALICE), true);
        }
        // carol's grant comes last in the loop; waiting for her ACTIVE notice makes sure both
        // grants reached alice before anyone signs out.
        assertNotNull(a.awaitEvent("notify " + CAROL + " ACTIVE"));
        carol.logoff();
        a.logoff();

        // At desktop sign-in bob is on line while carol, off line, is left out of the top level.
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        assertEquals("ACTIVE", state(BOB));
        assertEquals("OFF-LINE", state(CAROL));
        final TreeTableNode top = m_c.getClientModel().getTreeRoot();
        assertEquals(-1, top.getChildIndex(node(CAROL)));

        bob.logoff();
        // Both conditions must hold together: bob is off line and his off-line delay is still
        // running when carol returns.
        waitFor(new Check() {
            boolean holds()
            {
                return "OFF-LINE".equals(state(BOB)) && node(BOB).isInOfflineQue();
            }
        });
        peer(CAROL, "secret");
        waitFor(new Check() {
            boolean holds()
            {
                return "ACTIVE".equals(state(CAROL));
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                // Checked on the event thread, where the tree is changed.
                assertTrue(top.getChildIndex(node(CAROL)) != -1);
            }
        });
    }

    /**
     * C16: a reply that comes during the last of the four waits of a presence request is the
     * answer, not a time-out. Replies to other requests wake the waiter three times first.
     */
    @Test
    public void aReplyInTheLastWaitIsNoTimeOut() throws Exception
    {
        final StandInFixture.Peer bob = peer(BOB, "builder");
        // Reflection walks the fixture's private fields down to the service object the router
        // keeps under the name landavio.presence.
        Object router = StandInFixture.field(standin.StandIn.class, m_f.m_standin, "m_router");
        Object entry = ((java.util.Map)StandInFixture.field(standin.Router.class, router, "m_services")).get("landavio.presence");
        Object presence = StandInFixture.field(entry.getClass(), entry, "m_service");
        final Object[] result = new Object[1];
        // getStatusList blocks until its reply comes, so it runs on its own thread and stores its
        // result or exception for the checks.
        Thread t = new Thread() {
            public void run()
            {
                try {
                    result[0] = bob.m_presence.getStatusList();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        synchronized (presence) {
            // the presence service holds the request until the other replies are in
            t.start();
            // Timeline: 300 ms for the request to go out, then three foreign replies 200 ms apart,
            // each waking the waiter without answering it; only after the block ends can the real
            // reply come, during the last wait.
            Thread.sleep(300);
            for (int i = 0; i < 3; i++) {
                SPPReplyPacket other = SPPReplyPacket.makePacket();
                // The packets carry sequence headers other-0 to other-2, differing from that of
                // the pending request.
                other.setHeader(SMRP.SEQ_H, "other-" + i);
                bob.m_presence.handleResponse(other);
                Thread.sleep(200);
            }
        }
        // join gives up after 10 s; a time-out or exception leaves something other than a List,
        // and the message prints what it was.
        t.join(10000);
        assertTrue(String.valueOf(result[0]), result[0] instanceof java.util.List);
        assertTrue(((java.util.List)result[0]).contains("Available"));
    }

    @Test
    public void groupsAddRenameMoveCopyRemoveAndUngroup() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        StandInFixture.Peer carol = peer(CAROL, "secret");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        watchEachOther(bob);
        watchEachOther(carol);

        // Contacts > Add a Group... "Friends" in Watch List; on Friends: Add a Group... "Close"
        groupDialog("Friends", "0", false, false);
        final String friends = cid("Friends");
        groupDialog("Close", friends, false, true);
        // on Close: Rename Close to "Closest"
        groupDialog("Closest", cid("Close"), true, false);
        // Rename keeps the group's id, but Closest is looked up again by its new name to be sure
        // it exists.
        final String closest = cid("Closest");
        XMLElement wl = m_f.getPresence().getWatchList(true);
        child(child(wl, "cluster", "Friends"), "cluster", "Closest");

        // on bob: Move bob to Friends; on carol: Copy carol to Friends; on Closest: Move to Watch List
        popup(BOB, "Move ", friends);
        popup(CAROL, "Copy ", friends);
        popup(closest, "Move ", "0");
        wl = m_f.getPresence().getWatchList(true);
        // Move takes bob out of the top level while Copy leaves carol in both places; Closest now
        // sits at the top next to Friends.
        assertEquals("[carol@example.com]", members(wl));
        assertEquals("[bob@example.com, carol@example.com]", members(child(wl, "cluster", "Friends")));
        child(wl, "cluster", "Closest");
        assertEquals(friends, node(BOB).getParent().getStamerId());

        // on carol in Friends: Remove carol from Friends; then on carol: Remove carol from all groups
        onEdt(new Runnable() {
            public void run()
            {
                // indexOf(CAROL, false) picks carol's node under Friends, so only that copy is
                // removed.
                TreeTableNode inFriends = m_c.getClientModel().getGroupFromGroupList(friends).indexOf(CAROL, false);
                m_c.removePrincipal(inFriends, false);
            }
        });
        assertEquals("[bob@example.com]", members(child(m_f.getPresence().getWatchList(true), "cluster", "Friends")));
        // Remove from all groups asks for confirmation, so popup starts it with invokeLater; the
        // JOptionPane is then found in the showing dialog and answered by setting its value to the
        // Remove option.
        popup(CAROL, "<html>Remove ", null);
        final JOptionPane[] ask = new JOptionPane[1];
        waitFor(new Check() {
            boolean holds()
            {
                Window w = window(JDialog.class);
                ask[0] = w == null ? null : (JOptionPane)find(w, JOptionPane.class, null);
                return ask[0] != null;
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                ask[0].setValue("Remove");
            }
        });
        waitFor(new Check() {
            boolean holds()
            {
                return node(CAROL) == null;
            }
        });
        // members skips clusters, so [] means no principal is left at the top level.
        assertEquals("[]", members(m_f.getPresence().getWatchList(true)));

        // on Friends: Ungroup Friends (bob moves up); on Closest: Delete Closest (empty)
        popup(friends, "Ungroup ", null);
        popup(closest, "Delete ", null);
        wl = m_f.getPresence().getWatchList(true);
        assertEquals("[bob@example.com]", members(wl));
        assertNull(wl.getOptChild("cluster"));
        assertEquals("0", node(BOB).getParent().getStamerId());
        assertNull(m_c.getClientModel().getGroupFromGroupList(friends));
    }

    @Test
    public void chatGroupIsMadeAndModified() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        StandInFixture.Peer carol = peer(CAROL, "secret");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        watchEachOther(bob);
        watchEachOther(carol);

        // a chat saved as a group (ChatManager.createChatGroup) on an otherwise empty list is first
        ArrayList pids = new ArrayList();
        pids.add(BOB);
        // The chat group goes under the top level "0" with bob as its only member.
        m_c.addChatGroup("0", "Team", pids);
        final String team = cid("Team");
        assertEquals("[bob@example.com]", members(child(m_f.getPresence().getWatchList(true), "cluster", "Team")));

        // Contacts > Modify Team Chat Group: tick carol, untick bob, rename
        onEdt(new Runnable() {
            public void run()
            {
                select(team);
                // Menu 1 is Contacts; its items come from createContactsMenuItems, called first so
                // the Modify item exists to be found.
                JMenu contacts = m_c.getView().getJMenuBar().getMenu(1);
                ((SSIMView.TopMenuBar)m_c.getView().getJMenuBar()).createContactsMenuItems(contacts);
                ((AbstractButton)find(contacts.getPopupMenu(), AbstractButton.class, "Modify Team Chat Group")).doClick();
            }
        });
        // Renamed to Crew, with bob unticked and carol ticked.
        saveChatGroup("Crew", BOB, CAROL);
        XMLElement crew = child(m_f.getPresence().getWatchList(true), "cluster", "Crew");
        assertEquals("[carol@example.com]", members(crew));
        // The client tree catches up later: the group found under its first id carries the new
        // name and carol.
        waitFor(new Check() {
            boolean holds()
            {
                TreeTableNode g = m_c.getClientModel().getGroupFromGroupList(team);
                return g != null && g.getName().equals("Crew") && g.indexOf(CAROL, false) != null;
            }
        });
        // on Crew: Modify Crew: untick carol, tick bob
        popup(team, "Modify ", null);
        // The reverse change: carol unticked, bob ticked, name kept.
        saveChatGroup("Crew", CAROL, BOB);
        assertEquals("[bob@example.com]", members(child(m_f.getPresence().getWatchList(true), "cluster", "Crew")));
    }

    /** in the DialogChatGroup a menu opened: the name typed, one member unticked, one ticked, Save */
    void saveChatGroup(final String name, final String off, final String on)
    {
        onEdt(new Runnable() {
            public void run()
            {
                // The member boxes are found by component name, which checkBox compares with the
                // principal id passed in.
                Window d = window(DialogChatGroup.class);
                ((JTextField)find(d, JTextField.class, null)).setText(name);
                checkBox(d, off).setSelected(false);
                checkBox(d, on).setSelected(true);
                ((AbstractButton)find(d, AbstractButton.class, "Save")).doClick();
            }
        });
    }

    /** B2: a watch list whose first element is a group builds (the group goes into the empty top) */
    @Test
    public void aWatchListStartingWithAGroupBuilds() throws Exception
    {
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        onEdt(new Runnable() {
            public void run()
            {
                try {
                    // A separate SSIMModel, wired to the live view and profile, is built from a
                    // literal watch list so buildRosterTree runs without the server.
                    SSIMModel model = new SSIMModel(m_f.m_talk);
                    model.registerView(m_c.getView());
                    model.setProfileNode(m_c.getProfile());
                    model.buildRosterTree(XMLMessage.parse("<watchlist><cluster id=\"1\" name=\"Friends\">"
                        + "<principal id=\"bob@example.com\" state=\"ACTIVE\"><status>Busy</status><since>0</since>"
                        + "</principal></cluster><principal id=\"alice@example.com\" state=\"ACTIVE\"/>"
                        + "</watchlist>").getDocumentRoot());
                    TreeTableNode top = model.getTreeRoot();
                    // The top holds two children, the Friends cluster and alice's own principal,
                    // and bob's node sits under Friends.
                    assertEquals(2, top.getChildCount());
                    assertEquals("Friends", ((TreeTableNode)model.getChildrenMatched(BOB).iterator().next()).getParent().getName());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void viewOptionsAndPreferences() throws Exception
    {
        StandInFixture.Peer bob = peer(BOB, "builder");
        peer(CAROL, "secret");
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        watchEachOther(bob);
        groupDialog("Later", "0", false, false);
        final String later = cid("Later");
        // carol is invited into Later and, not having answered, counts as off line there.
        m_c.sendInvite(CAROL, later);
        final TreeTableNode group = m_c.getClientModel().getGroupFromGroupList(later);
        final JTreeTable table = m_c.getView().getTree();

        // View > Off-Line Contacts hides carol, who has not answered yet; on her group: View
        // Off-Line Contacts in Later shows her there
        viewItem("Off-Line Contacts");
        assertEquals(-1, group.getChildIndex(node(CAROL)));
        popup(later, "View Off-Line Contacts", null);
        assertTrue(group.getChildIndex(node(CAROL)) != -1);
        assertEquals("," + later, Preferences.userRoot().node("/landavio/talk").get("user.view_offline_by_cluster", null));
        viewItem("Off-Line Contacts");
        assertTrue(group.getChildIndex(node(CAROL)) != -1);
        // View > Full Names
        viewItem("Full Names");
        // With Full Names toggled, only the part before the @ shows; toggled again, the full id
        // returns.
        assertEquals("bob", node(BOB).data()[0]);
        viewItem("Full Names");
        assertEquals(BOB, node(BOB).data()[0]);
        // View > Time Column, Status Column
        viewItem("Time Column");
        viewItem("Status Column");
        // With both Time and Status hidden one column is left; restoring them in reverse order
        // puts Time back at index 1.
        assertEquals(1, table.getColumnCount());
        viewItem("Status Column");
        viewItem("Time Column");
        assertEquals("Time", table.getColumnName(1));
        assertEquals(3, table.getColumnCount());

        // Me > Preferences: the sign-in status comes from the status list; absolute times
        final DialogPreferences[] d = new DialogPreferences[1];
        onEdt(new Runnable() {
            public void run()
            {
                d[0] = new DialogPreferences(m_c);
                // The combo box is found by its component name, the same string as the preference
                // key it saves to.
                JComboBox in = (JComboBox)named(d[0], "user.autostatus_login");
                in.setSelectedItem("Out to lunch");
                ((AbstractButton)named(d[0], "ABSOLUTE")).setSelected(true);
                ((AbstractButton)find(d[0], AbstractButton.class, "Save")).doClick();
            }
        });
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        assertEquals("Out to lunch", p.get("user.autostatus_login", null));
        // ABSOLUTE stores time style 1, so the time column shows getSince(1) instead of the
        // relative 0m.
        assertEquals(1, p.getInt("user.time_style", 0));
        assertEquals(node(BOB).getSince(1), node(BOB).data()[1]);
        assertFalse("0m".equals(node(BOB).data()[1]));
        // View > Relative Times (the item names the style it turns to)
        viewItem("Relative Times");
        assertEquals(0, p.getInt("user.time_style", 1));
        assertEquals(node(BOB).getSince(0), node(BOB).data()[1]);
    }

    @Test
    public void helpAndAbout() throws Exception
    {
        m_c = m_f.loginDesktop(ALICE, "wonderland");
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        // Without org.support_url the Help item shows the administrator text; once the key is set,
        // the message includes that address.
        p.remove("org.support_url");
        p.put("common.font", "Monospaced");

        helpItem("Help with");
        assertTrue(notice().startsWith("Please contact your administrator"));
        p.put("org.support_url", "http://help.example.com/talk");
        helpItem("Help with");
        assertTrue(notice().indexOf("http://help.example.com/talk") != -1);

        // Help > About: the font is the client's own (common.font, C4)
        helpItem("About");
        // window returns only a showing window, so a non-null result also means the box is
        // visible.
        final Window about = window(LandavioTalkEIM_AboutBox.class);
        assertNotNull(about);
        onEdt(new Runnable() {
            public void run()
            {
                // After OK the box must no longer show, as the check after this block confirms.
                assertEquals("Monospaced", find(about, JList.class, null).getFont().getName());
                ((AbstractButton)find(about, AbstractButton.class, "OK")).doClick();
            }
        });
        assertFalse(about.isShowing());
    }

    // ---- helpers ----

    /** clicks the item of the View menu as the menu builds it when opened */
    void viewItem(final String text)
    {
        onEdt(new Runnable() {
            public void run()
            {
                // Menu 2 is View; createViewMenuItems fills it before the item is searched for by
                // its exact text.
                JMenu view = m_c.getView().getJMenuBar().getMenu(2);
                ((SSIMView.TopMenuBar)m_c.getView().getJMenuBar()).createViewMenuItems(view);
                ((AbstractButton)find(view.getPopupMenu(), AbstractButton.class, text)).doClick();
            }
        });
    }

    /** clicks the item of the Help menu whose text starts so */
    void helpItem(final String prefix)
    {
        onEdt(new Runnable() {
            public void run()
            {
                // Menu 3 is Help; getItem gives null for entries that are not menu items, such as
                // separators, and these are skipped. The first item whose text starts with the
                // prefix is clicked.
                JMenu help = m_c.getView().getJMenuBar().getMenu(3);
                for (int i = 0; i < help.getItemCount(); i++)
                    if (help.getItem(i) != null && help.getItem(i).getText().startsWith(prefix)) {
                        help.getItem(i).doClick();
                        return;
                    }
                throw new AssertionError("no item " + prefix);
            }
        });
    }

    /** the component of that name below the container */
    static Component named(Container in, String name)
    {
        // Depth-first: each child is tested before its own descendants, and the first match in
        // that order wins; null when nothing matches.
        Component[] cs = in.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (name.equals(cs[i].getName()))
                return cs[i];
            if (cs[i] instanceof Container) {
                Component c = named((Container)cs[i], name);
                if (c != null)
                    return c;
            }
        }
        return null;
    }

    /** DialogGroup as the menus open it: name typed, Add or Rename clicked */
    void groupDialog(final String name, final String cid, final boolean rename, final boolean sub)
    {
        onEdt(new Runnable() {
            public void run()
            {
                // A rename passes "old" as the current name, an add an empty one; the button text
                // follows the same flag.
                DialogGroup d = new DialogGroup(m_c, rename ? "old" : "", cid, rename, sub);
                ((JTextField)find(d, JTextField.class, null)).setText(name);
                ((AbstractButton)find(d, AbstractButton.class, rename ? "Rename" : "Add")).doClick();
            }
        });
    }

    /** the id of the group of that name in the client */
    String cid(final String name)
    {
        final String[] id = new String[1];
        onEdt(new Runnable() {
            public void run()
            {
                // The lookup runs on the event thread; a null id fails the test with the group
                // name as the message.
                id[0] = m_c.getCIDForClusterByName(name);
            }
        });
        assertNotNull(name, id[0]);
        return id[0];
    }

    /**
     * Right-click on the row of the id: the item whose text starts with the prefix, or in its
     * submenu the item named target (a group id).
     */
    void popup(final String id, final String prefix, final String target)
    {
        Runnable r = new Runnable() {
            public void run()
            {
                // Selecting the row first makes build("node") produce the popup for that row.
                select(id);
                JPopupMenu p = new BrowseItemMenu(m_c).build("node");
                Component[] items = p.getComponents();
                for (int i = 0; i < items.length; i++) {
                    // The first item whose text starts with the prefix is used; with a target,
                    // that item must be a JMenu whose entries are named by group id.
                    if (items[i] instanceof JMenuItem && ((JMenuItem)items[i]).getText().startsWith(prefix)) {
                        if (target == null) {
                            ((JMenuItem)items[i]).doClick();
                            return;
                        }
                        Component[] sub = ((JMenu)items[i]).getMenuComponents();
                        for (int j = 0; j < sub.length; j++)
                            if (target.equals(sub[j].getName())) {
                                ((JMenuItem)sub[j]).doClick();
                                return;
                            }
                    }
                }
                // Reached only when no item or submenu entry matched.
                throw new AssertionError("no item " + prefix + " " + target);
            }
        };
        // a confirmation blocks the event thread until it is answered
        if (prefix.startsWith("<html>Remove"))
            SwingUtilities.invokeLater(r);
        else
            onEdt(r);
    }

    /** the principals of a watch-list element (pending or not), in order */
    static String members(XMLElement group)
    {
        ArrayList ids = new ArrayList();
        for (int i = 0; i < group.getNumChildren(); i++) {
            XMLElement c = group.getChild(i);
            if (!c.getElementName().equals("cluster") && !c.getAttribute("id").equals(ALICE))
                ids.add(c.getAttribute("id"));
        }
        return ids.toString();
    }

    /**
     * The same depth-first search as named, restricted to JCheckBox; null when none matches.
     */
    static JCheckBox checkBox(Container in, String name)
    {
        Component[] cs = in.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JCheckBox && name.equals(cs[i].getName()))
                return (JCheckBox)cs[i];
            if (cs[i] instanceof Container) {
                JCheckBox c = checkBox((Container)cs[i], name);
                if (c != null)
                    return c;
            }
        }
        return null;
    }

    /** the peer asks to watch alice, who allows it in Manage Invitations; each then watches the other */
    void watchEachOther(final StandInFixture.Peer p) throws Exception
    {
        // Unlike clickCell, this ticks the allow control held as the value of row 0, column 0
        // directly, so it assumes the peer's request is the first row.
        p.m_presence.addToWatchList(new ASCIIString(ALICE), "0");
        waitFor(new Check() {
            boolean holds()
            {
                return m_c.getView().getDialogPending() != null;
            }
        });
        onEdt(new Runnable() {
            public void run()
            {
                DialogPendingApprovals d = m_c.getView().getDialogPending();
                ((AbstractButton)d.getRSVPTable().getValueAt(0, 0)).setSelected(true);
                ((AbstractButton)find(d, AbstractButton.class, "Apply")).doClick();
            }
        });
        assertNotNull(p.awaitEvent("response ALLOW"));
        waitFor(new Check() {
            boolean holds()
            {
                return "ACTIVE".equals(state(p.getId()));
            }
        });
    }

    static void clear(StandInFixture.Peer p)
    {
        // The list is cleared under the peer's monitor so the clear is not interleaved with other
        // code that locks the peer.
        synchronized (p) {
            p.m_events.clear();
        }
    }

    /** clicks the main window's toolbar button */
    void click(final String text)
    {
        // Takes the first button in the main window whose text equals the given one; toggles such
        // as Block and Sounds flip on each call.
        onEdt(new Runnable() {
            public void run()
            {
                ((AbstractButton)find(m_c.getView(), AbstractButton.class, text)).doClick();
            }
        });
    }

    /** clicks a cell as a user does: the table hands the press and release to the cell's editor */
    static void clickCell(JTable t, int row, int col)
    {
        // MOUSE_PRESSED and MOUSE_RELEASED are consecutive ids, so the loop sends a press and a
        // release with button 1 at the cell centre; a cell at x 100 with width 40 is hit at x 120.
        Rectangle r = t.getCellRect(row, col, true);
        for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++)
            t.dispatchEvent(new MouseEvent(t, id, 0, 0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    /** selects the group of the id, or the first node of the pid, opening the groups above it */
    void select(String id)
    {
        // Group ids are tried first, otherwise the first node of the principal is used; walking
        // parents with addFirst gives the path from root to node.
        TreeTableNode n = m_c.getClientModel().getGroupFromGroupList(id);
        if (n == null)
            n = (TreeTableNode)m_c.getClientModel().getChildrenMatched(id).iterator().next();
        LinkedList path = new LinkedList();
        for (; n != null; n = n.getParent())
            path.addFirst(n);
        m_c.getView().getTree().getTree().setSelectionPath(new TreePath(path.toArray()));
    }

    /** the showing window of the class, or null */
    static Window window(Class kind)
    {
        // Returns the first showing instance in getWindows order; hidden or disposed windows of
        // the class are ignored.
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++)
            if (kind.isInstance(w[i]) && w[i].isShowing())
                return w[i];
        return null;
    }

    /** the element of the kind whose name attribute is name */
    static XMLElement child(XMLElement parent, String kind, String name)
    {
        // Matches on element name and the optional name attribute; a missing element fails the
        // test instead of returning null.
        for (int i = 0; i < parent.getNumChildren(); i++) {
            XMLElement c = parent.getChild(i);
            if (c.getElementName().equals(kind) && name.equals(c.getOptAttribute("name")))
                return c;
        }
        throw new AssertionError("no " + kind + " " + name);
    }

    /** the first watch-list node of the pid, or null */
    TreeTableNode node(final String pid)
    {
        final TreeTableNode[] n = new TreeTableNode[1];
        onEdt(new Runnable() {
            public void run()
            {
                // null from getChildrenMatched means the principal has no node; otherwise the
                // first in iteration order is taken, so a contact in several groups yields one of
                // its nodes.
                Collection c = m_c.getClientModel().getChildrenMatched(pid);
                n[0] = c == null ? null : (TreeTableNode)c.iterator().next();
            }
        });
        return n[0];
    }

    String state(String pid)
    {
        // null when the contact has no node, for example after it is removed.
        TreeTableNode n = node(pid);
        return n == null ? null : n.getState();
    }

    static void onEdt(Runnable r)
    {
        try {
            // Helpers nest, for example node inside a Check that waitFor already runs on the event
            // thread; there r runs at once, since invokeAndWait on that thread throws an Error.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            // A failing assertion inside r reaches here wrapped in InvocationTargetException and
            // is rethrown unchecked, so the test still fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * A condition polled by waitFor; holds always runs on the event thread.
     */
    abstract static class Check
    {
        abstract boolean holds();
    }

    /** waits up to 10 s for the check to hold, testing it on the event thread */
    static void waitFor(final Check c) throws InterruptedException
    {
        final boolean[] ok = new boolean[1];
        // 100 tries 100 ms apart give the ten-second limit; the check runs before each sleep, so a
        // condition already true returns at once.
        for (int i = 0; i < 100; i++) {
            onEdt(new Runnable() {
                public void run()
                {
                    ok[0] = c.holds();
                }
            });
            if (ok[0])
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits up to 10 s for a message the client shows without blocking (its content pane is the
     * JOptionPane) and hands back its text after closing it.
     */
    static String notice() throws InterruptedException
    {
        final String[] text = new String[1];
        // The same ten-second polling as waitFor, stopping at the first showing JDialog whose
        // content pane is a JOptionPane.
        for (int i = 0; text[0] == null && i < 100; i++) {
            onEdt(new Runnable() {
                public void run()
                {
                    Window[] w = Window.getWindows();
                    for (int j = 0; j < w.length && text[0] == null; j++) {
                        if (w[j] instanceof JDialog && w[j].isShowing()
                            && ((JDialog)w[j]).getContentPane() instanceof JOptionPane) {
                            text[0] = String.valueOf(((JOptionPane)((JDialog)w[j]).getContentPane()).getMessage());
                            // Disposing the dialog keeps the next call from returning the same
                            // message again.
                            w[j].dispose();
                        }
                    }
                }
            });
            if (text[0] == null)
                Thread.sleep(100);
        }
        assertNotNull("no message", text[0]);
        return text[0];
    }

    /** the first component of the class (and text, for buttons) below the container */
    static Component find(Container in, Class kind, String text)
    {
        Component[] cs = in.getComponents();
        for (int i = 0; i < cs.length; i++) {
            // With text given, a component of the class is cast to AbstractButton to read its
            // text, so text is only passed with button classes; with null text the first component
            // of the class is returned.
            if (kind.isInstance(cs[i])
                && (text == null || text.equals(((AbstractButton)cs[i]).getText())))
                return cs[i];
            if (cs[i] instanceof Container) {
                Component c = find((Container)cs[i], kind, text);
                if (c != null)
                    return c;
            }
        }
        return null;
    }
}
