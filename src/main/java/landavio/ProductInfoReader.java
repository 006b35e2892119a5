/*
 * Rebuilds ProductInfo objects from XML for the serialization framework; ProductInfo.getReader
 * hands out one shared instance of this reader.
 */
package landavio;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class ProductInfoReader implements XMLSerializableReader {
    public Object fromXML(XMLElement container)
        throws XMLSerializationException
    {
        return new ProductInfo(container);
    }
    public Object[] createArray(int length) {
        return new ProductInfo[length];
    }
}
