/*
 * Exception that carries an AuthenticationFailedErr as its wrapped error; the constructors without
 * a severity argument pass 2.
 */
package landavio;

/**
  * Exception wrapping an AuthenticationFailedErr.
  */
public class AuthenticationFailedException extends SigErrorWrapperException {
    public AuthenticationFailedException() {
        this("", 2);
    }
    public AuthenticationFailedException(String msg) {
        this(msg, 2);
    }
    public AuthenticationFailedException(String msg, int severity) {
        super.setWrapped(new AuthenticationFailedErr(msg, severity));
    }
}
