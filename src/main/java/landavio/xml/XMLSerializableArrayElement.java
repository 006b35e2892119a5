/*
 * Wraps an array of objects stored as XML under a child anchor of this element's anchor, so the
 * array can be read and written as one element. Reads go through XMLSerialization with a
 * caller-supplied reader, and the result is cached until MyListener sees a change event for this
 * element and sets the dirty flag. setObjectArray writes the new array into the anchor, caches it,
 * clears the flag and saves. The default array is serialized into a fresh anchor before the
 * superclass is built.
 */
package landavio.xml;

import landavio.AnchoredOpaqueElement;
import landavio.Element;
import landavio.ElementEvent;
import landavio.ElementListener;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;

/**
 * This class wraps an array of XMLSerializable objects into a landavio Element so 
 * that it can be easily managed via a DM
 */
public class XMLSerializableArrayElement extends AnchoredOpaqueElement
{
  /**
   * Child anchor name used when the caller gives none.
   */
  private static final String DEF_OBJECT_NAME_DM = "XMLObjectArray";
  private String m_objAnchorName;
  /**
   * Starts true so that the first readObjectArray call parses the anchor.
   */
  private boolean m_isDirty = true;
  /**
   * Last array read or written; returned as is while m_isDirty is false.
   */
  private Object[] m_cache;
  
  public XMLSerializableArrayElement(Element parent, String name)
  {
    this(parent,name,"");
  }
  public XMLSerializableArrayElement(String name, String comment)
  {
    this(null,name,comment);
  }
  public XMLSerializableArrayElement(Element parent, String name, String comment)
  {
    // No default anchor is given, and m_objAnchorName stays null unless setObjectAnchorName is
    // called later.
    super(parent,name,comment,null);
    m_isDirty = true;
    addElementListener(new MyListener(this));
  }
  
  public XMLSerializableArrayElement(Element parent, String name, String comment, XMLSerializableWriter[] def)
  {
    this(parent,name,comment,def,DEF_OBJECT_NAME_DM);
  }
  
  public XMLSerializableArrayElement(Element parent, String name, String comment, XMLSerializableWriter[] def, String objAnchorName)
  {
    // writeDefault is static because it must run before super returns; it builds the anchor
    // already holding def under objAnchorName.
    super(parent,name,comment,writeDefault(def,objAnchorName));
    m_objAnchorName = objAnchorName;
    m_isDirty = true;
    addElementListener(new MyListener(this));
  }
  
  public void setObjectAnchorName(String name)
  {
    m_objAnchorName = name;
  }
  public String getObjectAnchorName()
  {
    return m_objAnchorName;
  }
  
  public Object[] readObjectArray(XMLSerializableReader reader) throws XMLSerializationException
  {
    // A null result is never kept, so an anchor that reads as null is parsed again on every call.
    if(m_cache == null || m_isDirty){
      m_cache = readObjectArray(reader,null);
      setDirty(false);
    }
    return m_cache;
  }
  
  public Object[] readObjectArray(XMLSerializableReader reader, Object[] def) throws XMLSerializationException
  {
    return XMLSerialization.readObjectArray(getAnchor(),m_objAnchorName,reader,def);
  }
  
  /**
   * Any exception is logged under this class's name and turned into a null return.
   */
  public Object[] readObjectArrayNE(XMLSerializableReader reader)
  {
    try {
      return readObjectArray(reader);
    } catch(Exception ex){
      LandavioServices.getLandavioServices().getLog(getClass().getName()).error(new UnexpectedJavaException(ex));
      return null;
    }
  }
  
  public Object[] readObjectArrayNE(XMLSerializableReader reader, Object[] def)
  {
    try {
      return readObjectArray(reader,def);
    } catch(Exception ex){
      LandavioServices.getLandavioServices().getLog(getClass().getName()).error(new UnexpectedJavaException(ex));
      return null;
    }
  }
  
  public void setObjectArray(XMLSerializableWriter[] obj)
  {
    XMLSerialization.writeObjectArray(getAnchor(),m_objAnchorName,obj);
    // Caches the writer array itself, so later cached reads return these objects rather than
    // freshly parsed ones.
    m_cache = obj;
    // Cleared before saveXML; a change event for this element raised during the save would set it
    // back to true.
    setDirty(false);
    saveXML();
  }
  
  void setDirty(boolean dirty)
  {
    m_isDirty = dirty;
  }
  
  class MyListener implements ElementListener
  {
    XMLSerializableArrayElement m_target;
    
    MyListener(XMLSerializableArrayElement target){ m_target = target; }
    
    public void elementChanged(ElementEvent e)
    {
      // Events for other elements are ignored, so only changes to this element drop the cache.
      if(e.getTargetElement() == m_target){
        m_target.setDirty(true);
      }
    }
  }
  
  private static final XMLElement writeDefault(XMLSerializableWriter[] target, final String objAnchorName)
  {
    XMLElement element = AnchoredOpaqueElement.createDefaultAnchor();
    XMLSerialization.writeObjectArray(element,objAnchorName,target);
    return element;
  }
}
