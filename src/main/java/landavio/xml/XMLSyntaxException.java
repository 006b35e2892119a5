package landavio.xml;

/**
 * Thrown if there is a specific syntax problem in an XML instance
 */
public class XMLSyntaxException extends Exception
{
  /**
   * Location goes into the message, e.g. 12 gives "XML syntax error at 12: reason".
   */
  XMLSyntaxException(java.lang.String reason, int location)
  {
    super("XML syntax error at " + location + ": " + reason);
  }
   
  XMLSyntaxException(java.lang.String reason, int location, java.lang.String around)
  {
    super("XML syntax error at " + location + ": " + reason + ", text around error: " + around);
  }
}
