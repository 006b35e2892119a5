/*
 * Pairs the signature of an interface class with a timestamp and round-trips both through XML.
 * toXML writes the signature and the timestamp under two fixed element names, and the XMLElement
 * constructor reads them back under those same names, so the constants must stay in step with any
 * stored data. Readers get the shared RoepcMetaDataReader from getReader, which hands each element
 * to that constructor.
 */
package landavio.roep.roepc;

import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

class RoepcMetaData implements XMLSerializableWriter
{
	private static final String CLASS_SIG_DM = "ClassSig";
	private static final String INTERFACE_CLASS_TIMESTAMP = "InterfaceTimestamp";

	final MutableClassSignature m_mcSig;
	final long m_timestamp;

	RoepcMetaData(MutableClass mc, long timestamp)
	{
		this(new MutableClassSignature(mc), timestamp);
	}

	RoepcMetaData(MutableClassSignature mcSig, long timestamp)
	{
		m_mcSig = mcSig;
		m_timestamp = timestamp;
	}

	RoepcMetaData(XMLElement container) throws XMLSerializationException
	{
		m_mcSig = (MutableClassSignature) XMLSerialization.readObject(
			container,
			CLASS_SIG_DM,
			MutableClassSignature.getReader(),
			null);

		// A missing signature is rejected outright, whereas a missing timestamp falls back to the
		// 0L passed below.
		if(m_mcSig == null)
				throw new XMLSerializationException(CLASS_SIG_DM + " member can not be null");

		m_timestamp = XMLSerialization.readLong(container, INTERFACE_CLASS_TIMESTAMP, 0L);
	}

	public void toXML(XMLElement container) 
	{
		XMLSerialization.writeObject(container, CLASS_SIG_DM, m_mcSig);
		XMLSerialization.writeLong(container, INTERFACE_CLASS_TIMESTAMP, m_timestamp);
	}

	public static final RoepcMetaDataReader s_reader = new RoepcMetaDataReader();

	public final static XMLSerializableReader getReader()
	{
		return s_reader;
	}
}
