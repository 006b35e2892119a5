/*
 * Describes one remote call as XML: the target path, the method hash and name, the protocol
 * version and an Args element that holds the arguments. A caller fills it through the setters,
 * adds argument children to the element from getArguments, and calls toXML. SigRRequestReader
 * rebuilds it through the package constructor, which reads the same element names back into the
 * same fields.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

/**
 * Request message sent by the client to the server.
 */

public final class SigRRequest extends SigRMessage
		implements XMLSerializableWriter {

	private static final String FULL_PATH_DM = "FullPath";

	private static final String HASH_DM = "MethodHash";

	private static final String METHOD_NAME_DM = "MethodName";

	private static final String PROTOCOL_VER_DM = "RProtocolVersion";

	private static final String ARGS_DM = "Args";

	private String[] m_fullPath;

	private int m_methodHash;

	private String m_atomicMethodName;

	/**
	 * Never null after either constructor: the public one creates an empty Args element, and the
	 * reading one falls back to a new empty one.
	 */
	private XMLElement m_arguments;

	private int m_rProtocolVersion;

	public SigRRequest() {
		m_arguments = new XMLElement(null, ARGS_DM);
	}

	/**
	 * The fields are still at their defaults when passed as fallbacks, so a missing element yields
	 * a null path or name and 0 for the hash or version.
	 */
	SigRRequest(XMLElement container) throws XMLSerializationException {
		m_fullPath = XMLSerialization.readStringArray(container,
				FULL_PATH_DM,
				m_fullPath);
		m_methodHash = XMLSerialization
				.readInt(container, HASH_DM, m_methodHash);
		m_atomicMethodName = XMLSerialization.readString(container,
				METHOD_NAME_DM,
				m_atomicMethodName);
		m_rProtocolVersion = XMLSerialization.readInt(container,
				PROTOCOL_VER_DM,
				m_rProtocolVersion);
		m_arguments = XMLSerialization.readXML(container,
				ARGS_DM,
				new XMLElement(null, ARGS_DM));
	}

	public void setRProtocolVersion(int rProtocolVersion) {
		this.m_rProtocolVersion = rProtocolVersion;
	}

	public int getRProtocolVersion() {
		return m_rProtocolVersion;
	}

	/**
	 * Returns the held element itself, so children added to it are written by toXML.
	 */
	public XMLElement getArguments() {
		return m_arguments;
	}

	public void setMethodHash(int methodHash) {
		this.m_methodHash = methodHash;
	}

	public int getMethodHash() {
		return m_methodHash;
	}

	public void setAtomicMethodName(String atomicMethodName) {
		this.m_atomicMethodName = atomicMethodName;
	}

	public String getAtomicMethodName() {
		return m_atomicMethodName;
	}

	public String[] getFullPath() {
		return m_fullPath;
	}

	public void setFullPath(String[] fullPath) {
		this.m_fullPath = fullPath;
	}

	public void toXML(XMLElement container) {
		XMLSerialization.writeStringArray(container, FULL_PATH_DM, m_fullPath);
		XMLSerialization.writeInt(container, HASH_DM, m_methodHash);
		XMLSerialization
				.writeString(container, METHOD_NAME_DM, m_atomicMethodName);
		XMLSerialization.writeInt(container, PROTOCOL_VER_DM, m_rProtocolVersion);
		XMLSerialization.writeXML(container, ARGS_DM, m_arguments);
	}

	/**
	 * The same reader instance is also returned by getReader.
	 */
	public final static SigRRequestReader s_reader = new SigRRequestReader();

	public final static XMLSerializableReader getReader() {
		return s_reader;
	}
}
