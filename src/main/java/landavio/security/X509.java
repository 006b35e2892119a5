/*
 * Parses an X.509 certificate into its fields and checks its signature. The input can be DER
 * bytes, PEM text or an XML rendering of the BER tree, and may be wrapped in PKCS#7 signed data.
 * Every route ends in the private constructor, which walks the tree with one XPath cursor. Each
 * lookup or move leaves the cursor where it landed, so relative paths start from that spot and the
 * order of the reads matters. The constructor keeps the exact bytes of the unsigned body so that
 * verify can hash them and check the stored signature against an RSA or DSA key.
 */
package landavio.security;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import landavio.util.Base64;
import landavio.util.Hex;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

public class X509
{
    /**
     * Full encoding of the certificate, re-encoded from the parsed tree; getDER and getPEM return
     * it.
     */
    private byte[]                  m_certificate;
    /**
     * Encoded unsigned body that the signature covers; verify hashes these bytes with SHA-1.
     */
    private byte[]                  m_certificateUnsigned;
    private byte[]                  m_certificateSignature;
    private int                     m_version;
    private BigInteger              m_serial;
    /**
     * Signature algorithm identifier as read from inside the unsigned body, kept as a dotted OID
     * string.
     */
    private String                  m_signature;
    private String                  m_issuer;
    private String                  m_notBefore;
    private String                  m_notAfter;
    private String                  m_subject;
    private PublicValue             m_subjectPublicKeyInfo;
    /**
     * Maps each extension's dotted OID to its octet-string content as Base64 text, which the
     * constructor decodes for the alternative name and distribution points.
     */
    private Hashtable               m_extensions;
    private String                  m_subjectAlternativeName;
    private String[]                m_cdpList;

    /**
     * Short labels that parseName puts in front of attribute values; an OID missing here is shown
     * in dotted form.
     */
    private static Hashtable s_oids = new Hashtable();
    static
    {
        s_oids.put("2.5.4.3", "CN");
        s_oids.put("2.5.4.6", "C");
        s_oids.put("2.5.4.7", "L");
        s_oids.put("2.5.4.8", "ST");
        s_oids.put("2.5.4.10", "O");
        s_oids.put("2.5.4.11", "OU");
        s_oids.put("0.9.2342.19200300.100.1.1", "UID");
        s_oids.put("1.2.840.113549.1.9.1", "E");
    }


    public static X509 getInstance(byte[] a_certificate)
        throws IllegalArgumentException
    {
        return getInstance(ByteBuffer.wrap(a_certificate));
    }

    /**
     * The buffer's position is taken as the start of the data, and the parse consumes the buffer
     * from there.
     */
    public static X509 getInstance(ByteBuffer a_certificate)
        throws IllegalArgumentException
    {
        try
        {
            boolean looksLikePEM;
            int     pos = a_certificate.position();
            XPath   x509;

            looksLikePEM = PEM.contains("CERTIFICATE", a_certificate);
            // PEM.contains may move the buffer, so the saved position is put back before either
            // decoder reads it.
            a_certificate.position(pos);
            if (looksLikePEM)
                x509 = new XPath(ASN1.decode(PEM.decode("CERTIFICATE", a_certificate)));
            else
                x509 = new XPath(ASN1.decode(a_certificate));

            // unwrap a certificate embedded in PKCS#7 signed data
            if (x509.exists("/ber/sequence/object-identifier/@value") &&
                x509.getStringValue(".").equals("1.2.840.113549.1.7.2"))
                    x509 = new XPath("<ber>" + x509.getCanonicalXML("/ber/sequence/type/sequence/set/type/sequence") + "</ber>");

            return new X509(x509);
        }
        catch (IllegalArgumentException we)
        {
            // Rethrown as is so the message is not wrapped a second time by the general handler
            // below.
            throw we;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid X.509 certificate: " + e);
        }
    }

    /**
     * The string must already be the XML form of the BER tree; unlike the buffer overload, there
     * is no PEM or PKCS#7 handling here.
     */
    public static X509 getInstance(String a_certificate)
        throws IllegalArgumentException
    {
        try
        {
            return new X509(new XPath(a_certificate));
        }
        catch (IllegalArgumentException we)
        {
            throw we;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Invalid X.509 certificate: " + e);
        }
    }

    public String getIssuer()
    {
        return m_issuer;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public PublicValue getSubjectPublicValue()
    {
        return m_subjectPublicKeyInfo;
    }

    public String getSubjectAlternativeName()
    {
        return m_subjectAlternativeName;
    }

    public BigInteger getSerialNumber()
    {
        return m_serial;
    }

    public String[] getCRLDistributionPoints()
    {
        return m_cdpList;
    }

    public String getPEM()
    {
        return PEM.encode("CERTIFICATE", getDER());
    }

    public byte[] getDER()
    {
        return m_certificate;
    }

    public boolean verify(PublicValue a_signer)
        throws IllegalArgumentException
    {
        // The hash is computed over m_certificateUnsigned, so the result depends on those bytes
        // matching what the issuer signed. A null signer fails both instanceof tests and ends in
        // the exception.
        if (a_signer instanceof RSAPublicValue)
            return RSA.verify((RSAPublicValue) a_signer, m_certificateSignature, SHA1.hash(m_certificateUnsigned));
        else if (a_signer instanceof DSAPublicValue)
            return DSA.verify((DSAPublicValue) a_signer, m_certificateSignature, SHA1.hash(m_certificateUnsigned));
        else
            throw new IllegalArgumentException("Unsupported public value type: " + a_signer);
    }


    private X509(XPath a_certificate)
        throws IllegalArgumentException
    {
        try
        {
            // Re-encoding the canonical XML gives the stored DER even when the input came as PEM
            // or as an XML string.
            m_certificate = ASN1.encode(a_certificate.getCanonicalXML());

            XPath   certificate;
            String  cert;

            // A certificate with a signature has an inner sequence whose tagged version integer
            // sits one level deeper. Without that shape, the whole tree is taken as the unsigned
            // body and no signature is stored.
            if (a_certificate.exists("/ber/sequence/sequence/type/integer/@value"))
            {
                cert                    = "<ber>" + a_certificate.getCanonicalXML("/ber/sequence/sequence") + "</ber>";
                certificate             = new XPath(cert);
                m_certificateUnsigned   = ASN1.encode(cert);

                m_certificateSignature  = Hex.decode(a_certificate.getStringValue("/ber/sequence/bit-string/@value"));
                // Relative to the signature bit-string just read, this steps back to the algorithm
                // sequence that comes before it.
                String signatureType    = a_certificate.getStringValue("../preceding-sibling::sequence/child::object-identifier/@value");
                if (signatureType.equals("1.2.840.10040.4.3"))
                {
                    // DSA signature: flatten the encoded (r, s) pair into 40 raw bytes, each left-padded to 20
                    XPath   atoms;
                    byte[]  r;
                    byte[]  s;

                    atoms = new XPath(ASN1.decode(m_certificateSignature));
                    r = Hex.decode(atoms.getStringValue("//integer/@value"));
                    s = Hex.decode(atoms.getStringValue("../following-sibling::integer/@value"));
                    m_certificateSignature = new byte[40];
                    // Each value is right-aligned in its 20-byte half. For example, a 19-byte r is
                    // copied to offset 1, leaving byte 0 as zero.
                    System.arraycopy(r, 0, m_certificateSignature, 20 - r.length, r.length);
                    System.arraycopy(s, 0, m_certificateSignature, 40 - s.length, s.length);
                }
            }
            else
            {
                certificate             = a_certificate;
                m_certificateUnsigned   = m_certificate;
            }
            // The version integer arrives as hex; for example "02" becomes 2.
            m_version = new BigInteger(certificate.getStringValue("/ber/sequence/type/integer/@value"), 16).intValue();
            // Relative paths from here on continue from the version node: the serial is the
            // integer after the tagged version.
            m_serial = new BigInteger(certificate.getStringValue("../../following-sibling::integer/@value"), 16);
            m_signature = certificate.getStringValue("../following-sibling::sequence/object-identifier/@value");
            // save marks the issuer sequence so that restore can return to it after parseName
            // reads its XML. The next relative paths then start from the issuer.
            certificate.moveTo("../../following-sibling::sequence"); certificate.save();
            m_issuer = parseName(certificate.getCanonicalXML("."));
            certificate.restore();
            // The validity sequence follows the issuer; notAfter is the utctime right after
            // notBefore.
            m_notBefore = certificate.getStringValue("following-sibling::sequence/utctime/@value");
            m_notAfter = certificate.getStringValue("../following-sibling::utctime/@value");
            certificate.moveTo("../../following-sibling::sequence"); certificate.save();
            m_subject = parseName(certificate.getCanonicalXML("."));
            certificate.restore();
            // The public key info is the sequence that follows the subject.
            certificate.moveTo("following-sibling::sequence"); certificate.save();
            m_subjectPublicKeyInfo = parseKeyInfo(certificate.getCanonicalXML("."));
            certificate.restore();
            // Extensions are parsed only when a tagged sequence follows the key info; otherwise
            // m_extensions and the two values built from it stay null.
            if (certificate.exists("following-sibling::type/sequence"))
            {
                m_extensions = parseExtensions(certificate.getCanonicalXML("."));
                String san = (String) m_extensions.get("2.5.29.17");
                if (san != null)
                {
                    XPath   atoms;
                    atoms = new XPath(ASN1.decode(Base64.decode(san)));
                    // The first tagged entry under the decoded sequence is Base64-decoded and
                    // taken as the name text.
                    m_subjectAlternativeName = new String(Base64.decode(atoms.getStringValue("/ber/sequence/type")));
                }

                String cdp = (String) m_extensions.get("2.5.29.31");
                if (cdp != null)
                    m_cdpList = parseCDPs(ASN1.decode(Base64.decode(cdp)));
            }
        }
        catch (Exception e)
        {
            // Any lookup, decode or copy failure during parsing reaches the caller as this single
            // exception type.
            throw new IllegalArgumentException("Error parsing X.509 Certificate: " + e);
        }
    }

    /**
     * Builds a comma-separated name from the XML of a Name sequence, one label=value pair per set
     * that holds a printable, IA5 or T61 string. Sets with other string types are skipped.
     */
    static String parseName(String a_xmlDN)
        throws XMLSyntaxException, XPathSyntaxException, XPathNotFoundException, IOException
    {
        XPath           dn;
        Vector          out;
        Enumeration     attributes;
        StringBuffer    result;

        dn          = new XPath(a_xmlDN);
        out         = new Vector();
        attributes  = dn.enumerate("/sequence/set");
        while (attributes.hasMoreElements())
        {
            XPath       attributeTypeAndValue;
            String      oid;
            String      value;
            String      label;

            // Each enumerated set is re-parsed on its own so that the absolute "/set/..." paths
            // below start at that set.
            attributeTypeAndValue = new XPath(((XPath) attributes.nextElement()).getCanonicalXML("."));

            oid = attributeTypeAndValue.getStringValue("/set/sequence/object-identifier/@value");
            value = null;
            // The first string type found wins, in the order printable, IA5, T61;
            // getStringOptValue gives null when a type is absent.
            if ((value = attributeTypeAndValue.getStringOptValue("/set/sequence/printablestring/@value")) != null ||
                (value = attributeTypeAndValue.getStringOptValue("/set/sequence/ia5string/@value")) != null ||
                (value = attributeTypeAndValue.getStringOptValue("/set/sequence/t61string/@value")) != null)
            {
                label = (String) s_oids.get(oid);
                if (label == null)
                    label = oid;

                out.add(label + "=" + value);
            }
        }
        result = new StringBuffer();
        // Pairs are joined in reverse of their encoded order. For example, sets C=US, O=Acme,
        // CN=host give "CN=host,O=Acme,C=US".
        for (int i = out.size() - 1; i >= 0; --i)
        {
            String label = (String) out.elementAt(i);
            if (i != out.size() - 1)
                result.append(",");
            result.append(label);
        }

        return result.toString();
    }

    /**
     * Each extension's OID is paired with its octet-string. The relative path steps over an
     * optional critical flag that may sit between them. If an OID appears twice, the later entry
     * replaces the earlier one.
     */
    static Hashtable parseExtensions(String a_xmlExtensions)
        throws XMLSyntaxException, XPathSyntaxException, XPathNotFoundException, IOException
    {
        XPath           extensions;
        Hashtable       out;
        Enumeration     items;

        extensions  = new XPath(a_xmlExtensions);
        out         = new Hashtable();

        items = extensions.enumerate("/sequence/sequence");
        while (items.hasMoreElements())
        {
            XPath item = (XPath) items.nextElement();
            out.put(item.getStringValue("child::object-identifier/@value"), item.getStringValue("../following-sibling::octet-string"));
        }

        return out;
    }

    static String[] parseCDPs(String a_xmlCDPList)
        throws XMLSyntaxException, XPathSyntaxException, XPathNotFoundException, IOException
    {
        XPath           cdpList;
        Vector          out;
        Enumeration     items;
        String[]        result;

        cdpList = new XPath(a_xmlCDPList);
        out     = new Vector();

        items = cdpList.enumerate("/ber/sequence/sequence");
        while (items.hasMoreElements())
        {
            XPath item = (XPath) items.nextElement();
            // The nested tagged value of each distribution point is Base64-decoded into one
            // string.
            out.add(new String(Base64.decode(item.getStringValue("child::type/type/type"))));
        }

        // With no distribution points the result is null rather than an empty array.
        if (out.size() == 0)
            result = null;
        else
            result = (String[]) out.toArray(new String[out.size()]);

        return result;
    }

    /**
     * The algorithm OID decides how the hex bit-string, decoded as BER, is read; any OID other
     * than the two handled here raises IllegalArgumentException.
     */
    private static PublicValue parseKeyInfo(String a_xmlPublicValue)
        throws IllegalArgumentException, XMLSyntaxException, XPathSyntaxException, XPathNotFoundException, IOException
    {
        XPath   publicValue;
        String  type;
        String  keyInfo;
        XPath   key;

        publicValue = new XPath(a_xmlPublicValue);

        type = publicValue.getStringValue("/sequence/sequence/object-identifier/@value");
        keyInfo = publicValue.getStringValue("/sequence/bit-string/@value");
        key = new XPath(ASN1.decode(Hex.decode(keyInfo)));
        
        if (type.equals("1.2.840.113549.1.1.1"))
        {
            String n, e;
            // The first integer in the key bits is the modulus; the integer after it is the
            // exponent, both hex.
            n = key.getStringValue("//integer/@value");
            e = key.getStringValue("../following-sibling::integer/@value");
            return new RSAPublicValue(new BigInteger(n, 16), new BigInteger(e, 16));
        }
        else if (type.equals("1.2.840.10040.4.1"))
        {
            String p, q, g, y;
            // p, q and g come from the parameters in the algorithm sequence, each read as the
            // sibling after the one before. Only y comes from the key bits.
            p = publicValue.getStringValue("/sequence/sequence/sequence/integer/@value");
            q = publicValue.getStringValue("../following-sibling::integer/@value");
            g = publicValue.getStringValue("../following-sibling::integer/@value");
            y = key.getStringValue("//integer/@value");
            DSAParams dsaParams = new DSAParams(new BigInteger(p, 16), new BigInteger(q, 16), new BigInteger(g, 16));
            return new DSAPublicValue(dsaParams, new BigInteger(y, 16));
        }
        else
            throw new IllegalArgumentException("Unsupported public key type: " + type);
    }
}
