package landavio.xml;

/**
 * This exception is thrown if a path matching is being done and a match cannot
 * be found
 */
public class XPathNotFoundException extends Exception
{
  public String path;
  public XPath nodeSet;
  public int position;
  
  /**
   * Only path appears in the message, while position and nodeSet are kept as public fields.
   */
  XPathNotFoundException(String path, int position, XPath nodeSet)
  {
    super("XML Path not found: " + path);
    this.path = path;
    this.nodeSet = nodeSet;
    this.position = position;
  }
}
