package landavio;

/**
 * A common base for errors that are also runtime exceptions.
 *
 */
public abstract class SigRuntimeException extends RuntimeException
    implements SigError
{
    /**
     * Chaining is optional; null means no chained error, as hasChainedError reports.
     */
    private SigError m_chained = null;

    /**
     * Set the chained error.
     */
    public void setChainedError(SigError chained) {
        m_chained = chained;
    }

    /* (non-Javadoc)
     * @see landavio.SigError#getChainedError()
     */
    public SigError getChainedError() {
        return m_chained;
    }

    /* (non-Javadoc)
     * @see landavio.SigError#hasChainedError()
     */
    public boolean hasChainedError() {
        return (m_chained!=null);
    }

    /* (non-Javadoc)
     * @see landavio.SigError#isStackSignificant()
     */
    public boolean isStackSignificant() {
        return true;
    }

    /**
     * Returns the system message.
     */
    public String toString() {
        // Uses the subclass's system message in place of Throwable's class-name form.
        return getSystemMessage();
    }
}
