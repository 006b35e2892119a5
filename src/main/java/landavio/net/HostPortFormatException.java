package landavio.net;

import landavio.BaseSigException;

/**
 * Indicates invalid host/port formatting was found in a String rep a HostPort
 */
public class HostPortFormatException extends BaseSigException
{
    private static final String FACILITY = "landavio.net";
    private static final String CODE = "1";

    private String m_badFormat = null;

    public HostPortFormatException(String badFormat)
    {
        super(FACILITY, CODE);
        m_badFormat = badFormat;
    }

    public String getSystemMessage()
    {
        return "Unable to convert " + m_badFormat + " into valid host/port";
    }

}
