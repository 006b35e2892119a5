package landavio.xml;

/**
 * Signals an error while parsing an XPath path
 */
public class XPathSyntaxException extends Exception
{
  public String path;
  public XPath nodeSet;
  public int position;
  
  /**
   * The message holds only the reason; path and position are kept in the public fields.
   */
  XPathSyntaxException(String reason, String path, int position, XPath nodeSet)
  {
    super(reason);
    this.path = path;
    this.nodeSet = nodeSet;
    this.position = position;
  }
}
