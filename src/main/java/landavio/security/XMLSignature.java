package landavio.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
 * Utility methods for the generation and verification of XML Signatures.
 */
public class XMLSignature {
    static final private String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/XMLSignature.java#9 $";

    // XML Signature constants

    static final private String m_dsig          = "http://www.w3.org/2000/09/xmldsig#";
    static final private String m_nsCanonicalXML= "http://www.w3.org/TR/2000/CR-xml-c14n-20001026";    // Canonical XML

    /**
     * Creates a SignedInfo element node.
     *
     * @param uri The URI of the signed object
     * @param digest The SHA1 algorithm result of the signed object
     * @param signatureAlgorithm The signature algorithm URI
     * @param digestAlgorithm The digest algorithm URI
     *
     * @return The XML Signature element node
     */
    private static XMLElement createSignedInfo(
        String uri, byte[] digest, String signatureAlgorithm, String digestAlgorithm)
    {
        // Create the SignedInfo node
        XMLElement signedInfo = new XMLElement(m_dsig, "SignedInfo");

        // Create the CanonicalizationMethod node
        XMLElement canonicalizationMethod = new XMLElement(m_dsig, "CanonicalizationMethod");
        canonicalizationMethod.addAttribute("Algorithm", m_nsCanonicalXML);

        // Store the CanonicalizationMethod node
        signedInfo.addChild(canonicalizationMethod);

        // Create the SignatureMethod node
        XMLElement signatureMethod = new XMLElement(m_dsig, "SignatureMethod");
        signatureMethod.addAttribute("Algorithm", signatureAlgorithm);

        // Store the SignatureMethod node
        signedInfo.addChild(signatureMethod);

        // Create the Reference node
        XMLElement reference = new XMLElement(m_dsig, "Reference");
        reference.addAttribute("URI", uri);
        if (uri.equals("#manifest"))
            reference.addAttribute("Type", m_dsig + "Manifest");

        // Store the Reference node
        signedInfo.addChild(reference);

        // Create the Transforms node
        reference.addChild(new XMLElement(m_dsig, "Transforms"));

        // Create the Transform node
        XMLElement transform = new XMLElement(m_dsig, "Transform");
        transform.addAttribute("Algorithm", m_nsCanonicalXML);

        // Store the Transform node
        reference.getChild(0).addChild(transform);

        // Create the DigestMethod node
        XMLElement digestMethod = new XMLElement(m_dsig, "DigestMethod");
        digestMethod.addAttribute("Algorithm", digestAlgorithm);

        // Store the DigestMethod node
        reference.addChild(digestMethod);

        // Create the DigestValue node
        XMLElement digestValue = new XMLElement(m_dsig, "DigestValue");
        digestValue.setData(Base64.encode(digest));

        // Store the DigestValue node
        reference.getChild(1).addChild(digestValue);

        return signedInfo;
    }

    /**
     * indent() put a line break after the Signature; where the whitespace before it holds
     * none, the signed root did not end in one, and that line break goes as well.
     */
    private static void removeBreakAfterSignature(XPath xp)
        throws XPathSyntaxException, XPathNotFoundException {
        if (xp.getStringValue("//signature/preceding-sibling::.").indexOf('\n') < 0
            && xp.exists("//signature/following-sibling::.")
            && xp.getCanonicalXML("//signature/following-sibling::.").equals("\n"))
            xp.remove("//signature/following-sibling::.");
    }

    /**
     * Creates a Signature element using the HMAC-SHA1 algorithm.  The generated Signature
     * has a Reference to the input XML document.
     *
     * @param xp The XPath of the signed document
     * @param uri The URI of the signed object
     * @param key The HMAC key
     *
     * @return An XPath whose content is that of a Signature node
     */
    private static XPath createHMACSignature(XPath xp, String uri, byte[] key) {
        // Hash original XML document
        byte[] digest = SHA1.hash(xp.getCanonicalXML().getBytes());

        // Create the Signature node
        XMLElement signature = new XMLElement(m_dsig, "Signature");

        // Store the SignedInfo node
        signature.addChild(createSignedInfo(uri, digest, m_dsig+"hmac-sha1", m_dsig+"sha1"));

        // Create the SignatureValue node
        XMLElement signatureValue = new XMLElement(m_dsig, "SignatureValue");

        // Create and set the SignatureValue string
        signatureValue.setData(Base64.encode(new MAC().hmac_sha1(key, digest)));

        // Store the SignatureValue node
        signature.addChild(signatureValue);

        return new XPath(signature);
    }

    //------------------------------------------------------------------------

    /**
     * Signs the input XML document using the HMAC-SHA1 algorithm.  The input must
     * be legal XML.  The signature references the entire document.
     *
     * @param xml The XML document to be signed
     * @param key The HMAC secret key
     *
     * @return The signed document in canonical form
     *
     * @throws IllegalArgumentException
     *          If <code>xml</code> is not valid XML
     */
    static public String sign_hmac(String xml, byte[] key)
        throws IllegalArgumentException
    {
        try {
            XPath xp = new XPath(xml);

            sign_hmac(xp, key);

            return xp.getCanonicalXML();
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Signs the input XML document using the HMAC-SHA1 algorithm.  The signature
     * references the entire document.
     *
     * @param xp The XPath of the document to be signed
     * @param key The HMAC secret key
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public void sign_hmac(XPath xp, byte[] key)
        throws IllegalArgumentException
    {
        try {
            xp.insertAt(
                createHMACSignature(xp, "#xpointer(../../../..)", key), "/");

            // Indent the Signature.
            xp.indent("/child::signature", 1);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    //------------------------------------------------------------------------

    /**
     * Verifies the signature of an XML document signed using the HMAC-SHA1
     * algorithm.  The signature must be the only child of the document root.
     *
     * @param xml The XML document to be verified
     * @param key The HMAC secret key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xml</code> is not valid XML
     */
    static public boolean verify_hmac(String xml, byte[] key)
        throws IllegalArgumentException
    {
        try {
            return verify_hmac(new XPath(xml), key);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of an XML document signed using the HMAC-SHA1
     * algorithm.  The signature must be the only child of the document root.
     *
     * @param xe The XML document to be verified
     * @param key The HMAC secret key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xe</code> is not valid XML
     */
    static public boolean verify_hmac(XMLElement xe, byte[] key)
        throws IllegalArgumentException
    {
        try {
            return verify_hmac(new XPath(xe), key);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of an XML document signed using the HMAC-SHA1
     * algorithm.  The signature must be the only child of the document root.
     *
     * @param xp The XPath of the signed document
     * @param key The HMAC secret key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public boolean verify_hmac(XPath xp, byte[] key)
        throws IllegalArgumentException
    {   
        try {
            // Get the reference URI
            String uri = xp.getStringValue("//reference/@uri");

            if (!uri.regionMatches(true, 0, "#xpointer(", 0, 10))
                throw new IllegalArgumentException("Invalid URI in signature reference.");

            String rhs = uri.substring(10, uri.length() - 1);

            if (!rhs.equals("../../../.."))
                throw new IllegalArgumentException("Invalid URI in signature reference.");

            //
            // Use getCanonicalXML with an argument to exclude the signature.
            //

            XPath xel = new XPath(xp.getCanonicalXML(rhs));

            removeBreakAfterSignature(xel);

            //
            // Remove nodes preceding the signature.
            //
            // Children of the document element will either be comments or
            // the signature element.
            //

            xel.remove("//signature/preceding-sibling::.");

            // Remove (excluded) Signature node.
            xel.remove();

            byte[] digest = SHA1.hash(xel.getCanonicalXML().getBytes());

            byte[] expectedValue = Base64.encode(new MAC().hmac_sha1(key, digest)).getBytes("UTF-8");
            byte[] actualValue = xp.getStringValue("//SignatureValue").trim().getBytes("UTF-8");

            return java.security.MessageDigest.isEqual(expectedValue, actualValue);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    //------------------------------------------------------------------------

    /**
     * Creates a Signature element using the DSA algorithm.  The generated Signature
     * has a Reference to the input XML document.
     *
     * @param xml The XML document to be hashed and signed
     * @param uri The URI of the signed object
     * @param key The DSA private key
     * @param random A random source
     *
     * @return An XPath whose content is that of a Signature node
     */
    private static XPath createDSASignature(byte[] xml, String uri, DSAKey key, Random random) {
        // Hash original XML document
        byte[] digest = SHA1.hash(xml);

        // Create the Signature node
        XMLElement signature = new XMLElement(m_dsig, "Signature");

        // Store the SignedInfo node
        signature.addChild(createSignedInfo(uri, digest, m_dsig+"dsa-sha1", m_dsig+"sha1"));

        // Create the SignatureValue node
        XMLElement signatureValue = new XMLElement(m_dsig, "SignatureValue");

        // Create and set the SignatureValue string
        signatureValue.setData(Base64.encode(DSA.sign(key, random, digest), 3));

        // Store the SignatureValue node
        signature.addChild(signatureValue);

        // Create the KeyInfo node
        XMLElement keyInfo = new XMLElement(m_dsig, "KeyInfo");

        // Create the KeyValue node
        XMLElement keyValue = new XMLElement(m_dsig, "KeyValue");

        // Store the DSAPublicValue node
        keyValue.addChild(key.getPublicValue().getXml());

        // Store the KeyValue node
        keyInfo.addChild(keyValue);

        // Store the KeyInfo node
        signature.addChild(keyInfo);

        return new XPath(signature);
    }

    /**
     * Creates a Signature element using the RSA algorithm.  The generated Signature
     * has a Reference to the input XML document.
     *
     * @param xml The XML document to be hashed and signed
     * @param uri The URI of the signed object
     * @param key The RSA private key
     *
     * @return An XPath whose content is that of a Signature node
     */
    private static XPath createRSASignature(byte[] xml, String uri, RSAKey key) {
        // Hash original XML document
        byte[] digest = SHA1.hash(xml);

        // Create the Signature node
        XMLElement signature = new XMLElement(m_dsig, "Signature");

        // Store the SignedInfo node
        signature.addChild(createSignedInfo(uri, digest, m_dsig+"rsa-sha1", m_dsig+"sha1"));

        // Create the SignatureValue node
        XMLElement signatureValue = new XMLElement(m_dsig, "SignatureValue");

        // Create and set the SignatureValue string
        signatureValue.setData(Base64.encode(RSA.sign(key, digest), 3));

        // Store the SignatureValue node
        signature.addChild(signatureValue);

        // Create the KeyInfo node
        XMLElement keyInfo = new XMLElement(m_dsig, "KeyInfo");

        // Create the KeyValue node
        XMLElement keyValue = new XMLElement(m_dsig, "KeyValue");

        // Store the RSAPublicValue node
        keyValue.addChild(key.getPublicXml());

        // Store the KeyValue node
        keyInfo.addChild(keyValue);

        // Store the KeyInfo node
        signature.addChild(keyInfo);

        return new XPath(signature);
    }

    /**
     * Creates a Signature element using the certificate at the specified index
     * in the provided certificate store to determine the signing algorithm.  The
     * generated Signature has a Reference to the input XML document.
     *
     * @param xml The XML document to be hashed and signed
     * @param uri The URI of the signed object
     * @param certificateStore CertificateStore containing key and certificate
     * @param certificateIndex Index of key and certificate in certificate store
     *
     * @return An XPath whose content is that of a Signature node
     */
    private static XPath createSignatureUsingCertificateStore(byte[] xml, String uri, 
                                                              CertificateStore certificateStore,
                                                              int certificateIndex)
    {
        // Hash original XML document
        byte[] digest = SHA1.hash(xml);

        // Create the Signature node
        XMLElement signature = new XMLElement(m_dsig, "Signature");

        // Store the SignedInfo node
        // both RSA and DSA have signature algorithms prefixed by their namespace
        String signatureAlgorithmPrefix = m_dsig;
        String signatureAlgorithm = null;
        PublicValue certKey = certificateStore.getCertificate(certificateIndex).getSubjectPublicValue();

        if (certKey instanceof RSAPublicValue) {
           signatureAlgorithm = new StringBuffer().append(signatureAlgorithmPrefix).append("rsa-sha1").toString();
        } else if (certKey instanceof DSAPublicValue) {
            signatureAlgorithm = new StringBuffer().append(signatureAlgorithmPrefix).append("dsa-sha1").toString();
        } else {
            throw new IllegalArgumentException("Unsupported public value type: " + certKey);
        }
        signature.addChild(createSignedInfo(uri, digest, signatureAlgorithm, m_dsig+"sha1"));

        // Create the SignatureValue node
        XMLElement signatureValue = new XMLElement(m_dsig, "SignatureValue");

        // Create and set the SignatureValue string
        signatureValue.setData(Base64.encode(certificateStore.sign(certificateIndex, xml), 3));

        // Store the SignatureValue node
        signature.addChild(signatureValue);

        // Create the KeyInfo node
        XMLElement keyInfo = new XMLElement(m_dsig, "KeyInfo");

        // Create the KeyValue node
        XMLElement keyValue = new XMLElement(m_dsig, "KeyValue");

        // Store the PublicValue node
        keyValue.addChild(certKey.getPublicXml());

        // Store the KeyValue node
        keyInfo.addChild(keyValue);

        // Store the KeyInfo node
        signature.addChild(keyInfo);

        return new XPath(signature);
    }

    //------------------------------------------------------------------------

    /**
     * Creates a Signature element using the provided PrivateKey.  Currently
     * supports RSA and DSA PrivateKey.  The generated Signature has a Reference to the
     * input XML document.
     *
     * @param xml The XML document to be hashed and signed
     * @param uri The URI of the signed object
     * @param privateKey The PrivateKey
     * @param random Random entropy source
     *
     * @return An XPath whose content is that of a Signature node
     */
    private static XPath createSignature(byte[] xml, String uri, PrivateKey privateKey, Random random)
        throws IllegalArgumentException
    {
        if (privateKey instanceof DSAKey) {
            return createDSASignature(xml, uri, (DSAKey) privateKey, random);
        } else if (privateKey instanceof RSAKey) {
            return createRSASignature(xml, uri, (RSAKey) privateKey);
        }
        throw new IllegalArgumentException("Unsupported PrivateKey type: " + privateKey);
    }

    //------------------------------------------------------------------------

    /**
     * Creates a XML Signature Object containing the passed URI/Digest pairs.
     *
     * @param digests The URI/Digest pairs
     * @param id The XML Signature Manifest Id
     *
     * @return An XMLElement with the Manifest Object
     */
    private static XMLElement createManifest(Hashtable digests, String id) {
        // Create the object node
        XMLElement manifest = new XMLElement(m_dsig, "Manifest");

        manifest.addAttribute("Id", id);

        Enumeration enumeration = digests.keys();

        while (enumeration.hasMoreElements()) {
            String uri = (String)enumeration.nextElement();

            // Create the Reference node
            XMLElement reference = new XMLElement(m_dsig, "Reference");

            reference.addAttribute("URI", uri);

            // Store the reference node
            manifest.addChild(reference);

            // Create the DigestMethod node
            XMLElement digestMethod = new XMLElement(m_dsig, "DigestMethod");

            // For now, all digests must be SHA1
            digestMethod.addAttribute("Algorithm", m_dsig+"sha1");

            // Store the DigestMethod node
            reference.addChild(digestMethod);

            // Create the DigestValue node
            XMLElement digestValue = new XMLElement(m_dsig, "DigestValue");
            digestValue.setData(Base64.encode((byte[])digests.get(uri)));

            // Store the DigestValue node
            reference.getChild(0).addChild(digestValue);
        }

        return manifest;
    }

    /**
     * Verifies the digest value of the passed base64-encoded digest relative
     * to the resource passed in <code>uri</code>.
     *
     * @param uri The URI to fetch and hash
     * @param base64Digest The base64 of the expected hash
     * @param buf A buffer which can be used to fetch the resource
     * @param digests Optional digest cache
     *
     * @return <code>true</code> if we get a match, <code>false</code> if not
     */
    private static boolean verifyResource(
        String uri, String base64Digest, byte[] buf, Hashtable digests)
    {
        byte[] digest = Base64.decode(base64Digest);

        if (digest.length != 20)
            return false;

        if (digests == null) {
            try {
                InputStream is = ClassLoader.getSystemResourceAsStream(uri);

                if (is == null)
                    return false;

                ByteArrayOutputStream bop = new ByteArrayOutputStream();

                for (int count;(count = is.read(buf)) != -1;)
                    bop.write(buf, 0, count);

                is.close();

                byte[] actualDigest = SHA1.hash(bop.toByteArray());

                for (int idx=0; idx<actualDigest.length; idx++)
                    if (actualDigest[idx] != digest[idx])
                        return false;

                return true;
            }
            catch (IOException e) {
                return false;
            }
        }
        else {
            // Use cache if present.

            byte[] actualDigest = (byte[])digests.get(uri);

            if (actualDigest == null)
                return false;

            for (int idx=0; idx<actualDigest.length; idx++)
                if (actualDigest[idx] != digest[idx])
                    return false;

            return true;
        }
    }

    /**
     * Verify the following digest values in an XML Signature.
     * First verify the digest for reference aka "//Reference/@uri"
     * Afterwards, in each "../.."
     * followingSibling Reference/@URI
     * Get the DigestValue Immediate Child of the DigestMethod Child of the Reference
     * Check the digest value against your implementation..
     * Should return true if the signature is valid.
     *
     * @param xp An XPath which is pointing to <code>//Manifest</code>
     * @param digests Optional digest cache
     */
    private static boolean verifyManifest(XPath xp, Hashtable digests)
        throws XPathSyntaxException, XPathNotFoundException
    {
        byte[] buf = new byte[8192];

        // First reference /Object/Manifest/Reference/@URI.

        if (!verifyResource(
            xp.getStringOptValue("//Reference/@uri"),
            xp.getStringValue("../child::DigestMethod/DigestValue"),
            buf,
            digests))
            return false;

        String uri;

        while ((uri = xp.getStringOptValue("../../following-sibling::Reference/@uri")) != null) {
            if (!verifyResource(
                uri,
                xp.getStringValue("../child::DigestMethod/DigestValue"),
                buf,
                digests))
                return false;
        }

        return true;
    }

    /**
     * Signs the input XML document.  The input must be legal XML.  The signature
     * references the entire document.
     *
     * @param xml The XML document to be signed
     * @param privateKey The signing key
     * @param random Random entropy source
     *
     * @return The signed document in canonical form
     *
     * @throws IllegalArgumentException
     *          If <code>xml</code> is not valid XML
     */
    static public String sign(String xml, PrivateKey privateKey, Random random)
        throws IllegalArgumentException
    {
        try {
            XPath xp = new XPath(xml);

            sign(xp, privateKey, random);

            return xp.getCanonicalXML();
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Signs the input XML document.  The signature references the entire
     * document.
     *
     * @param xp The XPath of the document to be signed
     * @param privateKey The signing key
     * @param random Random entropy source
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public void sign(XPath xp, PrivateKey privateKey, Random random)
        throws IllegalArgumentException
    {
        try {
            xp.insertAt(
                createSignature(
                    xp.getCanonicalXML().getBytes(),
                    "#xpointer(../../../..)",
                    privateKey,
                    random),
                "/");

            // Indent the Signature.
            xp.indent("/child::signature", 1);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    //------------------------------------------------------------------------

    /**
     * Signs the input XML document using the certificate at the specified index
     * in the provided certificate store to determine the signing algorithm.  
     * The input must be legal XML.  The signature references the entire 
     * document.
     *
     * @param xp The XPath of the document to be signed
     * @param certificateStore CertificateStore containing key and certificate
     * @param certificateIndex Index of key and certificate in certificate store
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public void sign(XPath xp,
                            CertificateStore certificateStore,
                            int certificateIndex)
        throws IllegalArgumentException
    {
        try {
            xp.insertAt(
                createSignatureUsingCertificateStore(
                    xp.getCanonicalXML().getBytes(),
                    "#xpointer(../../../..)",
                    certificateStore,
                    certificateIndex),
                "/");

            // Indent the Signature.
            xp.indent("/child::signature", 1);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    //------------------------------------------------------------------------

    /**
     * Signs a raw resource.
     *
     * @param resource The resource to be signed
     * @param uri The URI of the resource (references into the signature)
     * @param privateKey The signing key
     * @param random Random entropy source
     * @return The generated signature
     *
     * @throws IllegalArgumentException If generation fails
     */
    static public String sign(byte[] resource, String uri, PrivateKey privateKey, Random random)
        throws IllegalArgumentException
    {
        try {
            XPath xp = createSignature(resource, uri, privateKey, random);

            // Format the output
            xp.indent("/", 0);

            return xp.getCanonicalXML();
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Signs a raw resource.  No reference handling is done; the entire file
     * contents are signed.
     *
     * @param file The resource to be signed
     * @param uri The URI of the resource (references into the signature)
     * @param privateKey The signing key
     * @param random Random entropy source
     * @return The generated signature
     *
     * @throws IllegalArgumentException If the generation fails
     * @throws IOException If the file cannot be opened or read
     */
    static public String sign(File file, String uri, PrivateKey privateKey, Random random)
        throws IllegalArgumentException, IOException
    {
        long length = file.length();

        if (length > Integer.MAX_VALUE)
            throw new IllegalArgumentException("File is too large.");

        byte[] data = new byte[(int)length];

        FileInputStream fis = new FileInputStream(file);

        // Read until the buffer is full, since a single read may return fewer bytes.
        for (int offset = 0, count; offset < data.length; offset += count) {
            count = fis.read(data, offset, data.length - offset);
            if (count == -1)
                break;
        }
        fis.close();

        return sign(data, uri, privateKey, random);
    }

    /**
     * Signs a collection of files specified using URIs.  All of the
     * contents are hashed using SHA1 and written to an <code>Object</code>
     * which is appear within the signature.
     *
     * @param digests Collection of URIs/Hashes
     * @param privateKey The signing key
     * @param random Random entropy source
     *
     * @return The signed XML Document
     *
     * @throws IllegalArgumentException If the generation fails
     */
    static public String sign(Hashtable digests, PrivateKey privateKey, Random random)
        throws IllegalArgumentException
    {
        try {
            // Create the Object node
            XMLElement object = new XMLElement(m_dsig, "Object");

            // Store the Object node
            object.addChild(createManifest(digests, "manifest"));

            // Format the Object
            XPath objectPath = new XPath(object);

            objectPath.indent("/", 1);

            // Sign the Object
            XPath xp = createSignature(
                objectPath.getCanonicalXML("/Object/manifest").getBytes(),
                "#manifest",
                privateKey,
                random);

            // Format the XML Signature
            xp.indent("/", 0);

            // Store the formatted Object
            xp.insertAt(objectPath, "/");

            return xp.getCanonicalXML();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Signs a collection of JAR files.  All of the class files contents are
     * hashed using SHA1 and written to an <code>Object</code> which is
     * appear within the signature.
     *
     * @param jarFiles Collection of JAR files
     * @param privateKey The signing key
     * @param random Random entropy source
     *
     * @return The signed XML Document
     *
     * @throws IllegalArgumentException If the generation fails
     * @throws IOException If the file cannot be opened or read
     */
    static public String sign(JarFile[] jarFiles, PrivateKey privateKey, Random random)
        throws IllegalArgumentException, IOException
    {
        Hashtable hashtable = new Hashtable();
        byte[] buf = new byte[8192];

        // Hash the contents of the JAR files and store the results in the hashtable.

        for (int index=0; index<jarFiles.length; index++) {
            JarFile jarFile = jarFiles[index];
            Enumeration enumeration = jarFile.entries();

            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry)enumeration.nextElement();
                String name = zipEntry.getName();

                if (!name.endsWith(".class"))
                    continue;

                InputStream is = jarFile.getInputStream(zipEntry);
                ByteArrayOutputStream bop = new ByteArrayOutputStream();

                for (int count;(count = is.read(buf)) != -1;)
                    bop.write(buf, 0, count);

                is.close();

                hashtable.put(name, SHA1.hash(bop.toByteArray()));
            }
        }

        return sign(hashtable, privateKey, random);
    }

    //------------------------------------------------------------------------

    /**
     * Verifies the signature of an XML document.  The signature must be the
     * only child of the document root.
     *
     * @param xml The XML document to be verified, in canonical form
     * @param publicValue The signer's public key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xml</code> is not valid XML
     */
    static public boolean verify(String xml, PublicValue publicValue)
        throws IllegalArgumentException
    {
        try {
            return verify(new XPath(xml), publicValue);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of an XML document.  The signature must be the
     * only child of the document root.
     *
     * @param xe The XML document to be verified
     * @param publicValue The signer's public key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xe</code> is not valid XML
     */
    static public boolean verify(XMLElement xe, PublicValue publicValue)
        throws IllegalArgumentException
    {
        try {
            return verify(new XPath(xe), publicValue);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of an XML document.  The signature must be the
     * only child of the document root.
     *
     * @param xp The XPath of the signed document
     * @param publicValue The signer's public key
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public boolean verify(XPath xp, PublicValue publicValue)
        throws IllegalArgumentException
    {
        return verify(xp, publicValue, null);
    }

    //------------------------------------------------------------------------

    /**
     * Verifies the signature of an XML document.  The signature must be the
     * only child of the document root.
     *
     * @param xml The XML document to be verified, in canonical form
     * @param publicValue The signer's public key
     * @param digests Optional digest cache
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xml</code> is not valid XML
     */
    static public boolean verify(String xml, PublicValue publicValue, Hashtable digests)
        throws IllegalArgumentException
    {
        try {
            return verify(new XPath(xml), publicValue, digests);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of an XML document.
     *
     * @param xp The XPath of the signed document
     * @param publicValue The signer's public key
     * @param digests Optional digest cache
     *
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     *
     * @throws IllegalArgumentException
     *          If <code>xp</code> is not valid XML
     */
    static public boolean verify(XPath xp, PublicValue publicValue, Hashtable digests)
        throws IllegalArgumentException
    {
        try {
            XPath rdp = null;

            // Use URI to determine whether the we are verifying the document or an Object

            String uri = xp.getStringValue("//reference/@uri");

            if (uri.regionMatches(true, 0, "#xpointer(", 0, 10)) {
                String rhs = uri.substring(10, uri.length() - 1);

                if (!rhs.equals("../../../.."))
                    throw new IllegalArgumentException("Invalid URI in signature reference.");

                //
                // Use getCanonicalXML with an argument to exclude the signature.
                //

                rdp = new XPath(xp.getCanonicalXML(rhs));

                removeBreakAfterSignature(rdp);

                //
                // Remove nodes preceding the signature.
                //
                // Children of the document element will either be comments or
                // the signature element.
                //

                rdp.remove("//signature/preceding-sibling::.");

                // Remove (excluded) Signature node.
                rdp.remove();
            }
            else
                if (uri.equals("#manifest")) {
                    rdp = new XPath(xp.getCanonicalXML("//Manifest"));

                    if (!verifyManifest(rdp, digests))
                        return false;
                }
                else
                    throw new IllegalArgumentException("Invalid URI in signature reference.");

            byte[] expected = SHA1.hash(rdp.getCanonicalXML().getBytes());
            byte[] signature = Base64.decode(xp.getStringValue("//SignatureValue"));

            if (publicValue instanceof DSAPublicValue)
                return DSA.verify((DSAPublicValue)publicValue, signature, expected);
            else if (publicValue instanceof RSAPublicValue)
                return RSA.verify((RSAPublicValue)publicValue, signature, expected);

            throw new IllegalArgumentException("Unsupported PublicValue type: " + publicValue);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    //------------------------------------------------------------------------

    /**
     * Verifies the signature of a raw resource.
     *
     * @param resource The resource to be verified
     * @param uri The URI of the resource (references into the signature)
     * @param signature The XML Signature
     * @param publicValue The signer's public key
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     * @throws IllegalArgumentException
     *          If <code>signature</code> is not valid XML
     */
    static public boolean verify(byte[] resource, String uri, String signature, PublicValue publicValue)
        throws IllegalArgumentException
    {
        try {
            XPath xp = new XPath(signature);

            if (!xp.getStringValue("//reference/@uri").equals(uri))
                return false;

            byte[] expected = SHA1.hash(resource);
            byte[] actual = Base64.decode(xp.getStringValue("//SignatureValue"));

            if (publicValue instanceof DSAPublicValue)
                return DSA.verify((DSAPublicValue)publicValue, actual, expected);
            else if (publicValue instanceof RSAPublicValue)
                return RSA.verify((RSAPublicValue)publicValue, actual, expected);

            throw new IllegalArgumentException("Unsupported PublicValue type: " + publicValue);
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Invalid document: " + e);
        }
    }

    /**
     * Verifies the signature of a raw resource.  No reference handling is done;
     * the entire file contents are verified.
     *
     * @param file The resource to be verified
     * @param uri The URI of the resource (references into the signature)
     * @param signature The XML Signature
     * @param publicValue The signer's public key
     * @return <code>true</code> if the signature is valid,
     *         <code>false</code> otherwise
     * @throws IllegalArgumentException
     *          If <code>signature</code> is not valid XML
     * @throws IOException If the file cannot be opened or read
     */
    static public boolean verify(File file, String uri, String signature, PublicValue publicValue)
        throws IllegalArgumentException, IOException
    {
        long length = file.length();

        if (length > Integer.MAX_VALUE)
            throw new IllegalArgumentException("File is too large.");

        byte[] data = new byte[(int)length];

        FileInputStream fis = new FileInputStream(file);

        // Read until the buffer is full, since a single read may return fewer bytes.
        for (int offset = 0, count; offset < data.length; offset += count) {
            count = fis.read(data, offset, data.length - offset);
            if (count == -1)
                break;
        }
        fis.close();

        return verify(data, uri, signature, publicValue);
    }

    //------------------------------------------------------------------------
    // DSA-specific convenience methods
    //------------------------------------------------------------------------

    static public String sign_dsa(String xml, DSAKey key, Random random)
        throws IllegalArgumentException
    {
        return sign(xml, key, random);
    }

    static public void sign_dsa(XPath xp, DSAKey key, Random random)
        throws IllegalArgumentException
    {
        sign(xp, key, random);
    }

    static public String sign_dsa(byte[] resource, String uri, DSAKey key, Random random)
        throws IllegalArgumentException
    {
        return sign(resource, uri, key, random);
    }

    static public String sign_dsa(File file, String uri, DSAKey key, Random random)
        throws IllegalArgumentException, IOException
    {
        return sign(file, uri, key, random);
    }

    static public String sign_dsa(Hashtable digests, DSAKey key, Random random)
        throws IllegalArgumentException
    {
        return sign(digests, key, random);
    }

    static public String sign_dsa(JarFile[] resources, DSAKey key, Random random)
        throws IllegalArgumentException, IOException
    {
        return sign(resources, key, random);
    }

    static public boolean verify_dsa(String xml, DSAPublicValue publicValue)
        throws IllegalArgumentException
    {
        return verify(xml, publicValue);
    }

    static public boolean verify_dsa(XMLElement xe, DSAPublicValue publicValue)
        throws IllegalArgumentException
    {
        return verify(xe, publicValue);
    }

    static public boolean verify_dsa(XPath xp, DSAPublicValue publicValue)
        throws IllegalArgumentException
    {
        return verify(xp, publicValue);
    }

    static public boolean verify_dsa(byte[] resource, String uri, String signature, DSAPublicValue publicValue)
        throws IllegalArgumentException
    {
        return verify(resource, uri, signature, publicValue);
    }

    static public boolean verify_dsa(File file, String uri, String signature, DSAPublicValue publicValue)
        throws IllegalArgumentException, IOException
    {
        return verify(file, uri, signature, publicValue);
    }
}
