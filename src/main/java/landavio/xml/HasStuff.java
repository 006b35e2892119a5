package landavio.xml;

/**
 * Sample serializable type used to exercise the XMLSerialization class
 */
class HasStuff implements XMLSerializableWriter, XMLSerializableReader {
	int m_myInt;
	String m_myStr;

	HasStuff() {}

	HasStuff(String myStr, int myInt) {
		m_myStr = myStr;
		m_myInt = myInt;
	}

	/**
	 * String form "str:int"
	 */
	public String toString() {
		// Example: "abc" and 5 give "abc:5"; a null string gives "null:5".
		return m_myStr + ":" + m_myInt;
	}

	// doc in parent
	public void toXML(XMLElement container) {
		// These element names must match those in fromXML. There, a missing string reads back as
		// "programaticDefault" and a missing int as -1.
		XMLSerialization.writeString(container, "m_myString", m_myStr);
		XMLSerialization.writeInt(container, "m_myInt", m_myInt);
	}

	// doc in parent
	public Object fromXML(XMLElement container) throws XMLSerializationException {
		// defaults used when the values are missing.
		// For example purposes, create a different default for the string
		return new HasStuff(XMLSerialization.readString(container, "m_myString", "programaticDefault"), 
			XMLSerialization.readInt(container, "m_myInt", -1));
	}

	// necessary for object arrays
	public Object[] createArray(int length) {
		// HasStuff implements XMLSerializableWriter, so a HasStuff[] passes the
		// XMLSerializableWriter[] cast in the array element.
		return new HasStuff[length];
	}
}
