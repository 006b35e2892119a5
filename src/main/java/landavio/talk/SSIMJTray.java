/*
 * Puts the client's icon in the system tray through the TelneTo library and turns tray clicks into
 * client actions. A right click refreshes the popup menu and enables or disables its items by
 * whether the client is active; a double click opens the main view or the login dialog.
 * showBalloon shows a message balloon, can animate the icon, and tracks the message frame so
 * openAction can restore it. While disable has set lock, every click handler does nothing, and the
 * static controller and view are shared by all instances.
 */
package landavio.talk;

import TelneTo.IconAnimation;
import TelneTo.TelneToIcon;
import TelneTo.TelneToLibraryLoadFailedException;
import TelneTo.TelneToListener;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import landavio.chat.WatchListEntry;

class SSIMJTray implements TelneToListener {

  private     JPopupMenu    jPopupMenu;
  private     JPopupMenu    leftMenu;
  private     JMenu         jMenuStatus;
  private     JMenu         jMenuIM;
  private     JMenu         jMenuSticky;
  private     JMenuItem     jItemExit;
  private     JMenuItem     jItemSignIn;
  private     JMenuItem     jItemOpen;
  private     JMenuItem     jItemPrefs;
  private     TelneToIcon     telneToIcon;
  private     IconAnimation iconAnimation;
  /**
   * Replaced on each updateList call with the controller's users of that type, so only the latest
   * list is held.
   */
  private     Hashtable     availMap;
  private     JFrame        in_msgFrame;
  private     boolean       lock; //Blocks all tray mouse clicks while set
  /**
   * Set by showBalloon when it gets a frame and cleared by openAction; it decides whether
   * openAction checks the message frame first.
   */
  private     boolean       isMsgNotification;

  /**
   * Static but assigned by the controller constructor, so a later instance built with another
   * controller replaces them for every instance.
   */
  private static SSIMController   s_controller;
  private static SSIMView         s_view;
  private     Talk          talk;
  private     ImageIcon     icon;
  private     ImageIcon     in_icon;

  private final WindowAdapter msgWindowAdapter = new WindowAdapter() {

        public void windowDeiconified(WindowEvent e) {
          telneToIcon.stopAnimation();
          telneToIcon.resetIcon();
          telneToIcon.setIcon(icon);

        }

        public void windowClosed(WindowEvent e) {
          telneToIcon.stopAnimation();
          telneToIcon.resetIcon();
          telneToIcon.setIcon(icon);
          // Only the tracked frame clears in_msgFrame; closing an older message window leaves a
          // newer one tracked.
          if (e.getWindow() == in_msgFrame) {
            in_msgFrame = null;
          }
        }
      };

  /**
   * Both constructors call this before creating the TelneToIcon.
   */
  private void init() {
     TelneToIcon.setRegistrationKey("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
  }

  /**
   * Creates only the icon, from the systray image, and the menus; a library-load failure is caught
   * and dropped here, whereas the controller constructor rethrows it.
   */
  public SSIMJTray() {

    try {
      this.init();
      telneToIcon       = new TelneToIcon(SSIMUtility.getImage("systray"));
      buildMenus();

    } catch (TelneToLibraryLoadFailedException ex) { }
  }

  public SSIMJTray(SSIMController parent) throws TelneToLibraryLoadFailedException
  {
    try {
      this.init();
      this.lock         = false;
      this.s_controller = parent;
      this.s_view       = s_controller.getView();
      this.in_icon      = SSIMUtility.getImage("ACTIVE");
      this.icon         = SSIMUtility.getImage("systray");
      iconAnimation     = new IconAnimation();
      // Six frames in this order; the first is the same systray image used as the still icon.
      iconAnimation.addIcon(SSIMUtility.getImage("systray"));
      iconAnimation.addIcon(SSIMUtility.getImage("systray_1"));
      iconAnimation.addIcon(SSIMUtility.getImage("systray_2"));
      iconAnimation.addIcon(SSIMUtility.getImage("systray_3"));
      iconAnimation.addIcon(SSIMUtility.getImage("systray_4"));
      iconAnimation.addIcon(SSIMUtility.getImage("systray_5"));
      telneToIcon         = new TelneToIcon(icon);
      in_msgFrame       = null;
      isMsgNotification = false;
      buildMenus();

    } catch (TelneToLibraryLoadFailedException ex) {
      throw ex;
    }
  }
    /**
    * Animates the different images to create an animating cycle.
    */
  private void animateImages() {

    telneToIcon.setAnimation(iconAnimation);
    // Six frames at 300 ms each make one full cycle every 1800 ms.
    telneToIcon.setAnimationFrameDelay(300); // Milliseconds between images.
    telneToIcon.startAnimation();

  }

  /**
   * With a null frame only the balloon is shown and no frame is tracked. Otherwise, when the
   * controller reports minimized IM windows, the still icon is released and the animation starts,
   * and then the frame becomes the one openAction restores.
   */
  public void showBalloon(String from, String msg, JFrame frame) {

    if (frame != null) {
      if (s_controller.isMinimizeIMWindows()) {
        telneToIcon.releaseIcon(icon);
        animateImages();

      }

      isMsgNotification = true;
      in_msgFrame = frame;

      // Restoring or closing the message window stops the animation and puts back the plain icon.
      // The frame holds at most one such listener.
      frame.removeWindowListener(msgWindowAdapter);
      frame.addWindowListener(msgWindowAdapter);
    }
    telneToIcon.showBalloonMessage(from, msg, 1);

  }

  /**
   * Sets lock and disables the library's click targets together; enable undoes both.
   */
  public void disable() {
    lock = true;
    telneToIcon.disableTargets();

  }

  public void enable() {
    lock = false;
    telneToIcon.enableTargets();
  }

  /**
   * The IM, Sticky Note and My Status submenus start empty and are filled by enableMenuChoices on
   * a right click. Registering this object as listener is what routes tray clicks to the
   * mouseClick methods.
   */
  public void buildMenus() {
    jPopupMenu = new JPopupMenu();
    jMenuIM = new JMenu("IM...");
    jMenuSticky = new JMenu("Sticky Note...");
    jMenuStatus = new JMenu("My Status...");
    jItemPrefs = new JMenuItem("Preferences...");
    jItemPrefs.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        DialogPreferences dPrefs = new DialogPreferences(s_controller);

      }
    });
    JMenuItem jItemAbout = new JMenuItem("Help with SSIM");
    jItemAbout.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        s_view.openHelp();

      }
    });
    jItemOpen = buildOpenMenu();
    jItemSignIn = buildSignInMenu();
    jItemExit = buildExitMenu();
    jPopupMenu.add(jMenuIM);
    jPopupMenu.add(jMenuSticky);
    jPopupMenu.addSeparator();
    jPopupMenu.add(jMenuStatus);
    jPopupMenu.add(jItemPrefs);
    jPopupMenu.addSeparator();
    jPopupMenu.add(jItemAbout);
    jPopupMenu.add(jItemOpen);
    jPopupMenu.add(jItemSignIn);
    jPopupMenu.addSeparator();
    jPopupMenu.add(jItemExit);
    telneToIcon.setToolTipText(".mdSecureIM     ");
    leftMenu = new JPopupMenu();
    telneToIcon.setRightClickTarget(jPopupMenu);
    telneToIcon.addTelneToListener(this);
    telneToIcon.setVisible(true);
    telneToIcon.show();
  }

  public void taskbarCreated() {
  }

  public void mouseClickLeft(TelneToIcon icon, Point point) {
    if (lock) {
    }
    else {
      resetIcon();
    }
  }

  public void resetIcon() {
    // in_msgFrame is cleared when its window closes. While a message frame is set, this method
    // does nothing.
    if (this.in_msgFrame == null) {
      telneToIcon.resetIcon();
    }
  }

  private void buildLeftClickMenu() {
  }

  /**
   * When the client is not active, Sign In is the only item enableMenuChoices leaves enabled; Help
   * and Exit are never touched there.
   */
  public void mouseClickRight(TelneToIcon icon, Point point) {
    if (lock) {
    }
    else {
      resetIcon();
      if (s_view.isClientActive()) {
        enableMenuChoices(true);
      }
      else
        enableMenuChoices(false);
    }
  }

  public void mouseDoubleClickLeft(TelneToIcon icon, Point point) {
    if (lock) {
    }
    else {

      if (s_view.isClientActive())
        openAction();
      else
        signInAction();
    }
  }

  /**
   * With true, the three submenus are rebuilt from the controller first; with false, their old
   * entries stay but are greyed out. Sign In always takes the opposite state to the others.
   */
  public void enableMenuChoices(boolean enable) {

    if (enable) {
      buildIMMenu();
      buildStickyMenu();
      updateStatusMenu();
    }
    jMenuIM.setEnabled(enable);
    jMenuIM.setEnabled(enable);
    jMenuSticky.setEnabled(enable);
    jMenuStatus.setEnabled(enable);
    jItemPrefs.setEnabled(enable);
    jItemOpen.setEnabled(enable);
    jItemSignIn.setEnabled(!enable);
    // Re-applies the look-and-feel to the popup so the changed entries are redrawn.
    jPopupMenu.updateUI();

  }

  /**
   * Returns a new adapter on each call, whose handlers ignore drag and move events.
   */
  public MouseMotionAdapter getMouseMotion() {
    MouseMotionAdapter mma = new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }
      };

    return mma;
  }

  /**
   * Hides and releases the tray image before System.exit ends the JVM with status 0.
   */
  public void exitAction() {
    releaseImage();
    System.exit(0);

  }

  public void releaseImage() {
    telneToIcon.hide();
    TelneToIcon.releaseIcon(telneToIcon.getIconImage());
  }

  /**
   * An iconified login dialog is restored; otherwise it is shown and raised.
   */
  public void signInAction() {
    DialogLogin dlg_login = s_view.getLoginDialog();
    if (dlg_login.getExtendedState() == Frame.ICONIFIED) {
      SSIMUtility.deiconify(dlg_login);
    }
    else {
      dlg_login.setVisible(true);
      dlg_login.show();
      dlg_login.toFront();
    }
  }

  /**
   * Three cases, each ending with the plain icon set. A pending notification whose frame is
   * iconified restores that frame. A pending notification with no frame, or a frame that is not
   * iconified, clears the flag and brings up the main view. With no notification, the main view
   * comes up the same way. For example, after showBalloon with a frame the user then minimizes, a
   * double click restores that frame instead of the main view.
   */
  public void openAction() {
    if (isMsgNotification && in_msgFrame != null && in_msgFrame.getExtendedState() == Frame.ICONIFIED) {
      telneToIcon.setIcon(icon);
      SSIMUtility.deiconify(in_msgFrame);
      in_msgFrame.toFront();
      isMsgNotification = false;
    }
    else if (isMsgNotification) {
      isMsgNotification = false;
      telneToIcon.setIcon(icon);

      // The main view is restored if iconified, shown if hidden, and raised in every case.
      if (s_view.getExtendedState() == Frame.ICONIFIED) {
        SSIMUtility.deiconify(s_view);
      }
      else if (!s_view.isClientShowing()) {
        s_view.setVisible(true);
        s_view.toFront();
      }
      s_view.toFront();
    }
    else {
      telneToIcon.setIcon(icon);
      if (s_view.getExtendedState() == Frame.ICONIFIED) {
        SSIMUtility.deiconify(s_view);
      }
      else if (!s_view.isClientShowing()) {
        s_view.setVisible(true);
        s_view.toFront();
      }
      s_view.toFront();

    }
  }

  public JMenuItem buildExitMenu() {
    JMenuItem m_exit = new JMenuItem("Exit");
    m_exit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exitAction();
      }});

    return m_exit;
  }

  public JMenuItem buildSignInMenu() {
    JMenuItem m_sign = new JMenuItem("Sign In");
    m_sign.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        signInAction();
      }});

    return m_sign;
  }

  public JMenuItem buildOpenMenu() {
    JMenuItem m_open = new JMenuItem("Open");
    m_open.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openAction();
      }});

    return m_open;
  }

  public void buildStickyMenu() {
    jMenuSticky.removeAll();
    this.updateList("STICKY");
  }

  public void buildIMMenu() {
    jMenuIM.removeAll();
    this.updateList("IM");
  }

  /**
   * For IM, each user goes straight into the IM menu in the Hashtable's enumeration order, which
   * follows no set order. Any other type takes the sticky path, where users whose state contains
   * OFF-LINE are greyed out and collected apart from online users.
   */
  private void updateList(String type) {

    this.availMap = s_controller.getAvailableUsers(type);
    Enumeration enumeration = availMap.elements();
    Vector on = new Vector();
    Vector off = new Vector();
    while (enumeration.hasMoreElements()) {
      TreeTableNode mem = (TreeTableNode) enumeration.nextElement();
      ImageIcon new_icon = SSIMUtility.getImage(mem.getState());
      JMenuItem jitem = new JMenuItem(mem.getName(), new_icon);
      String pid = mem.getStamerId();
      String name = mem.getName();
      if (type.equals("IM")) {
        jitem.addActionListener(getIMAction(pid));
        this.jMenuIM.add(jitem);
      }
      else {

        // sendStickyNote is called with an array, so each user is wrapped in a one-element array
        // that its listener captures.
        WatchListEntry[] entry = new WatchListEntry[1];
        entry[0] = new WatchListEntry(pid, name);
        String state = mem.getState();

        jitem.addActionListener(getStickyAction(entry));

        if (state.indexOf("OFF-LINE") != -1) {
          jitem.setForeground(Color.LIGHT_GRAY);
          off.add(jitem);
        }
        else {
          on.add(jitem);
        }
      }

    }
    // Only the literal STICKY type builds the final layout: the Signed Out submenu, a separator,
    // the online users, another separator, then To Myself.
    if (type.equals("STICKY")) {
      Iterator itr_on = on.iterator();
      Iterator itr_off = off.iterator();
      JMenu menu_off = new JMenu("Signed Out");
      while (itr_off.hasNext()) {
        JMenuItem itm = (JMenuItem) itr_off.next();
        menu_off.add(itm);
      }
      this.jMenuSticky.add(menu_off);
      this.jMenuSticky.addSeparator();
      while (itr_on.hasNext()) {
        JMenuItem itm = (JMenuItem) itr_on.next();
        this.jMenuSticky.add(itm);
      }
      WatchListEntry[] entry = new WatchListEntry[1];
      entry[0] = new WatchListEntry(SSIMClientConstants.PREF_USERNAME,
                                    "Myself");

      JMenuItem jitem = new JMenuItem("To Myself");
      jitem.addActionListener(getStickyAction(entry));
      this.jMenuSticky.addSeparator();

      this.jMenuSticky.add(jitem);

    }

  }

  public void updateStatusMenu() {
    this.jMenuStatus.removeAll();
    this.addStatusList(this.jMenuStatus);

  }

  private void addStatusList(JMenu menu) {
    BrowseItemMenu factory = new BrowseItemMenu(s_controller);

    factory.getStatusList(menu);
  }

  /**
   * pid is final so the anonymous listener can capture it; each menu item gets its own listener
   * bound to one user.
   */
  public ActionListener getIMAction(final String pid) {

    ActionListener im = null;
    im = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          s_controller.sendMessageInitFromTray(pid);

        }
      };
    return im;
  }

  public ActionListener getStickyAction(final WatchListEntry[] entry) {
    ActionListener sticky = null;
    sticky = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          s_controller.sendStickyNote(entry);
        }
      };
    return sticky;
  }

  /**
   * Class.getResource resolves a path with no leading slash relative to this class's package.
   */
  public ImageIcon getImageResource(String path) throws NullPointerException {
    Class c = getClass();
    URL url = c.getResource(path);
    ImageIcon icon = new ImageIcon(url);
    return icon;
  }

}
