/*
 * Parses a DER or PEM revocation list into an XPath tree over its ASN.1 form, then extracts the
 * re-encoded bytes, the signed portion, the signature and the header fields. getInstance detects
 * the encoding and hands the tree to the private constructor. verify hashes the signed portion
 * with SHA-1 and checks it against the stored signature. isRevoked looks a certificate's serial
 * number up in the table that parseRevokedCerts builds.
 */
package landavio.security;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

import landavio.util.Hex;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
   CRL represents an X.509 certificate revocation list.
*/
public class CRL {
  /**
   * The whole list re-encoded from the parsed tree; getDER returns it and getPEM wraps it.
   */
  private byte[] m_crl;
  /**
   * Encoding of the first inner sequence on its own, the part the signature covers and verify
   * hashes.
   */
  private byte[] m_crlUnsigned;
  /**
   * Signature bytes taken from the outer bit string; in the DSA case the constructor replaces them
   * with 40 bytes, r followed by s.
   */
  private byte[] m_crlSignature;
  
  /**
   * Version read from the optional tagged integer, or -1 when that integer is absent.
   */
  private int m_version;
  private String m_signature;
  private String m_issuer;
  private String m_thisUpdate;
  private String m_nextUpdate;
  /**
   * Maps each revoked serial number to its revocation time; stays null when the list has no
   * revoked entries.
   */
  private Hashtable m_revokedCertificates;
  private Hashtable m_extensions;
  
  // constructors //////////////////////////////////////////////////////////////////////

  /**
     Parse a CRL from DER or PEM.
     
     @param crl The buffer data.
     @exception IllegalArgumentException Invalid CRL.
  */
  public static CRL getInstance (byte[] crl)
    throws IllegalArgumentException
  {
    return getInstance(ByteBuffer.wrap(crl));
  }
  
  public static CRL getInstance (ByteBuffer buffer)
    throws IllegalArgumentException
  {
    try {
      // PEM.contains may move the position, so it is put back before the buffer is decoded either
      // as PEM or as raw DER.
      int pos = buffer.position();
      boolean pem = PEM.contains("X509 CRL", buffer);
      buffer.position(pos);
      
      XPath crl = pem ? new XPath(ASN1.decode(PEM.decode("X509 CRL", buffer))) : new XPath(ASN1.decode(buffer));
      
      return new CRL(crl);
    }
    catch (IllegalArgumentException e) {
      // Errors the constructor has already wrapped pass through unchanged; any other exception
      // becomes an IllegalArgumentException that carries its text.
      throw e;
    }
    catch (Exception e) {
      throw new IllegalArgumentException("Invalid X.509 CRL: " + e);
    }
  }
  
  // public methods ////////////////////////////////////////////////////////////////////

  /**
     Get the name of the issuer.
     
     @return The name.
  */
  public String getIssuer ()
  {
    return m_issuer;
  }
  
  /**
     Get the CRL as PEM.
     
     @return The PEM.
  */
  public String getPEM ()
  {
    return PEM.encode("X509 CRL", getDER());
  }
  
  /**
     Get the CRL as DER.
     
     @return The DER.
  */
  public byte[] getDER ()
  {
    return m_crl;
  }
  
  /**
     Verify the CRL's signature.
     
     @param issuer The public key which signed the CRL.
     @exception IllegalArgumentException Unsupported public value type.
     @return True if the signature is valid, false if not.
  */
  public boolean verify (PublicValue issuer)
    throws IllegalArgumentException
  {
    if (issuer instanceof RSAPublicValue) {
      // Both branches hash the same signed bytes with SHA-1; only the key type chooses the
      // algorithm, and any other PublicValue type is rejected.
      return RSA.verify((RSAPublicValue) issuer, m_crlSignature, SHA1.hash(m_crlUnsigned));
    }
    else if (issuer instanceof DSAPublicValue) {
      return DSA.verify((DSAPublicValue) issuer, m_crlSignature, SHA1.hash(m_crlUnsigned));
    }
    else {
      throw new IllegalArgumentException("Unsupported public value type: " + issuer);
    }
  }
  
  /**
     Is the specified certificate included in this CRL?
     
     @param cert The certificate in question.
     @return iff the certificate is revoked.
  */
  public boolean isRevoked (X509 cert)
  {
    if (m_revokedCertificates == null) return false;
    // The serial is rendered by BigInteger.toString(16) as unpadded lower-case hex, and compared
    // against the integer values parseRevokedCerts stored as keys.
    String sn = cert.getSerialNumber().toString(16);
    return m_revokedCertificates.get(sn) != null;
  }

  // internals /////////////////////////////////////////////////////////////////////////

  private CRL (XPath root)
    throws IllegalArgumentException
  {
    try {
      m_crl = ASN1.encode(root.getCanonicalXML());
      // Wraps the first inner sequence in its own ber root so it can be encoded alone and queried
      // with absolute paths through x.
      String unsigned = "<ber>" + root.getCanonicalXML("/ber/sequence/sequence") + "</ber>";
      XPath x = new XPath(unsigned);
      m_crlUnsigned = ASN1.encode(unsigned);
      m_crlSignature = Hex.decode(root.getStringValue("/ber/sequence/bit-string/@value"));
      // When the algorithm identifier equals the one checked here, the bit string holds an ASN.1
      // sequence of two integers, which is converted below.
      if (root.getStringValue("../preceding-sibling::sequence/child::object-identifier/@value").equals("1.2.840.10040.4.3")) {
	// convert ASN.1 DSA signature
	XPath sig = new XPath(ASN1.decode(m_crlSignature));
	byte[] r = Hex.decode(sig.getStringValue("//integer/@value"));
	byte[] s = Hex.decode(sig.getStringValue("../following-sibling::integer/@value"));
	m_crlSignature = new byte[40];
	// Each integer is right-aligned into a 20-byte half. A 21-byte r with a leading sign byte is
	// copied from offset 1 to offset 0, while a 19-byte r is copied whole to offset 1, leaving one
	// zero byte in front.
	System.arraycopy(r, Math.max(0, r.length - 20), m_crlSignature, Math.max(0, 20 - r.length), Math.min(r.length, 20));
	System.arraycopy(s, Math.max(0, s.length - 20), m_crlSignature, 20 + Math.max(0, 20 - s.length), Math.min(s.length, 20));
      }
      String version = x.getStringOptValue("/ber/sequence/type/integer/@value");
      if (version != null) {
	// The version arrives as a hex string; "1" gives 1.
	m_version = (new BigInteger(version, 16)).intValue();
      }
      else {
	m_version = -1;
      }
      m_signature = x.getStringValue("/ber/sequence/sequence/object-identifier/@value");
      // Steps from the signature algorithm identifier to the following sequence, the issuer name;
      // save and restore keep this position for the relative lookups after it.
      x.moveTo("../../following-sibling::sequence");
      x.save();
      m_issuer = X509.parseName(x.getCanonicalXML("."));
      x.restore();
      m_thisUpdate = x.getStringValue("following-sibling::utctime/@value");
      x.save();
      // The next update time is optional and comes back null when absent.
      m_nextUpdate = x.getStringOptValue("../following-sibling::utctime/@value");
      x.restore();
      // A sequence after the update times holds the revoked entries; without it the table stays
      // null and isRevoked returns false.
      if (x.exists("../following-sibling::sequence")) {
	x.save();
	m_revokedCertificates = parseRevokedCerts(x.getCanonicalXML("."));
	x.restore();
      }
      if (x.exists("following-sibling::type/sequence")) {
	m_extensions = X509.parseExtensions(x.getCanonicalXML("."));
      }
    }      
    catch (Exception e) {
      // Any failure, including a missing required element, is reported as an
      // IllegalArgumentException.
      throw new IllegalArgumentException("Error parsing X.509 CRL: " + e);
    }
  }
  
  /**
   * Each inner sequence adds its integer serial as the key and the UTC time that follows as the
   * value; a serial that appears twice keeps only its later time.
   */
  static Hashtable parseRevokedCerts (String crls)
    throws XMLSyntaxException, XPathSyntaxException, XPathNotFoundException, IOException
  {
    XPath x = new XPath(crls);
    Hashtable h = new Hashtable();
    for (Enumeration e = x.enumerate("/sequence/sequence"); e.hasMoreElements(); ) {
      XPath cert = (XPath) e.nextElement();
      String sn = cert.getStringValue("child::integer/@value");
      h.put(sn, cert.getStringValue("../following-sibling::utctime/@value"));
    }
    return h;
  }
}
