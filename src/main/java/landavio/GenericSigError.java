package landavio;

import landavio.util.StackUtils;

/**
 * A generic SigError implementation.
 *
 * <br><br>The facility and error code are basically
 * just stored as strings.  This allows for doing something
 * such as #getSystemMessage() in the case that the Localizer
 * cannot produce the appropriate localized String.
 *
 * <br><br>The severity defaults to 2.
 *
 * <br><br>The system message defaults to null.  If an exception is set,
 * its stack trace is appended to the system message, followed by
 * the system message of the chained error, if any.
 * To set the main message, use #setSystemMessage(String).
 */
public class GenericSigError implements SigError {
  public GenericSigError(String facility, String errorCode) {
    // All shorter constructors pass through to the five-argument one, with severity 2 when none is
    // given.
    this(facility, errorCode, 2, null, null);
  }
  public GenericSigError(String facility, String errorCode, String msg) {
    this(facility, errorCode, 2, msg, null);
  }
  public GenericSigError(String facility, String errorCode, Throwable t) {
    this(facility, errorCode, 2, null, t);
  }
  public GenericSigError(String facility, String errorCode, String msg,
                         Throwable t) {
    this(facility, errorCode, 2, msg, t);
  }

  public GenericSigError(String facility, String errorCode, int severity) {
    this(facility, errorCode, severity, null, null);
  }
  public GenericSigError(String facility, String errorCode, int severity,
                         String msg) {
    this(facility, errorCode, severity, msg, null);
  }
  public GenericSigError(String facility, String errorCode, int severity,
                         Throwable t) {
    this(facility, errorCode, severity, null, t);
  }
  public GenericSigError(String facility, String errorCode, int severity,
                         String msg, Throwable t) {
    m_facility = facility;
    m_errorCode = errorCode;
    m_severity = severity;
    m_msg = msg;
    m_throwable = t;
  }

  public String getErrorCode() { return m_errorCode; }
  public String getFacility() { return m_facility; }

  public int getSeverity() { return m_severity; }
  /**
   * Changes the severity of this error.
   */
  protected void setSeverity(int severity) {
    // Called only by subclasses; the public API exposes only the getter.
    if ((severity <= 2)&&(severity >= 0))
      m_severity = severity;
  }

  public LString getLocalizedMessage(Localizer localizer) {
    // The error code is the key and the facility is the scope for the lookup.
    return localizer.getMsg(new IString(getErrorCode(), getFacility()));
  }

  public String getSystemMessage() {
    // The message is followed by the exception's stack, then by the chained error's own system
    // message, which is built recursively.
    String ret = m_msg;
    if (m_throwable != null) {
      ret = (ret == null ? "" : ret)+"\nChained Exception:\n"+StackUtils.stackToString(m_throwable);
    }
    if (m_chained != null) {
      ret = (ret == null ? "" : ret)+"\nChained with: "+m_chained.getSystemMessage();
    }
    return ret;
  }
  protected void setSystemMessage(String msg) { m_msg = msg; }

  public SigError getChainedError() { return m_chained; }
  public void setChainedError(SigError chained) { m_chained = chained; }
  public boolean hasChainedError() { return (m_chained != null); }

  public void setException(Throwable t) { m_throwable = t; }
  public Throwable getException() { return m_throwable; }

  public boolean isStackSignificant() { return m_stackSignificant; }
  public void setStackSignificant(boolean sig) { m_stackSignificant = sig; }

  private int m_severity = 2;
  private SigError m_chained = null;
  private String m_msg = null;
  private Throwable m_throwable = null;
  private String m_errorCode = null;
  private String m_facility = null;
  /**
   * Starts true; clear it with setStackSignificant(false).
   */
  private boolean m_stackSignificant = true;
}
