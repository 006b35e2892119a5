package landavio.xml;

/**
 * This class provides an interface for reading objects from XML Anchors
 */
public interface XMLSerializableReader
{
  /**
   * Rebuilds one object from its anchor and reports failures as XMLSerializationException.
   */
  Object fromXML(XMLElement source) throws XMLSerializationException;
  Object[] createArray(int size);
}
