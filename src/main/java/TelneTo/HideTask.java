/*
 * Hides an icon's shown click target from a background thread after a delay. The right side is
 * checked first, and the left only when the right is not showing. A side needs a popup, window or
 * component kind, auto-hide on and a visible target. After that side's hide delay, the target is
 * hidden if no focused, pressed or hovered components remain, or in any case in MODE_HIDE.
 */
package TelneTo;

/**
 * Hides the shown target of an icon after its hide delay, unless its components are still in use.
 */
class HideTask extends Thread{
	int mode;
	/**
	 * Volatile because cancel is called from another thread, such as resetHideState, while run
	 * sleeps.
	 */
	volatile boolean cancelled;
	private TelneToIcon owner;
	public HideTask(TelneToIcon icon,int mode){
		// The delegated constructor sets MODE_SHOW, and the given mode then replaces it.
		this(icon);
		owner=icon;
		this.mode=mode;
	}
	public HideTask(TelneToIcon icon){
		owner=icon;
		mode=TelneToIcon.MODE_SHOW;
		cancelled=false;
	}
	public void cancel(){
		cancelled=true;
	}
	public void run(){
		if(owner.rightShowing){
			if((owner.rightTargetKind==TelneToIcon.TARGET_POPUP || owner.rightTargetKind==TelneToIcon.TARGET_WINDOW || owner.rightTargetKind==TelneToIcon.TARGET_COMPONENT) && 
				owner.rightAutoHide && owner.rightShowing && owner.rightTarget.isVisible()){
				try{
					Thread.sleep(owner.rightHideDelay);
					Thread.yield();
				}
				catch(Exception ex){}
	    	if((owner.focusedComponents.isEmpty() && owner.pressedComponents.isEmpty() && 
	    			owner.hoveredMenus.isEmpty()) || mode==TelneToIcon.MODE_HIDE){
	    		// Checked after the sleep, so a cancel during the delay keeps the target shown.
	    		if(cancelled) return;
	    		owner.hideRightClickTarget();
	    	}
			}
		}
		else if(owner.leftShowing && (owner.leftTargetKind==TelneToIcon.TARGET_POPUP || owner.leftTargetKind==TelneToIcon.TARGET_WINDOW || owner.leftTargetKind==TelneToIcon.TARGET_COMPONENT) &&
				owner.leftAutoHide && owner.leftShowing && owner.leftTarget.isVisible()){
			try{
				Thread.sleep(owner.leftHideDelay);
				Thread.yield();
			}
			catch(Exception ex){}
	    	if((owner.focusedComponents.isEmpty() && owner.pressedComponents.isEmpty() && owner.hoveredMenus.isEmpty()) 
	    			|| mode==TelneToIcon.MODE_HIDE){
	    		if(cancelled) return;
	    		owner.hideLeftClickTarget();
	    	}
		}
		owner.hideThreads.remove(this);
	}
}
