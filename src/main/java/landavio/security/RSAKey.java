/*
 * Holds an RSA private key: the public modulus and exponent plus the private exponent. It can be
 * read from XML and written back as elements in the XML-DSig namespace, and sign reads the private
 * exponent through getPrivateExponent.
 */
package landavio.security;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

public class RSAKey
    extends RSAPublicValue
    implements PrivateKey
{
    private BigInteger m_decryptionExponent;

    public RSAKey(BigInteger n, BigInteger e, BigInteger d)
    {
        super(n, e);
        m_decryptionExponent = d;
    }

    
    public RSAKey(XPath pathToChildren)
        throws XPathNotFoundException,
               XPathSyntaxException,
               XMLSyntaxException
    {
        super(pathToChildren);

        byte[] bin;
        // Looked up with a following-sibling step on the same XPath object, after the superclass
        // constructor has already read Modulus and Exponent from it.
        bin = Base64.decode(pathToChildren.getStringValue(
                    "following-sibling::PrivateExponent"));

        m_decryptionExponent = new BigInteger(bin);
    }


    public RSAKey(String pathToChildren)
        throws XPathNotFoundException,
               XPathSyntaxException,
               XMLSyntaxException
    {
        this(new XPath(pathToChildren));
    }


    public BigInteger getPrivateExponent()
    {
        return(m_decryptionExponent);
    }


    public XMLElement getXml()
    {
        XMLElement ret;

        ret = super.getXml();

        // Adds PrivateExponent beside Modulus and Exponent; unlike those two, its bytes are not
        // passed through ltrim.
        ret.addChild(new XMLElement("http://www.w3.org/2000/09/xmldsig#", "PrivateExponent",
                                    Base64.encode(m_decryptionExponent.toByteArray())));

        return(ret);
    }


    public XMLElement getPublicXml()
    {
        return(super.getXml());
    }


    public boolean equals(PublicValue pv)
    {
        RSAKey rsa;

        // Only another RSAKey can match. After the modulus and exponent agree, the private
        // exponents are compared as well.
        if((pv == null) || (pv instanceof RSAKey) == false){
            return(false);
        }

        if(super.equals(pv) == false){
            return(false);
        }

        rsa = (RSAKey)pv;

        if(arraycmp(m_decryptionExponent, rsa.getPrivateExponent()) == false){
            return(false);
        }

        return(true);
    }
}
