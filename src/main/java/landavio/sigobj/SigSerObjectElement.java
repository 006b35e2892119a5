/*
 * Holds one SigSerObject inside an OpaqueElement as XML text written by SigSerialization under a
 * SerObject anchor; setObject replaces that text.
 */
package landavio.sigobj;

import landavio.Element;
import landavio.OpaqueElement;
import landavio.xml.XMLElement;

public class SigSerObjectElement extends OpaqueElement
{
	private static final String DEF_ANCHOR = "SerObject";

	public SigSerObjectElement(Element parent, String name, String comment, SigSerObject def)
	{
		super(parent, name, comment, objToXML(def).toXMLString());
	}

	public SigSerObject getObject() throws SigSerializationException
	{
		XMLElement oe = getOpaqueObject();
		// readObject finds the object by name inside a parent, so the stored element is placed
		// under a throwaway one; the class loader argument is null.
		XMLElement fakeParent = new XMLElement(null, "foo");
		fakeParent.addChild(oe);
		return SigSerialization.readObject(fakeParent,
			oe.getElementName(),
			null);
	}

	public void setObject(SigSerObject obj)
	{
		setOpaqueObject(objToXML(obj));
	}

	private static XMLElement objToXML(SigSerObject def)
	{
		XMLElement ret = new XMLElement(null, "foo");
		SigSerialization.writeObject(ret, DEF_ANCHOR, def);
		return ret.getOptChild(DEF_ANCHOR);
	}
}
