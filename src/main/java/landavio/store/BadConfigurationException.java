package landavio.store;

/**
 * Thrown when a bad store configuration is specified
 * 
 */
public class BadConfigurationException extends InitializationException
{
    /**
     * Constructor
     */
    BadConfigurationException(String reason)
      { super(reason); }
}
