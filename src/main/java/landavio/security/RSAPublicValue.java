/*
 * Holds an RSA public key, its modulus and exponent, together with the modulus size in bytes that
 * RSA uses to size signatures and padded blocks. It can be built from the two integers or read
 * from an RSAKeyValue element through XPath. getXml writes the same structure back out.
 */
package landavio.security;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

public class RSAPublicValue
    extends PublicValue
{
    protected BigInteger m_modulus;
    protected BigInteger m_encryptionExponent;
    protected int m_modulusLength;



    public RSAPublicValue(BigInteger n, BigInteger e)
    {
        byte[] tmp1;

        m_modulus = n;
        m_encryptionExponent = e;

        // The byte length leaves out one leading zero sign byte: a 129-byte array whose first byte
        // is zero gives 128.
        tmp1 = n.toByteArray();

        m_modulusLength = tmp1.length;

        if(tmp1[0] == 0){
            m_modulusLength--;
        }
    }


    public RSAPublicValue(XPath public_value_xml)
        throws XPathNotFoundException,
               XPathSyntaxException,
               XMLSyntaxException
    {
        // Modulus is read first by an absolute path, then Exponent with a following-sibling step
        // on the same XPath object. Java's left-to-right argument evaluation fixes that order.
        this(
            new BigInteger(Base64.decode(
                public_value_xml.getStringValue("//RSAKeyValue/child::Modulus"))),
            new BigInteger(Base64.decode(
                public_value_xml.getStringValue("following-sibling::Exponent"))));
    }


    public RSAPublicValue(String pathToExponent)
        throws XPathNotFoundException, 
               XPathSyntaxException,
               XMLSyntaxException
    {
        this(new XPath(pathToExponent));
    }


    public BigInteger getModulus()
    {
        return(m_modulus);
    }


    public int getModulusLength()
    {
         return(m_modulusLength);
    }


    public BigInteger getExponent()
    {
        return(m_encryptionExponent);
    }


    public XMLElement getXml()
    {
        XMLElement ret;

        ret = new XMLElement("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue");

        // ltrim drops a single leading zero byte, so the Base64 text holds only the magnitude
        // bytes.
        ret.addChild(new XMLElement("http://www.w3.org/2000/09/xmldsig#", "Modulus",
                                    Base64.encode(ltrim(m_modulus.toByteArray()))));
        
        ret.addChild(new XMLElement("http://www.w3.org/2000/09/xmldsig#", "Exponent",
                                    Base64.encode(ltrim(m_encryptionExponent.toByteArray()))));
            
        return(ret);
    }


    public boolean equals(PublicValue pv)
    {
        RSAPublicValue rsa;

        // Any RSAPublicValue, including an RSAKey, passes the type check, and only the modulus and
        // exponent are compared.
        if((pv == null) || (pv instanceof RSAPublicValue) == false){
            return(false);
        }

        rsa = (RSAPublicValue)pv;

        if(arraycmp(m_modulus, rsa.getModulus()) == false){
            return(false);
        }

        if(arraycmp(m_encryptionExponent, rsa.getExponent()) == false){
            return(false);
        }

        return(true);
    }


    private static byte[] ltrim(byte[] data)
    {
        byte[] tmp;

        if(data[0] != 0){
            return(data);
        }

        tmp = new byte[data.length - 1];

        System.arraycopy(data, 1, tmp, 0, tmp.length);

        return(tmp);
    }
}
