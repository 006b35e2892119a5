package landavio.keyserver.client;

/**
 * Exception class for thrown KeyServer errors.
 */
public class KSException extends Exception
{
  /**
   * getMessage returns m_msg, not Throwable's message, which these constructors never set.
   */
  private String m_code;
  private String m_msg;
  private String m_ksURL;

  //#######################################################################
  // Constructors
  //#######################################################################

  KSException(String code, String msg)
  {
    // The server URL is null when it is not known.
    this(code, msg, null);
  }

  KSException(String code, String msg, String ksURL)
  {
    m_code  = code;
    m_msg   = msg;
    m_ksURL = ksURL;
  }

  //#######################################################################
  //  ACCESSORS
  //#######################################################################

  /**
   *  Get the error code from the exception.
   *
   *  @return  the error code from the exception.
   */
  public String getCode()
  {
    return m_code;
  }

  /**
   *  Get the message from the exception.
   *
   *  @return  the message from the exception.
   */
  public String getMessage()
  {
    return m_msg;
  }

  /**
   *  Get the URL from the exception.
   *
   *  @return  the Url from the exception.
   */
  public String getKsURL()
  {
    return m_ksURL;
  }

  /**
   *  Return a string representation of the exception.
   *
   *  @return   A string representation of the exception.
   */
  public String toString()
  {
    StringBuffer stringBuff;
    stringBuff = new StringBuffer();

    // The result has the form "code:message", e.g. "KS005:permission denied". A null part prints
    // as "null".
    stringBuff.append(m_code).append(':').append(m_msg);

    return stringBuff.toString();
  }
}
