package landavio.xml;

import landavio.Element;
import landavio.OpaqueElement;

/**
 * Provides a way to serialize XMLSerializable2 objects through an Elememt.
 * <br>  This Element serializes the stream in a way that the calling application
 * does not have to know how to use XMLSerializable2, XMLElement, or XMLSerialization
 * classes in order to store and retrieve.  
 *
 */
public class XMLSerializable2Element extends OpaqueElement
{
    
    private static final String  DEF_ANCHOR  = "SerObject";

    public XMLSerializable2Element(Element parent, String name, String comment, XMLSerializable2 def)
    {
        // Stores the object as the XML text of the element written under DEF_ANCHOR.
        super(parent, name, comment, objToXML(def).toXMLString());
    }

    public XMLSerializable2 getObject()
            throws XMLSerializationException
    {
        XMLElement oe = getOpaqueObject();
        // readObject2 takes a parent and a child name, so the stored element is placed under a
        // throwaway parent and read back by its own element name.
        XMLElement fakeParent = new XMLElement(null, "foo");
        fakeParent.addChild(oe);
        return XMLSerialization.readObject2(
                fakeParent, oe.getElementName(), null);
    }

    public void setObject(XMLSerializable2 obj)
    {
        setOpaqueObject(objToXML(obj));
    }

    // implementation
    private static XMLElement objToXML(XMLSerializable2 def)
    {
        // The object is written under DEF_ANCHOR into a throwaway parent, and only that child is
        // returned.
        XMLElement ret = new XMLElement(null, "foo");
        XMLSerialization.writeObject2(ret, DEF_ANCHOR, def);
        return ret.getOptChild(DEF_ANCHOR);
    }
}
