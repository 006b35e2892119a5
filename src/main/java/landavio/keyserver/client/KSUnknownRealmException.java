package landavio.keyserver.client;

import landavio.util.ParseUtil;

/**
 * This exception is thrown by a key server to indicate a realm identifier is
 * not recognized.
 */
public class KSUnknownRealmException extends KSException
{
  private String [] m_acceptableRealms;

  /**
   *  Constructor.
   *
   *  @param  code               The KS error code designating the exception.
   *  @param  message            The message describing the exceptional state.
   *  @param  acceptableRealms   The acceptable realms as stated by the key server (ideally).
   *  @param  ksURL              The URL of the generating key server.
   */
  KSUnknownRealmException(String code, String message, String[] acceptableRealms, String ksURL)
  {
    // The acceptable realms are appended to the message, so getMessage and toString both show
    // them.
    super(code, message + " (Acceptable realms " + ParseUtil.arrayToCommaList(acceptableRealms) + ")", ksURL);

    // The array is kept as given, and getAcceptableRealms returns that same array.
    m_acceptableRealms = acceptableRealms;
  }

  /**
   *  Return the acceptable realms as stated by the key server (ideally).
   *
   *  @return  The acceptable realms as stated by the key server (ideally).
   */
  public String [] getAcceptableRealms()
  {
    return m_acceptableRealms;
  }
}
