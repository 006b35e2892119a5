package landavio.fast;

/**
 * Exception when Name Assertion contains an invalid signature. 
 * This means that a signature was able to verified, but failed.
 */
public class NAInvalidSignatureException extends Exception
{
    public NAInvalidSignatureException(String message)
    {
        super(message);
    }
}
