package landavio;

/**
 * Base abstract class for most SigError classes.  Encapsulates the common
 * requirement of specifying severity and an optional chained error plus a
 * flag telling whether the stack is significant for this error.
 */
public abstract class BaseSigError implements SigError {
    /**
     * New errors start at severity 2. setSeverity accepts only 0..2.
     */
    private int m_severity = 2;
    private SigError m_chained = null;
    private String m_msg = null;
    /**
     * True by default. Subclasses that override isStackSignificant bypass this flag.
     */
    private boolean m_stackSignificant = true;

    public abstract String getErrorCode();

    public abstract String getFacility();

    public BaseSigError() { 
        // The default message is the runtime class's full name plus " Error", e.g.
        // "landavio.ClassNotFoundErr Error".
        m_msg = getClass().getName() + " Error";
    }

    public int getSeverity() { return m_severity; }

    protected void setSeverity(int severity) { 
        // values outside 0..2 leave the current severity unchanged
        if (severity <= 2 && severity >= 0) {
            m_severity = severity;
        }
    }

    public LString getLocalizedMessage(Localizer localizer) {
        return localizer.getMsg(new IString(getErrorCode(), getFacility()));
    }

    public String getSystemMessage() { return m_msg; }

    protected void setSystemMessage(String msg) { m_msg = msg; }

    public SigError getChainedError() { return m_chained; }

    public void setChainedError(SigError chained)  { m_chained = chained; }

    public boolean hasChainedError() { return m_chained != null; }

    public boolean isStackSignificant() { return m_stackSignificant; }

    public void setStackSignificant(boolean sig) { m_stackSignificant = sig; }
}
