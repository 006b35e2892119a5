package landavio.store;

/**
 * Thrown when a bad store key is specified
 * 
 */
public class  BadKeyException extends StoreCorruptException
{
    /**
     * Constructor
     */
    BadKeyException(String reason)
      { super(reason); }
}
