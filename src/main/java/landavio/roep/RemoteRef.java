/*
 * Reference to a remote object, made of its anchor path and stub class name. toXML writes these
 * under the Anchor and ClassName elements. The package-private XML constructor reads them back,
 * and the shared reader from getReader calls that constructor. GetStubStub reads one of these from
 * the MethodReturn element.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public class RemoteRef implements XMLSerializableWriter
  {
  private static final  String ANCHOR_DM = "Anchor";
  private static final String CLASS_NAME_DM = "ClassName";

  private String[] m_anchor;
  private String   m_stubClassName;
  
  public RemoteRef()
    {
    }

  public RemoteRef( String stubClass, String[] fullPath)
    {
    // Stores the caller's array, not a copy, so later changes to it show through getAnchorPath.
    m_anchor = fullPath;
    m_stubClassName = stubClass;
    }

  RemoteRef( XMLElement container)
    throws XMLSerializationException
    {
    m_anchor = XMLSerialization.readStringArray( container, ANCHOR_DM, null );
    m_stubClassName = XMLSerialization.readString( container, CLASS_NAME_DM, null );
    }

  public String[] getAnchorPath()
    {
    return m_anchor;
    }

  public String getStubClassName()
    {
    return m_stubClassName;
    }

  public void toXML( XMLElement container)
    {
    XMLSerialization.writeStringArray( container, ANCHOR_DM, m_anchor );
    XMLSerialization.writeString( container, CLASS_NAME_DM, m_stubClassName );
    }

  private static final RemoteRefReader s_reader = new RemoteRefReader();
  public static final XMLSerializableReader getReader()
    {return s_reader;}
  }
