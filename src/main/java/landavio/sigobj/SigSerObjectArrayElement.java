/*
 * Stores an array of SigSerObject values inside an OpaqueElement as XML text, written by
 * SigSerialization under a SerObjects anchor; setObjectArray replaces that text.
 */
package landavio.sigobj;

import landavio.Element;
import landavio.OpaqueElement;
import landavio.xml.XMLElement;

public class SigSerObjectArrayElement extends OpaqueElement
{
	private static final String DEF_ANCHOR = "SerObjects";

	public SigSerObjectArrayElement(Element parent, String name, String comment, SigSerObject[] def)
	{
		super(parent, name, comment, objArrayToXML(def).toXMLString());
	}

	public SigSerObject[] getObjectArray() throws SigSerializationException
	{
		XMLElement oe = getOpaqueObject();
		// readObjectArray finds the array by name inside a parent, so the stored element is placed
		// under a throwaway one.
		XMLElement fakeParent = new XMLElement(null, "foo");
		fakeParent.addChild(oe);
		return SigSerialization.readObjectArray(fakeParent,
			oe.getElementName(),
			null);
	}

	public void setObjectArray(SigSerObject[] obj)
	{
		setOpaqueObject(objArrayToXML(obj));
	}

	private static XMLElement objArrayToXML(SigSerObject[] def)
	{
		XMLElement ret = new XMLElement(null, "foo");
		SigSerialization.writeObjectArray(ret, DEF_ANCHOR, def);
		return ret.getOptChild(DEF_ANCHOR);
	}
}
