package landavio.store;

/**
 * <p>
 * This class signifies that a general parse exception has occurred when
 * initializing a record using an available data area, len and offset from
 * the data.
 * </p>
 */
public class ParseException extends GeneralStoreException
{
	public ParseException()
	{ super(); }
	
	public ParseException(String reason)
	{ super(reason); }
	
	/**
	 * The message stays null; only the cause is recorded, as the embedded exception.
	 */
	public ParseException(Throwable chained)
	{ this.setEmbeddedException(chained); }
	
	public ParseException(String reason, Throwable chained)
	{
		super(reason);
		this.setEmbeddedException(chained);
	}
}
