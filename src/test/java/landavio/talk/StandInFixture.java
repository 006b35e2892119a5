package landavio.talk;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import landavio.HttpRemoteXmlProtocol;
import landavio.chat.ChatManager;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.im.IMServiceHandler;
import landavio.im.MessageContainer;
import landavio.im.Note;
import landavio.im.SigIMClient;
import landavio.presence.Presence_UI;
import landavio.presence.SigPresenceClient;
import landavio.presence.WatchState;
import landavio.security.AESPRNG;
import landavio.stamr.client.SCP;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.client.STAMRClientByTCP;
import landavio.stamr.client.STAMRUtility;
import landavio.stamr.common.KeyResolver;
import landavio.stamr.common.Logger;
import landavio.test.ChildJVM;
import landavio.xml.XMLElement;
import standin.StandIn;

/**
 * Test fixture (no test of its own): the stand-in servers on free loopback ports in a temp dir;
 * the desktop client logged in through its own classes (LandavioTalkEIM.main, the login window's
 * Sign In: Talk, SSIMController, SSIMModel, SSIMView under Xvfb); and peers logged in through the
 * lower-level client classes as Talk.login joins them, without Swing (one JVM holds one desktop
 * client, since Talk keeps static state). Users: alice@example.com/wonderland,
 * bob@example.com/builder, carol@example.com/secret.
 * <pre>
 *   StandInFixture f = StandInFixture.start();
 *   Peer bob = f.loginPeer("bob@example.com", "builder");   // peers first: see loginPeer
 *   SSIMController c = f.loginDesktop("alice@example.com", "wonderland");
 *   ...
 *   f.stop();
 * </pre>
 */
public class StandInFixture
{
    public static final String DOMAIN = "example.com";
    public static final String REALM = "EXAMPLE";

    /** the in-process stand-ins, or null when they run in m_child */
    public StandIn m_standin;
    public ChildJVM m_child;
    /** the port of findtalk, the authentication server and the key server */
    public int m_httpPort;
    public File m_dir;
    public String m_trustPoint;
    /** set by loginDesktop */
    public SSIMController m_controller;
    public Talk m_talk;
    /** installed by startDesktop until stop: the client's System.exit throws instead of ending the tests */
    public NoExit m_noExit = new NoExit();
    private List m_peers = new ArrayList();

    /** starts the stand-ins and writes the client prefs of /landavio/talk (no user yet) */
    public static StandInFixture start()
        throws Exception
    {
        return start(false);
    }

    /**
     * The same; with child set the stand-ins run in a child JVM (standin.StandIn's main), so
     * their realm's trust point is in this JVM's trust kernel only when the client imports it.
     */
    public static StandInFixture start(boolean child)
        throws Exception
    {
        StandInFixture f = new StandInFixture();
        f.m_dir = File.createTempFile("standin", "");
        f.m_dir.delete();
        f.m_dir.mkdirs();
        FileWriter w = new FileWriter(new File(f.m_dir, "users.txt"));
        w.write("alice@example.com wonderland\nbob@example.com builder\ncarol@example.com secret\n");
        w.close();
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        settings.setProperty("http.port", "0");
        settings.setProperty("router.port", "0");
        settings.setProperty("domain", DOMAIN);
        settings.setProperty("realm", REALM);
        settings.setProperty("users", new File(f.m_dir, "users.txt").getPath());
        settings.setProperty("keyfile", new File(f.m_dir, "realm.key").getPath());
        settings.setProperty("trustpoint", new File(f.m_dir, "trustpoint.xml").getPath());
        if (child) {
            File props = new File(f.m_dir, "standin.properties");
            FileOutputStream out = new FileOutputStream(props);
            settings.store(out, null);
            out.close();
            f.m_child = new ChildJVM(f.m_dir, false, new String[] { "standin.StandIn", props.getPath() });
            if (!f.m_child.waitForOutput("trust point:", 30000))
                throw new IllegalStateException("stand-ins did not start: " + f.m_child.getOutput());
            String text = f.m_child.getOutput();
            int end = text.indexOf("/findtalk");
            f.m_httpPort = Integer.parseInt(text.substring(text.lastIndexOf(':', end) + 1, end));
        } else {
            f.m_standin = new StandIn(settings);
            f.m_standin.start();
            f.m_httpPort = f.m_standin.getHttpPort();
        }
        f.m_trustPoint = ChildJVM.read(f.getTrustPointFile()).trim();
        f.writePrefs();
        return f;
    }

    /** the client prefs as examples.ssim.ExampleInstallerHost writes them */
    public void writePrefs()
    {
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        p.put("admin.domain", DOMAIN);
        p.put("admin.realm", REALM);
        p.put("admin.trustpoint", m_trustPoint);
        p.put("admin.findtalk_host", "127.0.0.1");
        p.put("admin.findtalk_port", "" + m_httpPort);
        p.put("admin.ks_url", "default");
    }

    public File getTrustPointFile()
    {
        return new File(m_dir, "trustpoint.xml");
    }

    /**
     * The showing login window, waited for up to 10 s; null when none shows.
     */
    public static DialogLogin findLoginWindow()
        throws InterruptedException
    {
        for (int i = 0; i < 100; i++) {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++)
                if (frames[j] instanceof DialogLogin && frames[j].isShowing())
                    return (DialogLogin)frames[j];
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Starts the desktop client (LandavioTalkEIM.main) with user.username/user.pass set and hands
     * back its login window, not yet signed in.
     */
    public DialogLogin startDesktop(String user, String pwd)
        throws Exception
    {
        Preferences p = Preferences.userRoot().node("/landavio/talk");
        p.put("user.username", user);
        p.put("user.pass", pwd);
        p.putBoolean("user.autologin", true);
        p.putBoolean("user.status_on_login", false);
        p.putBoolean("user.status_on_exit", false);
        System.setSecurityManager(m_noExit);
        LandavioTalkEIM.main(new String[0]);
        DialogLogin login = findLoginWindow();
        if (login == null)
            throw new IllegalStateException("no login window");
        m_controller = login.s_controller;
        m_talk = m_controller.getTalk();
        return login;
    }

    /**
     * Clicks Sign In of a login window and waits until the click is handled or a modal message it
     * shows (a failed login) waits for the user.
     */
    public static void signIn(DialogLogin login)
        throws Exception
    {
        click(login.btnLogin);
    }

    /** clicks a button as the user does; a modal dialog it opens is left showing */
    public static void click(final AbstractButton b)
        throws Exception
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                b.doClick();
            }
        });
        waitForEventThread();
    }

    /** returns once the event thread has handled what was queued before */
    public static void waitForEventThread()
        throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
            }
        });
    }

    /**
     * Logs the desktop client in through its login window; hands back its controller once the
     * main window shows the watch list.
     */
    public SSIMController loginDesktop(String user, String pwd)
        throws Exception
    {
        signIn(startDesktop(user, pwd));
        SSIMView view = m_controller.getView();
        for (int i = 0; !(view.isShowing() && view.getTree() != null) && i < 100; i++)
            Thread.sleep(100);
        if (!view.isShowing())
            throw new IllegalStateException("the main window did not show");
        return m_controller;
    }

    /** the desktop client's presence client (Talk.s_presence) */
    public SigPresenceClient getPresence()
        throws Exception
    {
        return (SigPresenceClient)field(Talk.class, null, "s_presence");
    }

    public ChatManager getChatManager()
    {
        return m_controller.getChatManager();
    }

    /** the desktop client's IM client (ChatManager.m_imClient) */
    public SigIMClient getIMClient()
        throws Exception
    {
        return (SigIMClient)field(ChatManager.class, getChatManager(), "m_imClient");
    }

    /**
     * Logs a user in through the lower-level client classes. KeyResolver keeps one resolver for
     * the JVM, which the desktop client's presence and IM clients take at creation; the peer's
     * resolver is handed to its own clients, and the desktop's is put back if it is logged in.
     */
    public Peer loginPeer(String user, String pwd)
        throws Exception
    {
        Peer peer = new Peer(user, pwd);
        m_peers.add(peer);
        if (m_talk != null && m_talk.getKeyServerURL() != null)
            KeyResolver.initResolver(m_talk, m_talk.getKeyServerURL(), peer.m_log);
        return peer;
    }

    /** waits up to 10 s for a modal message box and hands back its text after closing it */
    public static String takeMessage()
        throws Exception
    {
        return takeMessage(100);
    }

    /** the same, looking tries times 0.1 s apart */
    public static String takeMessage(int tries)
        throws Exception
    {
        for (int i = 0; i < tries; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++) {
                if (w[j] instanceof JDialog && w[j].isShowing()
                    && ((JDialog)w[j]).getContentPane().getComponentCount() > 0
                    && ((JDialog)w[j]).getContentPane().getComponent(0) instanceof JOptionPane) {
                    final JDialog d = (JDialog)w[j];
                    JOptionPane pane = (JOptionPane)d.getContentPane().getComponent(0);
                    String text = String.valueOf(pane.getMessage());
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run()
                        {
                            d.setVisible(false);
                            d.dispose();
                        }
                    });
                    return text;
                }
            }
            if (i + 1 < tries)
                Thread.sleep(100);
        }
        return null;
    }

    /** logs off the desktop client and the peers, closes every window and stops the stand-ins */
    public void stop()
        throws Exception
    {
        try {
            // the desktop client first: a peer's sign-off sends it hang-ups, and one that comes in
            // while it signs off waits for its closed connection holding the chat's lock
            if (m_talk != null) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        try {
                            if (m_talk.getNetworkTimer() != null)
                                m_talk.getNetworkTimer().stop();
                            if (m_talk.timer != null)
                                m_talk.timer.stop();
                            if (getPresence() != null)
                                m_talk.logoff();
                            m_controller.signoffChatManager();
                        } catch (Exception e) {
                            // already signed off
                        }
                    }
                });
                // a listener that read the end of the stream before logoff stopped it schedules a
                // reconnect, which would sign in again during a later test: wait for it, stop that
                if (m_talk.getStamrClient() != null) {
                    Thread listener = (Thread)field(STAMRClientByTCP.class, m_talk.getStamrClient(), "m_listenerThread");
                    if (listener != null)
                        listener.join(5000);
                }
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run()
                    {
                        if (m_talk.getNetworkTimer() != null)
                            m_talk.getNetworkTimer().stop();
                    }
                });
            }
            for (int i = 0; i < m_peers.size(); i++)
                ((Peer)m_peers.get(i)).logoff();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    Window[] w = Window.getWindows();
                    for (int i = 0; i < w.length; i++)
                        w[i].dispose();
                }
            });
            if (m_child != null)
                m_child.destroy();
            else
                m_standin.stop();
        } finally {
            // closing a kill-on-close message of the client exits once the event thread goes on
            waitForEventThread();
            System.setSecurityManager(null);
        }
    }

    /** turns System.exit into a SecurityException */
    static class NoExit extends SecurityManager
    {
        int m_status = -1;

        public void checkPermission(Permission perm)
        {
        }

        public void checkExit(int status)
        {
            m_status = status;
            throw new SecurityException("exit " + status);
        }
    }

    static Object field(Class c, Object o, String name)
        throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A user logged in as Talk.login does it, without Swing: findtalk and router open, password
     * authentication, router logon, key resolver, banner, presence (no activity monitor), watch
     * list, IM hello. It keeps what the presence and IM services send it.
     */
    public class Peer
        implements Presence_UI, IMServiceHandler, landavio.stamr.common.GetAssertion
    {
        public Logger m_log;
        public STAMRClient m_stamr;
        public NameAssertion m_na;
        public KeyResolver m_kr;
        public SigPresenceClient m_presence;
        public SigIMClient m_im;
        public XMLElement m_watchList;
        /** "notify <pid> <state> <status>", "access <pid>", "response <pid> <response>" as they came */
        public List m_events = new ArrayList();
        public List m_containers = new ArrayList();
        public List m_notes = new ArrayList();

        Peer(String user, String pwd)
            throws Exception
        {
            Logger.Parameters quiet = new Logger.Parameters();
            quiet.setLevel("OFF");
            m_log = Logger.make(quiet, "peer." + user);
            STAMRUtility.installClient("landavio.stamr.client.STAMRClientByTCP");
            m_stamr = STAMRUtility.getInstance(DOMAIN, "tcp", "127.0.0.1:" + m_httpPort, m_log);
            m_stamr.open();
            String auth = NameAssertion.getTrustKernel().getTrustPointURL(REALM);
            PasswordAuthenticator pa = new PasswordAuthenticator("TalkClient", new HttpRemoteXmlProtocol(auth),
                                                                 new AESPRNG());
            m_na = pa.authenticate(user, pwd, REALM);
            m_stamr.logon(m_na);
            m_kr = KeyResolver.initResolver(this, m_na.getKeyServerURL(), m_log);
            SCP.getBanner(m_stamr, m_log);
            m_presence = SigPresenceClient.makePresenceClient(m_stamr, m_log, this, false);
            m_presence.init();
            m_watchList = m_presence.getWatchList(true);
            m_im = new SigIMClient(m_stamr, this, m_log, m_kr);
        }

        public String getId()
        {
            return m_stamr.getPrincipalId();
        }

        public NameAssertion getAssertion()
        {
            return m_na;
        }

        public synchronized void fireAccessRequest(String pid, String displayName)
        {
            m_events.add("access " + pid);
            notifyAll();
        }

        public synchronized void fireResponse(String pid, String displayName, String response)
        {
            m_events.add("response " + pid + " " + response);
            notifyAll();
        }

        public synchronized void fireNotify(String pid, WatchState state, String displayName, String status,
                                            long since, String resource)
        {
            m_events.add("notify " + pid + " " + state.getDisplay() + " " + status);
            notifyAll();
        }

        public synchronized void newContainer(MessageContainer mc)
        {
            m_containers.add(mc);
            notifyAll();
        }

        public synchronized void newStickyNote(Note n)
        {
            m_notes.add(n);
            notifyAll();
        }

        /** waits up to 10 s for an event starting with the prefix and hands it back, or null */
        public synchronized String awaitEvent(String prefix)
            throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                for (int i = 0; i < m_events.size(); i++)
                    if (((String)m_events.get(i)).startsWith(prefix))
                        return (String)m_events.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                wait(left);
            }
        }

        public void logoff()
        {
            m_im.close();
            m_presence.done();
            m_stamr.logoff();
        }
    }
}
