/*
 * A SigError for codes that have no registered definition: the code is fixed at "3", while
 * facility, severity, system message and chained error are set by the caller.
 */
package landavio;

import java.util.Locale;

/**
 * Used when we have an undefined or as yet un-registered sig error code.
 * 
 */
public final class UndefSigError implements SigError
{
    private static final String ERROR_CODE = "3";

    private String _facility = null;
    private int _severity = 2;
    private SigError _chained = null;
    private String _systemMessage = null;


    public String getErrorCode(){ return(ERROR_CODE); }
    public String getFacility(){ return(_facility); }
    public void setFacility(String facility)
    {
        _facility = facility;
    }
    public int getSeverity(){ return(_severity); }
    public void setSeverity(int severity)
    {
        // Values outside 0 to 2 are ignored, so setSeverity(5) leaves the default of 2 in place.
        if (severity >= 0 &
            severity <= 2)
        {
            _severity = severity;
        }
    }

    public LString getLocalizedMessage(Localizer localizer)
    {
        // The localizer is not consulted; the system message is wrapped as it is, with a US
        // locale.
        return new LString(getSystemMessage(), Locale.US);
    }

    public String getSystemMessage()
    {
        return(_systemMessage);
    }

    public void setSystemMessage(String systemMessage)
    {
        _systemMessage = systemMessage;
    }

    public SigError getChainedError()
    {
        return _chained;
    }

    public void setChainedError(SigError chained)
    {
        _chained = chained;
    }

    public boolean hasChainedError()
    {
        return _chained != null;
    }

    public boolean isStackSignificant()
    {
        return(true);
    }
}
