/*
 * Shows small borderless notification windows in the lower right corner of the screen for incoming
 * IMs, chat invites and sign-ins. notifyIncomingMessage builds a window and fills a text pane with
 * an icon label, a clickable header label and the message. It then slides out any notification
 * still showing, slides the new one in and starts a 15 second timer that slides it back out. A
 * click on either label brings the chat frame forward or, for sign-ins, asks the stored view to
 * start an outgoing IM. The static fields are shared by every notification: the last window slid
 * in, and the view and pid for sign-in clicks.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * This class is used to notify the user of various items, such as new incoming
 * messages, chat session invitations, and users signing in.
 */
public class SSIMNotify {

    /**
     * Holds the window most recently slid fully in, so that the next notification can slide it out
     * first. It is cleared when that window is clicked open.
     */
    private static JFrame oldDialog;
    /**
     * Taken by each notification's click handler when it is made; openOutIM clears it after use.
     * The four-argument overload leaves it and s_view unchanged.
     */
    private static String s_pid;
    /**
     * Set only by the six-argument overload and used only by openOutIM when a sign-in notification
     * is clicked.
     */
    private static SSIMView s_view;
    /**
     * Notification type codes passed as the type argument. They select the window title, the icon
     * and what a click does.
     */
    public static final int IM = 1;
    public static final int CHAT = 2;
    public static final int USER_SIGN_IN = 3;

    public SSIMNotify() {
    }

    /**
     * Shows a notification window and remembers the view and pid so that a
     * sign in notification can open an outgoing IM when clicked.
     * @param view the view used to start an IM from the notification
     * @param pid the pid of the person the notification is about
     * @param from display name shown in the notification
     * @param message message content shown in the notification
     * @param chatFrame window brought to front when the notification is clicked
     * @param type one of IM, CHAT or USER_SIGN_IN
     */
    public static void notifyIncomingMessage(SSIMView view, String pid, String from, String message, JFrame chatFrame, int type){
        s_view = view;
        s_pid = pid;
        notifyIncomingMessage(from, message, chatFrame, type);
    }
    
    /**
     * message must be non-null, since its length is read. Messages over 100 characters become the
     * first 100 plus "...", 103 characters in all. The window is created and made visible before
     * its content is added.
     */
    public static void notifyIncomingMessage(String from, String message, JFrame chatFrame, int type) {
        
        String header = from;
        String inMsg = "";
        
        // Truncate long messages to 100 characters
        if(message.length() > 100)
           inMsg = message.substring(0, 100)+"...";
        else
           inMsg = message;

        JFrame thisDialog = createNotificationWindow(type);
        JTextPane chatPane = createTextPane(header, inMsg, thisDialog, chatFrame, type);

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBorder(new LineBorder(Color.darkGray, 2, true));
        pnl.add(chatPane, BorderLayout.CENTER);

        thisDialog.getContentPane().add(pnl, BorderLayout.CENTER);

        thisDialog.addFocusListener(new FocusAdapter() {
          public void focusGained(FocusEvent e) {
            focusLost(e);
          }

        public void focusLost(FocusEvent e) {
        }
      });

        // The previous notification is slid out before the new one appears in the same corner, so
        // the two do not stack.
        if (oldDialog != null && oldDialog.isShowing()) 
           slideWindow(oldDialog, false);

        // The timer starts before the slide-in is queued, so the 15 seconds count from when this
        // method runs, not from when the animation ends.
        startSlideTimer(thisDialog);    // Timer to close window
        slideWindow(thisDialog, true);  // Display window

    }

    private static void startSlideTimer(final JFrame thisDialog){
        // Setup timer to close window
        Timer timer = new Timer(15000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (thisDialog != null)
                    slideWindow(thisDialog, false);
            }
        });

        timer.setRepeats(false);
        timer.setCoalesce(true);
        timer.start();        
    }

    /**
     * Moves the window one pixel per step along the bottom edge of the usable screen area,
     * repainting each step. The work is posted with invokeLater, so it runs later on the event
     * thread and the caller returns at once. Sliding in also records the window as oldDialog, and
     * sliding out disposes it.
     */
    private static void slideWindow(final JFrame window, final boolean slideIn) {
        final Runnable slide = new Runnable() {

        public void run() {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Rectangle bounds = env.getMaximumWindowBounds();
            Toolkit.getDefaultToolkit().getScreenSize();
            int width = window.getWidth();
            int locationX = bounds.width;
            // Trace with usable bounds 1280x1024 and a 150x150 window: y = 1022 - 150 = 872 and x
            // = 1130. Sliding in steps i from 1280 down to 1129. Sliding out steps from 1130 up to
            // 1277, then disposes.
            int locationY = bounds.height-2;
            int x = locationX - width;
            int y = locationY - window.getHeight();

            if (slideIn) {
                for (int i = locationX; i > x-2; i--) {
                   window.setLocation(i, y);
                   window.validate();
                   window.update(window.getGraphics());
                }

                // oldDialog is set only after the slide-in loop finishes, inside the queued
                // runnable.
                oldDialog = window;

            }
            else {
                for (int i = x; i < locationX-2; i++) {
                   window.setLocation(i, y);
                   window.validate();
                   window.update(window.getGraphics());
                }

                window.dispose();
            }
        }
      };

      SwingUtilities.invokeLater(slide);
    }

    /**
     * Returns a visible 150x150 undecorated frame already placed at the lower-right corner of the
     * usable screen area. The queued slide-in later moves it out to the right edge and back in. A
     * type outside the three constants leaves the title empty.
     */
    private static JFrame createNotificationWindow(int type){
        JFrame thisDialog = new JFrame();
        thisDialog.setIconImage(SSIMUtility.getImage("ACTIVE").getImage());
        thisDialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        String title = "";
        switch(type){
           case IM:
               title = "IM Notification ";
               break;
           case CHAT:
               title = "Chat Invite ";
               break;
           case USER_SIGN_IN:
               title = "Sign In Notification ";
               break;
        }

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle bounds = env.getMaximumWindowBounds();
        int x = bounds.width;
        int y = bounds.height;

        thisDialog.setTitle(title);
        thisDialog.setSize(150, 150);

        // Set location based on size of user's screen.
        thisDialog.setLocation(x-thisDialog.getWidth(), y - thisDialog.getHeight());
        thisDialog.setResizable(false);
        thisDialog.setVisible(true);
        thisDialog.show();

        return thisDialog;
    }
    /**
     * Builds the pane from three inserts: a space drawn as the icon label, a space drawn as the
     * header label, and the message text. The styles must be added by initStylesForTextPane before
     * the inserts, so that getStyle finds them by name. Sign-in notifications omit the "Message: "
     * prefix.
     */
    private static JTextPane createTextPane(String header, String message, JFrame thisDialog, JFrame frame, int type){
        JTextPane pane = new JTextPane();
        pane.setEditable(false);
        pane.setFocusable(false);
        String pre = "\n";
        if(type != USER_SIGN_IN)
            pre = "\nMessage: ";

        String[] initString = {" ", " ", pre + message};
        String[] initStyles = {"icon", "header", "regular"};
        initStylesForTextPane(pane, header, thisDialog, frame, type);
        Document doc = pane.getDocument();

        try {
            for(int i = 0; i < initString.length; i++) {
                doc.insertString(doc.getLength(), initString[i], pane.getStyle(initStyles[i]));
            }
        } catch (BadLocationException ble) {
            System.err.println("Couldn't insert initial text.");
        }
        return pane;
    }
    
    /**
     * Both component styles derive from "regular". The icon label shows the sender name next to
     * its image and gets the same click handler as the header label, so clicking either one acts
     * on the notification. An unknown type falls back to the "block_off" icon.
     */
    private static void initStylesForTextPane(JTextPane pane, String hdr, JFrame thisDialog, JFrame frame, int type){
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        Style regular = pane.addStyle("regular", def);
        Style iconStyle = pane.addStyle("icon", regular);
        JLabel lbl_icon = new JLabel();
        
        lbl_icon.addMouseListener(getMouseAdapterForIMNotifys(thisDialog, frame, lbl_icon, type));
        
        ImageIcon icon;
        switch(type){
           case IM:
               icon = SSIMUtility.getImage("block_off");
               break;
           case CHAT:
               icon = SSIMUtility.getImage("group_big");
               break;
           case USER_SIGN_IN:
               icon = SSIMUtility.getImage("block_off");
               break;
           default:
               icon = SSIMUtility.getImage("block_off");
        }
        
        lbl_icon.setIcon(icon);
        lbl_icon.setText(hdr);
        StyleConstants.setComponent(iconStyle, lbl_icon);

        Style headerStyle = pane.addStyle("header", regular);        
        JLabel lbl_hdr = createHeaderLabel(thisDialog, frame, type);
        StyleConstants.setAlignment(headerStyle,StyleConstants.ALIGN_CENTER);
        StyleConstants.setComponent(headerStyle, lbl_hdr);
    }

    /**
     * The header text tells the user what a click will do: view the message for IM and chat, or
     * send an IM for sign-in.
     */
    private static JLabel createHeaderLabel(JFrame thisDialog, JFrame chatframe, int type){
        JLabel lbl_hdr = new JLabel();
        lbl_hdr.setForeground(Color.darkGray);

        // Set font to bold
        String fontname = SSIM_Prefs.getProperty("common.font", "Arial");
        Font f = new Font(fontname, Font.BOLD, 12);
        lbl_hdr.setFont(f);
        if(type != SSIMNotify.USER_SIGN_IN)
            lbl_hdr.setText("(Click to view)");
        else
            lbl_hdr.setText("(Click to send IM)");
        
        lbl_hdr.addMouseListener(getMouseAdapterForIMNotifys(thisDialog, chatframe, lbl_hdr, type));
        
        return lbl_hdr;
    }
    
    private static MouseAdapter getMouseAdapterForIMNotifys(final JFrame frame, 
                                                     final JFrame chatframe, final JLabel lbl_hdr, final int type) {

        // Taken now, so a click opens the IM for this notification's pid.
        final String pid = s_pid;
        return new java.awt.event.MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
              // A sign-in click starts an outgoing IM and leaves the notification to its timer.
              // Any other type disposes the notification and shows chatframe, which must be
              // non-null for those types.
              if(type==USER_SIGN_IN)
                 openOutIM(frame, pid);
              else
                 openIncomingIM(frame, chatframe);
              lbl_hdr.setCursor(Cursor.getDefaultCursor());
            }
            public void mousePressed(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {}
            public void mouseEntered(MouseEvent e) {
               lbl_hdr.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
            public void mouseExited(MouseEvent e) {
               lbl_hdr.setCursor(Cursor.getDefaultCursor());
            }

          };
    }

    /**
     * Disposes the notification and forgets it as oldDialog if it was the last one slid in. It
     * then restores chatframe from minimised, shows it and raises it.
     */
    private static void openIncomingIM(JFrame frame, JFrame chatframe){
        frame.dispose();
        resetPreviousWindow(frame);
        chatframe.setExtendedState( JFrame.NORMAL );
        chatframe.show();
        chatframe.toFront();
    }

    private static void openOutIM(JFrame parent, String pid){
       // s_view must already be set by the six-argument overload. Clearing s_pid stops a later
       // notification from the four-argument overload from taking this pid.
       s_view.sendMessageInitFromTray(pid);
       s_pid = null;
     }
    
    private static void resetPreviousWindow(JFrame window) {
        if (oldDialog == window) 
           oldDialog = null;
    }
}
