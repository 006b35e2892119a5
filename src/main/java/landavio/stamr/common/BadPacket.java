package landavio.stamr.common;

import java.io.IOException;

/**
 * specialized exception thrown when packet parsing goes south.
 */
public class BadPacket extends IOException {
    /**
     * throw a new exception with a string reason why the packet parse
     * failed
     */
    public BadPacket(String reason) {
        // As an IOException, callers handling I/O failures also catch parse failures.
        super(reason);
    }
    
    /**
     * throw a new exception that wraps another exception, passing
     * along the reason from that exception.
     */
    protected BadPacket(Exception ex) {
        // Only the wrapped exception's text is kept; it is not attached as the cause.
        super(ex.toString());
    }
}
