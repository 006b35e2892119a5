package landavio.presence;

/**
 * Thrown to indicate an error of some kind in processing a SMRP packet
 * for the SPP protocol.
 */
public class PresenceException extends Exception {
    /**
     * Package-private, so only code in landavio.presence creates this checked exception.
     */
    PresenceException(String reason) {
	super(reason);
    }
}
