/*
 * Error for a failed authentication, with code 2 in the core facility and a stack marked as not
 * significant.
 */
package landavio;

/**
  * Error signalling an authentication failure.
  */
public class AuthenticationFailedErr extends BaseSigError {
    public static final String ERROR_CODE = "2";
    public AuthenticationFailedErr() {
        this("", 2);
    }
    public AuthenticationFailedErr(String msg, int severity) {
        // A null message keeps BaseSigError's default text, and a severity outside 0..2 leaves the
        // default of 2.
        if (msg!= null) super.setSystemMessage(msg);
        super.setSeverity(severity);
    }
    public String getErrorCode() { return ERROR_CODE; }

    public String getFacility() { return CoreFacility.FACILITY; }

    public boolean isStackSignificant() { return false; }
}
