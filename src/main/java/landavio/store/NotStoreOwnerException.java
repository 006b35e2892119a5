package landavio.store;

/**
 * <p>
 * This initialization exception signals that the caller is not the owner of
 * the store.
 * </p>
 */
public class NotStoreOwnerException extends InitializationException
{
	/**
	 * <p>
	 * Creates a new <code>NotStoreOwnerException</code> exception with the
	 * specified reason.
	 * </p>
	 *
	 * @param reason a description of why this exception is being thrown
	 */
	NotStoreOwnerException(String reason)
	{ super(reason); }
}


// eof
