package landavio.roep;

/**
 * Base class for the messages sent and received by the remote
 * system.
 */

public class SigRMessage {

}
