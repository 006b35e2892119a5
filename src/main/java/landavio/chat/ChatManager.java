/*
 * Coordinates chat windows and sticky notes for the local user on top of a SigIMClient. Incoming
 * containers and notes arrive through the inner ChatIMServiceHandler, and user actions call
 * newChatFrame or sendStickyNote. Open frames and notes are kept in order in two Vectors: moves of
 * the first frame are saved, and the last frame or note is the reference for cascading the next
 * one. Every preference here, including window size and position, is a string read and written
 * through the PresenceClient_Interface, and a missing value reads as an empty string. Static
 * helpers place a window beside, around or over a parent component.
 */
package landavio.chat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import landavio.im.CommunicationException;
import landavio.im.ContainerExistsException;
import landavio.im.IMServiceHandler;
import landavio.im.MessageContainer;
import landavio.im.Note;
import landavio.im.SigIMClient;
import landavio.im.Turn;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.common.Logger;
import landavio.talk.DialogStickyNote;
import landavio.talk.PresenceClient_Interface;
import landavio.talk.SSIMController;
import landavio.talk.SSIMUtility;
import landavio.talk.LandavioTalkEIM_AboutBox;
import landavio.talk.TreeTableNode;

public class ChatManager
{
	private WatchListEntry m_localUser;
	private SigIMClient m_imClient;
	private STAMRClient m_stamr;
	private Logger m_logger;
	/**
	 * Ordered list of open ChatFrames, where order matters: saveFrameLocation persists only the
	 * first element, and newChatFrame cascades new frames from the last element. Frames leave the
	 * list when their window closes.
	 */
	private Vector m_chatFrames;
	/**
	 * Open DialogStickyNotes in opening order, where the last one is the cascade reference for the
	 * next note.
	 */
	private Vector m_stickyNotes;
	/**
	 * Keyed by trimmed pid and replaced as a whole by setWatchList.
	 */
	private Hashtable m_watchList;
	private PresenceClient_Interface m_clientServices;
	private TreeMap m_userMap;
	private WindowPlacer m_cascadePlacer;
	/**
	 * Stays null unless the native library loaded, so every use checks for null first.
	 */
	private flash m_flash;

	public ChatManager(STAMRClient stamr, Logger logger, TreeTableNode thisUser, TreeMap userMap) throws CommunicationException
	{
		// Delegates with a null client services object.
		this(stamr, logger, thisUser, userMap, null);
	}

	public ChatManager(STAMRClient stamr, Logger logger, TreeTableNode thisUser, TreeMap userMap,
					PresenceClient_Interface clientServices) throws CommunicationException
	{
		m_userMap = userMap;
		m_logger = logger;
		m_stamr = stamr;
		m_clientServices = clientServices;
		// The local user gets its own entry apart from the watch list, so getDisplayName can still
		// resolve the local pid.
		m_localUser = new WatchListEntry(thisUser.getStamerId().trim(), thisUser.getName().trim());
		m_watchList = new Hashtable();
		setWatchList(userMap);
		m_chatFrames = new Vector();
		m_stickyNotes = new Vector();
		m_cascadePlacer = new WindowPlacer();
		// The handler passed here is how the client reports new containers and notes back to this
		// manager.
		m_imClient = new SigIMClient(m_stamr, new ChatIMServiceHandler(), m_logger);

		if(SSIMUtility.isWindows())
		{
			int os = SSIMUtility.getWindowsVersion();
			// The native flash window is only tried on other Windows versions. A load failure is
			// caught below and leaves m_flash null, so minimized frames simply are not flashed.
			if(os == SSIMUtility.WINDOWS_95 || os == SSIMUtility.WINDOWS_NT || os==SSIMUtility.OS_OTHER)
			{
				// the flash dll is not loaded on these systems
			}
			else
			{
				try
				{
					m_flash = new flash();
				}
				catch (UnsatisfiedLinkError e)
				{
					System.out.println("Flash dll did not load correctly");
					m_flash = null;
				}
			}
		}
	}

	public synchronized void signOff()
	{
		// Frames are only told to sign off; they stay open and remain in m_chatFrames.
		Iterator it = m_chatFrames.iterator();
		while(it.hasNext())
		{
			ChatFrame frame = (ChatFrame)it.next();
			frame.signOff();
		}
	}

	public String getBannerText()
	{
		Turn t = m_imClient.getBanner();
		return t == null ? null : t.getText();
	}

	public String getBannerContentType()
	{
		Turn t = m_imClient.getBanner();
		return t == null ? null : t.getContentType();
	}

	public Random getRandom()
	{
		return m_imClient.getRandomNumberGenerator();
	}

	public boolean chatGroupExists(String name)
	{
		return m_clientServices.chatNameExists(name);
	}

	public void createChatGroup(String name, String[] pids)
	{
		ArrayList v = new ArrayList();
		for(int i=0; i<pids.length; i++)
			v.add(pids[i]);
		// The pids are copied into an ArrayList because addChatGroup takes a list.
		m_clientServices.addChatGroup("0", name, v);
	}

	public void newChatFrame(String[] pids) throws CommunicationException, GeneralSecurityException
	{
		try
		{
			// A container for the same participants may already exist, in which case newContainer
			// throws ContainerExistsException carrying it.
			MessageContainer mc = m_imClient.newContainer(pids, null, null);
			newChatFrame(mc);
		}
		catch(ContainerExistsException cex)
		{
			MessageContainer mc = cex.getExistingContainer();
			// The existing container's context holds its frame, if any: a frame is built when
			// there is none, otherwise the current frame is shown again.
			ChatFrame cf = (ChatFrame)mc.getContext();
			if(cf == null)
			{
				cf = newChatFrame(mc);
			}
			else
			{
				setFrameVisibility(cf);
			}
		}
	}

	public void newChatFrame(String pid) throws CommunicationException, GeneralSecurityException
	{
		String[] pids = new String[1];
		pids[0] = pid;
		newChatFrame(pids);
	}

	public void sendStickyNote(WatchListEntry[] recips, String msg, JDialog dialog) throws CommunicationException, GeneralSecurityException
	{
		String[] pids = new String[recips.length];
		for(int i=0; i<recips.length; i++)
			pids[i] = recips[i].getPid();
		Turn t = new Turn(null,msg);
		m_imClient.sendNote(pids, t);
		// The dialog is disposed only after sendNote returns, so a failed send throws past this
		// line and leaves the dialog open.
		dialog.dispose();
	}

	private ChatFrame newChatFrame(MessageContainer container)
	{
		final ChatFrame frame = new ChatFrame(container, m_localUser, m_watchList, this, m_flash);
		// Closing the window both drops the frame from m_chatFrames and disposes it, so later
		// cascading and location saving ignore it.
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				m_chatFrames.remove(frame);
				frame.dispose();
			}

		});
		frame.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				saveFrameSize((ChatFrame)e.getSource());
			}

			public void componentMoved(ComponentEvent e)
			{
				saveFrameLocation((ChatFrame)e.getSource());
			}

		});
		// Place frames

		Dimension size = null;
		if(container.isChat())
			size = getChatSizeProperty();
		else
			size = getIMSizeProperty();

		// With no saved size, or one that failed to parse, the frame falls back to 500 by 400.
		if(size == null)
			frame.setSize(500, 400);
		else
			frame.setSize(size);

		Point loc = null;
		// Only the first open frame uses the saved location, or is centered on screen when none is
		// saved. Each later frame is placed by m_cascadePlacer relative to the most recently added
		// frame.
		if(m_chatFrames.size() == 0)
		{
			if(container.isChat())
				loc = getChatLocationProperty();
			else
				loc = getIMLocationProperty();
			if(loc != null)
				frame.setLocation(loc);
			else
				frame.setLocationRelativeTo(null);
		}
		else
		{
			ChatFrame lastFrame = (ChatFrame)m_chatFrames.lastElement();
			m_cascadePlacer.place(frame, lastFrame);
		}

		// set preferences in chat frame
		frame.setMuteEnable(getBooleanProperty("chat.mute"));
		frame.setTimestampsEnable(getBooleanProperty("chat.timestamps"));
		frame.setTranscriptsAlwaysEnabled(getBooleanProperty("chat.transcripts_enabled"));
		// The frame is added after placement, so lastElement above still refers to the previous
		// frame.
		m_chatFrames.add(frame);
		Runnable dosynch = new Runnable()
		{
			public void run()
			{
				frame.setFontSize(getChatFontSize());
				setFrameVisibility(frame);
			}
		};
		// Font size and showing the frame are deferred to the Swing event thread, because this
		// method is also reached from the IM client callback.
		SwingUtilities.invokeLater(dosynch);
		return frame;
	}

	private void setFrameVisibility(final Frame frame)
	{
		// With the minimize preference set, the frame is shown iconified and then flashed on a
		// later event-thread pass if flashing is available; otherwise it is restored and raised.
		if(m_clientServices.isMinimizeIMWindows())
		{
			frame.setVisible(true);
			frame.setExtendedState(Frame.ICONIFIED);
			if(m_flash != null)
			{
				Runnable flashFrame = new Runnable()
				{
					public void run()
					{
						m_flash.flashWindow(frame);
					}
				};
				SwingUtilities.invokeLater(flashFrame);
			}
		}
		else
		{
			frame.setVisible(true);
			frame.setExtendedState(Frame.NORMAL);
			frame.toFront();
		}
	}

	/**
	 * Callbacks from SigIMClient: new conversations open a chat frame, and new notes are shown as
	 * sticky note dialogs.
	 */
	class ChatIMServiceHandler implements IMServiceHandler
	{
		private ChatIMServiceHandler()
		{
		}

		public void newContainer(MessageContainer c)
	   	{
			newChatFrame(c);
		}

		public void newStickyNote(Note n)
		{
			// A sender missing from the watch list gets a temporary entry named via
			// getDisplayName, so the dialog always has a sender entry.
			WatchListEntry wle = (WatchListEntry)m_watchList.get(n.getSender());
			final String content = n.getText();
			if(wle == null)
			{
				wle = new WatchListEntry(n.getSender(), getDisplayName(n.getSender()));
			}
			final WatchListEntry wlef = wle;
			final long ts = n.getTimestamp();
			final Note note = n;
			// Values are copied into final locals so the Runnable can run displayStickyNote later
			// on the Swing event thread.
			Runnable dosynch = new Runnable()
			{
				public void run()
				{
					displayStickyNote(wlef, ts, content, note);
				}
			};
			SwingUtilities.invokeLater(dosynch);
		}
	}

	private void setWatchList(TreeMap map)
	{
		Hashtable newMap = new Hashtable();
		Iterator it = map.values().iterator();
		while(it.hasNext())
		{
			TreeTableNode ttn = (TreeTableNode)it.next();
			String pid = ttn.getStamerId();
			WatchListEntry wle = new WatchListEntry(pid.trim(), ttn.getName().trim());
			// The key and the entry both hold the pid trimmed. Lookups in
			// getDisplayName and newStickyNote use the sender id unchanged.
			newMap.put(pid.trim(), wle);
		}
		m_watchList = newMap;
	}

	public Hashtable getAvailableUsers()
	{
		// The user map is cloned before iteration, so the loop walks a shallow copy instead of the
		// live map.
		TreeMap cloneMap = (TreeMap)m_userMap.clone();
		Hashtable newMap = new Hashtable();
		Iterator it = cloneMap.values().iterator();
		while(it.hasNext())
		{
			TreeTableNode node = (TreeTableNode)it.next();
			// Only nodes whose state is exactly "ACTIVE" or "IDLE" are listed. Unlike the watch
			// list, the key here is the pid as stored, not trimmed.
			if(node.getState().equals("ACTIVE") || node.getState().equals("IDLE"))
			{
				String pid = node.getStamerId();
				WatchListEntry wle = new WatchListEntry(pid.trim(), node.getName().trim());
				newMap.put(pid, wle);
			}
		}
		return newMap;
	}

	public WatchListEntry[] getAvailableUsersArray()
	{
		Hashtable availMap = getAvailableUsers();
		// The array is sized from the same map it is filled from, so every slot is filled.
		WatchListEntry[] entries = new WatchListEntry[availMap.size()];
		Iterator it = availMap.values().iterator();
		int i = 0;
		while(it.hasNext())
		{
			// the map already holds watch list entries
			WatchListEntry wle = (WatchListEntry)it.next();
			entries[i++] = wle;
		}
		return entries;
	}

	public void setNoteSaveDir(String dir)
	{
		setProperty("chat.saved_note_dir", dir);
	}

	public String getNoteSaveDir()
	{
		return getProperty("chat.saved_note_dir");
	}

	public void setFileUploadDir(String dir)
	{
		setProperty("chat.file_upload_dir", dir);
	}

	public String getFileUploadDir()
	{
		return getProperty("chat.file_upload_dir");
	}

	public void setFileDownloadDir(String dir)
	{
		setProperty("chat.file_download_dir", dir);
	}

	public String getFileDownloadDir()
	{
		return getProperty("chat.file_download_dir");
	}

	public synchronized void setMuteEnable(boolean enable)
	{
		setProperty("chat.mute",Boolean.toString(enable));
		// Open frames are copied to an array before updating, so the loop runs over a fixed
		// snapshot even if a window closes meanwhile.
		ChatFrame []frames = new ChatFrame[m_chatFrames.size()];
		m_chatFrames.toArray(frames);
		for(int i=0; i <frames.length; i++)
		{
			frames[i].setMuteEnable(enable);
		}
	}

	public void setTranscriptsEnabled(boolean enable)
	{
		// Only the stored preference changes; open frames are not updated, and new frames read it
		// when created.
		setProperty("chat.transcripts_enabled",Boolean.toString(enable));
	}

	public synchronized void setTimestampsEnable(boolean enable)
	{
		setProperty("chat.timestamps",Boolean.toString(enable));
		ChatFrame []frames = new ChatFrame[m_chatFrames.size()];
		m_chatFrames.toArray(frames);
		for(int i=0; i <frames.length; i++)
		{
			frames[i].setTimestampsEnable(enable);
		}
	}

	// Window location and size properties
	public void setIMLocationProperty(Point p)
	{
		setLocationProperty("chat.im_window_location", p);
	}

	public Point getIMLocationProperty()
	{
		return getLocationProperty("chat.im_window_location");
	}

	public void setIMSizeProperty(Dimension size)
	{
		setSizeProperty("chat.im_window_size", size);
	}

	public Dimension getIMSizeProperty()
	{
		return getSizeProperty("chat.im_window_size");
	}

	public void setChatLocationProperty(Point p)
	{
		setLocationProperty("chat.chat_window_location", p);
	}

	public Point getChatLocationProperty()
	{
		return getLocationProperty("chat.chat_window_location");
	}

	public void setChatSizeProperty(Dimension size)
	{
		setSizeProperty("chat.chat_window_size", size);
	}

	public Dimension getChatSizeProperty()
	{
		return getSizeProperty("chat.chat_window_size");
	}

	public void setSizeProperty(String name, Dimension size)
	{
		// A size is stored in the same "WIDTHxHEIGHT" form as a location by reusing a Point, so a
		// 500 by 400 frame is saved as "500x400".
		setLocationProperty(name, new Point((int)size.getWidth(), (int)size.getHeight()));
	}

	public void setLocationProperty(String name, Point p)
	{
		// Coordinates are truncated to int and joined with "x", for example Point(120, 80) becomes
		// "120x80".
		setProperty(name, (int)p.getX() + "x" + (int)p.getY());
	}

	public Dimension getSizeProperty(String name)
	{
		Point p = getLocationProperty(name);
		if(p != null)
		{
			return new Dimension((int)p.getX(), (int)p.getY());
		}
		return null;
	}

	public Point getLocationProperty(String name)
	{
		Point point = null;
		String locstr = getProperty(name);
		if(locstr != null)
		{
			// Exactly two parts are required. A missing property reads as an empty string, which
			// splits into one part and yields null, and non-numeric parts are swallowed the same
			// way. For example "-5x10" gives Point(-5, 10).
			String[] vals = locstr.split("x");
			if(vals.length == 2)
			{
				try
				{
					int x = Integer.parseInt(vals[0]);
					int y = Integer.parseInt(vals[1]);
					point = new Point(x, y);
				}
				catch(Exception e)
				{
				}
			}
		}
		return point;
	}

	public void saveFrameSize(ChatFrame frame)
	{
		Dimension size = frame.getSize();
		if(frame.isChat())
			setChatSizeProperty(size);
		else
			setIMSizeProperty(size);
	}

	public void saveFrameLocation(ChatFrame frame)
	{
		// Only the first open frame's position is persisted, matching newChatFrame, which restores
		// a saved location only for the first frame.
		if(m_chatFrames.size() > 0 && frame == m_chatFrames.firstElement())
		{
			Point p = frame.getLocation();
			if(frame.isChat())
			setChatLocationProperty(p);
			else
				setIMLocationProperty(p);
		}
	}

	public void setChatFontSize(int size)
	{
		setProperty("chat.font.size", Integer.toString(size));
	}

	public int getChatFontSize()
	{
		int size = getIntProperty("chat.font.size");
		// -1 is the result getIntProperty gives for a missing or unparseable value, so both fall
		// back to 12. A stored "-1" maps to 12 as well.
		if(size == -1)
			size = 12;
		return size;
	}

	public boolean getBooleanProperty(String key)
	{
		String str = getProperty(key);
		// Only "true" in any letter case yields true; a missing property reads as an empty string
		// and yields false.
		return str.equalsIgnoreCase("true");
	}

	public int getIntProperty(String key)
	{
		String str = getProperty(key);
		int result = -1;
		try
		{
			result = Integer.parseInt(str);
		}
		catch(Exception e)
		{
		}
		return result;
	}

	public String getProperty(String key)
	{
		String str = m_clientServices.getProperty(key);
		return str == null ? "" : str;
	}

	public void setProperty(String key, String value)
	{
		m_clientServices.setProperty(key, value);
	}

	public void sendInvite(String pid)
	{
		m_clientServices.sendInvite(pid);
	}

	private void displayStickyNote(WatchListEntry sender, long time, String content, Note note)
	{
		try
		{
			JFrame frame = m_clientServices.getView();
			final DialogStickyNote dsn = new DialogStickyNote(frame, sender, time, content, this, note);
			dsn.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					m_stickyNotes.remove(dsn);
					dsn.dispose();
				}
			});
			// Every note dialog gets a fixed size of 300 by 240, whatever its content.
			clipDialogSize(dsn);

			// Place frames
			if(m_stickyNotes.size() == 0)
			{
				dsn.setLocationRelativeTo(null);
			}
			else
			{
				DialogStickyNote lastNote = (DialogStickyNote)m_stickyNotes.lastElement();
				m_cascadePlacer.place(dsn, lastNote);
			}
			m_stickyNotes.add(dsn);
			dsn.setVisible(true);
			dsn.toFront();
		}
		catch(Exception e)
		{
			// Failures are printed and not rethrown, because this runs inside an event-thread
			// Runnable.
			e.printStackTrace();
		}
	}

	private void clipDialogSize(DialogStickyNote d)
	{
		d.setSize(new Dimension(300, 240));
	}

	public static void positionWindowTiledTo(Window window, Component parent)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle parentBounds = parent.getBounds();
		Rectangle windowBounds = window.getBounds();

		// try to place it to the right
		if(parentBounds.x + parentBounds.width + windowBounds.width <= screen.width)
		{
			windowBounds.x = parentBounds.x + parentBounds.width;
			windowBounds.y = parentBounds.y;
			windowBounds.height = parentBounds.height;
		}
		else if((parentBounds.x - windowBounds.width) > 0)
		{
			windowBounds.x = parentBounds.x - windowBounds.width;
			windowBounds.y = parentBounds.y;
			windowBounds.height = parentBounds.height;
		}
		else
		{
			// center
			windowBounds.x = parentBounds.x + parentBounds.width / 2 - windowBounds.width / 2;
			windowBounds.y = parentBounds.y + parentBounds.height / 2 - windowBounds.height / 2;
		}
		window.setBounds(windowBounds);
		window.invalidate();
		window.validate();
	}

	public static void positionWindowAdjacentTo(Window window, Component parent)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle parentBounds = parent.getBounds();
		Rectangle windowBounds = window.getBounds();

		// limit the height to half the screen
		windowBounds.height = Math.min(windowBounds.height, screen.height / 2);

		// try and place it to the right, spaced out a little
		if(parentBounds.x + parentBounds.width + windowBounds.width + 20 <= screen.width)
		{
			windowBounds.x = parentBounds.x + parentBounds.width + 20;
			windowBounds.y = parentBounds.y;
		}
		else if((parentBounds.x - windowBounds.width - 20) > 0)
		{
			windowBounds.x = parentBounds.x - windowBounds.width - 20;
			windowBounds.y = parentBounds.y;
		}
		else
		{
			// center
			windowBounds.x = parentBounds.x + parentBounds.width / 2 - windowBounds.width / 2;
			windowBounds.y = parentBounds.y + parentBounds.height / 2 - windowBounds.height / 2;
		}
		window.setBounds(windowBounds);
		window.invalidate();
		window.validate();
	}

	public static void positionWindowCascadedTo(Window window, Component parent)
	{
		new WindowPlacer().place(window, parent);
	}

	public static void positionWindowCenteredTo(Window window, Component parent)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle parentBounds = parent.getBounds();
		Rectangle windowBounds = window.getBounds();

		// The height is capped at half the screen as in positionWindowAdjacentTo, then the window
		// is centered on the parent, even if that puts it partly off screen.
		windowBounds.height = Math.min(windowBounds.height, screen.height / 2);
		windowBounds.x = parentBounds.x + parentBounds.width / 2 - windowBounds.width / 2;
		windowBounds.y = parentBounds.y + parentBounds.height / 2 - windowBounds.height / 2;
		window.setBounds(windowBounds);
		window.invalidate();
		window.validate();
	}

	public String getDisplayName(String pid)
	{
		String dispName = pid;
		// The lookup order is the watch list, then the local user, then the client services. If
		// that last call throws, the raw pid is returned.
		WatchListEntry wle = (WatchListEntry)m_watchList.get(pid);
		if(wle != null)
		{
			return wle.getFullName(); 
		}
		else if(pid.equals(m_localUser.getPid()))
		{
			return m_localUser.getFullName();
		}
		else
		{
			try
			{
				return m_clientServices.getDisplayNameForPID(pid);
			}
			catch(Exception e)
			{
				System.out.println("GetDisplayName failed for pid: " + pid);
				return pid;
			}
		}
	}

	public void notifyFirstTextTurn(TextMessage msg, JFrame frame, boolean isChat)
	{
		int type;
		// The client services receive 2 for a chat frame and 1 for any other frame.
		if(isChat)
			type = 2;
		else
			type = 1;
		m_clientServices.notifyIncomingMessage(msg.getUser().getPid(), msg.getText(), frame, type);
	}

	public void showAbout()
	{
		// m_clientServices must be an SSIMController, or this cast throws ClassCastException.
		new LandavioTalkEIM_AboutBox((SSIMController)m_clientServices);
	}
}
