package landavio;

import java.util.EventObject;

public class ElementEvent extends EventObject {
	private int reason;

	/**
	 * The reason stays 0, shown as "Unknown", until setReason is called.
	 */
	public ElementEvent(Element source) {
		super(source);
	}
	public void setReason(int reason) {
		this.reason = reason;
	}

	public int getReason() {
		return reason;
	}

	/**
	 * Returns the Element that was the target of the Event.  Used
   * most commonly in _reacting_ to the ElementEvent.
	 */
	public Element getTargetElement() {
		return (Element)source;
	}
}
