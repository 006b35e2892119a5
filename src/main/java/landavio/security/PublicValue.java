package landavio.security;

import landavio.xml.XMLElement;
import landavio.xml.XPath;

/**
 * Represents a public key as per RFC 3275.
 * <p> RSA and DSA are supported key types.
 * <p> The following is an example XML representation of an RSA key
 * <pre>
 * &lt;RSAKeyValue&gt;
 *    &lt;Modulus&gt;26a2ZSi0tIM4/bSE6IJJkTCiSqob0o02pIFYbILZdxScEX5Kda/9eWV8n5ecpjFM
 *                 2ZgrZ7UvIO3hqy/t102ZY/6Rk81ZTo/hTuEftTU1ab7y7vlbpf85Ia9fZvT8t+hH
 *                 iyWsVM7hNhzOM8zoP8Ykq9MT6atbP8z/MTAf9RvqnxdfPwCbBaHZ8pNkKSw20wOw
 *                 mgXOcPkuhwYgnyOh7cX1mrT3mR7g4jcVuaJBoyJa1azx+7u9fa8ViR7Gx1bzll0/
 *                 ZV+I/0W/o6hCfLKFIGF7lOF7qjWHPJBgR99qthwel+BqJG6ryhgjNDJDdowaEuds
 *                 ZNjXQj7mwXt7bw==&lt;/Modulus&gt;
 *    &lt;Exponent&gt;AQAB&lt;/Exponent&gt;
 * &lt;/RSAKeyValue&gt;
 * </pre>
 * <p> This is the XML representation of a DSA public value:
 * <pre>
 * &lt;DSAKeyValue&gt;
 *    &lt;Q&gt;p9kdyN6K7vqB5ULuUGtkPULF5f0===&lt;/Q&gt;
 *    &lt;G&gt;0nNqig/sgXce0fWrRSrxrI7i9so=&lt;/G&gt;
 *    &lt;P&gt;0PX2JTGZTGp0hV58gOZsimQQsxc=&lt;/P&gt;
 *    &lt;Y&gt;7WB/MaG4EJCwQ4xzTuw=&lt;/Y&gt;
 * &lt;/DSAKeyValue&gt;
 * </pre>
 * <p> To parse or generate public values of any type, use the getInstance()
 * methods and subclass constructors.
 */

public abstract class PublicValue 
{
  protected static final String m_xmlns = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Generate an XML element representing this key.
   * @return The generated XML element.
   */
  
  public abstract XMLElement getXml();

  /**
   * Generate an XML element representing the public portion of this key.
   * <p> By default, calls the same method as <code>getXml()</code>. 
   * If a subclass represents a private key, a public-specific XML element
   * should be returned.
   * @return The generated XML element.
   */
  
  public XMLElement getPublicXml()
  {
    return(getXml());
  }

  /**
   * Render the public value as XML.
   * @param indent The number of spaces to indent the XML (or -1, for
   *               no indentation.
   * @return The resulting XML.
   */
  
  public String
  getXml(
    int indent
  )
  {
    XPath x = new XPath(getXml());
    if (indent >= 0) {
      try {
        x.indent("/", indent);
      }
      catch (Exception e) {
        // INDENTATION IS COSMETIC; FALL BACK TO THE UNINDENTED XML
      }
    }

    return(x.getCanonicalXML());
  }
  
  /**
   * Determine if two key values are for the same key.
   * @param obj The public key to compare against.
   * @return A Boolean indicating if keys are equivalent.
   */
  
  public abstract boolean equals(
    PublicValue obj
  );

  /**
   * Generate a PublicValue object from the given XPath-addressable
   * content.
   * @param xml The XPath-addressable content.
   * @return A PublicValue object, either an <code>RSAPublicValue</code> or
   *         a <code>DSAPublicValue</code>, depending on the type encoded
   *         in the XML content.
   * @exception IllegalArgumentException if the XML does not contain
   *            either a DSAKeyValue or RSAKeyValue element.
   */

  public static PublicValue
  getInstance(
    XPath xml
  )
    throws IllegalArgumentException
  {
    try {
      if (xml.exists("//RSAKeyValue")) {
        return(new RSAPublicValue(xml));
      }
      else if (xml.exists("//DSAKeyValue")) {
        return(new DSAPublicValue(xml));
      }

      // THROW 
    }
    catch (Exception e) {
      // THROW 
      throw new IllegalArgumentException("Error parsing Public Value: " + e);
    }

    throw new IllegalArgumentException("No Public Value found.");
  }

  /**
   * Generate a PublicValue object from the given XML String.
   * @param xml The XML-formatted data.
   * @return A PublicValue object, either an <code>RSAPublicValue</code> or
   *         a <code>DSAPublicValue</code>, depending on the type encoded
   *         in the XML content.
   * @exception IllegalArgumentException Thrown if the XML does not contain
   *            either a DSAKeyValue or RSAKeyValue element.
   */
  
  public static PublicValue
  getInstance(
    String xml
  )
    throws IllegalArgumentException
  {
    try {
      return(getInstance(new XPath(xml)));    
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Error parsing Public Value: " + e);
    }
  }

  /**
   * A convenience method for comparing two BigInteger numbers
   * byte by byte.
   * @param a This value.
   * @param b The value to compare against.
   * @return A boolean indiciating equivalence.
   */
  
  protected static boolean
  arraycmp(
    BigInteger a,
    BigInteger b
  )
  {
    return(arraycmp(a.toByteArray(), b.toByteArray()));
  }

  /**
   * A convenience method for comparing two byte [] objects.
   * @param a This value.
   * @param b The value to compare against.
   * @return A boolean indiciating equivalence.
   */
  
  protected static boolean
  arraycmp(
    byte [] a,
    byte [] b
  )
  {
    if (a.length != b.length) {
      return(false);
    }
    
    int len = a.length;
    while(len-- > 0){
      if (a[len] != b[len]) {
        return(false);
      }
    }

    return(true);
  }
}
