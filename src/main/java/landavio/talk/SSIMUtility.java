/*
 * Static helpers for the Landavio Talk client that cover look and feel, bundled images and sounds,
 * window placement, platform shell commands and widget construction. init fills the image and
 * sound tables, then passes the skin, font and size read from SSIM_Prefs to setLnF, which stores
 * them in SKIN, FONT and FONTSIZE for the getters. registerClient supplies the logger that setLnF
 * and playSound write errors to, so it has to run before init for failures there to be reported.
 * Images are found by key in image_table, and their files resolve relative to the LandavioTalkEIM
 * class, which is looked up once and cached in landavioTalkEIMClass. The button and checkbox
 * factories build icon keys from a base name plus the common.iconsize suffix.
 */
package landavio.talk;

import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.incors.plaf.alloy.AlloyTheme;
import com.incors.plaf.alloy.themes.acid.AcidTheme;
import com.incors.plaf.alloy.themes.bedouin.BedouinTheme;
import com.incors.plaf.alloy.themes.custom.CustomThemeFactory;
import com.incors.plaf.alloy.themes.glass.GlassTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import landavio.stamr.common.Logger;

public class SSIMUtility {
	/**
	 * Client and logger are set only by registerClient; logger is dereferenced in setLnF and
	 * playSound error paths, so it must be registered first.
	 */
	private static LandavioTalkEIM app;
	private static Logger logger;
	/**
	 * Skin name, font family and font size from the most recent setLnF call. They are assigned
	 * before the look and feel is applied, so the getters report the requested values even if
	 * applying them failed.
	 */
	private static String SKIN;
	private static String FONT;
	private static int FONTSIZE;
	/**
	 * Preferred size given to the image toggle buttons from makeToggleButton.
	 */
	private static Dimension btnSize;
	/**
	 * Created by showSplashScreen; hideSplashScreen dereferences it, so it may only be called
	 * after a show.
	 */
	private static SplashScreen splash;

	/**
	 * Codes returned by getWindowsVersion. OS_OTHER is kept well away from the small Windows
	 * codes.
	 */
	static public int WINDOWS_95 = 0;
	static public int WINDOWS_98 = 1;
	static public int WINDOWS_ME = 2;
	static public int WINDOWS_NT = 3;
	static public int WINDOWS_2000 = 4;
	static public int WINDOWS_XP = 5;
	static public int OS_OTHER = 900;

	/**
	 * sound_table maps a sound name to a resource path string; image_table maps an icon key to a
	 * loaded ImageIcon. Both are filled by init.
	 */
	private static Hashtable sound_table;
	private static Hashtable image_table;

public static void init () {
	// Both tables are built before setLnF, so icon lookups work even when applying the look and
	// feel fails and only logs.
	sound_table = loadSounds();
	image_table = loadImages();

	String skin = SSIM_Prefs.getProperty("user.skin", "glass");
	String font = SSIM_Prefs.getProperty("common.font", "Verdana");
	// Defaults apply when a preference is missing: the glass skin, Verdana, size 12.
	int fontSize = SSIM_Prefs.getPropertyToInt("common.fontsize", 12);

	setLnF(skin, font, fontSize);
}

/**
 * Must precede init, because setLnF's error handlers log through the logger stored here.
 */
public static void registerClient(LandavioTalkEIM this_app, Logger logger) {
	app = this_app;
	SSIMUtility.logger = logger;
}

public static void showSplashScreen() {
	splash = new SplashScreen(3000);

}

public static void hideSplashScreen() {
	splash.dispose();
}

/**
 * Rebuilds the table from scratch on each call and assigns it to the field as well as returning
 * it. Each file is loaded eagerly through getImageResource. Several keys share one file, for
 * example OFF-LINE and PENDING.
 */
public static Hashtable loadImages() {
	image_table = new Hashtable();

	image_table.put("systray", new ImageIcon(getImageResource("images/sys_2000_1.gif")));
	image_table.put("systray_1", new ImageIcon(getImageResource("images/sys_2000_empty.gif")));
	image_table.put("systray_2", new ImageIcon(getImageResource("images/sys_2000_2.gif")));
	image_table.put("systray_3", new ImageIcon(getImageResource("images/sys_2000_3.gif")));
	image_table.put("systray_4", new ImageIcon(getImageResource("images/sys_2000_4.gif")));
	image_table.put("systray_5", new ImageIcon(getImageResource("images/sys_2000_5.gif")));
	image_table.put("taskbar", new ImageIcon(getImageResource("images/taskbar.jpg")));
	image_table.put("info", new ImageIcon(getImageResource("images/info.gif")));
	image_table.put("help", new ImageIcon(getImageResource("images/helpbutton.gif")));
	image_table.put("error", new ImageIcon(getImageResource("images/error.gif")));

	// Keys ending in _SM match the default common.iconsize suffix that makeIconButton and
	// makeCheckBox append to a base key such as im, sticky or mute_on.
	image_table.put("im", new ImageIcon(getImageResource("images/im_up.gif")));
	image_table.put("im_SM", new ImageIcon(getImageResource("images/im_SM.gif")));
	image_table.put("im_off", new ImageIcon(getImageResource("images/im_dn.gif")));
	image_table.put("im_off_SM", new ImageIcon(getImageResource("images/im_dn_SM.gif")));
	image_table.put("sticky", new ImageIcon(getImageResource("images/sticky_up.gif")));
	image_table.put("sticky_SM", new ImageIcon(getImageResource("images/sticky_SM.gif")));
	image_table.put("sticky_off", new ImageIcon(getImageResource("images/sticky_dn.gif")));
	image_table.put("sticky_off_SM", new ImageIcon(getImageResource("images/sticky_dn_SM.gif")));
	image_table.put("invite", new ImageIcon(getImageResource("images/add.gif")));
	image_table.put("invite_SM", new ImageIcon(getImageResource("images/invite_SM.gif")));
	image_table.put("block_on", new ImageIcon(getImageResource("images/block_dn.gif")));
	image_table.put("block_on_SM", new ImageIcon(getImageResource("images/block_on_SM.gif")));
	image_table.put("block_off", new ImageIcon(getImageResource("images/block_up.gif")));
	image_table.put("block_off_SM", new ImageIcon(getImageResource("images/block_off_SM.gif")));
	image_table.put("mute_on", new ImageIcon(getImageResource("images/mute_dn.gif")));
	image_table.put("mute_on_SM", new ImageIcon(getImageResource("images/mute_on_SM.gif")));
	image_table.put("mute_off", new ImageIcon(getImageResource("images/mute_up.gif")));
	image_table.put("mute_off_SM", new ImageIcon(getImageResource("images/mute_off_SM.gif")));
	image_table.put("move", new ImageIcon(getImageResource("images/move_contact.gif")));
	image_table.put("copy", new ImageIcon(getImageResource("images/copy.gif")));
	image_table.put("remove", new ImageIcon(getImageResource("images/remove.gif")));
	image_table.put("remove_all", new ImageIcon(getImageResource("images/remove_all.gif")));
	image_table.put("add_group", new ImageIcon(getImageResource("images/add_group.gif")));
	image_table.put("ungroup", new ImageIcon(getImageResource("images/ungroup.gif")));
	image_table.put("sticky_corner", new ImageIcon(getImageResource("images/stickie_corner.jpg")));
	image_table.put("background", new ImageIcon(getImageResource("images/back.jpg")));
	image_table.put("about", new ImageIcon(getImageResource("images/about.jpg")));
	image_table.put("LOGO", new ImageIcon(getImageResource("images/LandavioLogo.gif")));
	image_table.put("login", new ImageIcon(getImageResource("images/login.jpg")));
	image_table.put("sign-out", new ImageIcon(getImageResource("images/sign-out.jpg")));
	image_table.put("title", new ImageIcon(getImageResource("images/app_icon_16x16.gif")));
	image_table.put("notifyOn", new ImageIcon(getImageResource("images/offline_mon.gif")));
	image_table.put("ACTIVE", new ImageIcon(getImageResource("images/4.gif")));
	image_table.put("ACTIVE-DND", new ImageIcon(getImageResource("images/4_block.gif")));
	image_table.put("OFF-LINE", new ImageIcon(getImageResource("images/2.gif")));
	image_table.put("PENDING", new ImageIcon(getImageResource("images/2.gif")));
	// Hashtable.put replaces an existing mapping, so after this line the remove key holds 1.jpg
	// and no longer holds remove.gif.
	image_table.put("remove", new ImageIcon(getImageResource("images/1.jpg")));
	image_table.put("IDLE", new ImageIcon(getImageResource("images/5.gif")));
	image_table.put("IDLE-DND", new ImageIcon(getImageResource("images/5_block.gif")));
	image_table.put("group", new ImageIcon(getImageResource("images/group.gif")));
		image_table.put("group_big", new ImageIcon(getImageResource("images/group_big.gif")));
	image_table.put("group_expanded", new ImageIcon(getImageResource("images/groupExpanded.gif")));
	image_table.put("group_closed", new ImageIcon(getImageResource("images/groupClosed.gif")));
	image_table.put("lock", new ImageIcon(getImageResource("images/auth_on_final.gif")));
	image_table.put("splash", new ImageIcon(getImageResource("images/im_splalsh.jpg")));
	image_table.put("ls_hide", new ImageIcon(getImageResource("images/arrow_up.gif")));
	image_table.put("ls_show", new ImageIcon(getImageResource("images/arrow_dn.gif")));
	return image_table;
}

/**
 * Resolves a path through Class.getResource on LandavioTalkEIM. A path with no leading slash is
 * relative to that class's package, so images/info.gif means landavio/talk/images/info.gif. A
 * missing resource gives null, and loadImages hands that straight to ImageIcon.
 */
private static URL getImageResource(String path) throws NullPointerException {
	URL url;
	// The class is looked up by name on the first use and cached in landavioTalkEIMClass for later
	// calls.
	url = (landavioTalkEIMClass == null
	       ? (landavioTalkEIMClass = classForName("landavio.talk.LandavioTalkEIM"))
	       : landavioTalkEIMClass).getResource(path);
	return url;
}

/**
 * Returns null for a null key or an unknown key, so callers get a component without an icon
 * instead of an exception. It relies on image_table having been filled by init.
 */
public static ImageIcon getImage(String str) {
	if (str == null) {
		return null;
	}
	if (image_table.containsKey(str)) {
		return (ImageIcon) image_table.get(str);
	}

	return null;
}



/**
 * Like getImageResource, but it checks for a missing resource and returns null instead of building
 * an icon from a null URL.
 */
private static ImageIcon createImageIcon(String path) {
	java.net.URL imgURL;
	imgURL = (landavioTalkEIMClass == null
	          ? (landavioTalkEIMClass = classForName("landavio.talk.LandavioTalkEIM"))
	          : landavioTalkEIMClass).getResource(path);
	if (imgURL != null) {
		ImageIcon icon = new ImageIcon(imgURL);
		return icon;
	} else {
		return null;
	}
}

/**
 * Applies one of the skins os, acid, flat, glass or custom. os switches to the platform look and
 * feel and skips the decorated-frame settings. Any other name, or a custom skin with a bad colour
 * entry, leaves theme null and gives the default Alloy look and feel. Failures from UIManager are
 * logged and are not thrown.
 */
protected static void setLnF(String skin, String font, int font_size) {
	AlloyTheme theme = null;
	try {

		AlloyLookAndFeel.setProperty("alloy.licenseCode", "ALLOY_LICENSE_CODE_PLACEHOLDER");
		SKIN = skin;
		FONT = font;
		FONTSIZE = font_size;
		FontTheme imFontTheme = new FontTheme(FONT, "Verdana", FONTSIZE);
		LookAndFeel alloyLnF;
		if (SKIN.equalsIgnoreCase("os")) {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} else {

			if (SKIN.equalsIgnoreCase("acid")) {
				theme = new AcidTheme(imFontTheme);
			} else if (SKIN.equalsIgnoreCase("flat")) {
				theme = new BedouinTheme(imFontTheme);
			} else if (SKIN.equalsIgnoreCase("glass")) {
				theme = new GlassTheme(imFontTheme);
			} else if (SKIN.equalsIgnoreCase("custom")) {
				// Custom colours come from the customskin preferences node as "r,g,b" strings,
				// with built-in defaults for each role.
				Preferences custom = SSIM_Prefs.m_prefs.node("customskin");
				String prim = custom.get("primary", "153,204,255");
				String sec = custom.get("secondary", "153,204,255");
				String desk = custom.get("desktop", "96,170,231");
				String sel = custom.get("selection", "112, 142, 148");
				String roll = custom.get("rollover", "182, 204, 216");
				String high = custom.get("highlight", "180, 208, 213");
				Color primary = getCustomColor(prim);
				Color secondary = getCustomColor(sec);
				Color desktop = getCustomColor(desk);
				Color selection = getCustomColor(sel);
				Color rollover = getCustomColor(roll);
				Color highlight = getCustomColor(high);

				// A null from getCustomColor, which means an entry without exactly three parts,
				// makes the whole custom theme fall back to the default.
				if (primary == null || secondary == null || desktop == null || selection == null || rollover == null || highlight == null) {
					theme = null;
				} else {
					theme = CustomThemeFactory.createTheme(primary, secondary, desktop, selection, rollover, highlight);
				}
			}

			if (theme == null) {
				alloyLnF = new AlloyLookAndFeel();
			} else {
				alloyLnF = new AlloyLookAndFeel(theme);
			}

			UIManager.setLookAndFeel(alloyLnF);
			// Makes frames and dialogs created after this call use look-and-feel window
			// decorations. Windows that already exist keep their native decorations.
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);

		}
	} catch (UnsupportedLookAndFeelException ex) {
		logger.log(Logger.ERROR, "Error in Main: " + ex);
	} catch (ClassNotFoundException ex) {
		logger.log(Logger.ERROR, "Error in Main: " + ex);
	} catch (InstantiationException ex) {
		logger.log(Logger.ERROR, "Error in Main: " + ex);
	} catch (IllegalAccessException ex) {
		logger.log(Logger.ERROR, "Error in Main: " + ex);
	}
}

/**
 * Instance method that simply reports UIManager's current look and feel.
 */
public LookAndFeel getLookandFeel() {
	LookAndFeel lnf = UIManager.getLookAndFeel();
	return lnf;
}

/**
 * Parses "r,g,b" with optional spaces, for example "112, 142, 148" gives Color(112,142,148). A
 * string with any other number of parts gives null. A non-numeric part throws
 * NumberFormatException, which none of setLnF's catch blocks handle.
 */
static Color getCustomColor(String rgb) {
	String[] rgbs = rgb.split(",");
	Color c;
	if (rgbs.length == 3) {
		int r = Integer.parseInt(rgbs[0].trim());
		int g = Integer.parseInt(rgbs[1].trim());
		int b = Integer.parseInt(rgbs[2].trim());
		c = new Color(r, g, b);
	} else {
		c = null;
	}
	return c;
}

/**
 * Centres a window from its current size, so it has to be sized or packed first. For example, a
 * 400x300 frame on a 1280x1024 screen is placed at (440,362). A window larger than the screen gets
 * negative coordinates.
 */
public static void centerWindow(JFrame frm) {
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	int w = frm.getSize().width;
	int h = frm.getSize().height;
	int x = (dim.width - w) / 2;
	int y = (dim.height - h) / 2;
	frm.setLocation(x, y);
}

/**
 * Same arithmetic as the JFrame overload. showNonModalDialog calls pack before this so the size is
 * known.
 */
public static void centerWindow(JDialog dlg) {
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	int w = dlg.getSize().width;
	int h = dlg.getSize().height;
	int x = (dim.width - w) / 2;
	int y = (dim.height - h) / 2;
	dlg.setLocation(x, y);
}

/**
 * Takes the position as fractions of the usable screen area, written "fxXfy", for example
 * "0.25x0.1". Clamping uses the size reported by SSIMView, not jframe's own size. With a 1280-wide
 * area, 0.9 gives x=1152, and with a 400-wide frame that overflows to 1552, so x is pulled back to
 * 880.
 */
public static void setWindowLocation(JFrame jframe, String distance_from_xy) {
	// A string without an x separator has only one part, and x_y[1] then throws
	// ArrayIndexOutOfBoundsException.
	String[] x_y = distance_from_xy.split("x");

	float percentX = Float.parseFloat(x_y[0]);
	float percentY = Float.parseFloat(x_y[1]);

	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	Rectangle bounds = env.getMaximumWindowBounds();
	int screenWidth = bounds.width;
	int screenHeight = bounds.height;
	double xDouble = (double) screenWidth * percentX;
	double yDouble = (double) screenHeight * percentY;
	int x = (int) xDouble;
	int y = (int) yDouble;
	int fullWidth = SSIMView.getFrameWidth() + x;
	int fullHeight = SSIMView.getFrameHeight() + y;
	int width = SSIMView.getFrameWidth();
	int height = SSIMView.getFrameHeight();

	if (fullWidth > screenWidth) {
		x = screenWidth - width;
	}
	if (x < 0) {
		x = 0;
	}
	if (y < 0) {
		y = 0;
	}
	if (fullHeight > screenHeight) {
		y = screenHeight - height;
	}
	jframe.setLocation(x, y);
}

/**
 * The inverse of setWindowLocation: returns the frame's x or y as a fraction of the usable screen
 * area, as a string. Any argument other than "x" returns the y fraction.
 */
public static String getLocationPercentage(JFrame frame, String x_or_y) {
	GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	Rectangle bounds = env.getMaximumWindowBounds();
	int x = bounds.width;
	int y = bounds.height;
	float finalx = ((float) (frame.getX()) / x);
	float finaly = ((float) (frame.getY()) / y);

	if (x_or_y.equals("x")) {
		return String.valueOf(finalx);
	} else {
		return String.valueOf(finaly);
	}
}

/**
 * Opens the URL with the Windows start command. Windows 9x and Me get a bare start with no
 * escaping; newer Windows goes through cmd /c with cmd metacharacters escaped. On other systems
 * nothing is launched and the method returns normally.
 */
public static void displayURL(String url) throws IOException {
	String cmd = null;

	try {
		String os = System.getProperty("os.name");

		if (os != null && os.startsWith("Windows")) {
			if (os.startsWith("Windows 9") || os.startsWith("Windows Me")) {
				cmd = "start " + url;
			} else {
				cmd = "cmd /c start " + escapeForCmd(url);
			}
			Runtime.getRuntime().exec(cmd);
		}
	} catch (IOException ex) {
		System.err.println("Could not invoke browser, command = " + cmd);
		throw ex;
	}
}

/**
 * Imports preferences from the config.xml resource next to LandavioTalkEIM into the Java
 * Preferences store. Returns true on success and false on any I/O or format error. The finally
 * block closes the stream on every path.
 */
static boolean importPrefs() {
	InputStream is = null;

	try {
		File prefDir = new File(".");

		is = new BufferedInputStream((landavioTalkEIMClass == null
		                              ? (landavioTalkEIMClass = classForName("landavio.talk.LandavioTalkEIM"))
		                              : landavioTalkEIMClass).getResourceAsStream("config.xml"));
		Preferences.importPreferences(is);
		return true;
	} catch (FileNotFoundException e) {
		return false;
	} catch (InvalidPreferencesFormatException e) {
		return false;
	} catch (IOException e) {
		return false;
	} finally {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

}

/**
 * Sounds play only when user.mute is false or override is true. Because the mute default is true,
 * nothing plays until that preference is set. Any exception, including an unknown sound name, is
 * logged by name and not thrown.
 */
public static void playSound(String sound, boolean override) {

	try {
		boolean ismute = SSIM_Prefs.getPropertyToBool("user.mute", true);
		if (ismute && !override) {
			return;
		} else {
			SoundPlayer.getInstance().play(getSound(sound));
		}
	} catch (Exception ex) {
		logger.log(Logger.ERROR, "Error playing sound: " + sound);
	}
}

/**
 * Maps sound names to resource paths. Like loadImages, it rebuilds and assigns the field on each
 * call.
 */
public static Hashtable loadSounds() {
	sound_table = new Hashtable();
	sound_table.put("allow", "sounds/accept9_mon.wav");
	sound_table.put("active", "sounds/active_final_mon.wav");
	return sound_table;
}

/**
 * Returns null when the name has no entry. playSound passes that null on to the player.
 */
public static String getSound(String sound) {
	String soundfile = null;
	Object snd = sound_table.get(sound);
	if (snd != null) {
		soundfile = (String) snd;
	}
	return soundfile;
}

/**
 * Shows the option pane in a non-modal dialog. When the first option is chosen
 * the dialog is closed; if closeParentOnExit is set, the parent is closed too:
 * isMainApp exits the application, otherwise the parent frame is disposed.
 */
public static void showNonModalDialog(final JFrame app, final JOptionPane optionPane, String title,
                                      final boolean closeParentOnExit, final boolean isMainApp) {
	// The third argument false makes the dialog non-modal, so the call returns right after showing
	// it and the choice is handled by the listener below.
	final JDialog dialog = new JDialog(app, title, false);
	optionPane.addPropertyChangeListener(new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			String prop = e.getPropertyName();

			// Reacts only to value changes from this pane while the dialog is shown, and only to
			// Integer values. That ignores the initial uninitialized value and any non-Integer
			// option objects.
			if (dialog.isVisible()
			    && (e.getSource() == optionPane)
			    && JOptionPane.VALUE_PROPERTY.equals(prop)
			    && optionPane.getValue() instanceof Integer) {

				int value = ((Integer) optionPane.getValue()).intValue();
				// 0 is the first option (YES_OPTION and OK_OPTION both equal 0). Any other choice
				// leaves the dialog open.
				if (value == 0) {
					dialog.dispose();
					if (closeParentOnExit) {
						if (isMainApp) {
							System.exit(0);
						} else {
							app.dispose();
						}
					}
				}
			}
		}
	});
	dialog.setContentPane(optionPane);
	dialog.pack();
	centerWindow(dialog);
	dialog.setVisible(true);

	// Raising the parent first and then the dialog leaves the dialog on top.
	app.toFront();
	dialog.toFront();
}

public static String getFont() {
	return FONT;
}

public static int getFontSize() {
	return FONTSIZE;
}

public static String getSkin() {
	return SKIN;
}

public static void ShowFonts() {
	GraphicsEnvironment ge =
	        GraphicsEnvironment.getLocalGraphicsEnvironment();
	String[] names = ge.getAvailableFontFamilyNames();
	for (int i = 0; i < names.length; i++) {

	}
}

//  SSIM Utility functions used for email and platform specifics
protected static void sendEmail(String to, String subject) {
	// Windows 98 is matched by exact name and gets an unescaped, quoted mailto with no subject.
	// Every other system goes through cmd.exe, with both fields escaped.
	String osVersion = System.getProperty("os.name");
	try {

		if (osVersion.equals("Windows 98")) {
			Runtime.getRuntime().exec(
			        "start mailto:\"" + to + "\"");
		} else {
			Runtime.getRuntime().exec(
			        "cmd.exe /c start mailto:" + escapeForCmd(to) + "?subject=" + escapeForCmd(subject));
		}
	} catch (IOException err) {
//do nothing
	}
}

/**
 * Escapes for cmd.exe by putting a caret before each of & | < > ^ ( ) and the double quote, so
 * "a&b" becomes "a^&b". A percent sign followed by an ordinary character gets a caret after it, so
 * "50%off" becomes "50%^off". A trailing percent is left as it is, and null is returned unchanged.
 */
private static String escapeForCmd(String s) {
	if (s == null) {
		return s;
	}
	String special = "&|<>^()\"";
	StringBuffer sb = new StringBuffer(s.length() * 2);
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		if (special.indexOf(c) != -1) {
			sb.append('^');
		}
		sb.append(c);
		if (c == '%' && i + 1 < s.length() && special.indexOf(s.charAt(i + 1)) == -1) {
			sb.append('^');
		}
	}
	return sb.toString();
}

/**
 * Case-insensitive substring test on os.name.
 */
public static boolean isWindows() {
	String osVersion = System.getProperty("os.name");
	return (osVersion.toLowerCase().indexOf("windows") != -1);
}

/**
 * Checks run in this order and the first substring found in the lowercased os.name wins.
 * Non-Windows systems return OS_OTHER immediately.
 */
public static int getWindowsVersion() {
	int mask = 0;
	if (isWindows()) {
		if (isVersionCheck("95")) {
			mask = WINDOWS_95;
		} else if (isVersionCheck("98")) {
			mask = WINDOWS_98;
		} else if (isVersionCheck("me")) {
			mask = WINDOWS_ME;
		} else if (isVersionCheck("nt")) {
			mask = WINDOWS_NT;
		} else if (isVersionCheck("2000")) {
			mask = WINDOWS_2000;
		} else if (isVersionCheck("xp")) {
			mask = WINDOWS_XP;
		} else {
			mask = OS_OTHER;
		}
	} else {
		return OS_OTHER;
	}

	return mask;
}

private static boolean isVersionCheck(String version) {
	String os = System.getProperty("os.name").toLowerCase();
	return (os.indexOf(version) != -1);
}

/**
 * Returns the whole duration in one unit, not a remainder: 0 gives days, 1 hours, 2 minutes and 3
 * seconds. Any other format gives 0. For example, 90,061,000 ms with format 2 gives 1501.
 */
public static long timeInMillToFormat(long timeInMill, int format) {
	long t = 0L;
	long seconds, minutes, hours, days;

	seconds = timeInMill / 1000;
	minutes = seconds / 60;
	hours = minutes / 60;
	days = hours / 24;

	switch (format) {
	case 0:
		t = days;
		break;
	case 1:
		t = hours;
		break;
	case 2:
		t = minutes;
		break;
	case 3:
		t = seconds;
		break;
	default:
		break;
	}

	return t;
}

/**
 * Splits milliseconds into hours and minutes, with days folded into hours. 90,061,000 ms is 90061
 * s: 1 day, 1 hour, 1 minute and 1 s, so hours becomes 25. Style 0 then gives "25:01", and any
 * other style gives "25h 1m" (just "1m" when hours is 0). Leftover seconds do not appear in either
 * form.
 */
public static String formatTime(long t, int style) {

	long timeInSeconds = t / 1000;
	long days;
	long hours;
	long minutes;
	long seconds;

	days = timeInSeconds / (long) 86400;
	timeInSeconds -= days * 86400;
	hours = timeInSeconds / (long) 3600;
	timeInSeconds -= hours * 3600;
	hours += days * 24;
	minutes = timeInSeconds / (long) 60;
	timeInSeconds -= minutes * 60;
	seconds = timeInSeconds;

	String h, m;
	String time;
	if (hours == 1) {
		h = "h";
	} else {
		h = "h";
	}
	m = "m";
	if (style == 0) { // hh:mm

		// Minutes below 10 are padded with a leading zero so the hh:mm form always shows two
		// minute digits.
		if (minutes == 0 || minutes == 0 || minutes == 1 || minutes == 2 || minutes == 3 || minutes == 4 || minutes == 5 || minutes == 6 || minutes == 7 || minutes == 8 || minutes == 9) {
			time = new String(Long.toString(hours) + ":0" + Long.toString(minutes));
		} else {
			time = new String(Long.toString(hours) + ":" + Long.toString(minutes));
		}
	} else { // xh ym
		if (hours == 0) {
			time = new String(Long.toString(minutes) + m);
		} else {
			time = new String(Long.toString(hours) + h + " " + Long.toString(minutes) + m);
		}
	}
	return time;
}

public static JButton makeIconButton(String name, String iconName, String tip, char m, ActionListener action) {
	// Convenience overload for non-menu buttons, which look up iconName exactly as given.
	return makeIconButton(false, name, iconName, tip, m, action);
}

public static JButton makeIconButton(boolean isMenuIcon, String name, String iconName, String tip, char m, ActionListener action) {

	String icon_nm = iconName;
	// Menu icons get the size suffix appended, so with the default "_SM" the key im becomes im_SM.
	// A key with no image yields a button with a null icon.
	String sz = SSIM_Prefs.getProperty("common.iconsize", "_SM");
	boolean showText = SSIM_Prefs.getPropertyToBool("common.showicontext", true);
	if (isMenuIcon) {
		icon_nm = icon_nm + sz;
	}
	ImageIcon ii = getImage(icon_nm);

	JButton button;
	// When common.showicontext is false, the name is dropped and the button shows only the icon.
	if (showText) {
		button = new JButton(name, ii);
	} else {
		button = new JButton(ii);
	}
	button.addActionListener(action);
	Font newFont = button.getFont().deriveFont(11.0F);
	button.setFont(newFont);
	button.setContentAreaFilled(true);
	button.setBorder(null);
	button.setMargin(new Insets(2, 2, 2, 2));
	button.setMnemonic(m);
	button.setToolTipText(tip);
	button.setIconTextGap(0);
	button.setHorizontalTextPosition(SwingConstants.CENTER);
	button.setVerticalTextPosition(SwingConstants.BOTTOM);
	button.setRolloverEnabled(false);
	button.setBorderPainted(false);

	return button;
}

/**
 * The action writes the source's selected state to the given preference. The event source must be
 * a JRadioButton or a JCheckBox; any other source causes a ClassCastException at the cast.
 */
public static Action getCheckBoxAction(String lbl, final String Preference) {
	Action action = new AbstractAction(lbl) {
		public void actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			boolean isSel = false;
			if (source instanceof JRadioButton) {
				JRadioButton rb = (JRadioButton) source;
				isSel = rb.isSelected();
			} else {
				JCheckBox cb = (JCheckBox) source;
				isSel = cb.isSelected();
			}

			SSIM_Prefs.setPrefsProperty(Preference, isSel);

		}
	};
	return action;
}

/**
 * Pressing Enter while the button has focus calls doClick, which fires the same action listeners
 * as a mouse click.
 */
public static void addEnterKeyListener(final JButton button) {
	button.addKeyListener(new KeyAdapter() {

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				button.doClick();
			}
		}
	});
}

/**
 * Plain text checkbox with an 11-point font and no margin. The image variant below builds on it.
 */
public static JCheckBox makeCheckBox(String name, String tip, ItemListener action) {
	JCheckBox box = new JCheckBox(name);
	box.setRolloverEnabled(true);
	Font newFont = box.getFont().deriveFont(11.0F);
	box.setToolTipText(tip);
	box.setFont(newFont);
	box.setMargin(new Insets(0, 0, 0, 0));
	box.addItemListener(action);

	return box;

}

/**
 * Creates a JCheckBox that shows the up and down images for the configured icon size.
 */
public static JCheckBox makeCheckBox(String name, String tip, String upImage,
                                     String downImage, char m,
                                     ItemListener action) {
	// Both image keys always get the size suffix, so upImage mute_on becomes mute_on_SM by
	// default. When icon text is turned off, the label is blanked before the base box is built.
	String size = SSIM_Prefs.getProperty("common.iconsize", "_SM");
	boolean showText = SSIM_Prefs.getPropertyToBool("common.showicontext", true);
	if (!showText) {
		name = "";
	}

	JCheckBox box = makeCheckBox(name, tip, action);

	ImageIcon upIcon = getImage(upImage + size);
	box.setMnemonic(m);
	box.setIcon(upIcon);
	box.setSelectedIcon(getImage(downImage + size));
	box.setHorizontalTextPosition(SwingConstants.CENTER);
	box.setVerticalTextPosition(SwingConstants.BOTTOM);
	box.setHorizontalAlignment(SwingConstants.CENTER);
	box.setBorderPainted(true);
	box.setIconTextGap(0);
	box.setContentAreaFilled(false);

	return box;
}

/**
 * Creates a JToggleButton.
 */
public static JToggleButton makeToggleButton(String name, String tip, ItemListener action) {
	JToggleButton box = new JToggleButton(name);
	box.setRolloverEnabled(true);
	Font newFont = box.getFont().deriveFont(11.0F);
	box.setToolTipText(tip);
	box.setFont(newFont);
	box.addItemListener(action);

	return box;

}

/**
 * Creates a JToggleButton with up and down images.
 */
public static JToggleButton makeToggleButton(
        String name, String tip, String upImage, String downImage, char m,
        ItemListener action) {

	// Unlike the checkbox variant, image names are looked up exactly as given, with no size
	// suffix.
	JToggleButton box = makeToggleButton(name, tip, action);

	ImageIcon upIcon = getImage(upImage);
	box.setMnemonic(m);
	box.setIcon(upIcon);
	box.setPreferredSize(btnSize);
	box.setSelectedIcon(getImage(downImage));
	box.setHorizontalTextPosition(SwingConstants.CENTER);
	box.setVerticalTextPosition(SwingConstants.BOTTOM);
	box.setHorizontalAlignment(SwingConstants.CENTER);
	box.setBorderPainted(true);
	box.setIconTextGap(0);
	box.setContentAreaFilled(false);

	return box;
}

// Builds the tool tip text for a contact from its name and presence state
public static String createToolTip(TreeTableNode n) {
	// getState is dereferenced directly, so the node's state must not be null.
	String nm = n.getName();
	String st = "";
	String state = n.getState();

	// Known states get display capitals; any other state string is shown unchanged.
	if (state.equalsIgnoreCase("active")) {
		st = "Active";
	} else if (state.equalsIgnoreCase("off-line")) {
		st = "Off-Line";
	} else if (state.equalsIgnoreCase("idle")) {
		st = "Idle";
	} else {
		st = state;
	}

	String tooltip = null;
	// Do-not-disturb, timed-out and pending states replace the state text with their own message.
	// Every other state gives the name and state text separated by <br>.
	if (state.equalsIgnoreCase("active-dnd") || state.equalsIgnoreCase("idle-dnd")) {
		tooltip = nm + "<br> Blocking Messages ";
	} else if (state.equalsIgnoreCase("timed-out")) {
		tooltip = nm + "'s security verification has expired";
	} else if (state.equalsIgnoreCase("PENDING")) {
		tooltip = nm + ": Pending Approval.";
	} else {
		tooltip = nm + "<br>" + st;
	}
	return tooltip;
}

/**
 * Negative insets and a negative icon-text gap pull the icon left and closer to its label.
 */
public static void adjustMenuItemIcon(JMenuItem menu) {
	menu.setMargin(new Insets(-2, -18, -2, 2));
	menu.setIconTextGap(-8);
}

public static void adjustMenuItemMargin(JMenuItem menu) {
	menu.setMargin(new Insets(2, 9, 2, 2));
}

/**
 * Indents the label by wrapping it in an HTML table with a 6-pixel empty cell. It reads the
 * current text, so calling it a second time wraps the earlier HTML again.
 */
public static void adjustCheckBoxMenuItemMargin(JCheckBoxMenuItem checkbox) {
	String label = "<html><table cellpadding=0>"
	               + "<tr>"
	               + "<td width=6>"
	               + "<td>"
	               + checkbox.getText() + "</td>"
	               + "</tr>"
	               + "</table></html>";
	checkbox.setText(label);
}

/**
 * Iconifies the window.
 */
public static void iconify(Frame frame) {
	int state = frame.getExtendedState();
	// Bitwise updates keep the other state bits, so a maximized frame stays maximized while
	// iconified.
	state |= Frame.ICONIFIED;
	frame.setExtendedState(state);
}

/**
 * Deiconifies the window.
 */
public static void deiconify(Frame frame) {
	int state = frame.getExtendedState();
	// Clears only the ICONIFIED bit: a state of 7 (MAXIMIZED_BOTH 6 plus ICONIFIED 1) becomes 6.
	state &= ~Frame.ICONIFIED;
	frame.setExtendedState(state);
}

/**
 * Un-maximizes the window.
 */
public static void minimize(Frame frame) {
	int state = frame.getExtendedState();
	// Clears both maximize bits, which restores normal size without iconifying.
	state &= ~Frame.MAXIMIZED_BOTH;
	frame.setExtendedState(state);
}

/**
 * Maximizes the window.
 */
public static void maximize(Frame frame) {
	int state = frame.getExtendedState();
	state |= Frame.MAXIMIZED_BOTH;
	frame.setExtendedState(state);
}

/**
 * Cache for the LandavioTalkEIM class, filled on first use by the resource lookups above.
 */
static Class landavioTalkEIMClass;

/**
 * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as its
 * cause. That lets callers use it inside the caching ternary expressions without a try block.
 */
static Class classForName(String className) {
	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	}
}

}
