package TelneTo;

/**
 * An interface for tracking menu item clicks for
 * TelneToNativeMenu() objects.
 */
public interface TelneToNativeMenuListener {

	/**
	 * Callback to indicate what menu item has
	 * been clicked and track it.
	 */
	public void actionPerformed(TelneToNativeMenuItem item);
	
}
