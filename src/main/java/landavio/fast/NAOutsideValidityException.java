package landavio.fast;

/**
 * Exception when Name Assertion is outside of it's validity:
 */
public class NAOutsideValidityException extends Exception
{
    public NAOutsideValidityException(String message)
    {
        super(message);
    }
}
