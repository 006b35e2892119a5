/*
 * Error for a class that could not be found, with code 3 in the core facility and a significant
 * stack.
 */
package landavio;

public class ClassNotFoundErr extends BaseSigError {
    public static final String ERROR_CODE = "3";
    private String  _className = null;
    public ClassNotFoundErr(String className) {
        // Here the message is the class name plus " not found", while the severity-only
        // constructor adds a "Class " prefix.
        this(className, className + " not found", 2);
    }

    public ClassNotFoundErr(String className, String msg) {
        this(className, msg, 2);
    }

    public ClassNotFoundErr(String className, int severity) {
        this(className, "Class " + className + " not found", severity);
    }

    public ClassNotFoundErr(String className, String msg, int severity) {
        _className = className;
        // A null message keeps BaseSigError's default, and a severity outside 0..2 is ignored.
        if (msg!= null) super.setSystemMessage(msg);
        super.setSeverity(severity);
    }
    public String getErrorCode() { return ERROR_CODE; }

    public String getFacility() { return CoreFacility.FACILITY; }

    public boolean isStackSignificant() { return true; }

}
