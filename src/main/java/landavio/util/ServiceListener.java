package landavio.util;

/**
 * Interface designed to allow a client to listen for service records as they are
 * received.
 */ 
public interface ServiceListener {
	
	/**
	 * Callback method invoked when a service record is found.
	 * 
	 * @param record The service record instance retrieved.
	 */
	public void serviceFound(ServiceRecord record);
	
	/**
	 * Called when the search is complete.
	 */
	public void searchComplete();
	
	/**
	 * Called when the search is complete and an exception has occurred.
	 * 
	 * @param ex The exception instance.
	 */
    public void searchComplete(Exception ex);
    
}
