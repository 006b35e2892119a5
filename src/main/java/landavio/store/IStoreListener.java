package landavio.store;

/**
 * <p>
 * Generic listener interface for all stores to receive store events.  The
 * only method is "action."
 * </p>
 */
public interface IStoreListener
{
	/**
	 * <p>
	 * Called when the event occurs.
	 * </p>
	 *
	 * @param e what event occurred and was detected
	 */
	public void action(StoreEvent e);
}


// eof
