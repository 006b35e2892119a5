package landavio.util;

/** indicates that the process used for rendezvous call timed out*/
public class ProcessTimeoutException extends InterruptedException {
	/**
	 * Subclass of InterruptedException, so it fits rendezvous's existing throws clause.
	 */
	public ProcessTimeoutException() {
		super();
	}
	
	public ProcessTimeoutException(String msg){super(msg);}
}
