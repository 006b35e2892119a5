/*
 * Lets the XML serialization layer rebuild RoepcMetaData objects: fromXML passes the element to
 * the RoepcMetaData parsing constructor, and createArray builds correctly typed arrays.
 */
package landavio.roep.roepc;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializationException;

class RoepcMetaDataReader implements XMLSerializableReader
{
	public Object fromXML(XMLElement container) 
		throws XMLSerializationException
	{
		return new RoepcMetaData(container);
	}

	public Object[] createArray(int length)
	{
		return new RoepcMetaData[length];
	}
}
