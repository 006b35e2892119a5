package landavio.fast;

/**
 * Exception when mechanism is unavailable.
 */
public class MechanismUnavailableException extends Exception
{
    public MechanismUnavailableException(String message)
    {
        super(message);
    }
}
