/*
 * Builds the main contact-list window and keeps it in step with the user's choices. The window has
 * a toolbar, a scrollable tree table of contacts and groups, a south strip with a short-lived
 * events label and a session-timeout button, and a menu bar. The Contacts and View menus are
 * rebuilt from the current tree selection whenever their state changes. Calls must run in this
 * order: the constructor, then init(controller), then createTreeTable, then paintGUI or createGUI,
 * because createGUI reads the tree table built from the stored controller. Window geometry, column
 * widths and visibility, view modes and mute or notify choices are read from and written back to
 * SSIM_Prefs.
 */
package landavio.talk;

import TelneTo.TelneToLibraryLoadFailedException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import landavio.chat.WatchListEntry;
import landavio.xml.XMLElement;

/**
 * Main UI for LandavioTalkEIM
 */
@SuppressWarnings("serial")
public class SSIMView extends JFrame {
	private JPanel	      pnlMenuBar;
	private JPanel	      pnlSouthContainer;
	private JPanel	      pnlMyState;
	/** Panel holding the tree table */
	private JPanel	      pnlTree;
	/** South panel with the events label and the timeout button */
	private JPanel	      southPane;
	
	/** Scroll pane for the tree table */
	private JScrollPane	scrollPaneTreeTable;

	private JButton	    btnMyStatus;
	private JButton	    btnOptions;
	private JButton	    btnSticky;
	private JCheckBox	  mute;
	private JCheckBox	  block;
	private JButton	    im;
	private JButton	    btn_invite;
	private JLabel	    eventsLabel;
	private JLabel	    eventsImageLabel;
	private JButton	    timeoutButton;

	// needs to be here in case "View Time Column" is removed, then added, it
	// will kept its position
	/** Status column of watch list */
	private TableColumn	c2;
	/** Time column of watch list */
	private TableColumn	c1;

	/** Whether the "View Off-Line Contacts" is enabled */
	private boolean	    viewUnavailableUsers;
	/**
	 * Set true by paintGUI once the GUI is built and back to false by cleanUp; isClientActive()
	 * exposes it.
	 */
	private boolean	    isClientActive;
	/**
	 * Starts null; only getDialogPending and setDialogPending read or write it, so it holds
	 * whatever dialog a caller registered last.
	 */
	private DialogPendingApprovals	pendingDialog;

	/**
	 * Created at the end of init, then replaced by openReAuthenticateDialog whenever no login
	 * dialog is showing; getLoginDialog returns the current instance.
	 */
	public DialogLogin	DIALOG_LOGIN;

	private Dimension	  szOptions;

	private Dimension	  szStatus;

	private Dimension	  szRoster;

	/**
	 * Static, so every SSIMView shares one frame size; loadOptions fills these and createGUI
	 * applies them with setSize.
	 */
	private static int	frameWidth;
	private static int	frameHeight;

	/**
	 * Preferred widths for tree-table columns 0 and 1, applied in createTreeTable and refreshed
	 * from the live widths in refreshTree before each rebuild.
	 */
	private int	        NAME_COLUMN_W;

	private int	        TIME_COLUMN_W;

	private Point	      LOCATION;

	/** Window title */
	private String	      strTitle;

	/**
	 * Holds the menu bar that createGUI installs on the frame; the inner TopMenuBar adds the four
	 * menus directly to this field.
	 */
	private TopMenuBar	  jMenuTopBar;
	/**
	 * The Me, Contacts, View and Help menus, created in createMenuBar. toggleChoices and
	 * updateMeMenuItems reach Me items by index, so those indices depend on the add order in
	 * createMeMenuItems.
	 */
	private JMenu	      jMenuM;
	private JMenu	      jMenuC;
	private JMenu	      jMenuS;
	private JMenu	      jMenuH;

	private ActionListener	mbListener;
	private JMenuItem     jMenuHelpAbout;

	private JToolBar	      toolBar;
	private BrowseItemMenu	popup;

	/**
	 * Tray handle, non-null only when loadTelneTo built it on Windows without a library load
	 * failure; isTelnetoLoaded and isNotifySysTray test it.
	 */
	private SSIMJTray	    m_telneto;

	/**
	 * Created on first use and then only shown and brought to front, never rebuilt.
	 */
	private JDialog	      m_aboutDialog;

	/**
	 * Cached dialogs: a menu action brings a cached one to front while it is showing and builds a
	 * new one otherwise.
	 */
	private JFrame	      m_preferencesDialog;

	private JFrame	      m_advDialog;

	private JDialog	      m_inviteDialog;

	private JFrame	      m_manageInv;

	/**
	 * Replaced wholesale by createTreeTable, which refreshTree calls, so keep no long-lived
	 * references to an old instance.
	 */
	protected DnDJTreeTable	treeTable;

	/**
	 * Repeating one-minute timer from startTimer; cleanUp stops it.
	 */
	private Timer	        timer;

    /**
     * Static, so every view shares the Talk and controller last given to a constructor or to init.
     */
    private static Talk s_talk;

    private static SSIMController s_controller;

	/**
	 * Static one-shot timer that blanks the events label; setStatePaneText stops the previous one
	 * before starting a new one.
	 */
	private static Timer	eventsLabelTimer;

	/**
	 * SSIMView Constructor
	 */
	public SSIMView(Talk talk) throws HeadlessException {
		super();
    // The Talk object is stored before init, because createSouthPane, called from init, reads the
    // session time from it.
    s_talk = talk;
		isClientActive = false;
		// An unset preference shows off-line contacts by default.
		boolean off = SSIM_Prefs.getPropertyToBool("user.view_offline", true);
		viewUnavailableUsers = off;
		pendingDialog = null;
		// register the window event mask
		super.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	public void init(SSIMController controller) {
		// The controller must be stored before loadTelneTo, which builds the tray from it, and
		// before the rest of setup, whose listeners call it.
		s_controller = controller;
		loadTelneTo();
		szOptions = new Dimension(80, 30);
		szStatus = new Dimension(80, 30);
		szRoster = new Dimension(109, 200);
		strTitle = new String();

		pnlMenuBar = new JPanel(new BorderLayout());
		pnlTree = new JPanel(new GridBagLayout());

		southPane = createSouthPane();

		pnlMyState = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		btnMyStatus = new JButton();
		btnOptions = new JButton();
		mbListener = new MenuBarListener();
		jMenuHelpAbout = new JMenuItem();

		LOCATION = null;

		// These defaults are overwritten at once by loadOptions further down, so TIME_COLUMN_W
		// ends up as the stored value or 80, not 112.
		NAME_COLUMN_W = 80;
		TIME_COLUMN_W = 112;
		scrollPaneTreeTable = new JScrollPane();
		scrollPaneTreeTable.setBackground(Color.WHITE);
		scrollPaneTreeTable.setOpaque(true);
		// Custom viewport that draws the background image centred behind the tree table;
		// setOpaque(false) keeps it from painting its own background over the image.
		JViewport view = new JViewport() {
			Image	image	    = SSIMUtility.getImage("background")
			                       .getImage();
			Image	grayImage	= GrayFilter.createDisabledImage(image);
			{
				this.setOpaque(false);
			}
			public void paintComponent(Graphics g) {

				// Offsets the image from the visible centre, e.g. a 300 by 400 viewport gives x =
				// 150 - 130 = 20 and y = 200 - 107 = 93.
				int x = (int) (getVisibleRect().getWidth() / 2.0 - 130);
				int y = (int) (getVisibleRect().getHeight() / 2.0 - 107);

				g.drawImage(image, x, y, this);
				super.paintComponent(g);
			}
		};
		scrollPaneTreeTable.setViewport(view);
		// Runs after the viewport exists and before the frame is shown, so the stored size and
		// location apply from the start.
		loadOptions();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				String option = SSIM_Prefs.getProperty("user.close_operation",
				    "OPTIONS");
				// "OPTIONS" asks the user what to do. "SYSTRAY" takes no action here, leaving only
				// the frame's own default close behaviour. Any other value, including "EXIT" set
				// by loadTelneTo, ends the client.
				if ("OPTIONS".equals(option)) {
					new DialogSysTrayMessage(s_controller);
				}
				else if (!"SYSTRAY".equals(option)) {
					s_controller.exit(true);
				}
			}
		});

		// Saves position and size to preferences on every move or resize, so the next start
		// restores them through loadOptions.
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {
				JFrame f = (JFrame) e.getComponent();
				String x = SSIMUtility.getLocationPercentage(f, "x");
				String y = SSIMUtility.getLocationPercentage(f, "y");
				// Stored as "<x>x<y>", which loadOptions splits on "x" and passes to
				// setWindowLocation.
				SSIM_Prefs.setPrefsProperty("common.windowlocation", x + "x"
				    + y);
			}
			public void componentResized(ComponentEvent e) {
				JFrame f = (JFrame) e.getComponent();
				String width = String.valueOf(f.getWidth());
				String height = String.valueOf(f.getHeight());

				// Stored as "<width>x<height>", e.g. "300x400", which loadOptions splits back into
				// the two integers.
				SSIM_Prefs.setPrefsProperty("common.windowsize", width + "x"
				    + height);

			}

			public void componentShown(ComponentEvent e) {}

		});

		// Built once here; openReAuthenticateDialog later swaps it for a fresh instance when none
		// is showing.
		DIALOG_LOGIN = new DialogLogin(s_controller, false, false, false);

	}
	// load options from preference file and override the default options
	public void loadOptions()
	{

		// Column widths fall back to 80 pixels each when never saved; refreshTree writes them
		// back.
		NAME_COLUMN_W = SSIM_Prefs.getPropertyToInt("common.watchlist_c0", 80);
		TIME_COLUMN_W = SSIM_Prefs.getPropertyToInt("common.watchlist_c1", 80);
		String size = SSIM_Prefs.getProperty("common.windowsize", "");

		// Only a value longer than three characters is parsed, e.g. "300x400" gives 300 by 400. An
		// empty value falls back to 300 by 400, and a value without "x" throws on sizeParts[1].
		if (size.length() > 3) {
			String[] sizeParts = size.split("x");

			setFrameWidth(Integer.parseInt(sizeParts[0]));
			setFrameHeight(Integer.parseInt(sizeParts[1]));

		}

		else {
			setFrameWidth(300);
			setFrameHeight(400);
		}
		String location = SSIM_Prefs.getProperty("common.windowlocation", "");
    // An empty location splits to [""], which has no ".", so it is centred.
    String[] x_y = location.split("x");

    // center the window if location is empty, or is corrupt
    if (location.length() == 0 || x_y[0].indexOf(".") == -1) {
      SSIMUtility.centerWindow(this);
    }
    else {
      SSIMUtility.setWindowLocation(this, location);
    }

	}

	public DialogLogin getLoginDialog() {
		return DIALOG_LOGIN;
	}

	/**
	 * This method builds and shows the GUI window, then shows the banner
	 * agreement or the change status dialog.
	 */

	protected void paintGUI() {
		// Any exception during building is printed and swallowed, leaving the window as far as it
		// got.
		try {
			createGUI();

			String prefs = SSIM_Prefs.getProperty("common.expgrps", "");
			// Marked active before the banner or status dialog opens, so code reached from those
			// dialogs sees the client as active.
			isClientActive = true;
			// Expanded groups are restored only when the stored list is longer than one character.
			if (prefs != null && prefs.length() > 1) {
				treeTable.setPrefExpanded(prefs);
				treeTable.expandGroups();
			}
			String type = s_controller.getChatManager().getBannerContentType();
			String agrmt = s_controller.getChatManager().getBannerText();
			// A banner from the chat manager takes the place of the login status prompt; without
			// one, showChangeStatus runs at once.
			if (agrmt != null) {
				new AgreementWindow(this, type, agrmt);

			}
			else {
				// change status on login:
				showChangeStatus();
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Add toolbar with buttons
	private JToolBar createToolBar()
	{
		// The outer toolbar is a BorderLayout holding two inner toolbars, left (IM, Sticky, Invite
		// in a 1×3 grid) and right (Block, Mute in a 1×2 grid). updateToolbarIcons refreshes them
		// by index 0 and 1.
		toolBar = new JToolBar();
		toolBar.setBorderPainted(false);
		toolBar.setMargin(new Insets(0, 0, 0, 0));
		toolBar.setFloatable(false);
		// create left and right toolbars and put them on the west and east
		// sides; assign buttons to the toolbars

		JToolBar left_bar = new JToolBar();
		left_bar.setFloatable(false);
		left_bar.setBorderPainted(false);
		left_bar.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
		left_bar.setLayout(new GridLayout(1, 3, 0, 0));

		JToolBar right_bar = new JToolBar();
		right_bar.setBorderPainted(false);
		right_bar.setLayout(new GridLayout(1, 2));
		right_bar.setBorder(null);
		right_bar.setFloatable(false);
		toolBar.setLayout(new BorderLayout(0, 0));
		toolBar.add("East", right_bar);
		toolBar.add("West", left_bar);

		ActionListener a_sticky = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				s_controller.sendStickyNote();
			}
		};

		// Each button forwards to the controller or a dialog; the char argument is passed on to
		// makeIconButton with the label and tooltip.
		btnSticky = SSIMUtility.makeIconButton(true, "Sticky", "sticky",
		    "Send a Sticky Note", 's', a_sticky);

		ActionListener a_im = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				s_controller.newChatMessage();
			}
		};

		im = SSIMUtility.makeIconButton(true, "IM", "im", "Instant Message",
		    'm', a_im);

		ActionListener a_add = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			  showInviteDialog();
			}
		};

		btn_invite = SSIMUtility.makeIconButton(true, "Invite", "invite",
		    "Invite a Contact", 'i', a_add);

		// Block checked turns ACTIVE or IDLE into the matching "-DND" state; unchecked strips
		// "-DND" again. Any other state, e.g. OFF-LINE, is left as is.
		ItemListener l_Blocking = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The state is read once before the change and compared as exact strings, so a
				// state such as "ACTIVE-DND" while checking Block is left untouched.
				ProfileNode profile = s_controller.getProfile();
				// toggle the block boolean
				String state = profile.getState();
				if (block.isSelected()) {
					block.setToolTipText("Unblock messages");
					s_talk.sendBlockingFlag(true);
					if (state.equals("ACTIVE") || state.equals("IDLE"))
						profile.setState(state + "-DND");
				}

				else {
					block.setToolTipText("Block messages");
					s_talk.sendBlockingFlag(false);
					if (state.equals("ACTIVE-DND"))
						profile.setState("ACTIVE");
					if (state.equals("IDLE-DND"))
						profile.setState("IDLE");
				}
			}
		};

		block = SSIMUtility.makeCheckBox("Block", "Block messages",
		    "block_off", "block_on", 'b', l_Blocking);

		block.setSelected(false);

		ItemListener l_mute = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// toggle the mute boolean
				if (mute.isSelected()) {
					mute.setToolTipText("Unmute sounds");
					SSIM_Prefs.setPrefsProperty("user.mute", true);
				}
				else {
					mute.setToolTipText("Mute sounds");
					SSIM_Prefs.setPrefsProperty("user.mute", false);
				}
			}
		};

		mute = SSIMUtility.makeCheckBox("Sounds", "Mute sounds", "mute_off",
		    "mute_on", 'u', l_mute);
		// When never set, mute starts checked.
		mute.setSelected(SSIM_Prefs.getPropertyToBool("user.mute", true));
		// The add order fixes each button's grid cell and so its place on screen.
		left_bar.add(im);
		left_bar.add(btnSticky);
		left_bar.add(btn_invite);
		right_bar.add(block);
		right_bar.add(mute);

		return toolBar;
	}

	/**
	 * This method creates the graphical user interface of SSIMView.
	 */
	public void createGUI() {
		// Precondition: treeTable must already exist, since updateToolbarIcons and the viewport
		// add below use it.
		jMenuTopBar = new TopMenuBar(this);
		jMenuTopBar.createMenuBar();
		// Set the menu bar for SSIM
		this.setJMenuBar(jMenuTopBar);

		String window_title = new String(".mdSecureIM     ");

		this.setTitle(window_title);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 2;
		c.fill = GridBagConstraints.HORIZONTAL;

		// The earlier settings are overwritten; the scroll pane ends up filling cell (0,0) of
		// pnlTree in both directions with weight 1 and 1-pixel insets.
		c.insets = new Insets(1, 1, 1, 1);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		scrollPaneTreeTable.setBorder(new LineBorder(Color.darkGray, 1));
		c.insets = new Insets(1, 1, 1, 1);

		pnlTree.add(scrollPaneTreeTable, c);

		// if there is anything in a pending requests (from previous sessions),
		// open it
		XMLElement pList = s_talk.getPendingPrincipals();
		if (pList.getNumChildren() > 0) {
			new DialogPendingApprovals(s_controller, pList, true);
		}

		setIconImage(SSIMUtility.getImage("title").getImage());

		//Window layout
		JPanel m_rootPanel = new JPanel(new BorderLayout());
		// createToolBar must run before updateToolbarIcons, which reads im, btnSticky and toolBar.
		m_rootPanel.add(BorderLayout.NORTH, createToolBar());
		m_rootPanel.add(BorderLayout.CENTER, pnlTree);
		m_rootPanel.add(BorderLayout.SOUTH, southPane);
		
		updateToolbarIcons();
		setContentPane(m_rootPanel);
		// Starts the minute timer that refreshes times while the time style is 0.
		startTimer();
		// The tree table goes into the custom viewport, so the background image paints behind it.
		scrollPaneTreeTable.getViewport().add(treeTable);

		// Uses the static size loaded in loadOptions, then shows and raises the frame before
		// sorting the model and repainting the table.
		setSize(new Dimension(frameWidth, frameHeight));
		setVisible(true);
		this.toFront();
		s_controller.getClientModel().sort();
		treeTable.updateUI();

	}

	/**
	 * Builds the south pane with the events label and the session timeout
	 * button.
	 */
	private JPanel createSouthPane() {
		JPanel p = new JPanel(new BorderLayout());
		// The preferred width comes from the frame's width at the moment of the call, which in
		// init is before setSize runs.
		p.setPreferredSize(new Dimension(getWidth() - 10, 45));
		Font fntStatus = new Font(SSIM_Prefs.getProperty("common.font", "Arial"),
		    Font.BOLD, 11);

		Color color = new Color(0x99ccff);
		eventsLabel = new JLabel();
		eventsLabel.setPreferredSize(new Dimension(80, 25));
		eventsImageLabel = new JLabel();
		eventsLabel.setBorder(new EmptyBorder(1, 1, 1, 1));
		eventsLabel.setForeground(Color.DARK_GRAY);
		eventsLabel.setOpaque(true);
		eventsLabel.setFont(fntStatus);
		eventsLabel.setFocusable(false);
		eventsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gb = new GridBagConstraints();
		gb.anchor = GridBagConstraints.WEST;
		gb.gridx = 0;
		gb.gridy = 0;
		gb.fill = GridBagConstraints.NONE;
		
		p.add(eventsLabel, BorderLayout.SOUTH);
		
		// The time text and tooltip are computed once when the pane is built.
		final String time = SSIMUtility.formatTime(s_talk
		    .getSessionTimeLeftInMill(), 1);
		
		final String tt = "<html>"+
		    SSIMUtility.formatTime(s_talk.getSessionTimeLeftInMill(), 1)
		    + " left in session. <br>Reauthenticate to extend time </html>";
		ActionListener timoutAction = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				reAuthenticate();

			}
		};

		ImageIcon icon_time = SSIMUtility.getImage("lock");

		// Clicking the timeout button opens the login dialog through reAuthenticate to extend the
		// session.
		timeoutButton = new JButton(time, icon_time);
		timeoutButton.addActionListener(timoutAction);
		timeoutButton.setPreferredSize(new Dimension(80, 20));
		timeoutButton.setToolTipText(tt);
		timeoutButton.setMargin(new Insets(2, 2, 2, 2));
		timeoutButton.setFocusPainted(false);
		timeoutButton.setRolloverEnabled(true);
		timeoutButton.setLayout(new FlowLayout(FlowLayout.RIGHT));

		gb.anchor = GridBagConstraints.EAST;
		gb.gridx = 1;
		gb.gridy = 0;
		gb.fill = GridBagConstraints.NONE;
		p.add(timeoutButton, "East");
		return p;
	}

	public DnDJTreeTable createTreeTable() {
		ImageIcon leafIcon = new ImageIcon("draft.gif");
		leafIcon = null;

		ImageIcon openIcon = SSIMUtility.getImage("group_expanded");
		ImageIcon closedIcon = SSIMUtility.getImage("group_closed");
		// The icons are registered in UIManager before the table is constructed, so its tree picks
		// up the group expand and collapse icons.
		UIManager.put("Tree.expandedIcon", openIcon);
		UIManager.put("Tree.collapsedIcon", closedIcon);

		treeTable = new DnDJTreeTable(s_controller.getClientModel()
		    .getTreeTableModel(), s_controller);

		treeTable.setAutoResizeMode(3);
		TableRenderer tr = new TableRenderer(treeTable);
		TableColumnModel model = treeTable.getColumnModel();

		// Column 0 is the name column sized by NAME_COLUMN_W, column 1 is sized by TIME_COLUMN_W,
		// and column 2 gets only a minimum width.
		TableColumn c = treeTable.getColumnModel().getColumn(0);
		c.setMaxWidth(900);
		c.setMinWidth(50);
		c.setPreferredWidth(NAME_COLUMN_W);

		TableColumn col1 = treeTable.getColumnModel().getColumn(1);
		col1.setMaxWidth(900);
		col1.setMinWidth(20);
		col1.setPreferredWidth(TIME_COLUMN_W);

		TableColumn col2 = treeTable.getColumnModel().getColumn(2);
		col2.setMinWidth(20);

		Dimension spacing = treeTable.getIntercellSpacing();

		treeTable.setOpaque(false);
		JTableHeader header = treeTable.getTableHeader();
		header.setReorderingAllowed(false);
		treeTable.getColumnModel().getColumn(1).setCellRenderer(tr);
		treeTable.getColumnModel().getColumn(2).setCellRenderer(tr);
    // Keeping c1 and c2 lets the View menu remove and later re-add the same column objects.
    c1 = model.getColumn(1);
		c1.setModelIndex(1);
    c2 = model.getColumn(2);
		c2.setModelIndex(2);

    String timecol = SSIM_Prefs.getProperty("user.show_col1", null);
    String statuscol = SSIM_Prefs.getProperty("user.show_col2", null);
    // check if the time column needs to be removed
    if (timecol != null && timecol.length() != 0 && timecol.equals("false")) {
      treeTable.removeColumn(c1);
    }
    if (statuscol != null && statuscol.length() != 0
        && statuscol.equals("false")) {
      treeTable.removeColumn(c2);
    }
		return treeTable;
	}

	protected TopMenuBar getTopMenuBar()
	{
		return jMenuTopBar;
	}

	public class TopMenuBar extends JMenuBar {
		private SSIMView	s_view;

		public TopMenuBar(SSIMView view) {
			this.s_view = view;

		}

		/**
		 * Enables or disables actions that need a session. Me items 0, 4, 5 and 7 are Change My
		 * Status, Manage My Account, Advanced Settings and Reauthenticate in createMeMenuItems
		 * order (2, 6 and 8 are separators), so Preferences, Sign Out and Exit stay usable.
		 */
		protected void toggleChoices(boolean offOn) {

			jMenuM.getItem(0).setEnabled(offOn);
			jMenuM.getItem(4).setEnabled(offOn);
			jMenuM.getItem(5).setEnabled(offOn);
			jMenuM.getItem(7).setEnabled(offOn);
			jMenuC.setEnabled(offOn);
			jMenuS.setEnabled(offOn);
			btnSticky.setEnabled(offOn);
			timeoutButton.setEnabled(offOn);
			btn_invite.setEnabled(offOn);
			im.setEnabled(offOn);
			block.setEnabled(offOn);
		}

		/**
		 * The Me and Help menus are filled once. Contacts and View are filled from a
		 * ChangeListener, so each change of their selected state rebuilds them from the current
		 * tree selection and preferences.
		 */
		public JMenuBar createMenuBar() {

			JMenuBar jMBar = new JMenuBar();
			jMenuM = new JMenu();
			jMenuC = new JMenu();
			jMenuS = new JMenu();
			jMenuH = new JMenu();
			jMenuM.setText("Me");
			jMenuM.setMnemonic('m');

			createMeMenuItems(jMenuM);
			// Each time the Me menu changes state, the "Ask for Status on Exit" tick is re-read
			// from preferences.
			jMenuM.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// change the "Ask for Status on Exit" checkbox to reflect
					// current preference
					updateMeMenuItems();
				}
			});
			
			jMenuC.setText("Contacts");
			jMenuC.setMnemonic('c');
			jMenuC.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					createContactsMenuItems(jMenuC);
				}
			});

			jMenuS.setText("View");
			jMenuS.setMnemonic('v');
			jMenuS.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					createViewMenuItems(jMenuS);
				}
			});

			jMenuH.setText("Help");
			jMenuH.setMnemonic('h');
			createHelpMenuItems(jMenuH);

			// The menus go onto the jMenuTopBar field, which createGUI installed on the frame.
			jMenuTopBar.add(jMenuM);
			jMenuTopBar.add(jMenuC);
			jMenuTopBar.add(jMenuS);
			jMenuTopBar.add(jMenuH);
			jMenuTopBar.setBorder(new LineBorder(Color.lightGray, 0));
			return (jMBar);
		}

		protected void createMeMenuItems(JMenu menu)
		{
			// Cleared first so a repeated call does not duplicate items; updateMeMenuItems and
			// toggleChoices rely on the add order below.
			menu.removeAll();
			JMenuItem jMenuFileReAuth = new JMenuItem();
			JMenuItem jMenuFileMyAcc = new JMenuItem();
			JMenuItem jMenuFileMyConn = new JMenuItem();

			JMenuItem jMenuFileExit = new JMenuItem();
			JMenuItem jMenuFileLogout = new JMenuItem();
			JMenu jMenuChangeStatus = new JMenu("Change My Status");
			SSIM_Prefs.getPropertyToBool("user.status_on_login", true);
			boolean vSoE = SSIM_Prefs.getPropertyToBool("user.status_on_exit",
			    true);
			jMenuChangeStatus.setMnemonic('c');
			JCheckBoxMenuItem jMenuViewStatus = new JCheckBoxMenuItem();
			jMenuViewStatus.setText("Ask for Status on Exit");
			jMenuViewStatus.setSelected(vSoE);
			jMenuViewStatus.setMnemonic('o');
			// The tick writes straight to user.status_on_exit, which updateMeMenuItems reads back.
			jMenuViewStatus.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					JCheckBoxMenuItem amenu = (JCheckBoxMenuItem) e.getItem();
					SSIM_Prefs.setPrefsProperty("user.status_on_exit", amenu
					    .isSelected());
				}
			});

			JMenuItem jMenuPrefs = new JMenuItem("Preferences...");
			jMenuPrefs.setMnemonic('p');
			jMenuPrefs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Reuses a showing preferences window instead of opening a second one.
					if (m_preferencesDialog != null
					    && m_preferencesDialog.isShowing()) {
						if (m_preferencesDialog.isShowing())

							m_preferencesDialog.toFront();
					}

					else {
						m_preferencesDialog = new DialogPreferences(s_controller);
					}
				}
			});

			jMenuFileMyAcc.setText("Manage My Account");
			jMenuFileMyAcc.setMnemonic('e');
			jMenuFileMyAcc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// An empty or unset account URL shows an information dialog instead of opening
					// a browser.
					String url = SSIM_Prefs.getProperty("user.myacc_url", "");
					if (url != null && url.length() != 0)
						openBrowser(url);
					else {
						JOptionPane optionPane = new JOptionPane(
						    "Please contact your administrator\n to manage your account.",
						    JOptionPane.INFORMATION_MESSAGE);
						SSIMUtility.showNonModalDialog(s_controller.getView(),
						    optionPane, "Manage Account", false, false);

					}
				}
			});

			jMenuFileMyConn.setText("Advanced Settings...");
			jMenuFileMyConn.setMnemonic('a');
			jMenuFileMyConn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (m_advDialog != null && m_advDialog.isShowing()) {
						if (m_advDialog.isShowing())

							m_advDialog.toFront();
					}

					else {
						m_advDialog = new DialogAdvSettings(s_controller, true);
						m_advDialog.setVisible(true);
					}
				}
			});

			jMenuFileReAuth.setText("Reauthenticate");
			jMenuFileReAuth.addActionListener(mbListener);
			jMenuFileReAuth.setMnemonic('r');

			jMenuFileExit.setText("Exit");
			jMenuFileExit.addActionListener(mbListener);
			jMenuFileExit.setMnemonic('e');
			jMenuFileLogout.setText("Sign Out");
			jMenuFileLogout.setMnemonic('s');
			jMenuFileLogout.addActionListener(mbListener);
			// The status submenu is emptied and refilled by BrowseItemMenu each time its state
			// changes, so it lists the current choices.
			jMenuChangeStatus
			    .addChangeListener(new ChangeListener() {
				    public void stateChanged(ChangeEvent e) {
					    jMenuChangeStatus.removeAll();
					    BrowseItemMenu choices = new BrowseItemMenu(
					        s_controller);
					    choices.getStatusList(jMenuChangeStatus);
				    }
			    });

			menu.add(jMenuChangeStatus);
			menu.add(jMenuViewStatus);
			menu.addSeparator();
			menu.add(jMenuPrefs);
			menu.add(jMenuFileMyAcc);
			menu.add(jMenuFileMyConn);
			menu.addSeparator();
			menu.add(jMenuFileReAuth);
			menu.addSeparator();
			menu.add(jMenuFileLogout);
			menu.add(jMenuFileExit);
		}
			
		/**
		 * Rebuilds the Contacts menu from the tree's current selection. Labels, enabled flags and
		 * the set of items depend on whether nothing, one row (self, contact, chat group or
		 * cluster) or several rows are selected. The listeners capture that selection, so they act
		 * on what was selected when the menu was built.
		 */
		protected void createContactsMenuItems(JMenu menu) {
			menu.removeAll();
			JMenuItem jMenuAddMember = new JMenuItem(SSIMUtility
			    .getImage("invite_SM"));
			JMenuItem jMenuViewPending = new JMenuItem();
			SSIMUtility.adjustMenuItemMargin(jMenuViewPending);
			JMenuItem jMenuCreateChatGroup = new JMenuItem(SSIMUtility
			    .getImage("add_group"));
			SSIMUtility.adjustMenuItemIcon(jMenuCreateChatGroup);
			JMenuItem jMenuEditChatGroup = new JMenuItem();
			SSIMUtility.adjustMenuItemMargin(jMenuEditChatGroup);
			JMenuItem JMenuSendMessage = new JMenuItem(SSIMUtility
			    .getImage("im_SM"));
			JMenuItem JMenuSendSticky = new JMenuItem(SSIMUtility
			    .getImage("sticky_SM"));
			JMenuItem JMenuSendEmail = new JMenuItem();
			SSIMUtility.adjustMenuItemMargin(JMenuSendEmail);
			JMenuItem JMenuAddGroup = new JMenuItem(SSIMUtility
			    .getImage("add_group"));
			SSIMUtility.adjustMenuItemIcon(JMenuAddGroup);
			JMenuItem JMenuRenameGroup = new JMenuItem();
			SSIMUtility.adjustMenuItemMargin(JMenuRenameGroup);
			JMenuItem JMenuRemove1 = new JMenuItem();
			SSIMUtility.adjustMenuItemMargin(JMenuRemove1);
			// strings for text that changes based on selection
			String name = "";
			String chname = "";
			String clname = "";

			// booleans to adjust the buttons based on condition
			boolean eflag = false, sflag = false, mflag = false, rflag = false, chflag = false, multSelect = false;
			boolean clflag = false, notify = false;

			boolean isGrpRnm = false;
			// group id, "0" for the root node; passed to the group dialog
			String grpID = null;
			TreeTableNode node;
			JTree tree = getTree().getTree();
			TreeTableNode wRoot = s_controller.getClientModel().getTreeRoot();
			int selcount = tree.getSelectionCount();
			TreePath path = tree.getSelectionPath();
			TreePath[] paths = tree.getSelectionPaths();
			WatchListEntry[] entries = null;
			String[] pids = null;
			// With several rows selected this is the lead path's node, which still chooses the
			// menu layout further down.
			if (path != null)
				node = (TreeTableNode) path.getLastPathComponent();
			else
				node = null;
			// deal with multiple selections
			if (selcount > 1) {
				entries = s_talk.getWatList(paths, false);
        pids = s_talk.getPids(paths);
				name = "";
				mflag = true;
				sflag = true;
				multSelect = true;
				isGrpRnm = false;
				grpID = "0";
			}
			else {
				isGrpRnm = false;
				grpID = "0";
				if (node != null) {

					// let user know that they are referring to themselves
					if (node.isSelf()) {
						name = "Myself ";
						sflag = true;
					}
					// any regular node
					if (!node.isSelf() && !node.isChatNode()
					    && node.getNodeType() != node.CLUSTER) {
						name = node.getFirstName() + " ";
						eflag = true;
						if (node.getState().equals("OFF-LINE")
						    || node.getState().equals("PENDING"))
							notify = true;
						if (node.getState().equals("ACTIVE")
						    || node.getState().equals("IDLE"))
							mflag = true;
						if (!node.getState().equals("PENDING"))
							sflag = true;
					}
					// if it is a chat group then use the group name instead of
					// the principal name
					else if (node.isChatNode() || node.getNodeType() == node.CLUSTER) {
						chname = node.getName() + " ";
						clname = node.getName();
						name = node.getName() + " ";
						grpID = node.getStamerId();
						isGrpRnm = true;
						rflag = true;
						// need to enable message and email menu items for
						// chatgroup
						mflag = true;
						eflag = true;

						chflag = true;// for contacts menu groups options
						sflag = true; // this for send sticky note menu option
					}
					
				}
			}

			jMenuAddMember.setText("Invite a Contact...");
			SSIMUtility.adjustMenuItemIcon(jMenuAddMember);
			jMenuAddMember.setMnemonic('c');
			jMenuAddMember.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					if (m_inviteDialog != null && m_inviteDialog.isShowing()) {
						if (m_inviteDialog.isShowing())
							m_inviteDialog.toFront();
					}
					else {
						m_inviteDialog = new DialogInvitePrincipals(s_controller);
					}
				}
			});

			jMenuViewPending.setText("Manage Invitations");
			jMenuViewPending.setMnemonic('i');
			jMenuViewPending.addActionListener(mbListener);

			// Copied to final locals so the listener keeps the values computed for this menu
			// build.
			final boolean isR = isGrpRnm;
			final String gid = grpID;
			jMenuCreateChatGroup.setText("Add a Group...");
			jMenuCreateChatGroup.setMnemonic('a');
			jMenuCreateChatGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					new DialogGroup(s_controller, "", gid, false, isR);
				}
			});
			jMenuEditChatGroup.setText("Modify " + chname + "Chat Group");
			jMenuEditChatGroup.setMnemonic('d');
			jMenuEditChatGroup.setEnabled(chflag);
			jMenuEditChatGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// pop up the dialog chat window

					new DialogChatGroup("0", s_controller, node);
				}
			});

			JMenuSendMessage.setText("IM " + name);
			SSIMUtility.adjustMenuItemIcon(JMenuSendMessage);
			JMenuSendMessage.setMnemonic('m');
			final boolean mult = multSelect;
			final String[] s_pids = pids;
			// With multiple rows IM goes to the collected principal ids; otherwise the single
			// selected node is passed.
			JMenuSendMessage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if (mult)
						s_controller.newChatMessage(null, s_pids);
					else
						s_controller.newChatMessage(node, null);
				}
			});

			JMenuSendMessage.setEnabled(mflag);
			final WatchListEntry[] list = entries;

			JMenuSendSticky.setText("Send " + name + "a Sticky Note");
			SSIMUtility.adjustMenuItemIcon(JMenuSendSticky);
			JMenuSendSticky.setMnemonic('s');
			JMenuSendSticky.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if (mult)
						s_controller.sendStickyNote(list);
					else
						s_controller.sendStickyNote();
				}
			});

			JMenuSendSticky.setEnabled(sflag);

			JMenuSendEmail.setText("Send " + name + "an Email");
			JMenuSendEmail.setMnemonic('e');
			JMenuSendEmail.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					s_controller.sendEmail(node);
				}
			});
			JMenuSendEmail.setEnabled(eflag);

			JCheckBoxMenuItem menuNotify = new JCheckBoxMenuItem(
			    "Notify Me When " + name + "is Online");
			SSIMUtility.adjustCheckBoxMenuItemMargin(menuNotify);
			menuNotify.setMnemonic('n');

			// The tick mirrors the node's NOTIFY_ACTIVE flag, and toggling it goes through
			// setSelectedValue.
			if (node != null)
				menuNotify.setSelected(node.NOTIFY_ACTIVE);

			menuNotify.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					setSelectedValue(node, e);
				}
			});
			menuNotify.setEnabled(notify);

			JMenuAddGroup.setText("Add a Group");
			JMenuAddGroup.setMnemonic('a');
			JMenuAddGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					new DialogGroup(s_controller, "", null, false, false);
				}
			});
			JMenuAddGroup.setEnabled(false);
			
			JMenuRenameGroup.setText("Rename " + clname + " Group");
			JMenuRenameGroup.setMnemonic('g');
			JMenuRenameGroup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					new DialogGroup(s_controller, node.getName(), node.getStamerId(), 
							true, false);
				}
			});

			BrowseItemMenu choices = new BrowseItemMenu(s_controller);

			JMenu menuMove = new JMenu("Move " + name + " to");
			menuMove.setIcon(SSIMUtility.getImage("move"));
			SSIMUtility.adjustMenuItemIcon(menuMove);

			JMenu menuCopy = new JMenu("Copy " + name + " to");
			menuCopy.setIcon(SSIMUtility.getImage("copy"));
			SSIMUtility.adjustMenuItemIcon(menuCopy);

			// The Move and Copy submenus list the clusters under the tree root and act on all
			// selected paths or on the single node.
			if (selcount > 1) {
				choices.setSelectedPaths(paths);

				choices.createClusterMenus(menuMove, wRoot, "MULT_MOVE", null);
				choices.createClusterMenus(menuCopy, wRoot, "MULT_COPY", null);
			}
			else {
				choices.createClusterMenus(menuMove, wRoot, "MOVE", node);

				choices.createClusterMenus(menuCopy, wRoot, "COPY", node);
			}
			String nameWL = name;
			String nameRemove = "";
			// One contact gives "Remove <name> from <parent group>". A chat group with no entries
			// in its group map gives "Delete", otherwise "Ungroup". Several rows give "Remove from
			// Group".
			if (selcount == 1) {
				if (node != null) {
					if (!node.isChatNode()) {
						nameWL = name;
						nameRemove = "Remove " + name + " from "
						    + node.getParent().getName();
					}
					// a chat group is deleted when empty, otherwise ungrouped
					else {
						TreeMap groupMap = s_controller
						    .getClientModel().getGroupListMap(node.getStamerId());
						int childcount = groupMap.size();

						if (childcount == 0)
							nameRemove = "Delete " + name;
						else
							nameRemove = "Ungroup " + name;

					}
				}

			}
			else {
				nameRemove = "Remove from Group";
			}
			final int s_count = selcount;
			final TreePath[] s_paths = paths;

			JMenuItem menuRemoveMember = new JMenuItem(nameRemove);
			SSIMUtility.adjustMenuItemMargin(menuRemoveMember);
			menuRemoveMember.setMnemonic('o');

			// Several rows remove all of them at once. A single chat node is removed as a cluster
			// and the tree is rebuilt; any other node is removed as a principal.
			menuRemoveMember.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					if (s_count > 1) {
						s_controller.removeMultPrincipals(s_paths, false);
					}
					else {
						String id = node.getStamerId();
						if (node.isChatNode()) {
							s_controller.removeCluster(id, false);
							refreshTree();
						}
						else
							s_controller.removePrincipal(node, false);

					}
				}
			});

			JMenuItem menuRemoveFromW = new JMenuItem("<html>Remove " + nameWL
			    + " <i>from all groups</i></html>", SSIMUtility
			    .getImage("remove_all"));
			SSIMUtility.adjustMenuItemIcon(menuRemoveFromW);

			menuRemoveFromW.setMnemonic('r');

			// Removal from every group goes straight through for several rows but asks through
			// DialogRemovePrincipal for a single node.
			menuRemoveFromW.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final boolean fromWatchList = true;
					if (s_count > 1) {
						s_controller.removeMultPrincipals(s_paths, fromWatchList);
					}
					else {
						new DialogRemovePrincipal(s_controller, node,
						    fromWatchList);
					}
				}
			});
			menu.add(jMenuAddMember);
			menu.add(jMenuViewPending);

			// With no selection only Invite, Manage Invitations and Add a Group appear. Self shows
			// only the sticky note, a single chat node shows its group actions, and any other
			// case, several rows included, shows the contact actions.
			if (node != null) {
				// if the node is user himself
				if (node.isSelf()) {
					menu.addSeparator();
					menu.add(JMenuSendSticky);
					menu.addSeparator();
				}
				// if the node is a chat node
				else if (node.isChatNode() && selcount == 1) {
					menu.addSeparator();
					menu.add(JMenuSendMessage);
					menu.add(JMenuSendSticky);
					menu.add(JMenuSendEmail);
					menu.addSeparator();
					menu.add(JMenuRenameGroup);
					menu.add(jMenuEditChatGroup);
					menu.add(menuMove);
					menu.addSeparator();
					menu.add(menuRemoveMember);
					menu.addSeparator();
				}

				// any regular node
				else {
					menu.addSeparator();
					menu.add(JMenuSendMessage);
					menu.add(JMenuSendSticky);
					menu.add(JMenuSendEmail);
					menu.add(menuNotify);
					menu.addSeparator();
					menu.add(menuMove);
					menu.add(menuCopy);
					menu.addSeparator();
					menu.add(menuRemoveMember);
					menu.add(menuRemoveFromW);
					menu.addSeparator();
				}
			}
			menu.add(jMenuCreateChatGroup);
		}

		protected void createHelpMenuItems(JMenu menu) {
		
			menu.removeAll();
			JMenuItem help = new JMenuItem("Help with .mdSecureIM     ");
			help.setMnemonic('h');
			help.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openHelp();
				}
			});
			menu.add(help);
			JMenuItem feedback = new JMenuItem("Send Feedback");
			feedback.setMnemonic('f');
			feedback.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Feedback is mailed only when org.feedback holds more than one character;
					// otherwise an information dialog is shown.
					String email = SSIM_Prefs.getProperty("org.feedback", null);
					if (email != null && email.length() > 1) {
						String subject = "FeedBack:%20Secure%20IM%20ver."
						    + SSIMClientConstants.VERSION;
						SSIMUtility.sendEmail(email, subject);
					}
					else {
						JOptionPane optionPane = new JOptionPane(
						    "We value your feedback very much. Please contact your\n administrator who will forward all your comments accordingly.",
						    JOptionPane.INFORMATION_MESSAGE);
						SSIMUtility.showNonModalDialog(s_controller.getView(),
						    optionPane, "Feedback", false, false);
					}
				}
			});
			menu.add(feedback);
			menu.addSeparator();
			jMenuHelpAbout.setText("About .mdSecureIM     ");
			jMenuHelpAbout.setMnemonic('a');
			jMenuHelpAbout.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The About box is built on first use and only re-shown afterwards.
					if (m_aboutDialog == null)
						m_aboutDialog = showAbout();
					else {
						m_aboutDialog.setVisible(true);
						m_aboutDialog.toFront();
					}
				}
			});

			menu.add(jMenuHelpAbout);
		}

		// set "notify user when online" flag in tree node
		public void setSelectedValue(TreeTableNode selectedNode, ItemEvent evt)
		{
			// Checking sets NOTIFY_ACTIVE and swaps in the notify icon. Unchecking restores the
			// icon named by the node's state. Either way the table is repainted.
			JCheckBoxMenuItem amenu = (JCheckBoxMenuItem) evt.getItem();
			if (amenu.isSelected()) {
				selectedNode.NOTIFY_ACTIVE = true;
				selectedNode.setIcon(SSIMUtility.getImage("notifyOn"));
				treeTable.updateUI();
			}
			else {
				selectedNode.setIcon(SSIMUtility.getImage(selectedNode
				    .getState()));
				treeTable.updateUI();
				selectedNode.NOTIFY_ACTIVE = false;
			}
		}

		/**
		 * Builds the View items into either a JMenu or a JPopupMenu. Only a JMenu is cleared
		 * first, and any other argument type fails the JPopupMenu cast. Ticks are read from
		 * preferences each time, so every copy of the menu matches the stored state.
		 */
		public Object createViewMenuItems(Object jmenu) {

			JCheckBoxMenuItem jMenuViewNames = new JCheckBoxMenuItem();
			JMenuItem jMenuViewTime = new JMenuItem();
			JCheckBoxMenuItem jMenuViewUnav = new JCheckBoxMenuItem();
			JCheckBoxMenuItem jMenuViewTCol = new JCheckBoxMenuItem();
			JCheckBoxMenuItem jMenuViewSCol = new JCheckBoxMenuItem();

			boolean viewNm = SSIM_Prefs.getPropertyToBool("user.view_fullnames",
			    true);
			boolean colViewTime = SSIM_Prefs.getPropertyToBool(
			    "user.show_col1", true);
			boolean colViewStatus = SSIM_Prefs.getPropertyToBool(
			    "user.show_col2", true);

			boolean bOff = viewUnavailableUsers;

			jMenuViewNames.setText("Full Names");
			jMenuViewNames.setSelected(viewNm);
			jMenuViewNames.setMnemonic('n');
			jMenuViewNames.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					JCheckBoxMenuItem amenu = (JCheckBoxMenuItem) e.getItem();
					SSIM_Prefs.setPrefsProperty("user.view_fullnames", amenu
					    .isSelected());
					updateNameColumn();
				}
			});

			// Style 0 is labelled "Absolute Times" and any other value "Relative Times", the same
			// mapping updateViewMenu applies after a click.
			int iTm = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
			if (iTm == 0)
				jMenuViewTime.setText("Absolute Times");
			else
				jMenuViewTime.setText("Relative Times");

			jMenuViewTime.setMnemonic('i');
			jMenuViewTime.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The style is flipped first, then the roster is refreshed so times redraw in
					// the new style.
					updateViewMenu(jMenuViewTime);
					s_controller.refreshRoster();

				}
			});

			jMenuViewUnav.setText("Off-Line Contacts");
			jMenuViewUnav.setSelected(bOff);
			jMenuViewUnav.setMnemonic('c');
			jMenuViewUnav.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					JCheckBoxMenuItem amenu = (JCheckBoxMenuItem) e.getItem();
					s_controller.showViewUnavailableUsers(amenu.isSelected());
				}
			});

			jMenuViewTCol.setText("Time Column");
			jMenuViewTCol.setSelected(colViewTime);
			jMenuViewTCol.setMnemonic('t');
			jMenuViewTCol.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e)
				{
					TableColumnModel model = treeTable.getColumnModel();

					int count = treeTable.getColumnCount();
					String colname = treeTable.getColumnName(count - 1);

					JCheckBoxMenuItem amenu = (JCheckBoxMenuItem) e.getItem();
					if (amenu.isSelected()) {

						treeTable.addColumn(c1);
						SSIM_Prefs.setPrefsProperty("user.show_col1", true);
						// addColumn appends at the end, so the column is moved back to index 1.
						// For example Contacts, Status plus Time becomes Contacts, Status, Time
						// and then Contacts, Time, Status.
						treeTable.moveColumn(treeTable.getColumnCount() - 1, 1);
					}
					else {

						treeTable.removeColumn(c1);
						SSIM_Prefs.setPrefsProperty("user.show_col1", false);

					}
				}
			});
			jMenuViewSCol.setText("Status Column");
			jMenuViewSCol.setMnemonic('s');
			jMenuViewSCol.setSelected(colViewStatus);

			// Whether c2 is shown is read from the last column's header. A last column of "Time"
			// or "Contacts" means Status is hidden, so it is added; "Status" means it is removed;
			// any other name does nothing.
			jMenuViewSCol.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					String colname;

					TableColumnModel model = treeTable.getColumnModel();
					int count = treeTable.getColumnCount();
					colname = treeTable.getColumnName(count - 1);
					if (colname.equals("Time") || colname.equals("Contacts")) {

						treeTable.addColumn(c2);
						SSIM_Prefs.setPrefsProperty("user.show_col2", true);

					}
					else if (colname.equals("Status")) {

						treeTable.removeColumn(c2);
						SSIM_Prefs.setPrefsProperty("user.show_col2", false);
					}
				}
			});
			
			if (jmenu instanceof JMenu) {
				JMenu menu = (JMenu)jmenu;
				menu.removeAll();
				menu.add(jMenuViewUnav);
				menu.add(jMenuViewNames);
				menu.add(jMenuViewTime);
				menu.addSeparator();
				menu.add(jMenuViewTCol);
				menu.add(jMenuViewSCol);
				return menu;
			} else {
				JPopupMenu menu = (JPopupMenu)jmenu;
				menu.add(jMenuViewUnav);
				menu.add(jMenuViewNames);
				menu.add(jMenuViewTime);
				menu.addSeparator();
				menu.add(jMenuViewTCol);
				menu.add(jMenuViewSCol);
				return menu;

			}
		}

	}

	public void startTimer()
	{
		// Every 60 seconds, and only while the time style is 0, node times under the root are
		// recomputed and the table is repainted. Coalescing merges backed-up ticks into one.
		timer = new Timer(60000, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				SSIMModel model = s_controller.getClientModel();
				int iTm = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
				if (iTm == 0) {
					model.updateTime(model.getTreeRoot());
					updateTreeTableUI();
				}
			}
		});
		timer.setRepeats(true);
		timer.setCoalesce(true);
		timer.start();
	}

	protected void updateViewMenu(JMenuItem menu)
	{
		// Flips user.time_style between 0 and 1 and labels the item for the new value: from 0 it
		// becomes 1 with "Relative Times", from 1 it becomes 0 with "Absolute Times".
		int iTm = SSIM_Prefs.getPropertyToInt("user.time_style", 0);

		if (iTm == 0) {
			menu.setText("Relative Times");
			SSIM_Prefs.setPrefsProperty("user.time_style", 1);
		}
		else {
			menu.setText("Absolute Times");
			SSIM_Prefs.setPrefsProperty("user.time_style", 0);
		}
	}

	protected void updateMeMenuItems()
	{
		// Item 1 of the Me menu must be the "Ask for Status on Exit" check box, per the add order
		// in createMeMenuItems.
		boolean statusOnExit = SSIM_Prefs.getPropertyToBool(
		    "user.status_on_exit", true);
		boolean statusOnLogin = SSIM_Prefs.getPropertyToBool(
		    "user.status_on_login", true);
		((JCheckBoxMenuItem) jMenuM.getItem(1)).setSelected(statusOnExit);
	}

	protected void openHelp() {
		String url = SSIM_Prefs.getProperty("org.support_url", "");
		// An empty or unset support URL shows an information dialog instead.
		if (url != null && url.length() != 0) {
			Image img = SSIMUtility.getImage("title").getImage();
			openBrowser(url);
		}
		else {
			JOptionPane optionPane = new JOptionPane(
			    "Please contact your administrator\n for help or customer support information.",
			    JOptionPane.INFORMATION_MESSAGE);
			SSIMUtility.showNonModalDialog(s_controller.getView(), optionPane,
			    "Help", false, false);

		}
	}

	/**
	 * Enables IM and Sticky from the current selection. Precondition: createToolBar has run, since
	 * im, btnSticky and toolBar are used.
	 */
	public void updateToolbarIcons()
	{
		int selcount;

		TreeTableNode node = null;
		JTree tree = getTree().getTree();

		selcount = tree.getSelectionCount();
		TreePath path = tree.getSelectionPath();
		TreePath[] paths = tree.getSelectionPaths();

		if (path != null)
			node = (TreeTableNode) path.getLastPathComponent();

		// With several rows, IM is enabled only when at least one principal id is found, while
		// Sticky is always enabled; neither is disabled in this branch.
		if (selcount > 1) {
			String[] pids = s_talk.getPids(paths);
			if (pids.length != 0)
				im.setEnabled(true);
			btnSticky.setEnabled(true);
		}
		else {
			if (node != null) {
				// One row: chat nodes and other users who are ACTIVE or IDLE enable both buttons.
				if (node.isChatNode()) {
					im.setEnabled(true);
					btnSticky.setEnabled(true);
				}
				else if ((node.getState().equals("ACTIVE")
				    || node.getState().equals("IDLE")) && !node.isSelf()) {
					im.setEnabled(true);
					btnSticky.setEnabled(true);
				}

				else {
					// Otherwise IM is disabled and Sticky stays enabled unless the state is
					// "PENDING". With no selection both are disabled.
					im.setEnabled(false);
					if (!node.getState().equals("PENDING"))
						btnSticky.setEnabled(true);
				}
			}
			else {
				btnSticky.setEnabled(false);
				im.setEnabled(false);

			}
		}

		((JToolBar) toolBar.getComponentAtIndex(0)).updateUI();
		((JToolBar) toolBar.getComponentAtIndex(1)).updateUI();
		toolBar.updateUI();
	}

	private void switchIconSize(String size)
	{
		im.setIcon(SSIMUtility.getImage(""));
		btnSticky.setIcon(SSIMUtility.getImage(""));
		btn_invite.setIcon(SSIMUtility.getImage(""));
		block.setIcon(SSIMUtility.getImage(""));
		block.setSelectedIcon(SSIMUtility.getImage(""));
		mute.setIcon(SSIMUtility.getImage(""));
		mute.setSelectedIcon(SSIMUtility.getImage(""));

		toolBar.updateUI();
	}

	public void updateNameColumn() {
		TreePath path = null;
		TreeTableNode node = null;

		// Only a selected row above 0 updates the state pane; getSelectedRow returns -1 when
		// nothing is selected.
		int row = treeTable.getSelectedRow();
		// if there is a selected node,

		if (row > 0) {
			path = treeTable.getTree().getPathForRow(row);
			node = (TreeTableNode) path.getLastPathComponent();
			updateStatePane(node, true);
		}
		// update the roster
		s_controller.getClientModel().refreshRoster();
		// then, repaint the whole tree to update the display
		updateTreeTableUI();
	}

	public void updateStatePane(TreeTableNode n, boolean isNotify)
	{
		ProfileNode self = s_controller.getProfile();

		// The full-names preference picks between getName and getFirstName for the message text.
		boolean nstyle = SSIM_Prefs.getPropertyToBool("user.view_fullnames",
		    true);

		String name = "";
		if (!n.isChatNode()) {
			// depending on whether user has full names turned on or not,
			// we use the appropriate name
			if (nstyle) {
				name = n.getName();
			}
			else {
				name = n.getFirstName();
			}
		}

		if (n != null) {
			TreeTableNode ttn = n;
			// A node with id "0" leaves the pane unchanged.
			if (ttn.getStamerId().equalsIgnoreCase("0"))
				return;
			if (ttn.isChatNode())
				setStatePaneText(null, "");
			else if (ttn.getState().indexOf("DND") != -1) {
				setStatePaneText(ttn.getIcon(), name
				    + " is not accepting messages.");
			}
			else if (ttn.getState().equalsIgnoreCase("PENDING")) {
				String sign = ttn.getToolTip(false, false);

				setStatePaneText(ttn.getIcon(), sign);

			}
			else if (isNotify) {
				// Worked case: state "IDLE" gives "<name> went idle at <since>", and "OFF-LINE"
				// lowercases and splits on "-" to "off", giving "<name> signed off at <since>".
				String state = ttn.getState().toLowerCase();
				String[] trimedState = state.split("-");
				state = trimedState[0];
				String msg = null;
				if (state.equals("off"))
					msg = " signed off";

				else
					msg = " went " + state;
				setStatePaneText(ttn.getIcon(), name + msg + " at "
				    + ttn.getSince(1));

			}
			else {
				// Without notify the pane reads "<name> has been <state> <since>", using
				// getSince(0) rather than getSince(1).
				setStatePaneText(ttn.getIcon(), name + " has been "
				    + ttn.getState().toLowerCase() + " "
				    + ttn.getSince(0));

			}

		}
	}

	public void refreshTree() {

		TableColumn cZero = null;
		TableColumn cOne = null;
		TableColumnModel tableModel = getTree().getColumnModel();
		int columncount = tableModel.getColumnCount();
		cZero = tableModel.getColumn(0);
		if (columncount > 1)
			cOne = tableModel.getColumn(1);

		// The current widths of the first two visible columns are saved so the rebuilt table keeps
		// them. When the time column is hidden, column 1 is the status column and its width is
		// stored as TIME_COLUMN_W.
		int tw = cZero.getWidth();
		SSIM_Prefs.setPrefsProperty("common.watchlist_c0", tw);
		NAME_COLUMN_W = tw;
		if (cOne != null) {
			tw = cOne.getWidth();
			SSIM_Prefs.setPrefsProperty("common.watchlist_c1", tw);
			TIME_COLUMN_W = tw;
		}
		clearTree();

		// The old table is taken out before the controller reloads data and a new table is built,
		// then sorting, expanded groups and toolbar state are reapplied to the new instance.
		scrollPaneTreeTable.getViewport().remove(treeTable);
		s_controller.setData();
		treeTable = createTreeTable();
		scrollPaneTreeTable.getViewport().add(treeTable);
		scrollPaneTreeTable.updateUI();
		s_controller.getClientModel().sort();
		String prefs = SSIM_Prefs.getProperty("common.expgrps", "");
		if (prefs != null && prefs.length() > 1) {
			treeTable.setPrefExpanded(prefs);
			treeTable.expandGroups();
		}
		updateTreeTableUI();
		updateToolbarIcons();

	}

	public void clearTree()
	{
	}

	public void updateTreeTableUI()
	{
		this.treeTable.updateUI();
	}

	public TableColumn getColumnTime() {
		return c1;
	}

	public TableColumn getColumnStatus() {
		return c2;
	}

	public JTreeTable getTree() {
		return treeTable;
	}

	public boolean isTelnetoLoaded()
	{
		return (m_telneto != null);
	}

	public String getExpandedGroups() {
		if (treeTable != null)
			return treeTable.toPrefExpandedProperty();
		else
			return null;
	}

	public JButton getTimeouButton()
	{
		return timeoutButton;
	}

	public void setStatePaneText(Icon icon, String str)
	{
		// Stopping the old timer keeps an earlier message's countdown from clearing this newer
		// text early.
		if (eventsLabelTimer != null) {
			eventsLabelTimer.stop();
		}
		eventsLabel.setIcon(icon);
		eventsLabel.setText(str);
		eventsLabel.setToolTipText(str);
		// clear the text after 10 seconds
		final ActionListener clearAction = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (eventsLabel != null && eventsLabel.isShowing())
					setStatePaneText(null, "");
			}
		};
		// One-shot after 10 seconds; the clear runs only while the label is on screen.
		eventsLabelTimer = new Timer(10000, clearAction);
		eventsLabelTimer.setRepeats(false);
		eventsLabelTimer.start();
	}

	/**
	 * Static setters, so every view shares one saved frame size.
	 */
	public static void setFrameWidth(int width) {

		frameWidth = width;
	}

	public static int getFrameWidth() {
		return frameWidth;
	}

	public static void setFrameHeight(int height) {

		frameHeight = height;
	}

	public static int getFrameHeight() {
		return frameHeight;
	}

	public void removeFromExpandedList(String cid)
	{
		// Drops a group id from the table's expanded list so it is no longer reported by
		// getExpandedGroups.
		Vector expanded = treeTable.getPrefExpanded();
		if (expanded.contains(cid)) {
			expanded.remove(cid);
		}

	}

	public void setViewUnavailableUsers(boolean bool)
	{
		this.viewUnavailableUsers = bool;
	}

	public void notifyWaitEvent(String msg, boolean wait, boolean isError)
	{
		Icon info = SSIMUtility.getImage("info");
		Icon error = SSIMUtility.getImage("error");
		// The wait flag switches the frame between the busy and default cursor, and the message
		// goes to the events label with an error or info icon.
		if (wait)
			this.setCursor(Cursor
			    .getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			this.setCursor(Cursor
			    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		if (isError) {
			setStatePaneText(error, msg);
		}
		else
			setStatePaneText(info, msg);

	}

	public void openBrowser(String url)
	{
		try {

			// Only when os.name starts with "Windows" does it try to open the URL. On other
			// systems the URL is shown in a dialog, and an IOException from the open call gives a
			// warning dialog.
			String os = System.getProperty("os.name");
			if (os != null && os.startsWith("Windows"))
				SSIMUtility.displayURL(url);
			else {
				JOptionPane optionPane = new JOptionPane(
				    "Your default browser could not be detected, please go to: \n"
				        + url + " \nto manage your account.",
				    JOptionPane.INFORMATION_MESSAGE);
				SSIMUtility.showNonModalDialog(this, optionPane,
				    "Manage Account Error", false, true);
			}

		}
		catch (IOException ex) {
			JOptionPane optionPane = new JOptionPane(
			    "A problem has occured trying to open:\n" + url
			        + ". \nPlease verify that the url is correct.",
			    JOptionPane.WARNING_MESSAGE);
			SSIMUtility.showNonModalDialog(this, optionPane,
			    "Manage Account Error", false, true);
		}
	}

	// menu listener that sends manager pending invite dialog
	// and invite (add principal) dialog
	// and reauthenticate, sign out and exit menu items
	class MenuBarListener implements ActionListener {
		
		public void actionPerformed(ActionEvent e)
		{
			// Dispatches on the item's text, compared ignoring case, so renaming one of these menu
			// items also needs the matching string here changed.
			Object eventSource = e.getSource();
			if (eventSource instanceof JMenuItem) {
				JMenuItem source = (JMenuItem) eventSource;
				if (source.getText().equalsIgnoreCase("Manage Invitations")) {
					XMLElement pList = s_talk.getPendingPrincipals();
					if (m_manageInv != null
					    && m_manageInv.isShowing()) {
						if (m_manageInv.isShowing())
							m_manageInv.toFront();
					}

					else {
						m_manageInv = new DialogPendingApprovals(
						    s_controller, pList, false);

					}
				}
				else if (source.getText().equalsIgnoreCase("Invite a Contact...")) {
					new DialogAddPrincipal(s_controller);
				}
				else if (source.getText().equalsIgnoreCase("Reauthenticate")) {
					reAuthenticate();
				}
				else if (source.getText().equalsIgnoreCase("Sign Out")) {
				  s_controller.logOff("", true);
				}
				else if (source.getText().equalsIgnoreCase("Exit")) {
					s_controller.exit(true);
				}
			}
		}
	}

	public SSIMJTray getSSIMJTray()
	{
		return m_telneto;
	}

	protected void cleanUp()
	{
		// The timer is always stopped; components are removed and the frame disposed only while it
		// is showing.
		isClientActive = false;
		if (timer != null)
			timer.stop();
		if (isShowing()) {
			toolBar.remove(block);
			toolBar.remove(mute);

			remove(pnlMenuBar);
			remove(jMenuTopBar);
			remove(pnlTree);
			remove(southPane);
			remove(pnlMyState);
			remove(scrollPaneTreeTable);
			clearTree();
			dispose();
		}

	}

	public DialogPendingApprovals getDialogPending()
	{
		return pendingDialog;
	}

	public void setDialogPending(DialogPendingApprovals approvals)
	{
		pendingDialog = approvals;
	}

	public void setLoginDialog(DialogLogin dialog)
	{
		DIALOG_LOGIN = dialog;
	}

	private void showInviteDialog() {
	  
	  if (m_inviteDialog != null && m_inviteDialog.isShowing()) {
  	  if (m_inviteDialog.isShowing()) {
  	    m_inviteDialog.toFront();
  	  }
    }	
	  else {
	    m_inviteDialog = new DialogInvitePrincipals(s_controller);
	  }
	}

	/**
	 * Show Change Status dialog when user is logging in if property
	 * "user.status_on_login" is set. Otherwise set the user status to the
	 * one in "user.autostatus_login", unless it is "--none--".
	 */
	protected void showChangeStatus() {
		
		// Here an unset user.status_on_login counts as false, so without the preference the
		// auto-status path runs; "--none--" or an unset auto status leaves the status unchanged.
		if (SSIM_Prefs
		    .getPropertyToBool("user.status_on_login", false))

			new DialogChangeStatus(s_controller, true);
		else {
			String status = SSIM_Prefs.getProperty("user.autostatus_login",
			    "--none--");
			if (!status.equalsIgnoreCase("--none--")) {
				s_controller.setStatus(status);
			}
		}
	}

	/**
	 * Opens the login dialog for reauthentication.
	 */
	public void reAuthenticate() {
		openReAuthenticateDialog();
	}

	/**
	 * Brings the login dialog to front if showing, otherwise creates a new
	 * one.
	 */
	private void openReAuthenticateDialog() {
		if (getLoginDialog() != null && (getLoginDialog().isShowing())) {
			if (getLoginDialog().isShowing())
				getLoginDialog().toFront();
		}

		else {
			// The new dialog replaces DIALOG_LOGIN, so later getLoginDialog calls find it.
			setLoginDialog(new DialogLogin(s_controller, false, true, true));
		}
	}

	private JDialog showAbout() {
		return new LandavioTalkEIM_AboutBox(s_controller);

	}

	public boolean updateStatusOnExit()
	{
		// Returns isExit from the status dialog read immediately after it is constructed.
		DialogChangeStatus sts = new DialogChangeStatus(s_controller, false);
		boolean exit = sts.isExit();
		return exit;

	}

	/** Try to load the TelneTo if not loaded yet */
	public void loadTelneTo()
	{

		// Runs only while no tray is loaded. A tray is attempted only on Windows; the close option
		// is kept on success and forced to "EXIT" on load failure or elsewhere, which the
		// window-closing handler treats as exit.
		if (getSSIMJTray() == null) {
			boolean isWin = SSIMUtility.isWindows();
			String option = SSIM_Prefs.getProperty("user.close_operation",
			    "OPTIONS");
			if (isWin) {
				try {

					m_telneto = new SSIMJTray(s_controller);
					// keep the settings
					SSIM_Prefs
					    .setPrefsProperty("user.close_operation", option);
				}
				catch (TelneToLibraryLoadFailedException ex) {
					// reset the default
					SSIM_Prefs.setPrefsProperty("user.close_operation",
					    "EXIT");

					// ignore exception

				}
			}
			else {
				// other platforms are not supported
				// reset the default
				SSIM_Prefs.setPrefsProperty("user.close_operation", "EXIT");
			}
		}
	}

	public void handleUserActive(String pid, String name)
	{
		boolean notifySignIn = SSIM_Prefs.getPropertyToBool(
		    "notify.on_sign_in", true);
		// A balloon appears only when notifications are enabled, the tray is loaded and
		// notify.on_sign_in is not off.
		if (isNotifySysTray() && notifySignIn) {
			// show sign-in message in the system tray
			String msg = " has just signed in.";
			getSSIMJTray().showBalloon(name, msg, null);
		}
	}

	public void sendMessageInitFromTray(String pid)
	{
		s_controller.sendMessageInitFromTray(pid);

	}

	/**
	 * Reads the same key as isNotifySysTray but defaults to true when the key is unset.
	 */
	public boolean isNotifyWindowsEnabled()
	{
		boolean notifySys = SSIM_Prefs.getPropertyToBool("notify.enabled",
		    true);
		return notifySys;
	}

	public boolean isNotifySysTray()
	{
		// Defaults to false when unset, and also needs the tray loaded, before tray notices are
		// used.
		boolean notify = SSIM_Prefs.getPropertyToBool("notify.enabled", false);
		boolean loaded = isTelnetoLoaded();
		return notify && loaded;

	}

  public boolean isClientActive() {
    return isClientActive;
  }

  public boolean isClientShowing() {
    return this.isShowing();
  }

  public boolean getViewUnavailableUsers() {
    return this.viewUnavailableUsers;
  }
}
