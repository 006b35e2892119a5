/*
 * Holds a DSA public key, made of the group parameters and y, and converts it to and from the XML
 * DSAKeyValue form, where each number is a Base64 string. Reading looks up P, Q, G and Y under
 * DSAKeyValue by XPath. Writing builds the same four children in the m_xmlns namespace. equals
 * compares two values number by number through arraycmp.
 */
package landavio.security;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

public class DSAPublicValue
    extends PublicValue
{
    protected DSAParams m_params;
    protected BigInteger m_y;



    public DSAPublicValue(DSAParams params, BigInteger y)
    {
        m_params = params;
        m_y = y;
    }


    /**
     * If any of the four lookups fails, one of the XPath exceptions is thrown and no object is
     * made.
     */
    public DSAPublicValue(XPath public_value_xml)
        throws XPathNotFoundException,
               XPathSyntaxException,
               XMLSyntaxException
    {
        this(
            new DSAParams(
                new BigInteger(Base64.decode(
                    public_value_xml.getStringValue("//DSAKeyValue/child::P"))),
                new BigInteger(Base64.decode(
                    public_value_xml.getStringValue("//DSAKeyValue/child::Q"))),
                new BigInteger(Base64.decode(
                    public_value_xml.getStringValue("//DSAKeyValue/child::G")))),
            new BigInteger(Base64.decode(
                public_value_xml.getStringValue("//DSAKeyValue/child::Y"))));
    }


    public DSAParams getDSAParams()
    {
        return(m_params);
    }


    public BigInteger getPublicValue()
    {
        return(m_y);
    }


    /**
     * Builds a new element on each call. The children come in the order P, Q, G, Y, although the
     * XPath constructor finds them by name.
     */
    public XMLElement getXml()
    {
        XMLElement ret;

        ret = new XMLElement(m_xmlns, "DSAKeyValue");

        ret.addChild(new XMLElement(m_xmlns, "P", Base64.encode(m_params.getP().toByteArray())));
        ret.addChild(new XMLElement(m_xmlns, "Q", Base64.encode(m_params.getQ().toByteArray())));
        ret.addChild(new XMLElement(m_xmlns, "G", Base64.encode(m_params.getG().toByteArray())));
        ret.addChild(new XMLElement(m_xmlns, "Y", Base64.encode(m_y.toByteArray())));

        return(ret);
    }


    /**
     * This takes a PublicValue, so it overloads Object.equals rather than overriding it. A call
     * through an Object-typed reference does not reach it.
     */
    public boolean equals(PublicValue pv)
    {
        DSAPublicValue dsa;

        // Null, or a different key type, is unequal without any number being compared.
        if((pv == null) || (pv instanceof DSAPublicValue) == false){
            return(false);
        }

        dsa = (DSAPublicValue)pv;

        // Compares p, q, g and then y, and returns at the first mismatch; all four must match for
        // true.
        if(arraycmp(m_params.getP(), dsa.getDSAParams().getP()) == false){
            return(false);
        }

        if(arraycmp(m_params.getQ(), dsa.getDSAParams().getQ()) == false){
            return(false);
        }

        if(arraycmp(m_params.getG(), dsa.getDSAParams().getG()) == false){
            return(false);
        }

        if(arraycmp(m_y, dsa.getPublicValue()) == false){
            return(false);
        }

        return(true);
    }
}
