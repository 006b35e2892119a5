package landavio.presence;

import java.net.ProtocolException;

/**
 * Thrown to indicate an error of some kind in processing a SMRP packet
 * for the SPP protocol.
 */
public class SPPProtocolException extends ProtocolException {
    SPPProtocolException(String reason) {
	super(reason);
    }
}
