/*
 * Rebuilds a SigRException from XML. It reads the stored class name, loads that class without
 * initializing it, and rejects any class that is not a SigRException subtype. It then builds the
 * class with its no-argument constructor and lets restore fill in the message and stack.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

class SigRExceptionReader
		implements XMLSerializableReader, SigRExceptionConst {

	public Object fromXML(XMLElement container)
			throws XMLSerializationException {
		SigRException ret = null;
		String className = "unknown";
		try {
			className = XMLSerialization.readString(container,
					CLASS_NAME_DM,
					className);
			// Only SigRException subclasses may be instantiated from the stream.
			Class<?> cls = Class.forName(className, false,
					SigRExceptionReader.class.getClassLoader());
			if (!SigRException.class.isAssignableFrom(cls)) {
				throw new ClassCastException(className);
			}
			ret = (SigRException) cls.newInstance();
			ret.restore(container);
			return ret;
		} catch (XMLSerializationException sex) {
			throw sex;
		} catch (Exception ex) {
			throw new XMLSerializationException(
					"Unable to restore exception : " + className);
		}
	}

	public Object[] createArray(int length) {
		return new SigRException[length];
	}
}
