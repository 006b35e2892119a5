package landavio.fast;

/**
 * Thrown by the Authenticators when the user has invalid credentials
 * (such as a bad password).
 */
public class CredentialsInvalidException
	extends Exception
{
	/**
	 * The reason becomes the message, such as "Credentials rejected." from Authenticator.
	 */
	public CredentialsInvalidException (String reason)
	{
		super(reason);
	}
}
