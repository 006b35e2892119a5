package landavio.im;

/**
 * Exception during request/response interaction when the response doesn't arrive in time.
 */
public class TimedOutException extends Exception {

	/**
	 * Instantiate empty exception.
	 */
	public TimedOutException() {
		// Callers in this package convert it to CommunicationException, some reporting code 602.
		super();
	}

	/**
	 * Instantiate exception with a message and root cause.
	 *
	 * @param message exception message
	 * @param cause root cause
	 */
	public TimedOutException(String message, Throwable cause) {
		super(message, cause);
	}

}
