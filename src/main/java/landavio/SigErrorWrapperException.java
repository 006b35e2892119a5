package landavio;

/**
 * This class serves that case where a regular exception wraps an error object.
 *
 */
public abstract class SigErrorWrapperException extends SigException {
    /**
     * Every SigError method below delegates here, so a null wrapped error makes each of them throw
     * NullPointerException. Subclasses using the no-arg constructor must call setWrapped.
     */
    private SigError _wrapped = null;
    public SigErrorWrapperException() {}

    public SigErrorWrapperException(SigError wrapped) {
        setWrapped(wrapped);
    }

    /**
     * Set the wrapped error.
     */
    protected void setWrapped(SigError wrapped) {
        _wrapped = wrapped;
    }

    /**
     * Unique identifier.
     */
    public String getErrorCode() {
        return _wrapped.getErrorCode();
    }

    /**
     * Offer the location of the logic that generated the error.
     * @return A string labeling the facility or place in the code where the
     *         string was generated.
     */
    public String getFacility() {
        return _wrapped.getFacility();
    }

    /**
     * Each error/exception must have an identified severity
     * @return one of {@link SigError#WARNING}, {@link SigError#ERROR},
     *         {@link SigError#PANIC}.  The meaning of the values is up to the
     *         implementor and error consumers must make decisions based on this
     *         code and in the context of generating component.
     */
    public int getSeverity() {
        return _wrapped.getSeverity();
    }

    /**
     * Get a localized message.
     * @return The localized version of this message.
     */
    public LString getLocalizedMessage(Localizer localizer) {
        return _wrapped.getLocalizedMessage(localizer);
    }

    /**
     * Get the English language message representing the root cause.
     * @return The original cause of the error, as an English message.
     */
    public String getSystemMessage() {
        return _wrapped.getSystemMessage();
    }

    /**
     * Each error can contain another error, but this is optional
     * @return SigError
     */
    public SigError getChainedError() {
        return _wrapped.getChainedError();
    }

    /**
     * Does this object have a chained error?
     * @return boolean
     */
    public boolean hasChainedError() {
        return _wrapped.hasChainedError();
    }

    /**
     * No separator is added: Throwable's class-and-message text is followed directly by the
     * wrapped system message.
     */
    public String toString() {
        return super.toString() + _wrapped.getSystemMessage();
    }

    /**
     * Is this exception sufficiently serious to warrant writing the
     * stack to the log
     * @return boolean
     */
    public boolean isStackSignificant() {
        // Defers to the wrapped error rather than SigException's fixed true.
        return _wrapped.isStackSignificant();
    }
}
