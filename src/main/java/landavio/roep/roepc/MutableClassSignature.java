/*
 * Captures a class as an encoded class name plus one MutableMethodSignature for each of its
 * declared methods, and can write itself to XML. It is built either from a MutableClass or from an
 * XMLElement that toXML produced. This lets a signature read back from XML be compared, through
 * equals, with one built from a class, with method order ignored.
 */
package landavio.roep.roepc;

import landavio.jlang.MutableClass;
import landavio.jlang.MutableMethod;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

/**
 * This class is used to represent a class in an XML way as well as
 * a name mangling class.
 */
public final class MutableClassSignature implements XMLSerializableWriter {
  MutableClassSignature(MutableClass mc) {
    m_mangledClassName = ROEPCUtils.safeEncodeMutableClassName(mc);

    MutableMethod[] mms= mc.getDeclaredMethods();
    m_mms= new MutableMethodSignature[mms.length];
    for (int i= 0; i < mms.length; i++)
      m_mms[i] = new MutableMethodSignature(mms[i]);
  }

  /**
   * ClassName is mandatory and its absence is an error, while a missing MethodSigs element yields
   * the shared empty method array.
   */
  MutableClassSignature(XMLElement container) throws XMLSerializationException {
    m_mangledClassName= XMLSerialization.readString(container, CLASS_NAME_DM, null);
    if (m_mangledClassName == null)
      throw new XMLSerializationException("ClassName member can not be null");
    m_mms= (MutableMethodSignature[])
                    XMLSerialization.readObjectArray(container,
                                        METHODS_DM,
                                        MutableMethodSignature.getReader(),
                                        s_blankMethods);
  }

  public void toXML(XMLElement container) {
    XMLSerialization.writeString(container, CLASS_NAME_DM, m_mangledClassName);
    XMLSerialization.writeObjectArray(container, METHODS_DM, m_mms);
  }

  /**
   * Order-insensitive: lengths and class names must match, and then each method of this must find
   * an equal one in o, so methods [a, b] equal [b, a]. A null or non-signature argument throws
   * inside the try and yields false.
   */
  public boolean equals(Object o) {
    try {
      MutableClassSignature tmp= (MutableClassSignature)o;
      if (tmp.m_mms.length != m_mms.length)
        return false;
      if (!tmp.m_mangledClassName.equals(m_mangledClassName))
        return false;
      for (int i= 0; i < m_mms.length; i++) {
        boolean equal= false;
        for (int j= 0; j < tmp.m_mms.length; j++) {
          if (tmp.m_mms[j].equals(m_mms[i])) {
            equal= true;
            break;
          }
        }
        if (!equal)
          return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  final String m_mangledClassName;
  final MutableMethodSignature[] m_mms;

  private static final String CLASS_NAME_DM= "ClassName";
  private static final String METHODS_DM= "MethodSigs";
  private static final MutableMethodSignature[] s_blankMethods= new MutableMethodSignature[0]; 
  
  public static final MutableClassSignatureReader s_reader= new MutableClassSignatureReader();
  public static final XMLSerializableReader getReader() {
    return s_reader;
  }
}
