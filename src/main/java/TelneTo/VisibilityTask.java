package TelneTo;

import java.awt.Component;

/**
 * Sets the visibility of a component; run on the event dispatch thread.
 */
class VisibilityTask implements Runnable{
	private final boolean visible;
	private final Component target;
	VisibilityTask(Component target,boolean visible){
		this.target=target;
		this.visible=visible;
	}
	public void run() {
		target.setVisible(visible);
	}
}
