/*
 * Runtime exception for failed assertions: it reports a fixed error code in the core facility,
 * severity 0 and no chained error.
 */
package landavio;

/**
 * Runtime exception thrown when an assertion fails.
 */
public class AssertionException
            extends SigRuntimeException {
    private static final String s_errorCode = "10";
    private String m_msg = null;
    public AssertionException(String msg) {
        m_msg = msg;
    }

    public final String getErrorCode() { return s_errorCode;}

    public final String getFacility() { return CoreFacility.FACILITY; }

    public int getSeverity() { return 0; }

   /**
    * The localized text is looked up from the error code and facility alone, so the message given
    * to the constructor appears only through getSystemMessage.
    */
   public LString getLocalizedMessage(Localizer localizer) {
       return localizer.getMsg(new IString(getErrorCode(), getFacility()));
   }

   public String getSystemMessage() { return m_msg; }

   public boolean hasChainedError() { return false; }

   public SigError getChainedError() { return null; }
}
