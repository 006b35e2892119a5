/*
 * Reader for MutableClassSignature: fromXML delegates to its XML-reading constructor, and
 * createArray supplies typed arrays of the requested size.
 */
package landavio.roep.roepc;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class MutableClassSignatureReader implements XMLSerializableReader {
  public Object fromXML(XMLElement container)
        throws XMLSerializationException {
    return new MutableClassSignature(container);
  }

  public Object[] createArray(int size) {
    return new MutableClassSignature[size];
  }
}
