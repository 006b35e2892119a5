package landavio.keyserver.client;

/**
 * This exception is thrown by a key server to indicate a realm identifier is
 * not recognized.
 */
public class KSCUnknownRealmException extends KSException
{
  /**
   * Holds the single rejected realm. KSUnknownRealmException instead holds the realms the server
   * accepts.
   */
  private String  m_unknownRealm;

  /**
   *  Constructor.
   *
   *  @param  code          A KS error code designating the exception.
   *  @param  message       The message describing the exceptional state.
   *  @param  unknownRealm  The realm identifier not recognized by the key server.
   *  @param  ksURL         The URL of the generating key server.
   */
  KSCUnknownRealmException(String code, String message, String unknownRealm, String ksURL)
  {
    // The realm is not added to the message; callers read it through getUnknownRealm.
    super(code, message, ksURL);

    m_unknownRealm = unknownRealm;
  }

  /**
   *  Return the unknown realm identifier that this exception reports.
   *
   *  @return  The unknown realm identifier that this exception reports.
   */
  public String getUnknownRealm()
  {
    return m_unknownRealm;
  }
}
