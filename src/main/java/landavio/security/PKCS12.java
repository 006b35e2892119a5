/*
 * Reads a password-protected PKCS #12 bundle into one private key, one certificate and a list of
 * further certificates. getInstance turns the BER bytes into an XML tree through ASN1 and XPath.
 * The constructor checks the optional SHA-1 MAC over the content, then processContentInfos walks
 * each content info and sends it by OID to the key-bag, encrypted-data or cert-bag handler; nested
 * data recurses back into processContentInfos. Encrypted parts are opened with keys and IVs from
 * derive, which runs over the bytes from formatPassword. The handlers fill the instance fields, so
 * the getters hold their values once the constructor returns.
 */
package landavio.security;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;

import landavio.util.Base64;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
 * Parse (read only) PKCS #12 files.
 * <p> The class is a pretty quick and dirty implementation
 * of the PKCS#12 spec. There is a flat hierarchy that supports
 * only one private key and one end-entity certificate (plus a CA chain).
 */

public class PKCS12 
{
  /**
   * Parsed from the hexadecimal value of the outer integer, so "03" gives 3.
   */
  private int m_version;
  /**
   * Set by each shrouded key bag, so when several are present only the last one processed is kept.
   */
  private PrivateKey m_key;
  /**
   * The first certificate bag met in document order; later certificate bags go to m_chain.
   */
  private X509 m_certificate;
  /**
   * Holds X509 objects in the order their bags are met; created before any bag is processed.
   */
  private Vector m_chain;

  /**
   * The diversifier bytes given to derive to get a key, an IV or a MAC key from one password and
   * salt.
   */
  private static final int s_KEY_ID = 0x01;
  private static final int s_IV_ID = 0x02;
  private static final int s_MAC_ID = 0x03;

  // OIDS

  private static final String s_oidSHA1 = "1.3.14.3.2.26";
  private static final String s_oidRSAEncryption = "1.2.840.113549.1.1.1";
  private static final String s_oidDSASigning = "1.2.840.10040.4.1";
  private static final String s_oidPKCS7data = "1.2.840.113549.1.7.1";
  private static final String s_oidPKCS7encryptedData = "1.2.840.113549.1.7.6";
  private static final String s_oidPKCS8ShroudedKeyBag = "1.2.840.113549.1.12.10.1.2";
  private static final String s_oidPKCS12CertBag = "1.2.840.113549.1.12.10.1.3";
  private static final String s_oidPKCS9X509Certificate = "1.2.840.113549.1.9.22.1";
  private static final String s_oidPKCS9SDSICertificate = "1.2.840.113549.1.9.22.2";
  private static final String s_oidPBEwithSHAandTDEA = "1.2.840.113549.1.12.1.3";
  private static final String s_oidPBEwithSHAand40bitRC2 = "1.2.840.113549.1.12.1.6";  

  protected static final String s_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/PKCS12.java#2 $";

  /**
   * Parse PKCS #12 encoded data.
   * @param data The PKCS #12-formated data, encoded per the PKCS #12 BNF.
   * @param password The passsword to use to protect the private key.
   * @exception IllegalArgumentException if the data is not proper PKCS #12.
   * @exception IncorrectPasswordException if the password is incorrect.
   */

  public static PKCS12
  getInstance(
    byte [] data,
    String password
  )
    throws IllegalArgumentException, IncorrectPasswordException
  {
    // Wrapping shares the caller's array; the parse then reads the buffer from position 0.
    return(getInstance(ByteBuffer.wrap(data), password));
  }

  /**
   * Parse PKCS #12 encoded data.
   * @param buffer The PKCS #12-formated data, encoded per the PKCS #12 BNF.
   * @param password The passsword to use to protect the private key.
   * @exception IllegalArgumentException if the data is not proper PKCS #12.
   * @exception IncorrectPasswordException if the password is incorrect.   
   */

  public static PKCS12 
  getInstance(
    ByteBuffer buffer,
    String password 
  )
    throws IllegalArgumentException, IncorrectPasswordException
  {
    // IncorrectPasswordException extends IllegalArgumentException, so it leaves through the first
    // catch unchanged rather than being rewrapped.
    try {
      return(new PKCS12(new XPath(ASN1.decode(buffer)), password));
    }
    catch (IllegalArgumentException iae) {
      throw iae;
    }
    catch (Exception e) {
      // Any other failure, checked or not, is reported as an IllegalArgumentException carrying the
      // cause's text.
      throw new IllegalArgumentException("Invalid PKCS12 encoding: " + e);
    }
  }

  /**
   * The version of this PKCS12 file.
   * @return The version.
   */

  public int 
  getVersion()
  {
    return(m_version);
  }

  /**
   * The X509 Certificate.
   * @return The certificate.
   */

  public X509 
  getCertificate()
  {
    return(m_certificate);
  }

  /**
   * The CA chain associated with this certificate.
   * @return The CA chain.
   */

  public X509 []
  getCAChain()
  {
    // Returns a fresh array, empty when the bundle had a single certificate.
    return((X509[]) m_chain.toArray(new X509[0]));
  }

  /**
   * The private key (in clear text).
   * @return The private key.
   */

  public PrivateKey 
  getPrivateKey()
  {
    return(m_key);
  }

  private PKCS12(
    XPath x,
    String pw
  )
    throws IllegalArgumentException, IncorrectPasswordException
  {
    try {
      // Converted once and handed to every handler, so all derivations use the same bytes.
      byte [] password = formatPassword(pw);    
      
      // A non-hexadecimal value makes parseInt throw NumberFormatException, a subclass of
      // IllegalArgumentException, which passes through the catches below to the caller.
      m_version = Integer.parseInt(x.getStringValue("/ber/sequence/integer/@value"), 16);
      String contenttype = x.getStringValue("/ber/sequence/sequence/object-identifier/@value");

      if (!contenttype.equals(s_oidPKCS7data)) {
        throw new IllegalArgumentException("Unsupported content type: " + contenttype);
      }

      // The octet string holds the BER content infos; the MAC, when present, is computed over
      // exactly these decoded bytes.
      byte [] data = Base64.decode(x.getStringValue("/ber/sequence/sequence/type/octet-string"));

      // Relative paths here and below read on from where the previous query left the XPath, so the
      // order of these lookups must be kept.
      if (x.exists("../../following-sibling::sequence")) {
        // THEN THERE IS ALSO MAC DATA
        
        String macAlgorithm = x.getStringValue("child::sequence/sequence/object-identifier/@value");
        if (!macAlgorithm.equals(s_oidSHA1)) {
          throw new IllegalArgumentException("Unsupported MAC algorithm: " + macAlgorithm);
        }

        // The stored MAC value; the salt is read next, relative to the same position.
        byte [] macData = Base64.decode(x.getStringValue("../../following-sibling::octet-string"));
        byte [] salt = Base64.decode(x.getStringValue("../following-sibling::octet-string"));

        
        // Used when the iteration count is absent from the MAC data.
        int iterationCount = 1;
        String n = x.getStringOptValue("following-sibling::integer/@value");
        if (n != null) {
          iterationCount = Integer.parseInt(n, 16);
        }
        
        // A wrong password gives a different MAC key and so a mismatch; without MAC data no check
        // happens here and a wrong password only shows up if decryption produces bytes that fail
        // to parse.
        if (!validMAC(macData, data, password, salt, iterationCount)) {
          throw new IncorrectPasswordException();
        } 
      } 

      // IF WE GET HERE SOMETHING CHECKED OUT...
      
      m_chain = new Vector();
      // The vector must exist before processing, since processCertBag adds to it.
      processContentInfos(data, password);
    }
    catch (XPathNotFoundException nnfe) {
      throw new IllegalArgumentException("Invalid PKCS12 encoding: " + nnfe);
    }
    catch (XPathSyntaxException se) {
      throw new IllegalArgumentException("Invalid PKCS12 encoding: " + se);
    }
    catch (XMLSyntaxException se2) {
      throw new IllegalArgumentException("Invalid PKCS12 encoding: " + se2);
    }
    catch (IOException ioe) {
      throw new IllegalArgumentException("Invalid PKCS12 encoding: " + ioe);
    }
  }

  // CAN HANDLE AN ARBITRARY NUMBER OF CONTENT INFOS...
  
  private void
  processContentInfos(
    byte [] data,
    byte [] password
  )
    throws IllegalArgumentException,
      XPathSyntaxException,
      XPathNotFoundException,
      XMLSyntaxException,
      IOException
  {
    // Each second-level sequence is one content info; it is serialised to XML so its handler can
    // query it with absolute paths starting at /sequence.
    XPath x = new XPath(ASN1.decode(data));
    Enumeration e = x.enumerate("/ber/sequence/sequence");
    while(e.hasMoreElements()){
      processContentInfo(((XPath)e.nextElement()).getCanonicalXML("."), password);
    }
  }

  // PROCESS SUB CONTENTS
  
  private void
  processContentInfo(
    String data,
    byte [] password
  )
    throws IllegalArgumentException,
      XPathSyntaxException,
      XPathNotFoundException,
      XMLSyntaxException,
      IOException
  {
    XPath x = new XPath(data);
    String contenttype = x.getStringValue("/sequence/object-identifier/@value");
    
    // Plain data wraps another list of content infos, decoded and walked recursively.
    if (contenttype.equals(s_oidPKCS7data)) {
      processContentInfos(Base64.decode(x.getStringValue("/sequence/type/octet-string")), password);
    }
    else if (contenttype.equals(s_oidPKCS8ShroudedKeyBag)) {
      // EXTRACT AND RETAIN THE KEY...
      processShroudedKeyBag(x, password);
    }
    else if (contenttype.equals(s_oidPKCS7encryptedData)) {
      // EXTRACT THE DATA
      processEncryptedData(x, password);
    }
    else if (contenttype.equals(s_oidPKCS12CertBag)) {
      // EXTRACT AND RETAIN THE CERTIFICATE
      processCertBag(x, password);
    }
    else {
      // An unknown type stops the whole parse rather than being skipped.
      throw new IllegalArgumentException("Unsupported content type: " + contenttype);
    }
  }

  // PROCESS A BAG RELATING TO THE PRIVATE KEY
  
  private void 
  processShroudedKeyBag(
    XPath x,
    byte [] password
  )
    throws IllegalArgumentException,
      XPathSyntaxException,
      XPathNotFoundException,
      XMLSyntaxException,
      IOException
  {
    // Only triple-DES password encryption is handled for key bags.
    String pbe = x.getStringValue("/sequence/type/sequence/sequence/object-identifier/@value");
    if (!pbe.equals(s_oidPBEwithSHAandTDEA)) {
      throw new IllegalArgumentException("Unsupported encryption algorithm: " + pbe);
    }

    // The salt and optional iteration count follow the algorithm OID in its parameters sequence.
    byte [] salt = Base64.decode(x.getStringValue("../following-sibling::sequence/octet-string"));
    
    int iterationCount = 1;
    String n = x.getStringOptValue("following-sibling::integer/@value");
    if (n != null) {
      iterationCount = Integer.parseInt(n, 16);
    }    
    
    byte [] data = Base64.decode(x.getStringValue("/sequence/type/sequence/octet-string"));

    // 192 bits gives 24 key bytes: derive needs two SHA-1 rounds, 20 bytes and then 4.
    byte [] derivedkey = derive(s_KEY_ID, salt, password, iterationCount, 192);

    Cipher cipher = Cipher.getInstance("TDEA", new AESPRNG());    
    // Mode 1 is the mode decryptPassword in PasswordUtil also passes when decrypting.
    cipher.init(1, derivedkey);

    // The IV is as long as one cipher block and is derived with the IV diversifier from the same
    // salt, password and count.
    byte [] IV = derive(s_IV_ID, salt, password, iterationCount, cipher.getBlockSize() * 8);
    // transform is given the derived IV followed by the ciphertext in one array.
    byte [] ct = new byte [IV.length + data.length];
    System.arraycopy(IV, 0, ct, 0, IV.length);
    System.arraycopy(data, 0, ct, IV.length, data.length);

    byte [] data_bytes = cipher.transform(ct);
    XPath x2 = null;

    // Bytes decrypted with a wrong key rarely form valid BER, so a decoding failure is reported as
    // a wrong password.
    try {
      x2 = new XPath(ASN1.decode(data_bytes));
    }
    catch (IllegalArgumentException iae) {
      throw new IncorrectPasswordException();
    }

    // The version is parsed only to check its form; the value is not kept.
    Integer.parseInt(x2.getStringValue("/ber/sequence/integer/@value"), 16); // VERSION

    String algorithm = x2.getStringValue("/ber/sequence/sequence/object-identifier/@value");

    byte [] encodedkey =  Base64.decode(x2.getStringValue("/ber/sequence/octet-string"));
    
    XPath x3 = new XPath(ASN1.decode(encodedkey));

    if (algorithm.equals(s_oidRSAEncryption)) {
      Integer.parseInt(x3.getStringValue("/ber/sequence/integer/@value"), 16); // VERSION
      // The modulus and the next two integers are read in order after the version, each query
      // moving one sibling along.
      BigInteger modulus = new BigInteger(x3.getStringValue("../following-sibling::integer/@value"), 16);
      BigInteger e = new BigInteger(x3.getStringValue("../following-sibling::integer/@value"), 16);
      BigInteger X = new BigInteger(x3.getStringValue("../following-sibling::integer/@value"), 16);
      m_key = new RSAKey(modulus, e, X);
    }
    else if (algorithm.equals(s_oidDSASigning)) {
      // The three domain parameters come from the algorithm identifier of the decrypted key info,
      // not from the inner key bytes, and are passed to DSAParams in the order read.
      BigInteger g = new BigInteger(x2.getStringValue("/ber/sequence/sequence/sequence/integer/@value"), 16);
      BigInteger p = new BigInteger(x2.getStringValue("../following-sibling::integer/@value"), 16);
      BigInteger q = new BigInteger(x2.getStringValue("../following-sibling::integer/@value"), 16);
      DSAParams params = new DSAParams(g, p, q);

      // The private value is the first integer anywhere in the inner key encoding.
      BigInteger privateValue = new BigInteger(x3.getStringValue("//integer/@value"), 16);
      m_key = new DSAKey(params, privateValue);
    }
    else {
      throw new IllegalArgumentException("Unsupported private key type: " + algorithm);
    }
  }

  // PROCESS A BAG RELATING TO AN ENCRYPTED DATA SEQUENCE

  private void processEncryptedData(
    XPath x,
    byte [] password
  ) 
    throws IllegalArgumentException, 
      XPathSyntaxException,
      XPathNotFoundException,
      XMLSyntaxException, 
      IOException
  {
    // The version is parsed only to check its form; the following queries step forward from it.
    Integer.parseInt(x.getStringValue("/sequence/type/sequence/integer/@value"), 16); // VERSION
    String contenttype = x.getStringValue("../following-sibling::sequence/object-identifier/@value");

    if (!contenttype.equals(s_oidPKCS7data)) {
      throw new IllegalArgumentException("Unsupported content type inside encrypted data: " + contenttype);
    }

    // The same relative path as the content type query, evaluated from the new position, reaches
    // the encryption algorithm OID.
    String pbe = x.getStringValue("../following-sibling::sequence/object-identifier/@value");
    if (!pbe.equals(s_oidPBEwithSHAand40bitRC2)) {
      throw new IllegalArgumentException("Unsupported encryption algorithm: " + pbe);
    }

    byte [] salt = Base64.decode(x.getStringValue("../following-sibling::sequence/octet-string"));
    
    int iterationCount = 1;
    String n = x.getStringOptValue("following-sibling::integer/@value");
    if (n != null) {
      iterationCount = Integer.parseInt(n, 16);
    }
    
    byte [] data = Base64.decode(x.getStringValue("/sequence/type/sequence/sequence/type"));

    // A 40-bit key is 5 bytes, which one SHA-1 round of derive covers.
    byte [] derivedkey = derive(s_KEY_ID, salt, password, iterationCount, 40);

    Cipher cipher = Cipher.getInstance("RC2-40", new AESPRNG());
    cipher.init(1, derivedkey);

    byte [] IV = derive(s_IV_ID, salt, password, iterationCount, cipher.getBlockSize() * 8);
    byte [] ct = new byte [IV.length + data.length];
    System.arraycopy(IV, 0, ct, 0, IV.length);
    System.arraycopy(data, 0, ct, IV.length, data.length);

    byte [] data_bytes = cipher.transform(ct);
    // The decrypted bytes are another list of content infos, walked like the outer one.
    processContentInfos(data_bytes, password);
  }

  // PROCESS A BAG CONTAINING THE CERTIFICATE

  private void 
  processCertBag(
    XPath x,
    byte [] password
  )
    throws IllegalArgumentException,
      XPathSyntaxException,
      XPathNotFoundException,
      XMLSyntaxException,
      IOException
  {
    String certificatetype = x.getStringValue("/sequence/type/sequence/object-identifier/@value");
    if (!certificatetype.equals(s_oidPKCS9X509Certificate)) {
      throw new IllegalArgumentException("Unsupported certificate type: " + certificatetype);
    }

    // The certificate's DER bytes, carried Base64-encoded in the XML tree.
    byte [] bytes = Base64.decode(x.getStringValue("/sequence/type/sequence/type/octet-string"));

    // Which certificate becomes the end entity depends only on the order of the bags.
    if (m_certificate == null) {
      m_certificate = X509.getInstance(bytes);
    }
    else {
      m_chain.add(X509.getInstance(bytes));
    }
  }

  // DERIVE AND VALIDATE THE MAC

  private static boolean 
  validMAC(
    byte [] mac,
    byte [] data,
    byte [] password,
    byte [] salt,
    int iterations
  )
  {
    // 160 bits matches the 20-byte SHA-1 output used as the HMAC key.
    byte [] mac_key = derive(s_MAC_ID, salt, password, iterations, 160);
    byte [] our_mac = new MAC().hmac_sha1(mac_key, data);

    // A length difference already means a mismatch and keeps the loop below inside both arrays.
    if (mac.length != our_mac.length) {
      return(false);
    }

    int index = mac.length;
    while(index-- > 0){
      if (mac[index] != our_mac[index]) {
        return(false);
      }
    }

    return(true);
  }

  // DERIVE KEY INFO

  private static byte [] 
  derive(
    int id,
    byte [] salt, 
    byte [] password, 
    int iterations, 
    int bits
  )
  {
    // D fills one 64-byte SHA-1 input block with the diversifier.
    byte [] D = new byte [64];
    for (int x = 0; x < D.length; x++) {
      D[x] = (byte) id;
    }

    // The salt is repeated to the next multiple of 64 bytes: an 8-byte salt becomes 64 bytes, a
    // 70-byte salt 128; an empty salt gives an empty S.
    byte [] S = new byte [64 * (salt.length / 64 + (salt.length % 64 == 0 ? 0 : 1))];
    for (int x = 0; x < S.length; x++) {
      S[x] = salt[x % salt.length];
    }

    // formatPassword always returns at least two bytes, so the modulo here never divides by zero.
    byte [] P = new byte [64 * (password.length / 64 + (password.length % 64 == 0 ? 0 : 1))];
    for (int x = 0; x < P.length; x++) {
      P[x] = password[x % password.length];
    }

    byte [] I = new byte [S.length + P.length];
    System.arraycopy(S, 0, I, 0, S.length);
    System.arraycopy(P, 0, I, S.length, P.length);

    byte [] key = new byte [bits / 8];
    int filledInBytes = 0;

    do {
      byte [] buffer = new byte [D.length + I.length];
      System.arraycopy(D, 0, buffer, 0, D.length);
      System.arraycopy(I, 0, buffer, D.length, I.length);

      for (int a = 0; a < iterations; a++) {
        buffer = SHA1.hash(buffer);
      }

      int bytes_needed = key.length - filledInBytes;
      if (buffer.length < bytes_needed) {
        bytes_needed = buffer.length;
      }

      System.arraycopy(buffer, 0, key, filledInBytes, bytes_needed);
      // This adds the full 20 bytes even when fewer were copied, which only matters in ending the
      // loop.
      filledInBytes += buffer.length;

      if (filledInBytes < key.length) {

        // REFILL I FROM B

        byte [] B1 = new byte [64];
        for (int x = 0; x < B1.length; x++) {
          B1[x] = buffer[x % buffer.length];
        }

        for (int x = 0; x < I.length; x += 64) {
          add64plus1(B1, I, x);
        }
      }
    }
    while(filledInBytes < key.length);

    return(key);
  }

  // ADD I(i) + B(64) + 1
  private static void 
  add64plus1(
    byte [] b64,
    byte [] I,
    int ioffset
  )
  {
    // Starting the carry at 1 supplies the plus one; the sum is big-endian over 64 bytes and any
    // carry out of the first byte is dropped.
    int carry = 1;

    int a = 63;
    int b = ioffset + 63;

    do {
      int sum = carry + ((I[b] & 0xff) + (b64[a] & 0xff));
      I[b] = (byte) (sum & 0xff);
      carry = sum >>> 8;
      b--;
    }
    while(--a >= 0);
  }

  // CONVERT PASSWORD

  private static byte [] 
  formatPassword(
    String s
  )
  {
    // Each char becomes two big-endian bytes followed by two zero bytes, so "ab" gives 00 61 00 62
    // 00 00 and an empty string gives 00 00.
    int len = s.length();
    byte [] p = new byte [2 * (len + 1)];

    int pointer = 0;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      p[pointer++] = (byte) (c >>> 8);
      p[pointer++] = (byte) c;
    }

    p[pointer++] = (byte) 0;
    p[pointer++] = (byte) 0;

    return(p);
  }

  /**
   * This exception is thrown when, after unwrapping the private key
   * of the PKCS #12 object, it turns out that it was not correctly
   * decrypted, indicating an incorrect password.
   */

  public static class IncorrectPasswordException
    extends IllegalArgumentException
  {
  };
}
