package landavio.xml;

/**
 * This class provides an interface for writing objects to XML Anchors
 */
public interface XMLSerializableWriter
{
  /**
   * Writes this object's state into the supplied element instead of returning one.
   */
  void toXML(XMLElement source);
}
