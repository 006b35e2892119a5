package landavio.store;

/**
 * <p>
 * This exception is thrown when there is a problem initializing a new BasicStore
 * or during operation it finds that it wasn't initialized properly.
 * </p>
 */
public class InitializationException extends GeneralStoreException
{
	/**
	 * <p>
	 * Creates a new <code>InitializationException</code> exception with the
	 * specified reason.
	 * </p>
	 *
	 * @param reason a description of why this exception is being thrown
	 */
	InitializationException(String reason)
	{ super(reason); }
}


// eof
