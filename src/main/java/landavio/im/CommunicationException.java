package landavio.im;

/**
 * Exception when the IM server cannot be reached or refuses a request.
 */
public class CommunicationException extends Exception {

	/**
	 * Instantiate exception with a message.
	 *
	 * @param message exception message
	 */
	public CommunicationException(String message) {
		super(message);
	}

	/**
	 * Instantiate exception with a message and root cause.
	 *
	 * @param message exception message
	 * @param cause root cause
	 */
	public CommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

}
