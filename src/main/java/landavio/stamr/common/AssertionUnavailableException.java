package landavio.stamr.common;

/**
 * thrown when it appears we can't get an assertion for some
 * reason.
 */
public class AssertionUnavailableException extends Exception {
    public AssertionUnavailableException(String reason) {
        super(reason);
    }
    
    public String toString() {
        // Every message is prefixed with "Unable to authenticate: ".
        return ("Unable to authenticate: "+getMessage());
    }
}
