package landavio;

/**
 * Severities are contiguous ints from SEVERITY_MIN to SEVERITY_MAX, so a check of min <= s <= max
 * covers exactly WARNING, ERROR and PANIC. Adding a level means moving SEVERITY_MAX as well.
 */
public interface SigError {

    /**
     * Represents a warning severity.
     * <p>
     * These values must stay in this order and must not skip any numbers.
     */
    public static final int WARNING = 0;

    /**
     * Represents an error severity.
     */
    public static final int ERROR = 1;

    /**
     * Represents a panic severity.
     */
    public static final int PANIC = 2;

    /**
     * The lowest severity classification for errors (Warning)
     */
    public static final int SEVERITY_MIN = 0;

    /**
     * The highest severity classification for errors (Panic)
     */
    public static final int SEVERITY_MAX = 2;


    /**
     * Code identifying the kind of error. SigException offers UNKNOWN_ERROR_CODE for subclasses
     * without a specific one.
     */
    public String getErrorCode();

    /**
     * Offer the location of the logic that generated the error.
     * @return A string labeling the facility or place in the code where the
     *         string was generated.
     */
    public String getFacility();

    /**
     * Each error/exception must have an identified severity
     * @return one of {@link #WARNING}, {@link #ERROR}, {@link #PANIC}.
     *         The meaning of the values is up to the
     *         implementor and error consumers must make decisions based on this
     *         code and in the context of generating component.
     */
    public int getSeverity();

    /**
     * Get a localized message.
     * @return The localized version of this message.
     */
    public LString getLocalizedMessage(Localizer localizer);

    /**
     * Get the English language message representing the root cause.
     * @return The original cause of the error, as an English message.
     */
    public String getSystemMessage();

    /**
     * Each error can contain another error, but this is optional.  Return null
     * if there is no chained error, or if errors can't be chained.
     * @return SigError
     */
    public SigError getChainedError();

    /**
     * Does this object have a chained error?
     * @return boolean
     */
    public boolean hasChainedError();

    /**
     * Indicates whether to report the stack trace if throwable.
     * @return boolean
     */
    public boolean isStackSignificant();
}
