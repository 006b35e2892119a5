package TelneTo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Manages TelneTo icons.
 */
class TelneToManager{
	
	/**
	 * Cleared only when the constructor cannot load the library; addIcon and removeIcon then skip
	 * their native calls.
	 */
	static boolean libraryLoaded = true;

	/**
	 * A slot index is also the icon id sent to native code, so at most 20 icons can be registered
	 * at once.
	 */
	private static int maxIcons =
		20;
	
	/*
	 * The number of icon slots available.
	 */
	private static int iconSlots =
		maxIcons;
		
	/*
	 * This is an array of booleans which tells us if a slot
	 * is in use, or unused.
	 */
	private static boolean[] slotInUse =
		new boolean[iconSlots];

	static int trialClickLimit = 15;
	static int trialClicks = 0;
	
	static int messageId = 87;

	/**
	 * Set once the native side signals it is ready.
	 */
	static volatile boolean ready = false;

	/**
	 * Set when the native start-up call throws before the native side signals it is ready.
	 */
	private volatile boolean startFailed = false;
	
	/**
	 * A hash table which stores icon id classes, to a unique
	 * integer id.
	 */
	private Hashtable iconIds =
		new Hashtable(5);
	
	/**
	 * A hash table which stores icons by their unique id.
	 */
	private Hashtable iconsById =
		new Hashtable(5);

	/**
	 * Guards slotInUse, because allocateSlot and freeSlot can be reached from different threads.
	 */
	private static Object slotLock;
	
	static{
		if(isTrial()) showTrialMessage();
		slotLock = new Object();
	}

	private static boolean isTrial() {
		return false;
	}

	/*
	 * This will clear our slots, since they are
	 * determined in a bottom to top fashion,
	 * so we can just loop through and find the first slot free
	 * when an icon has been registered, this is run when the
	 * creation of the manager occurs, so that all the icons are 
	 * free by default.
	 */
	private void clearSlots(){
		for(int i=0; i<iconSlots; i++){
			slotInUse[i] = false;
		}
	}
	
	static final private void showTrialMessage(){
		if (Math.random() > .75d){
			JPanel p = new JPanel(new BorderLayout());
			p.add(new JLabel("You are running the trial version of TelneTo by Example Vendor."), BorderLayout.NORTH);
			p.add(new JLabel("Commercial use of this version is prohibited. Go to vendor.example to register."), BorderLayout.SOUTH);
			JOptionPane.showMessageDialog(null, p);
		}			
	}//end of trial message display
	
	native boolean isValidKeyJNI(String key);

	
	/**
	 * Constructor loads the native library, starts the
	 * native event thread and clears the icon slots.
	 */
	public TelneToManager() throws TelneToLibraryLoadFailedException{
		
		// First lets make sure we can load our library
		try{
			// The library has to load before anything else, since every later step calls native
			// methods.
			System.loadLibrary("telneto");
		}catch(UnsatisfiedLinkError err){
			libraryLoaded = false;
			throw new TelneToLibraryLoadFailedException();
		}
		
		// Init the hidden frame
		TelneToIcon.initHiddenFrame();
		
		// Now lets start the native event thread
		Thread t = new Thread(){
			
			public void run(){
				try{
					runDefineClass(
						TelneToManager.this,
						TelneToIcon.frameTitle,
						messageId
					);
				}catch(Exception ex){
					startFailed = true;
				}
			}
			
		};
		// Exceptions from defineClass set startFailed, so the constructor polls every 10 ms
		// until notifyCallback sets ready or the start-up call fails.
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
		
		// Spinlock until the native side reports it is ready
		while(!ready && !startFailed){
			try{
				Thread.sleep(10);
			}catch(Exception ex){}
		}
		
		if(startFailed)
			throw new TelneToLibraryLoadFailedException();
		
		// slotInUse is static and shared by every manager, so this resets the slots for all of
		// them.
		this.clearSlots();
		
	}
	
	/**
	 * Creates the TelneTo logo image.
	 */
	static Image createTelneToImage(){
		
		// Create our new blank image
		int w=32, h=32;

		// A 32 x 32 RGB image with no alpha, so the black fill covers the whole icon.
		BufferedImage img = 
			(BufferedImage)(new BufferedImage(
				w, h, 
				BufferedImage.TYPE_INT_RGB
			));
		Graphics2D g2 =
			(Graphics2D)img.getGraphics();
		g2.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		);
		g2.setColor(Color.black);
		g2.fillRect(0, 0, w, h);
		
		g2.setColor(Color.white);
		Font ft = new Font("dialog", Font.BOLD, 18);
		AffineTransform at = new AffineTransform();
		at.setToScale(1.3, 1.1);
		ft = ft.deriveFont(at);
		
		g2.setFont(ft);
		g2.drawString("J", 11, 15);
		ft = new Font("dialog", Font.BOLD, 14);
		at = new AffineTransform();
		at.setToScale(1.1, 1.4);
		ft = ft.deriveFont(at);
		
		g2.setFont(ft);
		g2.drawString("T", 0, 28);
		// The letters of "Tray" sit 8 px apart on baseline 28, so x = 0, 8, 16 and 24 fill the 32
		// px width.
		g2.drawString("r", 8, 28);
		g2.drawString("a", 16, 28);
		g2.drawString("y", 24, 28);
		
		return img;
		
	}
	
	/**
	 * Creates the DEMO image.
	 */
	static Image createDemoImage(){
		
		// Create our new blank image
		int w=32, h=32;

		BufferedImage img = 
			(BufferedImage)(new BufferedImage(
				w, h, 
				BufferedImage.TYPE_INT_RGB
			));
		Graphics2D g2 =
			(Graphics2D)img.getGraphics();
		g2.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON
		);
		g2.setColor(Color.black);
		g2.fillRect(0, 0, w, h);
		
		g2.setColor(Color.white);
		Font ft = new Font("dialog", Font.BOLD, 18);
		AffineTransform at = new AffineTransform();
		at.setToScale(1.1, 1d);
		ft = ft.deriveFont(at);
		
		g2.setFont(ft);
		// "DE" sits on baseline 16, and "M" and "O" below it on baseline 31.
		g2.drawString("D", 2, 16);
		g2.drawString("E", 17, 16);
		ft = new Font("dialog", Font.BOLD, 18);
		at = new AffineTransform();
		at.setToScale(1.3, 1.0);
		ft = ft.deriveFont(at);
		
		g2.setFont(ft);
		g2.drawString("M", 0, 31);
		ft = new Font("dialog", Font.BOLD, 18);
		at = new AffineTransform();
		at.setToScale(0.9, 1.0);
		ft = ft.deriveFont(at);
		g2.setFont(ft);
		g2.drawString("O", 20, 31);
		
		return img;
		
	}
	
	/**
	 * Returns whether or not the icon is still registered
	 * and has an allocated icon slot.
	 */
	private boolean isRegistered(TelneToIcon ic){
		return this.iconIds.containsKey(ic);
	}
		
	/**
	 * Re-adds an icon that is already registered, reusing its slot; unlike addIcon, it sends no
	 * native menus.
	 */
	private boolean showIcon(TelneToIcon ic){
		int iconId = this.getIconId((Object)ic);
		String tip = ic.getToolTipText();
		
		// Source 0: icon file, source 1: image held by the hidden frame
		if(ic.iconSource == 0)
			return addIconJNI(
				iconId,
				ic.iconFilePath,
				ic.iconFileFlags,
				tip
			);
		else if(ic.iconSource == 1){
			
			synchronized(TelneToIcon.frame){
				
				// The frames now hold im ids which correspond to image references
				// before sending it, let's ensure our id has been registered
				if(!TelneToIcon.hasImageId(ic.iconImage)){
					// An image with no id is set on the hidden frame and packed before an id is
					// assigned, all under the frame lock, so concurrent calls cannot interleave on
					// the frame.
					TelneToIcon.frame.setIconImage(ic.iconImage);
					TelneToIcon.frame.pack();
				}
				
				// Now fetch our image id
				int imageId = TelneToIcon.assignImageId(ic.iconImage);
				// For example, image id 4 is sent as "im4".
				String iStr = "im" + imageId + "";
				return addIconFromFrameJNI(iconId, iStr, tip);
			}
			
		}
		return false;
	}
	
	/**
	 * Add an icon to the Systray.
	 * This won't actually do anything with the
	 * icon if it already exists in the systray.
	 */
	boolean addIcon(TelneToIcon ic){
		
		// If it's already registered somewhere
		if(this.isRegistered(ic)){
			
			// An icon that is already registered keeps its slot: false if it is visible, otherwise
			// it is shown again.
			if(ic.visible)
				return false;
			else
				return showIcon(ic);
			
		}
		
		// Fails without registering anything once all 20 slots are taken.
		int iconId = allocateSlot();
		if(iconId == -1)
			return false;
		
		// Registration happens before the library check, so with no library the icon keeps its
		// slot even though false is returned.
		registerIcon(ic, iconId);
		
		// If library load failed,
		// just bounce out before calling native methods
		if(!libraryLoaded)
			return false;
		
			// If native icon menu is enabled, likewise we have to pass it up
			if(ic.rightNativeActive){
				// The menus are sent before the icon itself. Separators go as null text and
				// disabled, and defaultId is -1 when no default item is in the menu.
				TelneToNativeMenu menu = ic.rightNativeMenu;
				String[] items = menu.getTexts();
				boolean[] disabled = ic.rightNativeMenu.getEnabledStates();
				int defaultId = ic.rightNativeMenu.indexOfDefaultItem();
				createNativeMenuJNI(
						iconId,
						false,
						items.length,
						items,
						disabled,
						defaultId
				);
			}//end of native right menu defined
			
			if(ic.leftNativeActive){
				TelneToNativeMenu menu = ic.leftNativeMenu;
				String[] items = menu.getTexts();
				boolean[] disabled = ic.leftNativeMenu.getEnabledStates();
				int defaultId = ic.leftNativeMenu.indexOfDefaultItem();
				createNativeMenuJNI(
						iconId,
						true,
						items.length,
						items,
						disabled,
						defaultId
				);
			}//end of native left menu defined
			
			String tip = ic.getToolTipText();
			
			if(ic.iconSource == 0)
				return addIconJNI(
					iconId,
					ic.iconFilePath,
					ic.iconFileFlags,
					tip
				);
			else if(ic.iconSource == 1){
				
				synchronized(TelneToIcon.frame){
					
					// The frames now hold im ids which correspond to image references
					// before sending it, let's ensure our id has been registered
					if(!TelneToIcon.hasImageId(ic.iconImage)){
						TelneToIcon.frame.setIconImage(ic.iconImage);
						TelneToIcon.frame.pack();
					}
					
					// Now fetch our image id
					int imageId = TelneToIcon.assignImageId(ic.iconImage);
					String iStr = "im" + imageId + "";
					return addIconFromFrameJNI(iconId, iStr, tip);
				}
				
			}
			return false;
	}

	/**
	 * Displays a balloon message.
	 */
	boolean showBalloon(TelneToIcon ic, String bigText, String body, int ms, int type){
		if(!isRegistered(ic)) return false;
		int iid = getIconId((Object)ic);
		// The value is multiplied by 1000, so 5 becomes 5000; inputs above 2147483 overflow int.
		return setIconBalloonJNI(iid, bigText, body, ms * 1000, type);
	}
	
	/**
	 * Sets the icon image.
	 */
	boolean setIcon(TelneToIcon ic, Image img){
		
		if(!this.isRegistered(ic))
			return false;
		
		int iiid = getIconId((Object)ic);
		int imageId;
		
		// Uses the same hidden-frame image id step as addIcon, then updates the existing native
		// icon by its slot id.
		synchronized(ic){
			
			synchronized(TelneToIcon.frame){
				
				// The frames now hold im ids which correspond to image references
				// before sending it, let's ensure our id has been registered
				if(!TelneToIcon.hasImageId(img)){
					TelneToIcon.frame.setIconImage(img);
					TelneToIcon.frame.pack();
				}
				
				// Now fetch our image id
				imageId = TelneToIcon.assignImageId(img);
				String iStr = "im" + imageId + "";
				return setIconFromFrameJNI(iiid, iStr);
			}
			
		}
					
	}
	
	/**
	 * Makes sure the image we update is the image
	 * set in place.
	 */
	boolean refreshIcon(TelneToIcon ic){
		
		synchronized(ic){
			
			// Resends the stored path or image; any other iconSource returns false.
			if(ic.iconSource == 0)
				return setIconPath(ic, ic.iconFilePath);
			else if(ic.iconSource == 1)
				return setIcon(ic, ic.iconImage);
			return false;
			
		}
		
	}
	
	/**
	 * Sets a systray icon from a file
	 * path to an .ICO file in the OS.
	 */
	boolean setIconPath(TelneToIcon ic, String filePath){
		// Type 0 marks s as a file path.
		return this.modifyIcon(ic, filePath, 0);
	}
	
	/**
	 * Sets an icon from either a file path or a resource id.
	 */
	boolean modifyIcon(TelneToIcon ic, String s, int type){
		if(!this.isRegistered(ic))
			return false;
		
		int iconId = getIconId((Object)ic);
		synchronized(ic){
			
			try{
				// Exceptions from the native call are reported as false.
				return this.modifyIconJNI(iconId, s, type);
			}catch(Exception ex){
				return false;
			}
			
		}
	}
	
	/**
	 * Sets an icon hover text.
	 */
	boolean setIconTooltip(TelneToIcon ic, String tip){
		if(!this.isRegistered(ic))
			return false;
		return this.modifyIconTipJNI(getIconId((Object)ic), tip);
	}

	/**
	 * Fetches the first frame in a window's
	 * hierarchy tree. If the window itself isn't owned,
	 * this returns null.
	 */
	Frame findFrame(Window w){
		// Walks the owner chain until it reaches a Frame; returns null when the chain ends at an
		// unowned non-Frame window.
		if(w instanceof Frame)
			return (Frame)w;
		
		Window own = w.getOwner();
		if(own == null)
			return null;
		if(own instanceof Frame)
			return (Frame)own;
		return findFrame(own);
	}
	
	/**
	 * This will bring a window's frame to the foreground.
	 */
	boolean bringWindowToTop(Window w){
		// If no Frame owns w, returns false; otherwise the frame is made visible, even if it was
		// hidden, before it is raised.
		Frame f = findFrame(w);
		if(f == null) return false;
		
		// Hopefully this forces the window to create its handle
		f.setVisible(true);
		return bringFrameToTop(f);
	}
	
	/**
	 * This will bring a frame to the foreground.
	 */
	boolean bringFrameToTop(Frame f){
		// Temporarily give the frame a unique title so the
		// native side can find it, then switch the title back
		String title = f.getTitle();
		// The title is "Frame" followed by the current milliseconds. The old title is put back
		// whatever the native result.
		String newTitle = "Frame" + (new Date().getTime());
		f.setTitle(newTitle);
		boolean result = bringFrameToTopJNI(newTitle);
		f.setTitle(title);
		return result;
	}
	
	void releaseIcon(String iconFilePath, int iconId){
		this.releaseIconJNI(iconFilePath, iconId);
	}
	
	native boolean createNativeMenuJNI(
			int id,
			boolean leftMenu,
			int itemCount,
			String[] itemStrings,
			boolean[] itemsDisabled,
			int defaultItemId
	);
	
	private native void releaseIconJNI(
		
			String fileName,
			int iconId
	);
	
	private native boolean setIconFromFrameJNI(int iconId, String sourceFrameName);
	private native boolean bringFrameToTopJNI(String frameTitle);
	private native boolean setIconBalloonJNI(int iconId, String bigText, String body, int dur, int type);
	private native boolean modifyIconJNI(int iconId, String s, int type);
	private native boolean modifyIconTipJNI(int iconId, String tipText);
	private native boolean addIconJNI(int nid, String path, int fileFlags, String s);
	private native boolean addIconFromFrameJNI(int nid, String sourceFrameName, String s);
	private native boolean removeIconJNI(int iconId);
	private native void defineClass(String className, int messageId);
	
	boolean removeIcon(TelneToIcon ic){
		
		// The id is read before unregistering, which drops the mapping. For an unknown icon it is
		// -1; freeSlot ignores that, but the native call still receives -1.
		int iconId = this.getIconId((Object)ic);
		this.unregisterIcon(ic);
		if(!libraryLoaded)
			return false;
		
		return this.removeIconJNI(iconId);
		
	}
	
	/**
	 * Keeps both maps in step (object to id, id to object); unregisterIcon removes from both.
	 */
	private void registerIcon(Object o, int icId){
		
		// First bring it under icon id management
		Integer iidObj =
			new Integer(icId);
		this.iconIds.put(o, iidObj);
		
		// We also store by ID for the number of times where we
		// won't have reference access to the class and only to the id.
		this.iconsById.put(iidObj, o);

	}
	
	private TelneToIcon getIconById(int id){
		return (TelneToIcon)this.iconsById.get(new Integer(id));
	}
	
	/**
	 * Returns the unique integer ID that
	 * is resolved for the icon handle.
	 * We hide the icon handle, keeping it from the user.
	 */
	int getIconId(Object o){
		try{
			// Returns -1 when o is not registered, because the failed lookup's exception is
			// caught.
			return ((Integer)this.iconIds.get(o)).intValue();
		}catch(Exception ex){
			return -1;
		}
	}
	
	private void unregisterIcon(Object o){
		
		// Make sure this icon slot is freed up.
		int iid = getIconId(o);
		this.freeSlot(iid);
		this.iconIds.remove(o);
		this.iconsById.remove(new Integer(iid));
	}
	
	/*
	 * This will allocate an icon ID slot.
	 * Return -1 if failed, id if not
	 */
	private int allocateSlot(){
		
		synchronized(slotLock){
			
			// Takes the lowest free index, so freed ids are reused first: with 0, 1 and 2 in use
			// and 1 freed, the next icon gets 1.
			for(int i=0; i<iconSlots; i++){
				// We allocate for the first
				// id not in use...
				if(!slotInUse[i]){
					slotInUse[i] = true;
					return i;
				}
			}
			
		}//end of locked code
		
		return -1;
		
	}//end of allocate slot
	
	private void freeSlot(int slot){
		
		synchronized(slotLock){
			
			// Out-of-range values, including -1 for unknown icons, are ignored.
			if(slot <0 || slot >= iconSlots) return;
			slotInUse[slot] = false;
			
		}//end of locked code
				
	}//end of freeSlot

	/**
	 * Each call runs on its own thread started by notifyCallback. nid -1 marks a recreated
	 * taskbar.
	 */
	void handleEvent(
			int nid, 
			int msg, 
			int xPos, 
			int yPos
	){
		
		// If this is a taskbar refresh message,
		// re-add the visible icons and notify the listeners
		if(nid == -1){
			
			Enumeration e = this.iconsById.elements();
			while(true){
				
				if(e.hasMoreElements()){
					
					TelneToIcon ic = (TelneToIcon)e.nextElement();
					
						if(ic.visible){
							// Just reset the visible flag
							// and rerun visible so it gets re added
							ic.visible = false;
							ic.show();
						}
						
						// Listeners are notified for every registered icon, including hidden or
						// removed ones.
						Vector listeners = ic.listeners;
						for(int i=0; i<listeners.size(); i++)
							((TelneToListener)listeners.get(i)).taskbarCreated();
						
				}else
					break;
				
			}
			
			return;
		}
		
		// ic is null for ids with no registered icon. Messages 1 to 3 return early in that case;
		// message 17 relies on the catch block instead.
		TelneToIcon ic = getIconById(nid);
		
		// 1: right click, 2: left click, 3: left double-click, 17: native menu action
		if(msg == 1){
			if(ic == null) return;
			// If we don't have a native menu,
			// go ahead and show our java menu
			if(!ic.rightNativeActive){
				// First reset the wait state
				// so it doesn't delay the
				// repaint command
				synchronized(Integer.toString(nid).intern()){
					ic.resetHideState();
					ic.showRightTarget(xPos, yPos);
				}
			}
			
			if(ic.listeners.size() > 0){
				Vector listeners = ic.listeners;
				for(int i=0; i<listeners.size(); i++)
					((TelneToListener)listeners.elementAt(i)).mouseClickRight(ic, new Point(xPos, yPos));
			}
			
		}else if(msg == 2){
			if(ic == null) return;
			if(!ic.leftNativeActive){
				synchronized(Integer.toString(nid).intern()){
					ic.resetHideState();
					ic.showLeftTarget(xPos, yPos);
				}
			}
			
			if(ic.listeners.size() > 0){
				Vector listeners = ic.listeners;
				for(int i=0; i<listeners.size(); i++)
					((TelneToListener)listeners.elementAt(i)).mouseClickLeft(ic, new Point(xPos, yPos));
			}

			
		}else if(msg == 3)
		{
			if(ic == null) return;
			if(ic.listeners.size() > 0){
				Vector listeners = ic.listeners;
				for(int i=0; i<listeners.size(); i++)
					((TelneToListener)listeners.elementAt(i)).mouseDoubleClickLeft(ic, new Point(xPos, yPos));
			}

				
		}else if(msg == 17){
		
			try{
				
				// yPos 1 selects the left menu. xPos is the 1-based item index, and any exception
				// from it or from the listeners is dropped.
				if(yPos==1)
					ic.leftNativeMenu.dispatchAction(xPos);
				else
					ic.rightNativeMenu.dispatchAction(xPos);
				
			}catch(Exception e){}
			
		}
		
	}
	
	/* Utility function, callbacks here
	 * and then spawns its own thread
	 * for the handleEvent() function.
	 */
	private void notifyCallback(
			final int nid, 
			final int msg, 
			final int xPos, 
			final int yPos
	){
		// Special case: the native side reports it is ready
		if(nid == 1976 && msg == 2187){
			// The ready signal is consumed here and never reaches handleEvent.
			ready = true;
			return;
		}
		
		if(isTrial()){
			if(msg == 1 || msg == 2)
				trialClicks++;
			if(trialClicks > trialClickLimit){
				
				(new Thread(){
					
					public void run(){
						JOptionPane.showMessageDialog(null, "TelneTo Trial click limit reached");
					}
					
				}).start();
				
				return;
			}
		}
					
		(new Thread(){
				
				// Every event gets a fresh thread, so events for the same icon may run
				// concurrently and out of order.
				int eventNid = nid, eventMsg = msg, eventX = xPos, eventY = yPos;
				
				public void run(){
					handleEvent(eventNid, eventMsg, eventX, eventY);
				}
				
			}).start();
		
	}
	
	/*
	 * Runs the native defineClass call for the given manager.
	 */
	static void runDefineClass(TelneToManager man, String className, int messageId){
		// Runs on the thread the constructor starts; the constructor waits for ready rather than
		// for this call to return.
		man.defineClass(className, messageId);
	}
	
}
