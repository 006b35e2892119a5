/*
 * Error set for core system failures. Each numeric code selects a system message, a severity from
 * a parallel table and, for the assertion and out-of-memory codes, a chained error. The shorter
 * constructors all delegate to the five-argument one, passing null for unused parameters.
 * Facility, offset and highest code are supplied to PolymorphicErrorSet, and severity is read from
 * SEVERITIES at the index it reports.
 */
package landavio;

/**
 * This error set covers errors in the core system occuring outside of
 * facility specific code.  Codes in this class are meant to address
 * general system errors, primarily in the java environment: caught
 * assertions, out of memory, and missing resource bundles or resources.
 */
public class CoreError extends PolymorphicErrorSet {
    private int OFFSET = 0;
    public static final int ASSERTION_CAUGHT = 0;
    public static final int OUT_OF_MEMORY = 1;
    public static final int RESOURCE_BUNDLE_MISSING = 2;
    public static final int RESOURCE_MISSING = 3;
    private static final String CORE_FACILITY = "Core";
    /**
     * Severities in code order: assertion and out-of-memory are 2, and a missing bundle or missing
     * resource is 1.
     */
    private static final int[] SEVERITIES =
                        new int[] {2, 2, 1, 1};
    public CoreError(final int code) { this(code, null, null, null, null); }
    public CoreError(final int code, final String p1) { this(code, p1, null, null, null); }
    public CoreError(final int code, final String p1, final String p2) { this(code, p1, p2, null, null); }
    public CoreError(final int code, final Throwable t) { this(code, null, null, null, t); }
    public CoreError(final int code, final String p1, final String p2, final String p3) { this(code, p1, p2, p3, null); }
    public CoreError(final int code, final String p1, final String p2, final String p3, final Throwable t) {
        super(code); 
        switch (code) {
        case ASSERTION_CAUGHT: 
            setSystemMessage("Assertion.  Please consult Landavio Support");
            // A Throwable that is already a SigError is chained as it is; anything else, including
            // null, is wrapped in UnexpectedJavaException.
            setChainedError(t instanceof SigError? (SigError)t: new UnexpectedJavaException(t)); break;
        case OUT_OF_MEMORY: 
            setSystemMessage("This java process has encountered an out of memory error.  Please increase process memory size");
            setChainedError(t instanceof SigError? (SigError)t: new UnexpectedJavaException(t)); break;
        case RESOURCE_BUNDLE_MISSING: 
            // p1 is the locale and p2 the bundle base name; a null parameter appears as the text
            // null.
            setSystemMessage("In the locale " + p1 + " the resource bundle " 
                             + "with basename " + p2 + " is missing"); break;
        case RESOURCE_MISSING: 
            setSystemMessage("In the locale " + p1 + " and resource bundle " + p2 + " resource "
                             + p3 + " is missing"); break;
            // Codes outside the four constants get no system message here.
            default:
                break;
        }
    }
    public  String getFacility() { return CORE_FACILITY; }
    public  boolean isStackSignificant() { return true; }
    protected int getOffset() { return OFFSET; }
    /**
     * The highest code; a new code also needs its own entry in SEVERITIES, which getSeverity
     * indexes.
     */
    protected int getMaxCode() { return RESOURCE_MISSING; }
    public int getSeverity() { return SEVERITIES[getErrorIndex()]; }
}
