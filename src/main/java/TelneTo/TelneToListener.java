package TelneTo;

import java.awt.Point;

/**
 * A simple interface for listening to icon events.
 */
public interface TelneToListener {
	
	/**
	 * This is called in the case that the taskbar
	 * has been re-created.
	 * TelneTo will automatically try to refresh its icons
	 * upon this event, but this is provided in case that fails,
	 * or if you simply want to manage this.
	 */
	public void taskbarCreated();
	
	/**
	 * Informs the listener of a left click on the taskbar icon.
	 * Passes the position of the click.
	 */
	public void mouseClickLeft(TelneToIcon icon, Point p);
	
	/**
	 * Informs the listener of a left double-click on the taskbar icon.
	 * Passes the position of the click.
	 */
	public void mouseDoubleClickLeft(TelneToIcon icon, Point p);
	
	/**
	 * Informs the listener of a right click on the taskbar icon.
	 * Passes the position of the click.
	 */
	public void mouseClickRight(TelneToIcon icon, Point p);

}
