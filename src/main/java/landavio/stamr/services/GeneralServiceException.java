package landavio.stamr.services;

/**
 * GeneralServiceException reports a general service failure.
 */
public class GeneralServiceException extends Exception
{
	public GeneralServiceException(String reason)
	{
		super(reason);
	}

	/**
	 * Keeps the given exception as the cause.
	 */
	public GeneralServiceException(Exception ex)
	{
		super(ex);
	}
}
