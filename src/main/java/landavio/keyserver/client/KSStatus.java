package landavio.keyserver.client;

import java.util.NoSuchElementException;

import landavio.xml.XMLElement;

/**
 *  Represents the status of an operation on a KeyServer resource.
 */

public class KSStatus
{
  private boolean    m_success;
  private String     m_code;
  private XMLElement m_status;
  private String     m_message;
  private String     m_subject;

  //#######################################################################
  //  CONSTRUCTORS   
  //#######################################################################

  /**
   * Creates an empty status tag. This is used from KeyServer implementations.
   */
  KSStatus()
  {
    // The placeholder code "99999" and a false success flag remain until setStatusElememt is
    // called.
    m_status  = null;
    m_success = false;
    m_code    = "99999";
    m_message = "";
    m_subject = null;
  }

  /**
   * Creates a status tag. This is used from KeyServer implementations.
   */
  KSStatus(XMLElement xmlStatus)
    throws NoSuchElementException,
           IllegalArgumentException
  {
    // The element name is matched case-insensitively, so "Status" is accepted too.
    if (xmlStatus.getElementName().equalsIgnoreCase("status") == false)
      throw new IllegalArgumentException("did not get a <status> element");

    setStatusElememt(xmlStatus);
  }

  //#######################################################################
  //  INTERNAL METHODS   
  //#######################################################################

  void setStatusElememt(XMLElement xmlStatus)
    throws NoSuchElementException,
           IllegalArgumentException
  {
    // This can be called again on an existing instance. The code, success flag, subject and
    // element are replaced, but the message only when one is present.
    m_status  = xmlStatus;
    m_code    = xmlStatus.getAttribute ("code");
    // Success means the code is exactly "00000"; every other code, including an empty one, is a
    // failure.
    m_success = (m_code.equals("00000"));

    // optional message
    XMLElement xmlMessage = xmlStatus.getOptChild("message");
    // Without a message child the earlier value stays. That is "" after the default constructor
    // and null after the element constructor.
    if (xmlMessage != null)
      m_message = xmlMessage.getTrimmedData();

    // The subject is read with getChild, unlike the message read with getOptChild.
    XMLElement xmlSubject = xmlStatus.getChild("subject");
    m_subject = xmlSubject.getTrimmedData();
  }

  //#######################################################################
  //  ACCESSORS   
  //#######################################################################

  /**
   *  Returns true if the operation was successful.
   *
   *  @return  true if the last resource operation was successful.
   */
  public boolean isSuccess()
  {
    return m_success;
  }

  /**
   *  Returns the subject (i.e. resource ID).
   *
   *  @return  the ID of the resource.
   */
  public String getSubject()
  {
    return m_subject;
  }

  /**
   *  Returns the response code.
   *
   *  @return  the status code.
   */
  public String getCode()
  {
    return m_code;
  }

  /**
   *  Returns the message text.
   *
   *  @return   the message text.
   */
  public String getMessage()
  {
    return m_message;
  }

  /**
   *  Returns this status tag as an XMLElement.
   *
   *  @return   this status tag as an XMLElement.
   */
  public XMLElement getXML()
  {
    return m_status;
  }

  /**
   *  Returns a string representation of this status line.
   *
   *  @return   a string representing this status line.
   */
  public String toString()
  {
    StringBuffer buff;
    buff = new StringBuffer();

    // For example, "id7: [00000] " is produced when the message is empty.
    buff.append(m_subject)
        .append(": [")
        .append(m_code)
        .append("] ")
        .append(m_message);

    return buff.toString();
  }

}
