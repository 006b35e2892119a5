package landavio.store;

/**
 * <p>
 * This exception is thrown if a search operation returns more than one record.
 * </p>
 */
public class FoundMultipleRecordsException extends RecordNotFoundException
{
 	/**
 	 * <p>
 	 * Creates a new <code>FoundMultipleRecordsException</code> exception
 	 * with the specified reason.
 	 * </p>
 	 *
 	 * @param reason a description of why this exception is thrown
 	 */
 	FoundMultipleRecordsException(String reason)
 	{ super(reason); }
}


// eof
