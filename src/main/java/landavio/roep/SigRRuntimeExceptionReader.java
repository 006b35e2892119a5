/*
 * Adapts SigRRuntimeException's package-private XML constructor to XMLSerializableReader, and
 * creates SigRRuntimeException arrays of the requested length.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class SigRRuntimeExceptionReader implements XMLSerializableReader {

	public Object fromXML(XMLElement container)
			throws XMLSerializationException {
		return new SigRRuntimeException(container);
	}

	public Object[] createArray(int length) {
		return new SigRRuntimeException[length];
	}

}
