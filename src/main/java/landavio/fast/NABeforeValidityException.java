package landavio.fast;

/**
 * Exception when Name Assertion is outside of it's validity:
 * Before
 */
public class NABeforeValidityException extends NAOutsideValidityException
{
    public NABeforeValidityException(String message)
    {
        super(message);
    }
}
