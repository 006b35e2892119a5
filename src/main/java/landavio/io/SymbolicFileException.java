package landavio.io;

/**
 * This is the abstract root exception for all
 * exceptions thrown by the Symbolic File System APIs.
 */
public abstract class SymbolicFileException extends Exception {
	/**
	 * Create a new SymbolicFileException with no given message.
	 */
	public SymbolicFileException() {
		super();
	}
	/**
	 * Create a new SymbolicFileException with given message.
	 * 
	 * @param msg The message.
	 */
	public SymbolicFileException(String msg) {
		super(msg);
	}
	/**
	 * Create a new SymbolicFileException with given <code>Throwable</code>.
	 * 
	 * @param t The <code>Throwable</code>.
	 */
	public SymbolicFileException(Throwable t) {
		// With only a cause, Exception takes the message from the cause's toString when the cause
		// is not null.
		super(t);
	}
	/**
	 * Create a new SymbolicFileException with given message
	 * and <code>Throwable</code>.
	 * 
	 * @param msg The message.
	 * @param t The <code>Throwable</code>.
	 */
	public SymbolicFileException(String msg, Throwable t) {
		super(msg, t);
	}
}
