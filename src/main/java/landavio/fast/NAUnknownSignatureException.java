package landavio.fast;

/**
 * Exception when Name Assertion contains an unknown signature. 
 * This means that a signature was neither verified nor 
 * denoted as unimplemented.
 */
public class NAUnknownSignatureException 
    extends NAInvalidSignatureException
{
    public NAUnknownSignatureException(String message)
    {
        super(message);
    }
}
