/*
 * Shows a received note in its own frame: the sender as a clickable link, the formatted time and
 * the message in a read-only styled text pane, plus Reply, Save and Cancel buttons. One
 * actionPerformed handles every button, the link and the file chooser, so they share m_from,
 * m_manager and m_saveDialog. Cancel and closing the window both acknowledge the Note before
 * disposing. Saving opens a chooser in a separate dialog whose result comes back to
 * actionPerformed and ends in doSaveFile, which writes the pane's text and remembers the
 * directory.
 */
package landavio.talk;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import landavio.chat.ChatManager;
import landavio.chat.LinkButton;
import landavio.chat.WatchListEntry;
import landavio.im.Note;

public class DialogStickyNote extends JFrame implements ActionListener
{
    private JButton m_btnReply;
    private JButton m_btnSave;
    private JButton m_btnCancel;
    private JLabel imageLabel = new JLabel();
    private Frame m_parent;
    private ChatManager m_manager;
    private WatchListEntry m_from;
    private JTextPane m_textPane;
    private JScrollPane scrollPane;
    private Note m_note;
    private ImageIcon m_pushPinIcon;
    private ImageIcon m_icon;
    /**
     * Holds the latest save dialog. The Save branch, the chooser branch and doSaveFile all read
     * it, so it is set before any chooser event can arrive.
     */
    private JDialog m_saveDialog;
    protected Document m_document;
    protected Style m_defaultStyle;
    protected Style m_buttonStyle;
    public static String BASE_STYLE = "base";


    public DialogStickyNote(Frame parent, WatchListEntry from, long time, String message, ChatManager manager, Note note)
    {
        this.setTitle(from.getFullName());

        m_from = from;
        m_manager = manager;
        m_parent = parent;
        m_note = note;

        this.setResizable(true);
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            // If buildGUI throws, for example when a missing icon resource leaves m_icon null, the
            // trace is printed and no content pane is set. pack still runs.
            this.setContentPane(buildGUI(from, time, message));
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        pack();

    }

    private ImageIcon getImageIcon(String path)
    {
        Class c = this.getClass();
        URL url = c.getResource(path);
        if (url != null)
        {
            return new ImageIcon(url);
        }
        return null;
    }

    private JPanel buildGUI(WatchListEntry from, long time, String message) throws Exception
    {
        Font font = new Font("Comic Sans MS", Font.PLAIN, 14);
        JPanel panel = new JPanel();

        panel.setLayout(new BorderLayout(10, 10));
        panel.setBackground(new Color(0xFF, 0xFF, 0xCC));

        m_pushPinIcon = getImageIcon("images/pushpin.gif");
        m_icon = getImageIcon("images/stickie_final.gif");
        setIconImage(m_icon.getImage());

        String fromStr = "From: " + from.getFullName();
        JLabel fromLabel = new JLabel(fromStr);
        fromLabel.setFont(font);

        String timeStr = "At: " + formatTime(time);
        JLabel atLabel = new JLabel(timeStr);
        atLabel.setFont(font);

        m_textPane = new JTextPane();

        String format = "From: " + from.getFullName() + "\n";
        String atStr = "At: " + formatTime(time) + "\n\n";
        m_defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // The button style is a child of the default style, so it resolves the 14-point size set
        // next. Its component attribute is filled in only after the link button exists.
        m_buttonStyle = m_textPane.addStyle(BASE_STYLE, m_defaultStyle);
        StyleConstants.setFontSize(m_defaultStyle, 14);

        m_textPane.setOpaque(false);
        m_textPane.setEditable(false);
        scrollPane = new JScrollPane(m_textPane);

        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        panel.add("Center", scrollPane);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        m_document = m_textPane.getDocument();
        m_document.insertString(m_document.getLength(), "From: ", m_defaultStyle);

        // show the sender's name as a link button
        LinkButton lb = makeLinkButton(from.getFullName());
        lb.setBackground(panel.getBackground());
        StyleConstants.setComponent(m_buttonStyle, lb);
        // The single space carries the component attribute, so the pane renders the LinkButton in
        // its place; setComponent must run before this insert. The document then reads "From: ",
        // the button, a newline, "At: " with the time, a blank line, and the message.
        m_document.insertString(m_document.getLength(), " ", m_buttonStyle);

        m_document.insertString(m_document.getLength(), "\n" + atStr, m_defaultStyle);
        m_document.insertString(m_document.getLength(), message, m_defaultStyle);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        m_btnReply = makeButton("Reply");
        m_btnSave = makeButton("Save");
        m_btnCancel = makeButton("Cancel");
        buttonPanel.add(m_btnReply);
        buttonPanel.add(m_btnSave);
        buttonPanel.add(m_btnCancel);
        panel.add("South", buttonPanel);

        return panel;
    }

    //create a LinkButton that opens an IM window to the given person
    private LinkButton makeLinkButton(String name)
    {
        LinkButton button = new LinkButton(name);
        button.addActionListener(this);
        button.setToolTipText("Open an IM window to this person");
        // This runs after buildGUI has set the default style to 14, so the link text matches the
        // size of the note text.
        Font newFont = button.getFont().deriveFont((float) StyleConstants.getFontSize(m_defaultStyle));
        button.setFont(newFont);
        button.setForeground(Color.blue);

        // m_parent must be non-null and displayable. Otherwise getGraphics gives null, and the
        // resulting exception ends buildGUI early.
        Graphics g = m_parent.getGraphics();
        FontMetrics lm = g.getFontMetrics();
        g.dispose();


        // align the button on the text baseline
        float ascent = (float) lm.getAscent();
        float descent = (float) lm.getDescent();
        // Aligns the point on the button that matches the font's ascent share onto the text
        // baseline. For example, ascent 12 and descent 3 give 12 / 15 = 0.8.
        float percent = ascent / (ascent + descent);

        button.setAlignmentY(percent);

        return button;
    }

    private JButton makeButton(String name)
    {
        JButton button = new JButton(name);
        button.addActionListener(this);
        return button;
    }

    private String formatTime(long time)
    {
        // The inner subclass only exposes setTimeInMillis as setTime(long). The result is
        // formatted in the default locale's date-time style.
        myGregorianCalendar cal = new myGregorianCalendar();
        cal.setTime(time);
        return DateFormat.getDateTimeInstance().format(cal.getTime());
    }

    class myGregorianCalendar extends GregorianCalendar
    {
        public void setTime(long millis)
        {
            super.setTimeInMillis(millis);
        }
    }

    protected void processWindowEvent(WindowEvent e)
    {
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            cancel();
        }
        super.processWindowEvent(e);
    }

    void cancel()
    {
        // acknowledge note
        m_note.acknowledge();
        dispose();
    }

    /**
     * Dispatches on the event source. The sender link opens a chat with the sender's pid, and
     * approved chooser selections are passed to doSaveFile.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src == m_btnCancel)
            cancel();
        else if (src == m_btnReply)
        {
            // The reply goes to the sender alone, in a new send dialog whose parent is this frame.
            WatchListEntry[] recip = new WatchListEntry[1];
            recip[0] = m_from;
            DialogSendSticky d = new DialogSendSticky(this, m_manager, recip);
            d.setVisible(true);
        } else if (src == m_btnSave)
        {
            // A second Save press while the chooser is showing is ignored. Once the chooser is
            // hidden, a new dialog and chooser replace the old ones.
            if ((m_saveDialog != null) && m_saveDialog.isVisible())
                return;
            String dirStr = m_manager.getNoteSaveDir();

            // create JFileChooser dialog for getting file path
            m_saveDialog = new JDialog(this, "Save Note");
            JFileChooser jfc = new JFileChooser(dirStr);
            jfc.setDialogType(JFileChooser.SAVE_DIALOG);
            Container contentPane = m_saveDialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(jfc, "Center");
            // The chooser's approve and cancel actions come back to this same method through the
            // JFileChooser branch below.
            jfc.addActionListener(this);
            m_saveDialog.pack();
            ChatManager.positionWindowAdjacentTo(m_saveDialog, this);
            m_saveDialog.setVisible(true);
        } else if (src instanceof LinkButton)
        {
            try
            {
                m_manager.newChatFrame(m_from.getPid());
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

        } else if (src instanceof JFileChooser)
        {
            // Any action other than approval, such as the chooser's cancel, only hides the save
            // dialog.
            if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()))
                doSaveFile((JFileChooser) src);
            else
                m_saveDialog.setVisible(false);
        } else
        {
            System.out.println("what is a: " + src);
        }
    }

    public void doSaveFile(JFileChooser jfc)
    {
        File file = jfc.getSelectedFile();
        if (file != null)
        {
            // The chooser's current directory is stored as the next starting folder. This happens
            // before the write, so it is kept even if writing fails.
            String resultDir = jfc.getCurrentDirectory().getAbsolutePath();
            m_manager.setNoteSaveDir(resultDir);
            try
            {
                PrintWriter pw = new PrintWriter(new FileWriter(file));
                // Writes the document's characters plus a line separator, replacing any existing
                // file of that name. The embedded link contributes only its one-space placeholder,
                // not the sender's name.
                pw.println(m_textPane.getText());
                pw.close();
            } catch (Exception ex)
            {
                String msg = "Error saving file: " + ex.getMessage();
                JOptionPane.showMessageDialog(this, msg, "Error Saving File", JOptionPane.ERROR_MESSAGE);
            }

        }
        // Runs whether or not a file was chosen or written, so the save dialog always hides after
        // an approve action.
        m_saveDialog.setVisible(false);
    }
}
