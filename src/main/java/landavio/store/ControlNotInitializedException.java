package landavio.store;

/**
 * Thrown when the block control for a store is found not to be initialized
 */
public class ControlNotInitializedException extends InitializationException
{
	/**
	 * Constructor
	 */
	ControlNotInitializedException(String reason)
	  { super(reason); }
}
