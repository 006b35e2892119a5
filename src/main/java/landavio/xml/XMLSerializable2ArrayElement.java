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
  public class XMLSerializable2ArrayElement extends OpaqueElement
  {
    private static final String  DEF_ANCHOR  = "SerObject";

    // constructors
    public XMLSerializable2ArrayElement(Element parent, String name, String comment, XMLSerializable2[] def)
    {
      // Stores the array as the XML text of the element written under DEF_ANCHOR.
      super(parent, name, comment, objsToXML(def).toXMLString());
    }

    // accessor methods

    public XMLSerializable2[] getObjectArray()
      throws XMLSerializationException
    {
      XMLElement oe = getOpaqueObject();
      // readObjectArray2 takes a parent and a child name, so the stored element is placed under a
      // throwaway parent and read back by its own element name.
      XMLElement fakeParent = new XMLElement(null, "foo");
      fakeParent.addChild(oe);
      return XMLSerialization.readObjectArray2(
        fakeParent, oe.getElementName(), null);
    }

    public void setObjectArray(XMLSerializable2[] obj)
    {
      setOpaqueObject(objsToXML(obj));
    }

    // implementation
    private static XMLElement objsToXML(XMLSerializable2[] def)
    {
      // The array is written under DEF_ANCHOR into a throwaway parent, and only that child is
      // returned.
      XMLElement ret = new XMLElement(null, "foo");
      XMLSerialization.writeObjectArray2(ret, DEF_ANCHOR, def);
      return ret.getOptChild(DEF_ANCHOR);
    }
  }
