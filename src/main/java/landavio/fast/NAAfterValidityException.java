package landavio.fast;

/**
 * Exception when Name Assertion is outside of it's validity:
 * After
 */
public class NAAfterValidityException extends NAOutsideValidityException
{
    public NAAfterValidityException(String message)
    {
        super(message);
    }
}
