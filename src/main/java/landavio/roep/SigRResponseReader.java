/*
 * Adapts SigRResponse's package-private XML constructor to XMLSerializableReader, and creates
 * SigRResponse arrays of the requested length.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class SigRResponseReader implements XMLSerializableReader {

	public Object fromXML(XMLElement container)
			throws XMLSerializationException {
		return new SigRResponse(true, container);
	}

	public Object[] createArray(int length) {
		return new SigRResponse[length];
	}
}
