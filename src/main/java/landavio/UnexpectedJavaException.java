/*
 * Wraps any Throwable as a SigRuntimeException with error code "0" in facility "core", keeping a
 * caller message and a severity. If the wrapped throwable is itself a SigError, it becomes the
 * chained error. The system message joins the caller text, the throwable's toString and its stack
 * trace.
 */
package landavio;

import landavio.util.StackUtils;

/**
 * Used to bring a low level java runtime exception to a higher level
 * sig error code.
 *
 */
public class UnexpectedJavaException extends SigRuntimeException
{
    public final static String ERROR_CODE = "0";

    private int _severity = 2;
    private Throwable _throwable = null;
    private String _msg = null;

    public UnexpectedJavaException(Throwable throwable)
    {
        this(throwable, 2, "Message Not Available");
    }

    public UnexpectedJavaException(Throwable throwable, int severity)
    {
        this(throwable, severity, "Message Not Available");
    }

    public UnexpectedJavaException(Throwable throwable, int severity, String msg)
    {
        // A severity outside 0 to 2 leaves the default of 2 in place.
        if (severity <= 2 &
            severity >= 0)
        {
            _severity = severity;
        }

        _throwable = throwable;
        _msg = msg;

        // A SigRuntimeException can be used as the chained error
        if (_throwable instanceof SigError) {
            setChainedError((SigError) _throwable);
        }
    }

    public String getErrorCode()
    {
        return ERROR_CODE;
    }

    public String getFacility()
    {
        return "core";
    }

    public int getSeverity()
    {
        return(_severity);
    }

    public LString getLocalizedMessage(Localizer loc)
    {
        // The localized text is looked up from the error code and the facility, not from the
        // wrapped throwable.
        return( loc.getMsg(new IString(getErrorCode(), getFacility())));
    }

    public String getSystemMessage()
    {
        return("UnexpectedJavaException.  "
                       + _msg
                       + " Java Exception "
                       + _throwable.toString()
                       + StackUtils.stackToString(_throwable));
    }
}
