package TelneTo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ZPopupMenu;

/**
 * TelneToIcon class provides a way to add an icon and clickable menu/frame (see setClickTarget methods) to the Windows notification area (aka system tray). There are several constructors and methods to specify an icon from a file or Java library (e.g. ImageIcon,Image). 
 */
public class TelneToIcon {

	/**The icon file to display in the system tray.*/
	String iconFilePath="";
	/**The icon image to display in the system tray.*/
	Image iconImage;

	/**The resource name the icon image was loaded from.*/
	String iconResourceName="";

	/**
	 * These two values mean different things as a constructor or setIcon argument and as the
	 * iconSource field. Passed in, KIND_PRIMARY means "load this name as an image" and any other
	 * value means "use it as an icon file path". Stored in iconSource, KIND_PRIMARY marks a file
	 * path and KIND_SECONDARY marks an image. Both are also reused as side markers in
	 * lastHiddenSide.
	 */
	static final int KIND_PRIMARY=0;
	static final int KIND_SECONDARY=1;
	
	/**Whether the icon comes from an icon file path (KIND_PRIMARY) or from an image (KIND_SECONDARY).*/
	int iconSource=KIND_PRIMARY;
	/**The flags associated with the icon file.**/
	int iconFileFlags=0;

	/**The tooltip text*/
	String toolTipText="";

	String defaultText="";
	String caption="";

	/**
	 * The value 1 is not used. TARGET_COMPONENT marks a plain component hosted in this icon's own
	 * leftWindow or rightWindow. TARGET_WINDOW marks a Window supplied by the caller.
	 */
	static final int TARGET_NONE=0;
	static final int TARGET_POPUP=2;
	static final int TARGET_WINDOW=3;
	static final int TARGET_COMPONENT=4;

	/**The type of the component that is to be shown when the user right clicks on the icon. Valid values are TARGET_NONE,TARGET_POPUP,TARGET_WINDOW and TARGET_COMPONENT.*/
	int rightTargetKind=TARGET_NONE;
	/**The type of the component that is to be shown when the user left clicks on the icon. Valid values are TARGET_NONE,TARGET_POPUP,TARGET_WINDOW and TARGET_COMPONENT.*/
	int leftTargetKind=TARGET_NONE;

	/**The component that is to be shown when the user right clicks on the icon. This may be a JPopupMenu or a Window.*/
	Component rightTarget=null;
	/**The component that is to be shown when the user left clicks on the icon. This may be a JPopupMenu or a Window.*/
	Component leftTarget=null;

	/**
	 * The component this side wrapped itself, either a MenuElement put in a new popup or a plain
	 * component put in the side's panel. It is null for JPopupMenu and Window targets. The other
	 * side compares against it so the same component can be shared instead of being added to a
	 * second parent.
	 */
	Component rightMenuElement=null;	
	Component leftMenuElement=null;	

	/**Specifies whether the right-click component is hidden automatically when the user moves focus away from it.*/
	boolean rightAutoHide=true;
	/**Specifies whether the left-click component is hidden automatically when the user moves focus away from it.*/
	boolean leftAutoHide=true;
	/**Specifies whether the right-click component is being shown or not.*/
	boolean rightShowing=false;
	/**Specifies whether the left-click component is being shown or not.*/
	boolean leftShowing=false;
	/**Specifies whether the right-click component may be shown or not. If false, no right-click components can be shown (existing components will remain visible if already active). If true, right-click components may be shown at any time.*/
	static boolean rightTargetsEnabled=true;
	/**Specifies whether the left-click component may be shown or not. If false, no left-click components can be shown (existing components will remain visible if already active). If true, left-click components may be shown at any time.*/
	static boolean leftTargetsEnabled=true;
	/**Indicates whether the icon is being shown or not. If true, the icon will be visible in the system tray.*/
	boolean visible=false;
	/**The TelneToManager instance that manages the creation and destruction of the icon in the system tray. It is shared by all TelneToIcon instances.*/
	static TelneToManager manager;

	/**The list of event listeners that are fired when events occur on the icon.*/
	Vector listeners=new Vector();

	/**
	 * Shared by all icons and created once by initHiddenFrame(). It must run before any icon is
	 * built: initLicense() adds to dialog, and setIcon(Image) synchronizes on frame.
	 */
	static Frame frame;
	static JDialog dialog;
	static String frameTitle="TelneToFrame";
	static JWindow hostWindow;

	/**
	 * Created lazily, only when a plain component becomes a target. Owned by the shared dialog.
	 */
	JWindow rightWindow;
	JWindow leftWindow;
	JPanel rightPanel;
	JPanel leftPanel;

	/**
	 * One per icon, added to the shared dialog. Focus is moved here after a target is shown, so
	 * clicking elsewhere fires focusLost on it and starts a hide check.
	 */
	TextField focusField;
	
	/**
	 * Keys are components and the value is always marker, so these act as sets. While any of them
	 * is non-empty, a HideTask in MODE_SHOW leaves the target shown.
	 */
	Hashtable focusedComponents=new Hashtable(25);
	Hashtable pressedComponents=new Hashtable(25);
	Hashtable hoveredMenus=new Hashtable(25);
	
	_3 listener=new _3();

	/**
	 * Ids start at 1 and are never reused, even after releaseIcon() removes an image's entry.
	 */
	static Hashtable imageIds=new Hashtable(30);
	static int imageIdCounter=0;
	/**Whether the trial icon is shown next to a newly shown icon.*/
	private static boolean trialMode=false;
	
  static private boolean isUnlicensed(){
    return false;
  }
  
  static boolean hasImageId(Image image){
    synchronized (imageIds){
      if(imageIds.get(image)==null){
        return false;
      }
      else{
        return true;
      }
    }
  }
	/**
	 * Returns the existing id for a known image, or assigns the next one. For example, the first
	 * new image gets 1, the second gets 2, and asking again for the first still gives 1.
	 */
	static int assignImageId(Image image){
	  synchronized(imageIds){
	    Object curValue=imageIds.get(image);
	    if(curValue==null){
	      imageIdCounter++;
			  imageIds.put(image,new Integer(imageIdCounter));
	      return imageIdCounter;
	    }
	    else{
	      return ((Integer)curValue).intValue();
	    }
	  }
	}

	static Hashtable imageCache=new Hashtable(30);
	/**
	 * Caches by name. The same name returns the same Image instance until releaseIcon(name,
	 * KIND_PRIMARY, ...) drops the entry.
	 */
	static Image loadImage(String name){
	  synchronized(imageCache){
	    Object cachedImg=imageCache.get(name);
	    if(cachedImg==null){
        ImageIcon icon=new ImageIcon(name);
			  Image img=icon.getImage();
			  imageCache.put(name,img);
	      return img;
	    }
	    else{
	      return (Image)cachedImg;
	    }
	  }
	}
	public static void releaseIcon(ImageIcon icon){
	  releaseIcon(icon.getImage());
	}
  
  /**
   * The resource id is "im" followed by the image id, e.g. "im12". charAt(2) is the first digit as
   * a char, widened to int ('1' is 49). If the image had no id, one is assigned here just to build
   * the id, then removed with the rest.
   */
  public static void releaseIcon(Image image){
    synchronized (imageIds){
  		if(manager!=null){//reduce the reference count of the resource ID: im+assignImageId(img); 
  		  //remove the reference count of the image from the manager
  		  if(manager!=null){
    	  	String resId="im"+assignImageId(image);
    		  manager.releaseIcon(resId,resId.charAt(2));
  		  }
  		  //remove the id assignment after the notification has been sent
  		  imageIds.remove(image);
  		}
    }
	}
  /**
   * For KIND_PRIMARY, resourceId is the name given to loadImage. The image is released before the
   * cache entry is removed. loadImage must return the cached instance, since only that instance
   * holds the id in imageIds.
   */
  public static void releaseIcon(String resourceId,int iconSource,int imageSize){
    if(manager==null){
      return;
    }
    if(iconSource==TelneToIcon.KIND_PRIMARY){
      Image iconImg=loadImage(resourceId);
      releaseIcon(iconImg);
      imageCache.remove(resourceId);
    }
    else{
		  manager.releaseIcon(resourceId,imageSize);
    }
  }
	/**
	 * Same as the three-argument form with an imageSize of 0.
	 */
	public static void releaseIcon(String resourceId,int iconKind){
	  releaseIcon(resourceId,iconKind,0);
	}
	
	/**
	 * Initializes the hidden frame, dialog and host window that own the components shown for the icons.
	 */
	static void initHiddenFrame(){
		if(dialog==null){
			// The title includes the current time in milliseconds, so each process gets a
			// different frame title.
			frameTitle="TelneToFrame"+Long.toString((new Date()).getTime());
			frame=new Frame(frameTitle);
			frame.pack();
			
			// A zero-size dialog far off-screen. It owns the host window and every target window,
			// and it receives each icon's focusField.
			dialog=new JDialog();
			dialog.setSize(0,0);
			dialog.setLocation(-1000,-1000);
			// Acts as the invoker for popup targets. showRightTarget() and showLeftTarget() move
			// it to the computed corner and show the popup at 0,0 inside it.
			hostWindow=new JWindow(dialog);
			hostWindow.setSize(new Dimension(0,0));
		}
	}
	/**
	 * Reads jtrkey.txt from the working directory, trims it and validates it. Any exception,
	 * including a missing manager, yields false.
	 */
	private boolean isKeyFileValid(){
		  try{
				File file=new File("jtrkey.txt");
				if(file.exists()){
					FileInputStream fis=new FileInputStream(file);
					BufferedInputStream bis=new BufferedInputStream(fis);
					
					byte[] inBuffer=new byte[(int)file.length()];
					bis.read(inBuffer);
					bis.close();
					String keyFileStr=new String(inBuffer).trim();
					if(isValidKey(keyFileStr)){
					  return true;
					}
				}
		  }
		  catch(Exception e){
		  }
			return false;
	}
	private static String registrationKey="";
	/**
	 * Static and shared. It must be set before the first icon is constructed, because
	 * initLicense() checks it then.
	 */
	public static final void setRegistrationKey(String key){
	  registrationKey=key;
	}
	/**
	 * Errors are caught as well, so a native method that cannot be linked counts as an invalid key
	 * rather than ending the thread.
	 */
	private final boolean isValidKey(String keyStr){
	  try{
 		  return manager.isValidKeyJNI(keyStr);
	  }
	  catch(Exception e){
	    return false;
	  }
	  catch(Error err){
	    return false;
	  }
	}
	/**
	 * The manager is created once and shared. The key given to setRegistrationKey is tried first,
	 * then the key file; if neither validates, the process exits with status 1. A
	 * TelneToLibraryLoadFailedException from creating the manager propagates before any key check.
	 */
	private synchronized void initLicense() throws TelneToLibraryLoadFailedException {
	  //load the manager
	  if(manager==null){
  	  try{
        manager=new TelneToManager();
  	  }
  	  catch(TelneToLibraryLoadFailedException ex){
  	    throw ex;
  	  }
	  }
	  if(!isUnlicensed()){
  		if(!isValidKey(registrationKey)){
    		if(!isKeyFileValid()){
    			JOptionPane.showMessageDialog(null,"Invalid or missing Registration Key","Invalid Key",JOptionPane.ERROR_MESSAGE);
      		System.exit(1);
    		}
  		}
		}
			//only add these two listeners to the field because the focus is transferred when the keyed shortcut is used
			focusField=new TextField();
			focusField.addFocusListener(listener);
			focusField.addKeyListener(listener);
			dialog.getContentPane().add(focusField);
	}
	/**
	 * Creates a new TelneToIcon with the specified icon image and source. The new instance will not be visible by default.
	 * @param iconResourceName The resource name (path) of the icon to be loaded.
	 * @param iconSource KIND_PRIMARY loads the resource as an image; any other value uses it as an icon file path.
	 */
	public TelneToIcon(String iconResourceName,int iconSource) throws TelneToLibraryLoadFailedException {
	  this(iconResourceName,iconSource,0);
	}
	/**
	 * Creates a new TelneToIcon with the specified icon image and source. The new instance will not be visible by default.
	 * @param iconResourceName The resource name (path) of the icon to be loaded.
	 * @param iconSource KIND_PRIMARY loads the resource as an image; any other value uses it as an icon file path.
	 * @param flags Flags for the icon file. Only used when the icon is a file.
	 */
	public TelneToIcon(String iconResourceName,int iconSource,int flags) throws TelneToLibraryLoadFailedException {
	  initLicense();

		// Note the inversion described at KIND_PRIMARY: this branch loads an image and stores
		// KIND_SECONDARY.
		if(iconSource==KIND_PRIMARY){
		  this.iconImage=loadImage(iconResourceName);
			this.iconSource=KIND_SECONDARY;
			this.iconResourceName=iconResourceName;
		}
		else{
			this.iconFilePath=iconResourceName;
			this.iconSource=KIND_PRIMARY;
			//the file flags will only be valid when we have a file icon
			iconFileFlags=flags;
		}	    
	}
	/**
	 * Creates a new TelneToIcon with the specified icon image. The new instance will not be visible by default.
	 * @param img The icon to display in the system tray.
	 */
	public TelneToIcon(Image img) throws TelneToLibraryLoadFailedException {
	  initLicense();
	  // setIcon(Image) synchronizes on the static frame, so initHiddenFrame() must already have
	  // run.
	  setIcon(img);
	}
	
	/**
	 * Creates a new TelneToIcon with the specified icon. The new instance will not be visible by default.
	 * @param icon The icon to display in the system tray.
	 */
	public TelneToIcon(ImageIcon icon) throws TelneToLibraryLoadFailedException {
	  this(icon.getImage());
	}

	/**
	 * BorderLayout lets the added target fill the centre. The bevel border is why
	 * setRightClickTarget() sizes the window a few pixels larger than the target.
	 */
	void createRightWindow(){
		rightWindow=new JWindow(dialog);
		rightPanel=new JPanel();
		rightPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		rightPanel.setLayout(new BorderLayout());
		rightWindow.setContentPane(rightPanel);
	}
	void createLeftWindow(){
		leftWindow=new JWindow(dialog);
		leftPanel=new JPanel();
		leftPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		leftPanel.setLayout(new BorderLayout());
		leftWindow.setContentPane(leftPanel);
	}

	/**
	 * Adds a TelneToListener to the icon that will fire events when clicks occur. Multiple listeners may be added.
	 * @param listener The listener that is to be notified of events
	 */
	public void addTelneToListener(TelneToListener listener){
	  // Ignored while the native library is not loaded. Vector allows duplicates, so adding the
	  // same listener twice stores it twice.
	  if(TelneToManager.libraryLoaded==false){
			return;
	  }
		if(listener==null){
			return;
		}
		listeners.add(listener);
	}
	/**
	 * Removes a TelneToListener from the icon. If the listener was not previously added then this method has no effect.
	 * @param listener The listener to be removed.
	 */
	public void removeTelneToListener(TelneToListener listener){
		if(TelneToManager.libraryLoaded==false){
			return;
		}
		if(listener==null){
			return;
		}
		listeners.remove(listener);
	}
	IconAnimation animation=null;
	AnimationThread animationThread;
	/**
	 * Milliseconds. setAnimationFrameDelay() never lets frameDelay drop below minFrameDelay.
	 */
	int frameDelay=100;
	int minFrameDelay=30;

	/**
	 * A thread that plays the current animation until it is cancelled.
	 */
	class AnimationThread extends Thread{
		boolean cancelled=false;
		public void cancel(){
			cancelled=true;
		}
	}

	/**
	 * Sets the animation instance that should be displayed when calling startAnimation().
	 * @param animation The IconAnimation instance to display when startAnimation() is called.
	 * @return false if the current animation is playing, in which case it is not replaced.
	 */
	public boolean setAnimation(IconAnimation animation){
	  // animation.disabled is true while an animation is playing. A playing animation is never
	  // replaced. With no animation set, any value is accepted, including null.
	  boolean allow=true;
	  if(this.animation!=null){
			if(this.animation.disabled){
				allow=false;
			}
			else{
				allow=true;
				this.animation=animation;						
			}
		}
		else{
			this.animation=animation;			
		}
		return allow;
	}
	/**
	 * Resets the icon to the current icon path or image, e.g. after an animation. Does nothing while the icon is hidden.
	 */
	public void resetIcon(){
		// Only the manager's copy needs refreshing. A hidden icon picks up iconImage or
		// iconFilePath from its fields.
		if(visible){
		  manager.refreshIcon(this);
		}
	}
	/**
	 * Indicates whether an animation is currently playing for this instance.
	 * @return Indicates whether an animation is currently playing for this instance.
	 */
	public boolean isAnimating(){
	  if(TelneToManager.libraryLoaded==false){
	    return false;
	  }
		if(animation==null){
			return false;
		}
		// disabled doubles as the "playing" flag; it is set by the start methods and cleared by
		// stopAnimation() and when the thread ends.
		return animation.disabled;
	}
	/**
	 * Stops an animation that is currently displayed.
	 * @return Indicates whether an animation was stopped.
	 */
	public boolean stopAnimation(){
		if(animationThread==null){
			return false;
		}
		// Clearing disabled here lets a new animation start at once, while the old thread may
		// still run one more sleep. A looping animation never calls resetIcon(), so its last frame
		// stays in the tray until resetIcon() or setIcon().
		if(animation.disabled){
			animationThread.cancel();
			animation.disabled=false;
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * Sets the time delay between each animation frame, in milliseconds. See startAnimation(),startAnimation(int) to see where this value is applied.
	 * @param delay The time delay between each animation frame.
	 * @return Whether the delay fell within accepted bounds or not.
	 */
	public boolean setAnimationFrameDelay(int delay){
		// For example, 10 stores 30 and returns false, while 30 or 500 is stored as given. A
		// running animation thread reads frameDelay on every frame, so the change applies
		// mid-animation.
		if(delay<minFrameDelay){
			frameDelay=minFrameDelay;
			return false;
		}
		else{
			frameDelay=delay;			
		}
		return true;
	}
	/**
	 * Shows the current animation for this TelneToIcon once, using the frame delay specified by the most recent call to setAnimationFrameDelay().
	 * @return Whether the animation began or not. If no animation was specified by setAnimation(), returns false.
	 */
	public boolean showAnimationOnce(){
		return showAnimationOnce(frameDelay);
	}
	/**
	 * Shows the current animation for this TelneToIcon once, using the specified frame delay.
	 * @param delay The delay between each frame, in milliseconds.
	 * @return Whether the animation began or not. If no animation was specified by setAnimation(), returns false.
	 */
	public boolean showAnimationOnce(int delay){
		// Unlike startAnimation(), this does not require the icon to be visible.
		if(animation==null){
			return false;
		}
		if(animation.disabled){
			return false;
		}
		setAnimationFrameDelay(delay);
		animationThread=new AnimationThread(){
			boolean once=true;
			int frameCount=animation.getIconCount();
			int frameIndex=0;
			TelneToIcon trayIcon=TelneToIcon.this;
			public void run(){
				while (!cancelled) {
					//modify the icon
					IconAnimation.AnimationIcon animFrame=animation.getIcon(frameIndex);
					// Type 0 frames are file paths and type 1 frames are images. Any other type
					// leaves the current icon but still takes up a frame slot and a delay.
					if(animFrame.type==0){
					  manager.setIconPath(trayIcon,animFrame.filePath);
					}
					else if(animFrame.type==1){
					  manager.setIcon(trayIcon,animFrame.image);
					}
					frameIndex++;
					//are we done?					
					if(frameIndex==frameCount){
						frameIndex=0;
 					 // With 4 frames at 100 ms, the icon returns to normal after about 400 ms,
 					 // once the last frame's sleep ends.
 					 if(once==true) cancelled=true;
					}
					//wait a bit
					try {
						Thread.sleep(frameDelay);
					}
					catch (Exception ex) {}
				}
				if(animationThread==this) animation.disabled=false;
				if(once==true) {
					resetIcon();
				}
			}
		};
		// Minimum priority so frame updates do not compete with the UI.
		animationThread.setPriority(Thread.MIN_PRIORITY);
		//disable animation until it is stopped
		animation.disabled=true;
		//start the animation
		animationThread.start();
		return true;
	}
	/**
	 * Starts displaying the specified animation as a loop when the TelneToIcon is visible. To show the animation once, use showAnimationOnce(). If another animation is currently playing, returns false. The current frame delay is used.
	 * @return Whether the animation began or not. If no animation was specified by setAnimation(), returns false.
	 */
	public boolean startAnimation(){
		return startAnimation(frameDelay);
	}
	/**
	 * Starts displaying the specified animation as a loop when the TelneToIcon is visible. To show the animation once, use showAnimationOnce(). If another animation is currently playing, returns false. Note: The specified frame delay is immediately applied and will remain until it changes via another call to this method or setAnimationFrameDelay().
	 * @return Whether the animation began or not. If no animation was specified by setAnimation(), returns false.
	 * @param delay The delay between each frame, in milliseconds.
	 */
	public boolean startAnimation(int delay){
		if(animation==null){
			return false;
		}
		if(animation.disabled){
			return false;
		}
		// Only a visible icon can loop. showAnimationOnce() has no such check.
		if(visible==false){
			return false;
		}
		setAnimationFrameDelay(delay);
		animationThread=new AnimationThread(){
			boolean once=false;
			int frameCount=animation.getIconCount();
			int frameIndex=0;
			TelneToIcon trayIcon=TelneToIcon.this;
			public void run(){
				while (!cancelled) {
					//modify the icon
					IconAnimation.AnimationIcon animFrame=animation.getIcon(frameIndex);
					if(animFrame.type==0){
					  manager.setIconPath(trayIcon,animFrame.filePath);
					}
					else if(animFrame.type==1){
					  manager.setIcon(trayIcon,animFrame.image);
					}
					frameIndex++;
					//are we done?					
					if(frameIndex==frameCount){
						frameIndex=0;
					  if(once==true){
							cancelled=true;
						}
					}
					//wait a bit
					try {
						Thread.sleep(frameDelay);
					}
					catch (Exception ex) {}
				}
				if(animationThread==this) animation.disabled=false;
				if(once==true) {
					resetIcon();
				}
			}
		};
		animationThread.setPriority(Thread.MIN_PRIORITY);
		animation.disabled=true;
		animationThread.start();
		return true;
	}
	/**
	 * Shows a balloon message in the system tray, beneath the icon, with the given title and text and a timeout of 15.
	 */
	public boolean showBalloonMessage(String title,String msg){
		// Timeout 15 and type 2 are passed to the manager unchanged.
		return showBalloon(title,msg,15,2);
	}
	/**
	 * Shows a balloon message in the system tray, beneath the icon, with the given title, text and balloon notification type and a timeout of 15.
	 */
	public boolean showBalloonMessage(String title,String msg,int type){
		return showBalloon(title,msg,15,type);
	}
	synchronized boolean showBalloon(String subject,String text,int timeout,int type){
	  if(visible==false){
	    return false;
	  }
		// The manager takes the text before the subject; the order differs from this method's
		// parameters.
		return manager.showBalloon(this,text,subject,timeout,type);
	}
	/**
	 * Sets the tooltip string displayed when a user hovers the mouse cursor over the icon.
	 * @param text The tooltip that will be displayed when a user hovers the cursor over the icon.
	 */
	public synchronized boolean setToolTipText(String text){
	  // Null is stored as "" and returns true without updating the tray, even while visible.
	  if(text==null){
      this.toolTipText="";
	    return true;
	  }
		this.toolTipText=text;
		if(visible){
			return manager.setIconTooltip(this,toolTipText);
		}
		else{
			return true;
		}
	}
	
	/**
	 * Sets the icon that will be displayed in the system tray.
	 * @param icon The icon that will be displayed in the system tray.
	 */
	public boolean setIcon(ImageIcon icon){
	  return setIcon(icon.getImage());
	}
	public boolean setIcon(Image img){
	  // Locks this instance before the manager takes the frame, as refreshIcon does. Returning
	  // false while hidden only means the tray was not updated; the image is still stored.
	  synchronized(this){
			iconImage=img;
			iconFilePath="";
			iconFileFlags=0;
			iconSource=KIND_SECONDARY;
			if(visible){
				return manager.refreshIcon(this);
			}
			else{
			  return false;
			}
	  }
	}
	
	/**
	 * Sets the icon that will be displayed in the system tray. 
	 * @param resourceName The resource name (path) of the icon to be loaded.
	 * @param iconSource KIND_PRIMARY loads the resource as an image; any other value uses it as an icon file path.
	 */
	public boolean setIcon(String resourceName,int iconSource){
	  return setIcon(resourceName,iconSource,0);
	}
	public synchronized boolean setIcon(String resourceName,int iconSource,int flags){
	
		if(resourceName==null) return false;
		
		// See the inversion at KIND_PRIMARY. This branch returns true whatever refreshIcon()
		// reports. The file branch returns modifyIcon()'s result when visible.
		if(iconSource==KIND_PRIMARY){
			iconImage=loadImage(resourceName);
			this.iconSource=KIND_SECONDARY;
			this.iconResourceName=resourceName;
			if(visible){
				manager.refreshIcon(this);
			}
		}
		else{
			iconFilePath=resourceName;
			this.iconSource=KIND_PRIMARY;
			iconFileFlags=flags;
			if(visible){
			  return manager.modifyIcon(this,iconFilePath,flags);
			}
		}
		return true;
	}

	/**
	 * Shows or hides the icon from the system tray.
	 * @param visible - Specifies whether the icon should show or be hidden.
	 */
	public boolean setVisible(boolean visible){
	  if(visible){
	    return show();
	  }
	  else{
	    return hide();
	  }
	}
	
	/**
	 * Shows the icon in the tray. By default, TelneToIcons are not visible.
	 * @return Indicates whether the icon showed successfully or not.
	 */
	public synchronized boolean show(){
	  boolean shown=false;
	  // Already visible: nothing is added again and the result is true.
	  if(visible==true){
	    shown=true;
	    return shown;
	  }
		// visible follows the manager's result, so a failed add leaves the icon hidden.
		shown=manager.addIcon(this);
		this.visible=shown;
		if(shown && trialMode){
		  try{
			  IconAnimation ia=new IconAnimation();
			  Image img1=TelneToManager.createTelneToImage();
				Image img2=TelneToManager.createDemoImage();
			  ia.addIcon(img1);
			  ia.addIcon(img2);
			  JLabel trialInfoPanel=new JLabel("You are running the trial version of TelneTo by Example Software Co.");
		  	trialIcon=new TelneToIcon(img1);
		  	trialIcon.setToolTipText("You are running the trial version of TelneTo by Example Software Co.");
	      trialIcon.setRightClickTarget(trialInfoPanel);
		  	trialIcon.setAnimation(ia);
		  	// trialMode is cleared while the extra icon is shown, so its own show() does not
		  	// create yet another icon, then set again.
		  	trialMode=false;
		  	trialIcon.trialFlag=true;
        trialIcon.show();
				trialMode=true;
		  	trialIcon.startAnimation(2000);
      }
      catch(Exception ex){
      }
		}
		return shown;
	}
	TelneToIcon trialIcon;
  boolean trialFlag=false;

  /**
	 * Hides the icon in the tray. Calling this method does not destroy the TelneToIcon, it simply removes it from the tray.
	 * @return Indicates whether the icon is hidden. Returns true if it was already hidden.
	 */
	public synchronized boolean hide(){
	  if(TelneToManager.libraryLoaded==false){
	    return false;
	  }
	  if(visible==false) return true;
	  // Stopped before removal so the animation thread does not keep setting frames on an icon
	  // that is gone.
	  if(isAnimating()){ 
      stopAnimation();
    }
		boolean removed=manager.removeIcon(this);
		// If removal fails, the icon stays marked visible and its targets stay up.
		visible=!removed;
		if(removed){
		  // Queued with invokeLater rather than waited on, so hide() can be called from the event
		  // dispatch thread; invokeAndWait would throw an Error there.
		  hideLeftTargetInternal(false);
			hideRightTargetInternal(false);
      //hide the trial icon as well
		  if(isUnlicensed()==true){
		    if(trialIcon!=null){
  		    if(trialIcon.isVisible())
            trialIcon.hide();
		    }
      }
		}
		return removed;
	}
	/**
	 * Returns whether the icon is currently visible.
	 * @return Whether the icon is currently visible.
	 */
	public boolean isVisible(){
	  if(TelneToManager.libraryLoaded==false){
	    return false;
	  }
		return visible;
	}
	boolean rightNativeActive=false;
	boolean leftNativeActive=false;
	TelneToNativeMenu rightNativeMenu;
	TelneToNativeMenu leftNativeMenu;

	Object lock=new Object();
	
	/**
	 * Removes the left-click target. Does nothing if a target was not set. Calling this method hides the currently displayed component if one is visible.
	 */
	public void removeLeftClickTarget(){
		if(TelneToManager.libraryLoaded==false){
			return;
		}
		// Hidden first, while leftTarget still refers to the shown component.
		hideLeftClickTarget();
		if(leftNativeActive){
			leftNativeActive=false;
			leftNativeMenu=null;		
		}
		if(leftTarget!=null){
			// A target shared with the right side keeps its listeners and panel, because the right
			// side still shows it.
			if(leftTarget!=rightTarget){//!= can be used since we always reference the same object
				detachListeners((Container)leftTarget,listener);
				//empty the panel if the left-target is hosted inside it
				if(leftPanel!=null){
					leftPanel.removeAll();
				}
			}
		}
		leftTarget=null;
		leftMenuElement=null;
		leftTargetKind=TARGET_NONE;
		// Resets to the same state as a new icon: no target, auto-hide on.
		leftAutoHide=true;
	}
	/**
	 * Removes the right-click target. Does nothing if a target was not set. Calling this method hides the currently displayed popup if one is visible.
	 */
	public void removeRightClickTarget(){
		if(TelneToManager.libraryLoaded==false){
			return;
		}
		if(rightNativeActive){
			rightNativeActive=false;
			rightNativeMenu=null;		
		}
		hideRightClickTarget();
		if(rightTarget!=null){
			if(rightTarget!=leftTarget){//!= can be used since we always reference the same object
				detachListeners((Container)rightTarget,listener);
				//empty the panel if the right-target is hosted inside it
				if(rightPanel!=null){
					rightPanel.removeAll();
				}
			}
		}
		rightTarget=null;
		rightMenuElement=null;
		rightTargetKind=TARGET_NONE;
		rightAutoHide=true;
	}
	/**
	 * Sets the target component that will be displayed whenever the user left clicks this icon. See general usage rules in setRightClickTarget().
	 * @param target The target that will be displayed when the user left clicks on the icon.
	 * @return Whether the target was successfully attached. See removeLeftClickTarget() to remove a target.
	 */
	public boolean setLeftClickTarget(Component target){
		return setLeftClickTarget(target,true);
	}
	
	boolean attachLeftPopup(JPopupMenu popup,boolean autoDismiss){
		leftTarget=(Component)popup;
		leftTargetKind=TARGET_POPUP;
		leftAutoHide=autoDismiss;
		attachListeners(popup,listener);
		return true;
	}
	boolean attachLeftWindow(Window window,boolean autoDismiss){
		leftTarget=window;
		leftTargetKind=TARGET_WINDOW;
		leftAutoHide=autoDismiss;
		// The icon's own wrapper window is TARGET_COMPONENT, and a caller's window is
		// TARGET_WINDOW. Both are shown the same way.
		if(window.equals(leftWindow)){
			leftTargetKind=TARGET_COMPONENT;
		}
		attachListeners(window,listener);
		return true;
	}
	/**
	 * Sets the target component that will be displayed whenever the user left clicks this icon. See general usage rules in setRightClickTarget().
	 * @param target The target that will be displayed when the user left clicks on the icon.
	 * @param autoDismiss Whether the icon target is automatically hidden when the user clicks outside it.
	 * @return Whether the target was successfully attached. See removeLeftClickTarget() to remove a target.
	 */
	public boolean setLeftClickTarget(Component target,boolean autoDismiss){
		// The checks run in a fixed order. JPopupMenu and Window targets are used directly. A
		// component already wrapped for the right side is shared. Other MenuElements go into a new
		// popup. Anything else goes into leftWindow. A null target throws at the equals call.
		leftNativeActive=false;
		leftNativeMenu=null;		
		removeLeftClickTarget();
		if(target instanceof JPopupMenu){
			leftMenuElement=null;
			return attachLeftPopup((JPopupMenu)target,autoDismiss);
		}
		else if(target instanceof Window){
			leftMenuElement=null;
			return attachLeftWindow((Window)target,autoDismiss);
		}
		else if(target.equals(rightMenuElement)){
			leftTarget=rightTarget;
			leftTargetKind=rightTargetKind;
			leftAutoHide=rightAutoHide;
			return true;
		}
		else if(target instanceof MenuElement){
			leftMenuElement=target;
			try{
				JPopupMenu pm=new JPopupMenu();
				pm.add(target);
				return attachLeftPopup(pm,autoDismiss);
			}
			catch(Exception ex){
				return false;
			}
		}
		else {
			try{
				if (leftWindow == null) {
					createLeftWindow();
				}
				// Adding removes the target from any previous parent. The window is sized to the
				// target's preferred size plus 5, e.g. 200x100 becomes 205x105.
				leftPanel.add(target, BorderLayout.CENTER);
				Dimension pd = target.getPreferredSize();
				leftWindow.setSize(pd.width + 5, pd.height + 5);
				leftMenuElement=target;
				return attachLeftWindow(leftWindow,autoDismiss);
			}
			catch(Exception ex){
			  return false;
			}
		}
	}
	/**
	 * Sets the target component that will be displayed whenever the user right clicks this icon. Valid targets include JPopupMenu, MenuElement (i.e. JMenuItem,JRadioButtonMenuItem,etc.), or any other Component object. If another component has already been attached, the existing target will be removed first. The component will be hidden by default whenever it loses input focus (i.e. when the user clicks outside the area). The last component shown is normally hidden when a new component is shown.
	 * @param target The target that will be displayed when the user right clicks on the icon.
	 * @return Whether the target was successfully attached. See removeRightClickTarget() to remove a target.
	 */
	public boolean setRightClickTarget(Component target){
		return setRightClickTarget(target,true);
	}
	
	/**
	 * Sets the native menu that will be displayed whenever the user right clicks this icon. No Swing components are used. If another component has already been attached, the existing target will be removed first.
	 * @param menu The menu that will be displayed when the user right clicks on the icon.
	 * @return Whether the target was successfully attached. See removeRightClickTarget() to remove a target.
	 */
	public boolean setRightClickTarget(TelneToNativeMenu menu){
		removeRightClickTarget();
		rightNativeActive=true;
		rightNativeMenu=menu;		
		String[] menuTexts=menu.getTexts();
		boolean[] enabledStates=menu.getEnabledStates();
  	int defItem=menu.indexOfDefaultItem();
  	// A negative slot skips creating the native menu, but the method still returns true. The
  	// boolean argument is false for the right-click menu and true for the left-click one.
  	int slot=manager.getIconId(this);
  	boolean created=true;
  	if(slot>=0){
        created=manager.createNativeMenuJNI(slot,false,menuTexts.length,menuTexts,enabledStates,defItem);
  	}
  	return created;
	}
	
	/**
	 * Sets the native menu that will be displayed whenever the user left clicks this icon. No Swing components are used. If another component has already been attached, the existing target will be removed first.
	 * @param menu The menu that will be displayed when the user left clicks on the icon.
	 * @return Whether the target was successfully attached. See removeLeftClickTarget() to remove a target.
	 */
	public boolean setLeftClickTarget(TelneToNativeMenu menu){
		removeLeftClickTarget();
		leftNativeActive=true;
		leftNativeMenu=menu;		
		String[] menuTexts=menu.getTexts();
		boolean[] enabledStates=menu.getEnabledStates();
  	int defItem=menu.indexOfDefaultItem();
  	int slot=manager.getIconId(this);
  	boolean created=true;
  	if(slot>=0){
        created=manager.createNativeMenuJNI(slot,true,menuTexts.length,menuTexts,enabledStates,defItem);
  	}
  	return created;
	}
	
	/**
	 * Sets the component that will be displayed when the user right clicks the icon. If another component has already been attached, the existing target will be removed first. See setRightClickTarget(Component) for details.
	 * @param target The target that will be displayed when the user right clicks on the icon.
	 * @param autoDismiss Whether the target will be automatically hidden when it loses input focus.
	 * @return Whether the target was successfully attached. See removeRightClickTarget() to remove a target.
	 */
	public boolean setRightClickTarget(Component target,boolean autoDismiss){
		rightNativeActive=false;
		rightNativeMenu=null;		
		removeRightClickTarget();
		if(target instanceof JPopupMenu){
			rightMenuElement=null;
			return attachRightPopup((JPopupMenu)target,autoDismiss);
		}
		else if(target instanceof Window){
			rightMenuElement=null;
			return attachRightWindow((Window)target,autoDismiss);
		}
		else if(target.equals(leftMenuElement)){
			rightTarget=leftTarget;
			rightTargetKind=leftTargetKind;
			rightAutoHide=leftAutoHide;
			return true;
		}
		else if(target instanceof MenuElement){
			rightMenuElement=target;
			try{
				JPopupMenu pm=new JPopupMenu();
				pm.add(target);
				return attachRightPopup(pm,autoDismiss);
			}
			catch(Exception ex){
			  return false;
			}
		}
		else {
			try{
				if (rightWindow == null) {
					createRightWindow();
				}
				rightPanel.add(target, BorderLayout.CENTER);
				Dimension pd = target.getPreferredSize();
				rightWindow.setSize(pd.width + 5, pd.height + 5);
				rightMenuElement=target;
				return attachRightWindow(rightWindow,autoDismiss);
			}
			catch(Exception ex){
			  return false;
			}
		}
	}
	boolean attachRightPopup(JPopupMenu popup,boolean autoDismiss){
		rightTarget=(Component)popup;
		rightTargetKind=TARGET_POPUP;
		rightAutoHide=autoDismiss;
		attachListeners(popup,listener);
		return true;
	}
	boolean attachRightWindow(Window window,boolean autoDismiss){
		rightTarget=window;
		rightTargetKind=TARGET_WINDOW;
		rightAutoHide=autoDismiss;
		if(window.equals(rightWindow)){
			rightTargetKind=TARGET_COMPONENT;
		}
		attachListeners(window,listener);
		return true;
	}
	/**
	 * Hides the last component that was displayed when the user right clicked the icon. The component is not removed.
	 */
	public void hideRightClickTarget(){
		// Waits for the event dispatch thread, or runs at once when called on that thread.
		hideRightTargetInternal(true);
	}
	/**
	 * Hides every window of both sides and the shared dialog and host window, not just the right
	 * target. Nothing happens unless rightShowing is set, so a second call is harmless.
	 */
	void hideRightTargetInternal(boolean invokeAndWait){
		Runnable runner=new Runnable(){
			public void run(){
				if(rightShowing==false) return;
				if(rightTarget!=null){
					Component comp=rightTarget;
					if(comp.isVisible()){
						comp.setVisible(false);
					}
					if(dialog.isVisible()){
						dialog.setVisible(false);
					}
					if(hostWindow.isVisible()){
						hostWindow.setVisible(false);
					}
					if(rightWindow!=null){
						if(rightWindow.isVisible()){
							rightWindow.setVisible(false);
						}
					}
					if(leftWindow!=null){
						if(leftWindow.isVisible()){
							leftWindow.setVisible(false);
						}
					}
					rightShowing=false;
					// KIND_SECONDARY is reused here to mean "right side".
					lastHiddenSide=TelneToIcon.KIND_SECONDARY;//1;
				}
			}
		};
		try{
			if(invokeAndWait==false){
				SwingUtilities.invokeLater(runner);
			}
			else if(SwingUtilities.isEventDispatchThread()){
				runner.run();
			}
			else{
				SwingUtilities.invokeAndWait(runner);				
			}
		}
		catch(Exception ex){}
	}
	/**
	 * Hides the last component that was displayed when the user left clicked the icon. The component is not removed.
	 */
	public void hideLeftClickTarget(){
		hideLeftTargetInternal(true);
	}
	void hideLeftTargetInternal(boolean invokeAndWait){
		Runnable runner=new Runnable(){
			public void run(){
				if(leftShowing==false) return;
				if(leftTarget!=null){
					Component comp=leftTarget;
					if(comp.isVisible()){
						comp.setVisible(false);
					}
					if(dialog.isVisible()){
						dialog.setVisible(false);
					}
					if(hostWindow.isVisible()){
						hostWindow.setVisible(false);
					}
					if(rightWindow!=null){
						if(rightWindow.isVisible()){
							rightWindow.setVisible(false);
						}
					}
					if(leftWindow!=null){
						if(leftWindow.isVisible()){
							leftWindow.setVisible(false);
						}
					}
					leftShowing=false;
					// KIND_PRIMARY is reused here to mean "left side".
					lastHiddenSide=TelneToIcon.KIND_PRIMARY;//0;
				}
			}
		};
		try{
			if(invokeAndWait==false){
				SwingUtilities.invokeLater(runner);
			}
			else if(SwingUtilities.isEventDispatchThread()){
				runner.run();
			}
			else{
				SwingUtilities.invokeAndWait(runner);				
			}
		}
		catch(Exception ex){}
	}
	
	/**
	 * Cancelled tasks still finish their sleep but then return without hiding.
	 */
	void resetHideState(){
		hideLeftClickTarget();
		hideRightClickTarget();
		Enumeration en=hideThreads.elements();
		while(en.hasMoreElements()){
			try{
				HideTask rt=(HideTask)en.nextElement();
				rt.cancel();
			}
			catch(Exception ex){
			}
		}
		focusedComponents.clear();
		pressedComponents.clear();
	}
	
	/**
	 * Overload resolution sends JPopupMenu and Window targets to the Container variant, so
	 * listeners reach every nested component, not just the top one.
	 */
	private void attachListeners(Component comp,_3 listener){
		comp.addMouseListener(listener);
		comp.addFocusListener(listener);
	}
	private void attachListeners(Component[] comps,_3 listener){
	  for(int i=0;i<comps.length;i++){
			Component c=comps[i];
			if(c instanceof MenuElement){
				MenuElement me=(MenuElement)c;
				c=me.getComponent();
		    try{
			    // Menu components are made unfocusable so clicking them does not take focus from
			    // focusField and fire a hide check. Runtimes without setFocusable throw
			    // NoSuchMethodError, which is ignored. Detaching leaves them unfocusable.
			    c.setFocusable(false);    
		    }
		    catch(java.lang.NoSuchMethodError err){
		    }
		    attachListeners(c,listener);
				MenuElement[] es=me.getSubElements();
				Component[] subComps=new Component[es.length];
				for(int j=0;j<subComps.length;j++){
					subComps[j]=es[j].getComponent();
				}
				// Sub-elements of menus and popups are covered recursively, so submenu items get
				// listeners too.
				attachListeners(subComps,listener);
			}
			else if (c instanceof RootPaneContainer) {
				attachListeners(((RootPaneContainer)c).getContentPane(),listener);
			}
			else if (c instanceof JDesktopPane) {
				attachListeners(((JDesktopPane)c).getAllFrames(),listener);
			}
			else if (c instanceof Container) {
				attachListeners((Container)c,listener);
			}
			else {
				attachListeners(c,listener);
			}

	  }
	}
	/**
	 * Root panes are entered through their content pane and desktop panes through their internal
	 * frames. The root itself gets listeners last.
	 */
	private void attachListeners(Container root,_3 listener){
	  if(root instanceof RootPaneContainer){
	    attachListeners(((RootPaneContainer)root).getContentPane(),listener);
	  }
	  else if(root instanceof JDesktopPane){
	    attachListeners(((JDesktopPane)root).getAllFrames(),listener);
	  }
	  else{
 	    attachListeners(root.getComponents(),listener);
	  }
		attachListeners((Component)root,listener);
	}
	private void detachListeners(Component[] comps,_3 listener){
	  for(int i=0;i<comps.length;i++){
			Component c=comps[i];
			if(c instanceof MenuElement){
				MenuElement me=(MenuElement)c;
				c=me.getComponent();
				c.removeMouseListener(listener);
				c.removeFocusListener(listener);
				MenuElement[] es=me.getSubElements();
				Component[] subComps=new Component[es.length];
				for(int j=0;j<subComps.length;j++){
					subComps[j]=es[j].getComponent();
				}
				detachListeners(subComps,listener);
			}
			else if (c instanceof RootPaneContainer) {
				detachListeners(((RootPaneContainer)c).getContentPane(),listener);
			}
			else if (c instanceof JDesktopPane) {
				detachListeners(((JDesktopPane)c).getAllFrames(),listener);
			}
			else if (c instanceof Container) {
				detachListeners((Container)c,listener);
			}
			else{
				c.removeMouseListener(listener);
				c.removeFocusListener(listener);
			}
	  }
	}
	/**
	 * Mirrors attachListeners(Container) so the same components lose the listener.
	 */
	private void detachListeners(Container root,_3 listener){
	  if(root instanceof RootPaneContainer){
	    detachListeners(((RootPaneContainer)root).getContentPane(),listener);
	  }
	  else if(root instanceof JDesktopPane){
	    detachListeners(((JDesktopPane)root).getAllFrames(),listener);
	  }
	  else{
 	    detachListeners(root.getComponents(),listener);
	  }
		root.removeMouseListener(listener);
		root.removeFocusListener(listener);
	}
    /**
     * Values below defaultHideDelay are raised to it, e.g. 20 becomes 50, while 200 is kept.
     */
    public void setRightHideDelay(int delay){
        if(delay>=defaultHideDelay)
    	    rightHideDelay=delay;
        else
    	    rightHideDelay=defaultHideDelay;
    }
    public void setLeftHideDelay(int delay){
        if(delay>=defaultHideDelay)
    	    leftHideDelay=delay;
        else
    	    leftHideDelay=defaultHideDelay;
    }
    /**
     * -1 means the native library is not loaded, not a delay.
     */
    public int getRightHideDelay(){
	  	if(TelneToManager.libraryLoaded==false){
	  		return -1;
	  	}
    	return rightHideDelay;
    }
    public int getLeftHideDelay(){
	  	if(TelneToManager.libraryLoaded==false){
	  		return -1;
	  	}
    	return leftHideDelay;
    }
    
    boolean positioningRight=false;
    boolean positioningLeft=false;
    Object marker=new Object();
    
    /**
     * MODE_HIDE hides even while components are focused, pressed or hovered. MODE_SHOW waits until
     * all three sets are empty.
     */
    static final int MODE_SHOW=0;
    static final int MODE_HIDE=1;
    
    /**
     * -1 until either side has been hidden once.
     */
    int lastHiddenSide=-1;
    int lastX=0;
    int lastY=0;
    /**The smallest hide delay, in milliseconds.*/
    int defaultHideDelay=50;
    /**
     * Must stay below defaultHideDelay; instance initializers run in textual order.
     */
    int rightHideDelay=defaultHideDelay;
    int leftHideDelay=defaultHideDelay;
    public String getIconFilePath(){
		  if(TelneToManager.libraryLoaded==false){
	  		return null;
		  }
		  // Null when the icon is an image; getIconImage() is null when it is a file.
		  if(iconSource==KIND_PRIMARY){return iconFilePath;}
		  else{return null;}
    }
    public Image getIconImage(){
		  if(TelneToManager.libraryLoaded==false){
	  		return null;
		  }
		  if(iconSource==KIND_SECONDARY){return iconImage;}
		  else{return null;}
    }
    public String getToolTipText(){
		  if(TelneToManager.libraryLoaded==false){
	  		return null;
		  }
		  return toolTipText;
    }
	/**
	 * A single instance per icon, attached to every component of both targets, to the focus field
	 * and to no-hide components. All state lives in the icon's three tables.
	 */
	private class _3 implements FocusListener,MouseListener,KeyListener{
		boolean pressed=false;
		
		//hovered menus are not counted here; they only delay the hide task
		private boolean hasNoPendingComponents(){
			if(pressedComponents.isEmpty() && focusedComponents.isEmpty())
				return true;
			return false;
		}
		private int pendingComponentCount(){
			return pressedComponents.size()+focusedComponents.size();
		}
		
		public void addFocused(Component comp){
			focusedComponents.put(comp,marker);
		}
		public void removeFocused(Component comp){
			focusedComponents.remove(comp);
		}
		public void addPressed(Component comp){
			pressedComponents.put(comp,marker);
		}
		public void removePressed(Component comp){
			pressedComponents.remove(comp);
		}
		
		//a menu under the mouse keeps the target from being hidden by a pending hide task
		public void addHoveredMenu(Component comp){
			hoveredMenus.put(comp,marker);
		}
		public void removeHoveredMenu(Component comp){
			hoveredMenus.remove(comp);
		}

		public void keyReleased(KeyEvent e){
		}
		/**
		 * Each call starts a new thread. It is recorded in hideThreads so resetHideState() can
		 * cancel it.
		 */
		public void startHideCheck(){
			HideTask rt=new HideTask(TelneToIcon.this,MODE_SHOW);
			rt.setPriority(Thread.NORM_PRIORITY);
			hideThreads.add(rt);
			rt.start();
		}
	  public void keyPressed(KeyEvent e){
	  	int code=e.getKeyCode();
	  	// Escape, Alt and F10 drop all pending components and hovered menus so the hide check is
	  	// not held back by them.
	  	if(code==KeyEvent.VK_ESCAPE || code==KeyEvent.VK_ALT || code==KeyEvent.VK_F10){
				focusedComponents.clear();
				pressedComponents.clear();
				hoveredMenus.clear();
  			startHideCheck();	    		
	  	}
	  }
		public void keyTyped(KeyEvent e){
		}
	  /**
	   * A pressed component keeps the target open until the mouse is released.
	   */
	  public void mousePressed(MouseEvent e){
	  	pressed=true;
			Object obj=e.getComponent();
	  	addPressed((Component)obj);
  	}
  	public void mouseReleased(MouseEvent e){
			Component obj=e.getComponent();
	  	pressed=false;
	  	removePressed(obj);
	  	// Releasing on a JMenu only opens or closes its submenu, so the target stays up.
	  	if(obj instanceof JMenu){
	  		return;
	  	}
			// A no-hide component takes focus instead of closing the target.
			if(isNoHideComponent(obj)){
				obj.requestFocus();
			}
			else{
				//a click on any other component ends the interaction with the target
				focusedComponents.clear();
				pressedComponents.clear();
				hoveredMenus.clear();
				if(hasNoPendingComponents()){
	    		startHideCheck();				
				}
			}
  	}
  	public void mouseClicked(MouseEvent e){
  	}
	  public void focusLost(FocusEvent e){
	  	Component obj=e.getComponent();
	  	removeFocused(obj);
	  	boolean doCheck=false;
	  	//focus changes of the target's components are ignored while a target is being positioned
	  	if(!obj.equals(focusField)){
		    if(positioningRight==true){
		      return;
		    }
		    if(positioningLeft==true){
		      return;
		    }
	  		doCheck=true;
	  	}
	  	else{
	  		doCheck=true;
	  	}
	  	if(!doCheck){
	  		return;
	  	}
  		// Waits until nothing is pressed or focused. A focus gain elsewhere in the target may
  		// refill focusedComponents before the task checks.
  		if(hasNoPendingComponents()){
  			startHideCheck();
  		}
	  }
	  public void focusGained(FocusEvent e){
	  	addFocused(e.getComponent());
	  }
		public void mouseExited(MouseEvent e){
			Object source=e.getComponent();
			if(source instanceof JMenu){
				removeHoveredMenu((Component)source);
			}
		}
		/**
		 * Hovered menus only delay hiding; they are not counted by hasNoPendingComponents().
		 */
		public void mouseEntered(MouseEvent e){
			Object source=e.getComponent();
			if(source instanceof JMenu){
				addHoveredMenu((Component)source);
			}
	  }
	}

	Set noHideComponents=Collections.synchronizedSet(new HashSet(25));
	Vector hideThreads=new Vector();
	
	/**
	 * Target corners are computed above and to the left of the click. On an axis where that goes
	 * negative, the target is flipped to start at the click instead. For example, a click at
	 * (100,30) with a 200x120 popup gives (-100,-90), which is adjusted to (100,30).
	 */
	Point adjustPosition(Point p,Dimension size){
		boolean x=false;
		boolean y=false;
		
		if(p.y<0) y=true;
		if(p.x<0) x=true;
		
		Point np=new Point(p);
		if(y==true){
			np.y=p.y+size.height;
		}
		if(x==true){
			np.x=p.x+size.width;
		}
		return np;
	}

	static void enableRightTargets(){rightTargetsEnabled=true;}
	static void disableRightTargets(){rightTargetsEnabled=false;}
	/**
	 * Disables showing of all right-click and left-click components. This only means that no targets will be shown after calling this method.
	 */
	public static void disableTargets(){
		disableRightTargets();
		disableLeftTargets();
	}
	/**
	 * Enables showing of all right-click and left-click components, including menus and other components. This is TRUE by default.
	 */
	public static void enableTargets(){
		enableRightTargets();
		enableLeftTargets();
	}

	static void enableLeftTargets(){leftTargetsEnabled=true;}
	static void disableLeftTargets(){leftTargetsEnabled=false;}
	
	//dynamically show/hide a window or popup menu, for internal use only
	void setComponentVisible(Component target,boolean show){
		final Object lock=new Object();
		Runnable ui=new VisibilityTask(target,show);
		try{
			SwingUtilities.invokeAndWait(ui);	
		}catch(Exception ex){}
	}
	
	void showRightTarget(final int x,final int y){
		if(!rightTargetsEnabled){
			return;
		}
		// A click while the target is up does not re-show it.
		if(rightShowing) return;
		// Suppresses hide checks from focus changes until positioning ends.
		positioningRight=true;
		if(rightTargetKind==TARGET_POPUP){
		  JPopupMenu popup=(JPopupMenu)rightTarget;
		  final JPopupMenu fpopup=popup;
		  try{
	  	  // Errors and exceptions from this call are ignored, so the popup is still shown.
	  	  ZPopupMenu.enableFix();
	  	}
	  	catch(Error err){	  	
	  	}
	  	catch(Exception ex){
	  	}
			// Placed far off-screen and made visible first, so the real size is known before the
			// final move and the first paint does not appear in the wrong place.
			fpopup.setLocation(-10000,-10000);
			setComponentVisible(popup,true);
			setComponentVisible(hostWindow,true);
			manager.bringWindowToTop(hostWindow);
			setComponentVisible(dialog,true);
			Dimension d=fpopup.getSize();
			// The click point becomes the bottom-right corner. For example, a click at (1200,800)
			// with a 150x200 popup puts the host at (1050,600).
			int offsetX=x-d.width;
			int offsetY=y-d.height;
			Point adjusted=adjustPosition(new Point(offsetX,offsetY),d);
		  hostWindow.setLocation(adjusted.x,adjusted.y);
			fpopup.show(hostWindow,0,0);
  	  fpopup.repaint();
  	  lastX=x;
  	  lastY=y;
  	  // Focus goes to the hidden focusField. Its later focusLost is what starts auto-hiding.
  	  focusField.requestFocus();
  	  rightShowing=true;
	  	try{
		  	ZPopupMenu.disableFix();
		  }
	  	catch(Error err){	  	
	  	}
	  	catch(Exception ex){
	  	}
		}
		else if(rightTargetKind==TARGET_WINDOW || rightTargetKind==TARGET_COMPONENT){
			// TARGET_WINDOW and TARGET_COMPONENT are positioned directly, with no host window.
			Window win=(Window)rightTarget;
			win.setLocation(-10000,-10000);
			setComponentVisible(win,true);
			manager.bringWindowToTop(win);
			setComponentVisible(dialog,true);
			Dimension d=win.getSize();
			int offsetX=x-d.width;
			int offsetY=y-d.height;
			Point adjusted=adjustPosition(new Point(offsetX,offsetY),d);
			win.setLocation(adjusted.x,adjusted.y);
			focusField.requestFocus();
			rightShowing=true;
  	  lastX=x;
  	  lastY=y;
		}
		positioningRight=false;
	}
	/**
	 * Mirrors showRightTarget() for the left side and leftTargetsEnabled.
	 */
	void showLeftTarget(final int x,final int y){
		if(!leftTargetsEnabled){
			return;
		}
		if(leftShowing) return;
		positioningLeft=true;
		if(leftTargetKind==TARGET_POPUP){
		  JPopupMenu popup=(JPopupMenu)leftTarget;
		  final JPopupMenu fpopup=popup;
		  try{
	  	  ZPopupMenu.enableFix();
	  	}
	  	catch(Error err){	  	
	  	}
	  	catch(Exception ex){
	  	}
	  	fpopup.setLocation(-10000,-10000);
			setComponentVisible(fpopup,true);
			setComponentVisible(hostWindow,true);
			manager.bringWindowToTop(hostWindow);
			setComponentVisible(dialog,true);
			Dimension d=fpopup.getSize();
			int offsetX=x-d.width;
			int offsetY=y-d.height;
			Point adjusted=adjustPosition(new Point(offsetX,offsetY),d);
		  hostWindow.setLocation(adjusted.x,adjusted.y);
			fpopup.show(hostWindow,0,0);
  	  fpopup.repaint();
  	  leftShowing=true;
  	  lastX=x;
  	  lastY=y;
  	  focusField.requestFocus();
	  	try{
		  	ZPopupMenu.disableFix();
		  }
	  	catch(Error err){	  	
	  	}
	  	catch(Exception ex){
	  	}
		}
		else if(leftTargetKind==TARGET_WINDOW || leftTargetKind==TARGET_COMPONENT){
			Window win=(Window)leftTarget;
			win.setLocation(-10000,-10000);
			setComponentVisible(win,true);
			manager.bringWindowToTop(win);
			setComponentVisible(dialog,true);
			Dimension d=win.getSize();
			int offsetX=x-d.width;
			int offsetY=y-d.height;
			Point adjusted=adjustPosition(new Point(offsetX,offsetY),d);
			win.setLocation(adjusted.x,adjusted.y);
			focusField.requestFocus();
			leftShowing=true;
  	  lastX=x;
  	  lastY=y;
		}
		positioningLeft=false;
	}
	/**
	 * Adds a Component that, when the mouse is released on it, requests input focus instead of starting the hide check of the shown left/right component.
	 */
	public void addNoHideComponent(Component component){
		if(TelneToManager.libraryLoaded==false){
			return;
		}
		// Listeners are added only on first insertion, so adding twice does not double them.
		if(noHideComponents.add(component)){
			component.addFocusListener(listener);
			component.addKeyListener(listener);
		}
	}
	/**
	 * Removes an added Component from the collection of components that do not start the hide check of the left/right component.
	 */
	public void removeNoHideComponent(Component component){
		if(noHideComponents.remove(component)){
			component.removeFocusListener(listener);
			component.removeKeyListener(listener);
		}
	}
	/**
	 * Matches by equals().
	 */
	boolean isNoHideComponent(Component compToMatch){
		Object testComp;
		Iterator it=noHideComponents.iterator();
		while(it.hasNext()){
			testComp=it.next();
			if(testComp.equals(compToMatch)){
				return true;
			}
		}
		return false;
	}
}
