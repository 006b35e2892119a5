package landavio.security;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * An extension to XMLMessage that supports encrypted elements.
 * Encrypted elements are decrypted while parsing if a cipher is given,
 * or later through decryptElements.
 * 
 * The perform step is like this:
 * SecureXMLMessage msg = SecureXMLMessage.secureParse(doc);
 * while key not found, keep waiting.
 * msg.decryptElements(cipher);
 */
public class SecureXMLMessage extends XMLMessage
{
    /**
     * The cipher used to decrypt encrypted elements.
     */
    private Cipher m_cipher = null;
        
    /**
     * Static accessor for extended message with secure-mode
     * initialization.  Encrypted elements are decrypted with the
     * given cipher while parsing.
     * 
     * @param doc an XML document.
     * @param cipher the cipher to apply to elements, in DECRYPT mode.
     * 
     * @returns an XMLMessage instance.
     */
    public static SecureXMLMessage secureParse(String doc, Cipher cipher)
        throws XMLSyntaxException, IllegalStateException
    {
        if (cipher.getMode() != 1) {
            throw new IllegalStateException("Cipher not in DECRYPT mode");
        }
        
        SecureXMLMessage xmlin = new SecureXMLMessage(doc);
        
        xmlin.setCipher(cipher);
        xmlin.parseInput();
        
        return xmlin;
    }

    /**
     * Static accessor for extended message with secure-mode
     * initialization.  To decrypt the elements of this message,
     * you must call decryptElements once the decryption
     * cipher object is available.
     * 
     * @param doc an XML document.
     * 
     * @returns an XMLMessage instance.
     */
    public static SecureXMLMessage secureParse(String doc)
        throws XMLSyntaxException
    {
        SecureXMLMessage xmlin = new SecureXMLMessage(doc);
        xmlin.parseInput();
        
        return xmlin;
    }

    /**
     * Decrypt the elements of the message.
     */
    public void decryptElements(Cipher cipher)
        throws IllegalStateException, XMLSyntaxException
    {
        if (cipher.getMode() != 1) {
            throw new IllegalStateException("Cipher not in DECRYPT mode");
        }
        m_cipher = cipher;
        m_root = traverseElement(m_root);
    }
    
    /**
     * Run through elements, and replace the contents of an encrypted element.
     * 
     * @param element the element to descend.
     * @return the cleaned element.
     */
    private XMLElement traverseElement(XMLElement element)
        throws XMLSyntaxException
    {
        if (element.getElementName().equalsIgnoreCase("encrypted")) {
            //Decrypt the encrypted element.
            return decryptData(element.getData());
        } else {
            //Descend the element.
            int numchildren = element.getNumChildren();
            for (int i=0;i<numchildren;i++)  {
                element.replaceChild(i, traverseElement(element.getChild(i)));
            }
            return element;
        }
    }

    /**
     * Decrypt the data inside an encrypted element.
     */
    private XMLElement decryptData(String data)
        throws XMLSyntaxException
    {        
        //Base64-decode the data contents.
        byte b64decoded[] = Base64.decode(data);
        //Decrypt the private data with our cipher.
        byte decryptedstr[] = m_cipher.transform(b64decoded);
        
        XMLMessage decryptedmsg = XMLMessage.parse(new String(decryptedstr));
        return decryptedmsg.getDocumentRoot();
    }
    
    /**
     * Internal constructor.
     * 
     * @param doc an XML document.
     */
    private SecureXMLMessage(String doc)
    {
        super(doc);
    }
    
    /**
     * Set the cipher used to decrypt private parts of the document.
     */
    private void setCipher(Cipher cipher)
    {        
        m_cipher = cipher;
    }
    
    /**
     * Parse the input document explicitly.
     */
    protected void parseInput()
        throws XMLSyntaxException
    {
        parseString(m_root, null);
    }
    
    protected void parseString(XMLElement element, String xml)
        throws XMLSyntaxException
    {
        super.parseString(element, xml);
        if (element.getElementName().equalsIgnoreCase("encrypted")) {
            if (m_cipher != null) {
                element.replace(decryptData(element.getData()));
            }
        }
    }
}
