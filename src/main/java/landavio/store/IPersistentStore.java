package landavio.store;

/**
 * <p>
 * Common interface for all persistent stores (queues included)
 * </p>
 */
public interface IPersistentStore
{
	/**
	 * <p>
	 * Creates a persistent store using the information provided in the
	 * specified parameters.
	 * </p>
	 *
	 * @param storeName storage unit file name
	 * @param ownerName Owner's name
	 * @param sessionId session ID
	 * @throws InitializationException if there is an issue initializing the
	 *                                 new store
	 */
	public void createStore(String storeName, String ownerName, String sessionId)
	throws InitializationException, StorageException;
	
	/**
	 * <p>
	 * Opens a persistent store using the information provided in the
	 * specified parameters.
	 * </p>
	 *
	 * @param storeName storage unit file
	 * @param ownerName Owner's name
	 * @param sessionId Initializing session ID
	 * @param readOnly Read only? flag
	 * @throws InitializationException if there is a problem initializing the
	 *                                 store using the parameters provided
	 */
	public void openStore(String storeName, String ownerName,
	                      String sessionId, boolean readOnly)
	throws InitializationException, StorageException;
	
	/**
	 * <p>
	 * Closes this storage unit
	 * </p>
	 *
	 * @param sessionId unique identifier of the closing session
	 * @throws InitializationException if there is a problem closing this storage
	 *                                 unit
	 */
	public void closeStore(String sessionId)
	throws InitializationException, StorageException;
	
	/**
	 * <p>
	 * Erases the content of this store and recreates its base form
	 * </p>
	 *
	 * @throws InitializationException if there was a problem clearing this store
	 */
	public void resetStore()
	throws InitializationException, StorageException;
	
	/**
	 * <p>
	 * Scans and repairs any repairable issues with the store file
	 * </p>
	 *
	 * @param attemptAutoRepair If true, will attempt to repair any repairable errors
	 * @return the result of the verification
	 * @throws UnableToRepairException if there was an error repairing the
	 *                                 store
	 */
	public int verifyStore(boolean attemptAutoRepair)
	throws UnableToRepairException;
	
	/**
	 * <p>
	 * Checks to see if this store is open or not
	 * </p>
	 *
	 * @return true if the store is open
	 */
	public boolean isStoreOpen();
	
	/**
	 * <p>
	 * Retrieves the session ID of whatever session has this store currently open
	 * </p>
	 *
	 * @return the session that initialized this store
	 */
	public String getStoreSessionId();
}
