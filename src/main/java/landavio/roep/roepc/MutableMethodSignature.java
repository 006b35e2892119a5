/*
 * Records a method as its encoded signature plus the encoded names of its declared exception
 * types, and can write itself to XML and be read back. Two instances are equal when the method
 * names match and the exception names match as a collection, regardless of order.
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
 * This class is used to represent a method in an XML way as well as
 * a name mangling class.
 */
public final class MutableMethodSignature implements XMLSerializableWriter {
  /**
   * A null exception array becomes the shared empty array rather than null; a method declaring two
   * exceptions yields two encoded names in the same order.
   */
  MutableMethodSignature(MutableMethod mm) {
    m_mangledMethodName= ROEPCUtils.encodeMethodSig(mm);
    MutableClass[] exceptions= mm.getExceptionTypes();
    if (exceptions == null)
      m_mangledExceptions= s_blankExceptions;
    else {
      m_mangledExceptions= new String[exceptions.length];
      for (int i= 0; i < exceptions.length; i++)
        m_mangledExceptions[i]= ROEPCUtils.safeEncodeMutableClassName(exceptions[i]);
    }
  }

  /**
   * MethodSig must be present, while ExceptionSigs falls back to the empty array when absent.
   */
  MutableMethodSignature(XMLElement container) throws XMLSerializationException {
    m_mangledMethodName= XMLSerialization.readString(container, MM_DM, null);
    if (m_mangledMethodName == null)
      throw new XMLSerializationException("MethodSig member can not be null");
    m_mangledExceptions= XMLSerialization.readStringArray(container, EXCEPTIONS_DM, s_blankExceptions); 
  }

  public void toXML(XMLElement container) {
    XMLSerialization.writeString(container, MM_DM, m_mangledMethodName);
    XMLSerialization.writeStringArray(container, EXCEPTIONS_DM, m_mangledExceptions);
  }

  /**
   * Lengths and method names are checked first, and then each exception of this must appear
   * somewhere in o, so throws {A, B} equals throws {B, A}. Null or a different type gives false
   * through the caught exception.
   */
  public boolean equals(Object o) {
    try {
      MutableMethodSignature tmp= (MutableMethodSignature)o;
      if (tmp.m_mangledExceptions.length != m_mangledExceptions.length)
        return false;
      if (!tmp.m_mangledMethodName.equals(m_mangledMethodName))
        return false;
      for (int i= 0; i < m_mangledExceptions.length; i++) {
        boolean equal= false;
        for (int j= 0; j < tmp.m_mangledExceptions.length; j++) {
          if (tmp.m_mangledExceptions[j].equals(m_mangledExceptions[i])) {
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

  final String m_mangledMethodName;
  final String[] m_mangledExceptions; 

  private static final String MM_DM= "MethodSig";
  private static final String EXCEPTIONS_DM= "ExceptionSigs";
  private static final String[] s_blankExceptions= new String[0]; 

  public static final MutableMethodSignatureReader s_reader= new MutableMethodSignatureReader();
  public static final XMLSerializableReader getReader() {
    return s_reader;
  }
}
