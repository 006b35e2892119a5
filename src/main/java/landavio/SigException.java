package landavio;

/**
 * Supplies only isStackSignificant; concrete subclasses implement the rest of SigError.
 */
public abstract class SigException extends Exception implements SigError {

    //Generic error codes:
    protected static final String UNKNOWN_ERROR_CODE = "UnknownErrorCode";
    /**
     * Fallback values for subclasses that have no specific code or facility.
     */
    protected static final String UNKNOWN_FACILITY = "UnknownFacility";



    /**
     * Create an exception object
     */
    public SigException() {
        super();
    }

    /*
     * @see Exception#Exception(String msg)
     */
    public SigException(String msg) {
        super(msg);
    }

    /**
     * Boolean method that indicates whether to report the stack trace if
     * throwable.
     * This impl always returns true.
     * @return boolean
     */
    public boolean isStackSignificant() {
        return true;
    }
}
