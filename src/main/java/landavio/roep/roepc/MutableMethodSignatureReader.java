/*
 * Reader for MutableMethodSignature: fromXML delegates to its XML-reading constructor, and
 * createArray supplies typed arrays, as readObjectArray in MutableClassSignature needs.
 */
package landavio.roep.roepc;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class MutableMethodSignatureReader implements XMLSerializableReader {
  public Object fromXML(XMLElement container)
          throws XMLSerializationException {
    return new MutableMethodSignature(container);
  }

  public Object[] createArray(int size) {
    return new MutableMethodSignature[size];
  }
}
