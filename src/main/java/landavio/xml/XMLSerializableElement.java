/*
 * Wraps a single object stored as XML under a child anchor of this element's anchor. readObject
 * parses it with a caller-supplied reader and caches the result until MyListener sees a change
 * event for this element and sets the dirty flag. setObject serializes a writer into the anchor
 * and saves. The constructors that take a default serialize it into a fresh anchor before the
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
 * This class wraps a single XMLSerializable object into a landavio Element so 
 * that it can be easily managed via a DM
 */
public class XMLSerializableElement extends AnchoredOpaqueElement
{
  /**
   * Child anchor name used when the caller gives none.
   */
  private static final String DEF_OBJECT_NAME_DM = "XMLObject";
  private String m_objAnchorName;
  /**
   * Starts true so that the first readObject call parses the anchor.
   */
  private boolean m_isDirty = true;
  private Object m_cache;
  
  public XMLSerializableElement(Element parent, String name)
  {
    this(parent,name,"");
  }
  public XMLSerializableElement(String name, String comment)
  {
    this(null,name,comment);
  }
  public XMLSerializableElement(Element parent, String name, String comment)
  {
    // No default anchor is given, and m_objAnchorName stays null unless setObjectAnchorName is
    // called later.
    super(parent,name,comment,null);
    m_isDirty = true;
    addElementListener(new MyListener(this));
  }
  
  public XMLSerializableElement(Element parent, String name, String comment, XMLSerializableWriter def)
  {
    this(parent,name,comment,def,DEF_OBJECT_NAME_DM);
  }
  
  public XMLSerializableElement(Element parent, String name, String comment, XMLSerializableWriter def, String objAnchorName)
  {
    // writeDefault is static because it must run before super returns.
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
  
  public Object readObject(XMLSerializableReader reader) throws XMLSerializationException
  {
    // A null result is never kept, so a null object is parsed again on each call.
    if(m_cache == null || m_isDirty){
      m_cache = readObject(reader,null);
      setDirty(false);
    }
    return m_cache;
  }
  
  public Object readObject(XMLSerializableReader reader, Object def) throws XMLSerializationException
  {
    return XMLSerialization.readObject(getAnchor(),m_objAnchorName,reader,def);
  }
  
  /**
   * Any exception is logged under this class's name and turned into a null return.
   */
  public Object readObjectNE(XMLSerializableReader reader)
  {
    try {
      return readObject(reader);
    } catch(Exception ex){
      LandavioServices.getLandavioServices().getLog(getClass().getName()).error(new UnexpectedJavaException(ex));
      return null;
    }
  }
  
  public Object readObjectNE(XMLSerializableReader reader, Object def)
  {
    try {
      return readObject(reader,def);
    } catch(Exception ex){
      LandavioServices.getLandavioServices().getLog(getClass().getName()).error(new UnexpectedJavaException(ex));
      return null;
    }
  }
  
  public void setObject(XMLSerializableWriter obj)
  {
    // Leaves m_cache and m_isDirty untouched, so readObject parses again only once the listener
    // has set the flag.
    XMLSerialization.writeObject(getAnchor(),m_objAnchorName,obj);
    saveXML();
  }
  
  void setDirty(boolean dirty)
  {
    m_isDirty = dirty;
  }
  
  class MyListener implements ElementListener
  {
    XMLSerializableElement m_target;
    
    MyListener(XMLSerializableElement target){ m_target = target; }
    
    public void elementChanged(ElementEvent e)
    {
      // Only events that target this element mark it dirty.
      if(e.getTargetElement() == m_target){
        m_target.setDirty(true);
      }
    }
  }
  
  private static final XMLElement writeDefault(XMLSerializableWriter target, final String objAnchorName)
  {
    XMLElement element = AnchoredOpaqueElement.createDefaultAnchor();
    XMLSerialization.writeObject(element,objAnchorName,target);
    return element;
  }
}
