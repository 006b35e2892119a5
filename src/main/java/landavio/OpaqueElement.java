package landavio;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * <code>OpaqueElement</code> is a subclass of <code>StringElement</code>
 * which holds an <code>XMLElement</code>.  XML encoding of the
 * <code>OpaqueElement</code> is inhibited.  The <code>XMLElement</code> is stored in the 
 * <code>OpaqueElement</code> as a String representation of the
 * <code>XMLElement</code>.
 */
public class OpaqueElement extends StringElement {

  private XMLElement m_opaqueObject;

  public static String OPAQUE_TYPE = "opaque";

  public OpaqueElement(Element parent, String name) {
    this(parent, name, "", "");
  }

  public OpaqueElement(Element parent, String name, String comment) {
    this(parent, name, comment, "");
  }

  public OpaqueElement(Element parent, String name, String comment, String def) {
    super(parent, name, comment, def);
    // The wrapped XML is kept only as string content and is not encoded as nested XML.
    setInhibitXMLEncoding();
  }

  /**
   * Sets the <code>XMLElement</code> that's stored in this 
   * <code>OpaqueElement</code>, which stores the String representation
   * of the <code>XMLElement</code>.
   */
  public void setOpaqueObject(XMLElement object) {
    // The string is set first. If toXMLString throws, neither the string nor the held object
    // changes.
    this.setString(object.toXMLString());
    this.m_opaqueObject = object;
  }

  /**
   * Returns the current <code>XMLElement</code> contained by this 
   * <code>OpaqueElement</code>.  This may be different from the 
   * last <code>XMLElement</code> stored with <code>setOpaqueObject()</code>
   * because it's really stored as a String.
   */
  public XMLElement getOpaqueObject() {
    XMLMessage xmls = null;
    try {
      // Reparsed on every call, so the result reflects the current string even if it was changed
      // through setString. If parsing fails, the last held object is returned, or null if none was
      // ever held.
      xmls = XMLMessage.parse(this.getString());
      m_opaqueObject = xmls.getDocumentRoot();
    } catch (XMLSyntaxException e) {
      // keep the previously held object if the string cannot be parsed
    }
    return m_opaqueObject;
  }

  public String getType() {
    return OpaqueElement.OPAQUE_TYPE;
  }
}
