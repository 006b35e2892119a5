/*
 * Adapts SigRRequest's package-private XML constructor to the XMLSerializableReader interface, and
 * creates SigRRequest arrays of the requested length.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class SigRRequestReader implements XMLSerializableReader {

	public Object fromXML(XMLElement container)
			throws XMLSerializationException {
		return new SigRRequest(container);
	}

	public Object[] createArray(int length) {
		return new SigRRequest[length];
	}
}
