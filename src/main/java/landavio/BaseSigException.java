/*
 * Abstract SigException that stores an error code, a facility and an optional chained error. It
 * supplies a fixed severity of 0 and a localized lookup by code and facility, and subclasses
 * provide the system message.
 */
package landavio;

public abstract class BaseSigException extends SigException {
    private String m_errorCode = null;
    private String m_facility = null;
    private SigError m_chained = null;

    public BaseSigException(String errorCode, String facility, String msg) { 
	super(msg);
	// A null code or facility becomes a placeholder string, so getErrorCode and getFacility never
	// return null.
	m_errorCode = (errorCode==null)? "UnknownErrorCode": errorCode;
	m_facility = (facility==null)? "UnknownFacility": facility;
    }

    public BaseSigException(String errorCode, String facility) {
	m_errorCode = (errorCode==null)? "UnknownErrorCode": errorCode;
	m_facility = (facility==null)? "UnknownFacility": facility;
    }

    public final String getErrorCode() { return m_errorCode; }

    public final String getFacility() { return m_facility; }

    public int getSeverity() { return 0; }

   public LString getLocalizedMessage(Localizer localizer) {
       return localizer.getMsg(new IString(getErrorCode(), getFacility()));
   }

   public abstract String getSystemMessage();

   public void setChainedError(SigError chained)  { m_chained = chained; }

   public SigError getChainedError() { return m_chained; }

   /**
    * True only after setChainedError has been given a non-null error.
    */
   public boolean hasChainedError() { return m_chained != null; }
}
