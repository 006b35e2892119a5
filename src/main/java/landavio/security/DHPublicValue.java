/*
 * Holds a Diffie-Hellman public value with its parameters. It converts to and from an XML element
 * with four children: prime, generator, key size and public value. Every constructor reduces the
 * public value modulo the prime and rejects a result of zero. The XML reader expects the child
 * order that getXml writes, and the string form of getXml writes the same layout as indented text.
 */
package landavio.security;

import java.io.Serializable;

import landavio.util.Base64;
import landavio.xml.XMLElement;

/**
   DHPublicValue represents a Diffie-Hellman public key.
*/
public class DHPublicValue
  implements Serializable
{
  /**
   * Namespace written on every element by getXml and required on input by the XML constructor.
   */
  private static final String m_xmlns = "http://securelib.example/2001/1/common/security";
  private DHParams m_params;
  private BigInteger m_publicvalue;

  /**
     DHPublicValue represents a Diffie-Hellman public key.
   */
  public DHPublicValue (DHParams p, BigInteger publicvalue)
  {
    m_params = p;
    // Because the value is reduced first, the prime or any multiple of it becomes zero and is
    // refused; with prime 23, the value 46 gives 0.
    m_publicvalue = publicvalue.mod(m_params.getPrime());
    if (m_publicvalue.signum() == 0) throw new IllegalArgumentException("Invalid dh-public-value: zero");
  }
  
  /**
     DHPublicValue represents a Diffie-Hellman public key.
   */
  public DHPublicValue (BigInteger prime, BigInteger generator, int keysize, BigInteger publicvalue)
  {
    m_params = new DHParams(prime, generator, keysize);
    m_publicvalue = publicvalue.mod(prime);
    if (m_publicvalue.signum() == 0) throw new IllegalArgumentException("Invalid dh-public-value: zero");
  }

  /**
     DHPublicValue represents a Diffie-Hellman public key.
   */
  public DHPublicValue (XMLElement xml)
  {
    if (xml == null || !xml.getElementName().equalsIgnoreCase("dh-public-value"))
      throw new IllegalArgumentException("dh-public-value required.");
    
    if (!m_xmlns.equals(xml.getNamespace()))
      throw new IllegalArgumentException("Invalid namespace- expected '" + m_xmlns + "' but found '" + xml.getNamespace() + "'.");

    // Exactly four children are accepted, and they are read by position rather than by name.
    if (xml.getNumChildren() != 4) throw new IllegalArgumentException("Invalid dh-public-value.");
    try {
      // BigInteger(byte[]) reads two's complement, which matches the toByteArray output getXml
      // writes, so a written value reads back unchanged.
      BigInteger prime = new BigInteger(Base64.decode(xml.getChild(0).getData()));
      BigInteger generator = new BigInteger(Base64.decode(xml.getChild(1).getData()));
      int keysize = Integer.parseInt(xml.getChild(2).getTrimmedData());
      BigInteger publicvalue = new BigInteger(Base64.decode(xml.getChild(3).getData()));
      m_params = new DHParams(prime, generator, keysize);
      m_publicvalue = publicvalue.mod(prime);
    }
    catch (Exception e) {
      // Failures in decoding, number parsing and child access all become one
      // IllegalArgumentException.
      throw new IllegalArgumentException("Invalid dh-public-value: " + e);
    }
    // Checked outside the try, so the zero message is not wrapped a second time.
    if (m_publicvalue.signum() == 0) throw new IllegalArgumentException("Invalid dh-public-value: zero");
  }
  
  /**
     Get the DHParams.
     
     @return the DHParams
   */
  public DHParams getDHParams ()
  {
    return m_params;
  }

  /**
     Get the public component.
     
     @return The public component.
   */
  public BigInteger getPublicValue ()
  {
    return m_publicvalue;
  }
  
  /**
     Return an XMLElement representation of the key.
   */
  public XMLElement getXml ()
  {
    XMLElement x = new XMLElement(m_xmlns, "dh-public-value");
    x.addChild(new XMLElement(m_xmlns, "BigInteger", Base64.encode(m_params.getPrime().toByteArray())));
    x.addChild(new XMLElement(m_xmlns, "BigInteger", Base64.encode(m_params.getGenerator().toByteArray())));
    x.addChild(new XMLElement(m_xmlns, "int", Integer.toString(m_params.getKeySize())));
    x.addChild(new XMLElement(m_xmlns, "BigInteger", Base64.encode(m_publicvalue.toByteArray())));
    return x;
  }
  
  /**
     Return an XML string representation of the key.
   */
  public String getXml (int indent)
  {
    String i = "";
    for (int j=0; j<indent; j++) {
      // Each indent level adds two spaces; indent 2 gives a four-space prefix.
      i += "  ";
    }
    // The raised value goes only to Base64.encode, so each encoded body uses a larger indent than
    // the tag lines around it.
    indent += 2;
    StringBuffer buf = new StringBuffer();
    buf.append(i); buf.append("<dh-public-value\n");
    buf.append(i); buf.append("    xmlns='"); buf.append(m_xmlns); buf.append("'>\n");
    buf.append(i); buf.append("  <BigInteger>\n");
    buf.append(Base64.encode(m_params.getPrime().toByteArray(), indent));
    buf.append(i); buf.append("  </BigInteger>\n");
    buf.append(i); buf.append("  <BigInteger>\n");
    buf.append(Base64.encode(m_params.getGenerator().toByteArray(), indent));
    buf.append(i); buf.append("  </BigInteger>\n");
    // The key size is written inline as decimal text, which the XML constructor reads back through
    // getTrimmedData.
    buf.append(i); buf.append("  <int>"); buf.append(m_params.getKeySize()); buf.append("</int>\n");
    buf.append(i); buf.append("  <BigInteger>\n");
    buf.append(Base64.encode(m_publicvalue.toByteArray(), indent));
    buf.append(i); buf.append("  </BigInteger>\n");
    buf.append(i); buf.append("</dh-public-value>\n");
    return buf.toString();
  }
}
