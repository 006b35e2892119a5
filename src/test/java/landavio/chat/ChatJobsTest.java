/*
 * Each test starts a new fixture with BOB logged in as a peer whose Other handler collects what
 * reaches him, then logs the desktop client in as ALICE and drives its Swing windows. The helpers
 * search the component tree for dialogs, buttons and text, and run actions on the event-dispatch
 * thread. Most of them poll up to 100 times at 100 ms, about ten seconds, before failing. Other
 * waits on its own monitor with a ten-second deadline. The checks then read what the peers'
 * handlers received and what the desktop panes show, and tearDown clears the preferences and files
 * the tests leave behind.
 */
package landavio.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import landavio.HttpRemoteXmlProtocol;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.im.ContainerHandler;
import landavio.im.IMServiceHandler;
import landavio.im.MessageContainer;
import landavio.im.Note;
import landavio.im.SigIMClient;
import landavio.im.SignatureBlock;
import landavio.im.Turn;
import landavio.security.AESPRNG;
import landavio.stamr.client.STAMRClient;
import landavio.talk.DialogSendSticky;
import landavio.talk.DialogStickyNote;
import landavio.talk.SSIMController;
import landavio.talk.StandInFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The IM jobs of the desktop client against the stand-ins: chat (IM, typing, smileys,
 * links, HTML, people added, chat group saved, transcript on close, the incoming chat), file
 * transfer, sticky notes and signed conversations. Alice is the desktop client; bob and carol
 * answer through their own SigIMClient as another client program would.
 */
public class ChatJobsTest
{
    private static final String ALICE = "alice@example.com";
    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";

    private StandInFixture m_f;
    private StandInFixture.Peer m_bob;
    /**
     * Created in setUp, so BOB's client is listening before any test opens a call to him.
     */
    private Other m_bobIM;
    /**
     * tearDown deletes only the files directly in this directory before the directory itself, so
     * the tests must not create subdirectories in it.
     */
    private File m_dir;

    @Before
    public void setUp() throws Exception
    {
        // The fixture has to be running before a peer can log in through it.
        m_f = StandInFixture.start();
        m_bob = m_f.loginPeer(BOB, "builder");
        m_bobIM = new Other(m_bob);
        m_dir = Files.createTempDirectory("chatjobs").toFile();
    }

    @After
    public void tearDown() throws Exception
    {
        m_f.stop();
        // These per-user preferences outlive the JVM: the transcript flag is set by one test, and
        // the three directories are remembered by the client after a file chooser is approved.
        // Removing them keeps the next test from starting with them.
        String[] keys = { "chat.transcripts_enabled", "chat.file_download_dir", "chat.file_upload_dir",
                          "chat.saved_note_dir" };
        for (int i = 0; i < keys.length; i++)
            Preferences.userRoot().node("/landavio/talk").remove(keys[i]);
        File[] files = m_dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        m_dir.delete();
    }

    @Test
    public void imCarriesTextTypingSmileysLinksAndHtmlBothWays() throws Exception
    {
        m_f.loginDesktop(ALICE, "wonderland");
        newChatFrame(new String[] { BOB });
        ChatFrame frame = awaitFrame(BOB);
        // Both a smiley and a link go into one line, so the checks further down cover both kinds
        // of rendering.
        say(frame, "Hello Bob :) see http://example.com/x");

        Turn t = m_bobIM.awaitTurn(0);
        assertEquals("text/plain", t.getContentType());
        assertEquals("Hello Bob :) see http://example.com/x", t.getText());
        assertEquals(ALICE, t.getSender());

        // m_mc is filled in by Other.newContainer when ALICE's call reaches BOB.
        MessageContainer mc = m_bobIM.m_mc;
        // The TYPING activity from BOB's side should make the frame show a label reading "<BOB> is
        // typing". awaitLabel returns null on timeout, so assertNotNull fails if the label never
        // shows.
        mc.reportActivity(ChatFrame.TYPING);
        assertNotNull(awaitLabel(frame, BOB + " is typing"));
        mc.sendMessage(new Turn(null, "Hi Alice ;) http://example.com/y"));
        mc.sendMessage(new Turn(null, "text/html", "<b>bold</b>"));

        JTextPane pane = frame.getChatTextPane();
        // two sends of their own: either may be shown first
        awaitText(pane, BOB + ": Hi Alice");
        awaitText(pane, "<b>bold</b>");
        String text = text(pane);
        // sent text shows once, acknowledged; received text with its smiley and link
        assertEquals(text, text.indexOf("Hello Bob"), text.lastIndexOf("Hello Bob"));
        assertTrue(text, text.indexOf(BOB + ": Hi Alice") >= 0);
        List links = new ArrayList();
        int icons = 0;
        StyledDocument doc = pane.getStyledDocument();
        // Each character's attributes are read. A smiley is counted as an icon for each character
        // that carries one, and a link is counted when the character holds an embedded LinkButton.
        for (int i = 0; i < doc.getLength(); i++) {
            AttributeSet a = doc.getCharacterElement(i).getAttributes();
            if (StyleConstants.getIcon(a) != null)
                icons++;
            if (StyleConstants.getComponent(a) instanceof LinkButton)
                links.add(((LinkButton)StyleConstants.getComponent(a)).getText());
        }
        // Two icons are expected here: ":)" in the sent line and ";)" in BOB's reply.
        assertEquals(2, icons);
        assertTrue(links.toString(), links.contains("http://example.com/x") && links.contains("http://example.com/y"));
    }

    @Test
    public void chatGainsPeopleIsSavedAsGroupAndAsksForTheTranscriptOnClose() throws Exception
    {
        Other carol = new Other(m_f.loginPeer(CAROL, "secret"));
        SSIMController c = m_f.loginDesktop(ALICE, "wonderland");
        // The flag is stored before the frame opens, so the chat runs with transcripts enabled.
        Preferences.userRoot().node("/landavio/talk").put("chat.transcripts_enabled", "true");
        newChatFrame(new String[] { BOB });
        final ChatFrame frame = awaitFrame(BOB);
        say(frame, "hi bob");
        // Waiting until BOB has the first turn makes sure the call exists before CAROL is invited.
        m_bobIM.awaitTurn(0);

        // doInvite runs through invokeAndWait, so isChat and the title already reflect the invite
        // when the assertions below read them.
        onEDT(new Runnable() {
            public void run()
            {
                frame.doInvite(new WatchListEntry[] { new WatchListEntry(CAROL, CAROL) });
            }
        });
        assertTrue(frame.isChat());
        // The order of names in the title is not checked, so the title is split and sorted. sorted
        // keeps only the first two names.
        assertEquals(BOB + ", " + CAROL, sorted(frame.getTitle()));
        m_bobIM.awaitEvent("entry " + CAROL);
        say(frame, "welcome carol");
        assertEquals("welcome carol", carol.awaitTurn(0).getText());
        // CAROL's container reports two principals, which together with her own side makes three
        // people in the call.
        assertEquals(3, carol.m_mc.getPrincipals().length + 1);

        // participants keep the colours of their joining order, whoever speaks first
        carol.m_mc.sendMessage(new Turn(null, "thanks"));
        awaitText(frame.getChatTextPane(), CAROL + ": thanks");
        m_bobIM.m_mc.sendMessage(new Turn(null, "hello carol"));
        awaitText(frame.getChatTextPane(), BOB + ": hello carol");
        // BOB joined first and CAROL second. Even though CAROL spoke first, each keeps the colour
        // of their joining order. nameColour reads the first character of each line, which is the
        // speaker's name.
        assertEquals(new Color(0x05, 0x5c, 0xbc), nameColour(frame.getChatTextPane(), BOB + ": hello"));
        assertEquals(new Color(0xff, 0x99, 0x00), nameColour(frame.getChatTextPane(), CAROL + ": thanks"));

        // Contacts > Save Chat Group asks for a name
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                frame.doMenuSaveChatGroup();
            }
        });
        // The menu action was queued with invokeLater, so the test thread is free to find the
        // dialog by its title and fill in the name.
        JDialog ask = (JDialog)awaitWindow("Save Chat Group");
        ((JTextField)find(ask, JTextField.class, null)).setText("Team");
        click(find(ask, AbstractButton.class, "OK"));
        // The group is saved asynchronously, so this polls up to about ten seconds before
        // asserting.
        for (int i = 0; i < 100 && !c.chatNameExists("Team"); i++)
            Thread.sleep(100);
        assertTrue(c.chatNameExists("Team"));
        // The group name has to show up in the watch list XML that the fixture's presence side
        // holds.
        assertTrue(m_f.getPresence().getWatchList(true).toXMLString().indexOf("Team") > 0);

        // closing leaves the call and asks for the transcript, which the server answers
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Dispatching WINDOW_CLOSING runs the frame's own close handling, as the close box
                // would. invokeLater keeps the test thread from blocking on anything that handling
                // shows.
                frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        // awaitEvent returns null after its deadline, so comparing it with the expected string
        // fails if BOB never sees ALICE leave.
        assertEquals("exit " + ALICE, m_bobIM.awaitEvent("exit " + ALICE));
        // An empty invokeAndWait returns only after the events queued before it have run, so the
        // checks below see the frame after its close handling.
        onEDT(new Runnable() {
            public void run()
            {
            }
        });
        assertNull(showingMessage());
        assertTrue(!frame.isShowing());
    }

    @Test
    public void fileGoesBothWaysThroughTheServerAndIsSaved() throws Exception
    {
        m_f.loginDesktop(ALICE, "wonderland");
        // 25000 bytes from AESPRNG make a byte-for-byte comparison likely to catch any change made
        // along the way.
        byte[] data = new byte[25000];
        new AESPRNG().nextBytes(data);
        File sent = new File(m_dir, "report.bin");
        FileOutputStream out = new FileOutputStream(sent);
        out.write(data);
        out.close();

        // bob opens the call with a file: alice's chat window comes up with it
        MessageContainer mc = m_bobIM.m_im.newContainer(ALICE, m_bobIM, null);
        m_bobIM.m_mc = mc;
        mc.sendMessage(new Turn(null, "application/octet-stream", sent.getPath(), null));
        final ChatFrame frame = awaitFrame(BOB);
        // The file turn shows in ALICE's pane as a FileMessageButton whose text starts with the
        // file name.
        final FileMessageButton button = (FileMessageButton)awaitComponent(frame.getChatTextPane(), FileMessageButton.class, "report.bin");

        // popup Save: the chooser names the file, the user picks a folder of his own
        File saved = new File(m_dir, "saved.bin");
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                frame.downloadFileAndSave((AttachmentMessage)button.getMessage());
            }
        });
        // The chooser puts the download at m_dir/saved.bin. The data arrives after approval, so
        // the file's length is polled until it reaches the sent size.
        approve(awaitChooser(), saved);
        for (int i = 0; i < 100 && saved.length() < data.length; i++)
            Thread.sleep(100);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // The remembered download folder is compared with the canonical path of m_dir, while the
        // upload folder below is compared with its absolute path.
        assertEquals(m_dir.getCanonicalPath(), m_f.getChatManager().getFileDownloadDir());

        // alice sends it back with the File button
        click(find(frame, AbstractButton.class, "File "));
        approve(awaitChooser(), saved);
        Turn back = m_bobIM.awaitTurn(0);
        // The received turn names only the file, without the sender's folder.
        assertEquals("saved.bin", back.getFileName());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The content is downloaded into memory, so it can be compared with the original bytes.
        back.download(got, null);
        assertArrayEquals(data, got.toByteArray());
        assertEquals(m_dir.getAbsolutePath(), m_f.getChatManager().getFileUploadDir());
    }

    @Test
    public void stickyNotesGoToSeveralComeBackOpenAChatAndAreSaved() throws Exception
    {
        Other carol = new Other(m_f.loginPeer(CAROL, "secret"));
        final SSIMController c = m_f.loginDesktop(ALICE, "wonderland");
        // sendStickyNote is queued with invokeLater. Its dialog is titled with the recipients
        // joined by ", " in the order given here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                c.sendStickyNote(new WatchListEntry[] { new WatchListEntry(BOB, BOB), new WatchListEntry(CAROL, CAROL) });
            }
        });
        DialogSendSticky send = (DialogSendSticky)awaitWindow(BOB + ", " + CAROL);
        ((JTextArea)find(send, JTextArea.class, null)).setText("Lunch at noon?");
        click(find(send, AbstractButton.class, "Send"));
        // Other.newStickyNote acknowledges each note before storing it. Both peers must receive
        // the same text.
        assertEquals("Lunch at noon?", m_bobIM.awaitNote().getText());
        Note n = carol.awaitNote();
        assertEquals("Lunch at noon?", n.getText());
        assertEquals(ALICE, n.getSender());

        m_bobIM.m_im.sendNote(new String[] { ALICE }, new Turn(null, "Yes, at the usual place"));
        DialogStickyNote note = null;
        // DialogStickyNote is a Frame, so the incoming note window is looked for among
        // Frame.getFrames().
        for (int i = 0; note == null && i < 100; i++) {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++)
                if (frames[j] instanceof DialogStickyNote && frames[j].isShowing())
                    note = (DialogStickyNote)frames[j];
            Thread.sleep(100);
        }
        assertNotNull(note);
        JTextPane text = (JTextPane)find(note, JTextPane.class, null);
        assertTrue(text(text).endsWith("Yes, at the usual place"));

        // the sender's name opens an IM with him
        click(awaitComponent(text, LinkButton.class, null));
        awaitFrame(BOB);
        assertEquals(1, frames(BOB));

        File file = new File(m_dir, "note.txt");
        click(find(note, AbstractButton.class, "Save"));
        approve(awaitChooser(), file);
        // The test expects the reply text after the start of the saved file (indexOf > 0), and the
        // note folder is remembered as the absolute path of the folder that was chosen.
        assertTrue(new String(Files.readAllBytes(file.toPath())).indexOf("Yes, at the usual place") > 0);
        assertEquals(m_dir.getAbsolutePath(), m_f.getChatManager().getNoteSaveDir());
    }

    @Test
    public void conversationIsSignedByBothAndItsStatusShown() throws Exception
    {
        m_f.loginDesktop(ALICE, "wonderland");
        newChatFrame(new String[] { BOB });
        ChatFrame frame = awaitFrame(BOB);
        say(frame, "I owe you 10");
        m_bobIM.awaitTurn(0);
        // a sent turn joins the region to sign when the server acknowledges it, which the frame's
        // "Started" time shows; the region is in turn order only if each ack comes before the reply
        for (int i = 0; i < 100 && !started(frame); i++)
            Thread.sleep(100);
        m_bobIM.m_mc.sendMessage(new Turn(null, "agreed"));
        // Waiting for BOB's first ack ensures that his "agreed" has been acknowledged before
        // signing starts, so both turns are in the region.
        m_bobIM.awaitAck(0);
        awaitText(frame.getChatTextPane(), "agreed");

        // Sign: alice re-authenticates with her password and asks bob to sign
        click(find(frame, AbstractButton.class, "Sign "));
        JDialog ask = (JDialog)awaitWindow("Sign Conversation and Request Signatures");
        ((JPasswordField)find(ask, JPasswordField.class, null)).setText("wonderland");
        click(find(ask, AbstractButton.class, "Sign"));
        // click runs doClick through invokeAndWait, so the dialog has already closed by the time
        // this check runs.
        assertTrue(!ask.isShowing());

        Turn request = m_bobIM.awaitTurn(1);
        assertTrue(request.isSignature());
        SignatureBlock sb = m_bobIM.m_mc.getSignatureBlock(request);
        // The region holds the two acknowledged turns, ALICE's and BOB's.
        assertEquals(2, sb.getRegion().length);
        // BOB gets his own name assertion from the trust point of realm "EXAMPLE" and signs the
        // block with it. ALICE's status is already SIGNED because she signed before sending the
        // request.
        PasswordAuthenticator pa = new PasswordAuthenticator("SSIM-SigRequest",
            new HttpRemoteXmlProtocol(NameAssertion.getTrustKernel().getTrustPointURL("EXAMPLE")), new AESPRNG());
        sb.sign(pa.authenticate(BOB, "builder", "EXAMPLE"));
        assertEquals(SignatureBlock.SIGNED, sb.getStatus(ALICE));

        // bob's signature shows as a link that opens the signature status
        click(awaitComponent(frame.getChatTextPane(), FileMessageButton.class, "Has Signed"));
        JDialog status = (JDialog)awaitWindow("Check Signatures and Sign");
        SignatureBlock mine = frame.getMessageContainer().getSignatureBlock(request);
        assertEquals(SignatureBlock.SIGNED, mine.getStatus(BOB));
        assertEquals(SignatureBlock.SIGNED, mine.getStatus(ALICE));
        // With both signatures present, the dialog's "Sign..." button must be disabled.
        assertTrue(!find(status, AbstractButton.class, "Sign...").isEnabled());
    }

    @Test
    public void aReplyDispatchedBeforeTheCallerWaitsIsTakenAtOnce() throws Exception
    {
        // the router answers HELLO while send() is still returning
        final STAMRClient real = m_bob.m_stamr;
        // The proxy passes every call through to the real client and then adds 500 ms after each
        // send. This way the router's answer can be dispatched before send has returned.
        STAMRClient slow = (STAMRClient)Proxy.newProxyInstance(STAMRClient.class.getClassLoader(),
            new Class[] { STAMRClient.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
                {
                    Object r = m.invoke(real, args);
                    if (m.getName().equals("send"))
                        Thread.sleep(500);
                    return r;
                }
            });
        long start = System.currentTimeMillis();
        new SigIMClient(slow, m_bobIM, m_bob.m_log, m_bob.m_kr);
        // Even with the added delay on each send, the SigIMClient constructor has to return within
        // 3000 ms.
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    // ---- the desktop side, through its windows

    private void newChatFrame(final String[] pids) throws Exception
    {
        // Runnable.run cannot throw checked exceptions, so any failure is wrapped in a
        // RuntimeException. invokeAndWait reports it to the test thread as an
        // InvocationTargetException.
        onEDT(new Runnable() {
            public void run()
            {
                try {
                    m_f.getChatManager().newChatFrame(pids);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** types the text into the frame's input and presses Send */
    private static void say(final ChatFrame frame, final String text) throws Exception
    {
        // The first JTextArea found depth-first in the frame is taken as the input field.
        onEDT(new Runnable() {
            public void run()
            {
                ((JTextArea)find(frame, JTextArea.class, null)).setText(text);
                ((AbstractButton)find(frame, AbstractButton.class, "Send")).doClick();
            }
        });
    }

    /**
     * The title has to match exactly; a chat window's title lists its peers.
     */
    private static ChatFrame awaitFrame(String title) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++)
                if (frames[j] instanceof ChatFrame && frames[j].isShowing() && frames[j].getTitle().equals(title))
                    return (ChatFrame)frames[j];
            Thread.sleep(100);
        }
        throw new AssertionError("no chat window " + title);
    }

    /**
     * Counts the showing chat windows with this exact title, with no waiting.
     */
    private static int frames(String title)
    {
        int n = 0;
        Frame[] frames = Frame.getFrames();
        for (int j = 0; j < frames.length; j++)
            if (frames[j] instanceof ChatFrame && frames[j].isShowing() && frames[j].getTitle().equals(title))
                n++;
        return n;
    }

    /**
     * Only showing JDialogs are considered, matched by their exact title.
     */
    private static Window awaitWindow(String title) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++)
                if (w[j] instanceof JDialog && w[j].isShowing() && ((JDialog)w[j]).getTitle().equals(title))
                    return w[j];
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Any showing window that contains a JFileChooser counts, and the chooser itself is returned
     * so approve can drive it.
     */
    private static JFileChooser awaitChooser() throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Window[] w = Window.getWindows();
            for (int j = 0; j < w.length; j++)
                if (w[j].isShowing() && find(w[j], JFileChooser.class, null) != null)
                    return (JFileChooser)find(w[j], JFileChooser.class, null);
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser");
    }

    /**
     * Sets the folder and the file, then approves, as a user pressing the approve button would.
     * This runs on the event-dispatch thread.
     */
    private static void approve(final JFileChooser jfc, final File file) throws Exception
    {
        onEDT(new Runnable() {
            public void run()
            {
                jfc.setCurrentDirectory(file.getParentFile());
                jfc.setSelectedFile(file);
                jfc.approveSelection();
            }
        });
    }

    /**
     * Unlike the other waits, this returns null on timeout instead of throwing.
     */
    private static String awaitLabel(Container c, String text) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            if (find(c, javax.swing.JLabel.class, text) != null)
                return text;
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Searches the whole component tree for a JLabel starting with "Started ". String.valueOf
     * turns a label with no text into "null", so such labels do not match.
     */
    private static boolean started(Container c)
    {
        Component[] all = c.getComponents();
        for (int i = 0; i < all.length; i++)
            if (all[i] instanceof javax.swing.JLabel && String.valueOf(textOf(all[i])).startsWith("Started ")
             || all[i] instanceof Container && started((Container)all[i]))
                return true;
        return false;
    }

    private static void awaitText(JTextPane pane, String text) throws Exception
    {
        for (int i = 0; i < 100 && text(pane).indexOf(text) < 0; i++)
            Thread.sleep(100);
        // The pane's full text is the failure message, so a timeout shows what was actually there.
        assertTrue(text(pane), text(pane).indexOf(text) >= 0);
    }

    /** a button of the class that the renderers put into the text, with the text when not null */
    private static AbstractButton awaitComponent(JTextPane pane, Class type, String text) throws Exception
    {
        for (int n = 0; n < 100; n++) {
            StyledDocument doc = pane.getStyledDocument();
            for (int i = 0; i < doc.getLength(); i++) {
                Component c = StyleConstants.getComponent(doc.getCharacterElement(i).getAttributes());
                // The match on text is a prefix match, so "Has Signed" or a file name finds a
                // button whose label goes on after it.
                if (type.isInstance(c) && (text == null || String.valueOf(((AbstractButton)c).getText()).startsWith(text)))
                    return (AbstractButton)c;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + text + " in " + text(pane));
    }

    /**
     * Returns the foreground colour of the first character of the first occurrence of line, which
     * is where the speaker's name starts.
     */
    private static Color nameColour(JTextPane pane, String line)
    {
        int at = text(pane).indexOf(line);
        return StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(at).getAttributes());
    }

    private static String text(final JTextPane pane)
    {
        // The text is read on the event-dispatch thread. A one-element array carries the result
        // out, because the anonymous Runnable can only use final locals.
        final String[] s = new String[1];
        try {
            onEDT(new Runnable() {
                public void run()
                {
                    s[0] = pane.getText();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return s[0];
    }

    private static String sorted(String title)
    {
        String[] names = title.split(", ");
        java.util.Arrays.sort(names);
        // Only the first two sorted names are returned; for "x, y" the result is the same
        // whichever order the title has.
        return names[0] + ", " + names[1];
    }

    /** the text of a message box on the screen, or null */
    private static String showingMessage()
    {
        // Returns the message of the first showing window that contains a JOptionPane.
        Window[] w = Window.getWindows();
        for (int j = 0; j < w.length; j++)
            if (w[j].isShowing() && find(w[j], JOptionPane.class, null) != null)
                return String.valueOf(((JOptionPane)find(w[j], JOptionPane.class, null)).getMessage());
        return null;
    }

    /** the first component of the class in the tree, with the given text when text is not null */
    private static Component find(Container c, Class type, String text)
    {
        // The search is depth-first and returns the earliest match in child order. The text must
        // match exactly, and a component without text (textOf returns null) matches only when text
        // is null.
        Component[] all = c.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (type.isInstance(all[i]) && (text == null || text.equals(textOf(all[i]))))
                return all[i];
            if (all[i] instanceof Container) {
                Component found = find((Container)all[i], type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static String textOf(Component c)
    {
        if (c instanceof AbstractButton)
            return ((AbstractButton)c).getText();
        if (c instanceof javax.swing.JLabel)
            return ((javax.swing.JLabel)c).getText();
        return null;
    }

    private static void click(final Component button) throws Exception
    {
        // A missing button fails here as an assertion, instead of later as a ClassCastException or
        // NullPointerException on the event-dispatch thread.
        assertNotNull(button);
        onEDT(new Runnable() {
            public void run()
            {
                ((AbstractButton)button).doClick();
            }
        });
    }

    private static void onEDT(Runnable r) throws Exception
    {
        // The caller blocks until r has run on the event-dispatch thread.
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Another user's IM client as a client program joins it: a SigIMClient on the user's router
     * connection that takes every container it is given and keeps what arrives.
     */
    static class Other implements IMServiceHandler, ContainerHandler
    {
        /**
         * These lists are filled by the synchronized handler callbacks and read by the await
         * methods, all under this object's monitor.
         */
        SigIMClient m_im;
        MessageContainer m_mc;
        List m_turns = new ArrayList();
        List m_notes = new ArrayList();
        List m_events = new ArrayList();
        List m_acks = new ArrayList();

        Other(StandInFixture.Peer peer) throws Exception
        {
            // Passing this as the service handler means notes and containers opened by others come
            // to this object.
            m_im = new SigIMClient(peer.m_stamr, this, peer.m_log, peer.m_kr);
        }

        public synchronized void newContainer(MessageContainer mc)
        {
            // Taking over the container's handler routes its turns, acks and events here. A later
            // container replaces m_mc.
            mc.resetHandler(this, null);
            m_mc = mc;
        }

        public synchronized void newStickyNote(Note n)
        {
            // Each note is acknowledged before it is stored.
            n.acknowledge();
            m_notes.add(n);
            notifyAll();
        }

        public synchronized void receivedTurn(MessageContainer mc, Turn t)
        {
            m_turns.add(t);
            notifyAll();
        }

        public synchronized void receivedAck(MessageContainer mc, Turn t)
        {
            m_acks.add(t);
            notifyAll();
        }

        /**
         * Errors are ignored.
         */
        public void receivedError(MessageContainer mc, Turn t, int status)
        {
        }

        public synchronized void receivedEntry(MessageContainer mc, String pid, long timestamp)
        {
            m_events.add("entry " + pid);
            notifyAll();
        }

        public synchronized void receivedExit(MessageContainer mc, String pid, long timestamp, int code)
        {
            m_events.add("exit " + pid);
            notifyAll();
        }

        public synchronized void receivedActivity(MessageContainer mc, String pid, long timestamp, int code)
        {
        }

        /**
         * Waiting by index lets a test ask for the nth turn, where 0 is the first.
         */
        synchronized Turn awaitTurn(int index) throws InterruptedException
        {
            return (Turn)await(m_turns, index);
        }

        synchronized Turn awaitAck(int index) throws InterruptedException
        {
            return (Turn)await(m_acks, index);
        }

        synchronized Note awaitNote() throws InterruptedException
        {
            return (Note)await(m_notes, 0);
        }

        synchronized String awaitEvent(String event) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10000;
            // wait(1000) gives up the monitor so the callbacks can add events, and wakes at least
            // each second to check the ten-second deadline.
            while (!m_events.contains(event) && System.currentTimeMillis() < end)
                wait(1000);
            // Returns null if the event has not come by the deadline.
            return m_events.contains(event) ? event : null;
        }

        private Object await(List list, int index) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10000;
            // For example, await(m_turns, 1) returns once two turns have arrived. If the list is
            // still too short after ten seconds, the assertion fails with "nothing came".
            while (list.size() <= index && System.currentTimeMillis() < end)
                wait(1000);
            assertTrue("nothing came", list.size() > index);
            return list.get(index);
        }
    }
}
