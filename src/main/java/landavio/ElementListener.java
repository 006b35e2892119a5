/*
 * Callback through which elements pass change events up the tree toward the root.
 */
package landavio;

import java.util.EventListener;

public interface ElementListener extends EventListener {
	public void elementChanged(ElementEvent e);
}
