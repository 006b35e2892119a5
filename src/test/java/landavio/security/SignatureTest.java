/*
 * Exercises DSA, RSA and HMAC signing and verification over XML documents, signed zip archives,
 * X.509 certificates, CRLs, PKCS #12 stores and signed licences. It also covers ThresholdSecret
 * sharing, DER round trips and the package's own BigInteger. read loads fixtures from classpath
 * resources next to this class. newKey builds DSA keys in the domain parameters of the dsa.crt
 * certificate, so signatures can be checked against fresh public values in the same group. Each
 * random source is a java.util.Random with a fixed seed, so keys and signatures repeat from run to
 * run.
 */
package landavio.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import landavio.util.Hex;
import landavio.xml.XMLElement;
import landavio.xml.XPath;

import org.junit.Test;

/**
 * DSA and RSA signatures through XMLSignature, SignedZipFile, X509, CRL,
 * PKCS12 and the licence files. The certificates, CRLs and PKCS #12 files
 * were made with openssl (DSA 1024/160 and RSA 1024, SHA-1; PKCS #12 with
 * PBE-SHA1-3DES keys and PBE-SHA1-RC2-40 certificates, password "secret").
 * Also HMAC XML signatures and secret splitting (ThresholdSecret).
 */
public class SignatureTest
{
    /**
     * Reads a whole resource from this class's package. getResourceAsStream returns null for a
     * missing name, so the first read would throw NullPointerException.
     */
    private static byte[] read(String name) throws Exception
    {
        InputStream in = SignatureTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /** A fresh DSA key in the group of the test certificate. */
    private static DSAKey newKey(Random r) throws Exception
    {
        // Takes the domain parameters from the public value of the DSA test certificate.
        DSAParams params = ((DSAPublicValue) X509.getInstance(read("dsa.crt")).getSubjectPublicValue()).getDSAParams();
        // BigInteger here is the package's own class, not java.math's, as
        // oneDigitModulusAbove2To31ReducesRight shows by comparing the two.
        return new DSAKey(params, new BigInteger(1024, r));
    }

    @Test
    public void xmlSignedWithDsaKeyVerifiesAndAlteredIsRefused() throws Exception
    {
        Random r = new Random(1);
        DSAKey key = newKey(r);

        // like the program's own callers, indent the document before signing it whole
        XPath doc = new XPath("<order><item>book</item><count>1</count></order>");
        doc.indent("/", 0);
        // sign works on the XPath in place; the signed text is then taken from it as canonical
        // XML.
        XMLSignature.sign(doc, key, r);
        String signed = doc.getCanonicalXML();

        assertTrue(XMLSignature.verify(signed, key.getPublicValue()));
        // the key in the Signature's KeyInfo parses back from the whole document
        assertTrue(PublicValue.getInstance(signed).equals(key.getPublicValue()));
        // Changing signed content must fail, and so must verifying with a fresh key from the same
        // group.
        assertFalse(XMLSignature.verify(signed.replaceFirst("<count>1</count>", "<count>9</count>"), key.getPublicValue()));
        assertFalse(XMLSignature.verify(signed, newKey(r).getPublicValue()));
    }

    @Test
    public void xmlWrittenOnOneLineVerifiesAfterSigning() throws Exception
    {
        Random r = new Random(6);
        DSAKey dsa = newKey(r);
        // The RSA private key comes from the rsa.p12 fixture, opened with the password secret.
        RSAKey rsa = (RSAKey) PKCS12.getInstance(read("rsa.p12"), "secret").getPrivateKey();
        byte[] secret = "shared".getBytes();
        String doc = "<order><item>book</item></order>";

        String signed = XMLSignature.sign_dsa(doc, dsa, r);
        assertTrue(XMLSignature.verify(signed, dsa.getPublicValue()));
        assertFalse(XMLSignature.verify(signed.replaceFirst("book", "boot"), dsa.getPublicValue()));
        signed = XMLSignature.sign(doc, rsa, r);
        assertTrue(XMLSignature.verify(signed, rsa));
        // The signed text must contain </Signature> followed by a newline, or this replace changes
        // nothing and the assertion fails. Adding an element right after it must break the RSA
        // signature.
        assertFalse(XMLSignature.verify(signed.replaceFirst("</Signature>\n", "</Signature><item/>"), rsa));
        // HMAC signs and verifies with the same shared secret bytes; no key pair is involved.
        signed = XMLSignature.sign_hmac(doc, secret);
        assertTrue(XMLSignature.verify_hmac(signed, secret));
        assertFalse(XMLSignature.verify_hmac(signed.replaceFirst("book", "boot"), secret));
    }

    @Test
    public void thresholdSecretIsRecoveredFromEnoughShares() throws Exception
    {
        byte[] secret = "0123456789abcdef".getBytes();
        // Splits the 16-byte secret among three names with threshold 2; shares line up with the
        // names array by index.
        String[] shares = ThresholdSecret.computeCoordinates(secret, 2, new String[] {"ann", "bob", "cy"}, new Random(7));
        // A null name leaves that share out, so bob's and cy's shares alone reach the threshold of
        // 2.
        assertEquals("0123456789abcdef", new String(ThresholdSecret.interpolate(shares, new String[] {null, "bob", "cy"})));
        // Naming ann's share al yields a different secret instead of an error, so the names take
        // part in recovery.
        assertFalse("0123456789abcdef".equals(new String(ThresholdSecret.interpolate(shares, new String[] {"al", "bob", null}))));

        // a 32-byte key is longer than the 20-byte hash that places the shares
        secret = "0123456789abcdef0123456789ABCDEF".getBytes();
        shares = ThresholdSecret.computeCoordinates(secret, 2, new String[] {"ann", "bob", "cy"}, new Random(7));
        // ann's and cy's shares recover all 32 bytes.
        assertArrayEquals(secret, ThresholdSecret.interpolate(shares, new String[] {"ann", null, "cy"}));
    }

    @Test
    public void signedZipVerifies() throws Exception
    {
        Random r = new Random(2);
        DSAKey key = newKey(r);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Entries are written to out, and sign then signs them with the DSA key; the test reloads
        // the archive from those bytes.
        SignedZipFile zip = SignedZipFile.create(out);
        zip.addEntry("readme.txt", "hello".getBytes());
        zip.addEntry("data/a.bin", new byte[] { 1, 2, 3 });
        zip.sign(key, r);

        SignedZipFile loaded = SignedZipFile.load(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(loaded.verify(key.getPublicValue()));
        assertEquals("hello", new String(loaded.getEntry("readme.txt")));
    }

    @Test
    public void certificatesAndCrlsSignedWithDsaAndRsaVerify() throws Exception
    {
        X509 dsaCert = X509.getInstance(read("dsa.crt"));   // PEM
        X509 rsaCert = X509.getInstance(read("rsa.cer"));   // DER
        PublicValue dsa = dsaCert.getSubjectPublicValue();
        PublicValue rsa = rsaCert.getSubjectPublicValue();

        // Each certificate verifies under its own subject key, so both fixtures are self-signed.
        assertTrue(dsaCert.verify(dsa));
        assertTrue(rsaCert.verify(rsa));
        // the DSA CRL's r is only 19 bytes long in DER and must be left-padded
        assertTrue(CRL.getInstance(read("dsa.crl")).verify(dsa));
        assertTrue(CRL.getInstance(read("rsa.crl")).verify(rsa));
        // The same CRL must fail under a fresh key from the same DSA group.
        assertFalse(CRL.getInstance(read("dsa.crl")).verify(newKey(new Random(3)).getPublicValue()));
    }

    @Test
    public void pkcs12WithDsaOrRsaKeyIsReadAndSigns() throws Exception
    {
        byte[] data = "to be signed".getBytes();
        // Certificates are indexed in the order added: 0 is the DSA one and 1 is the RSA one.
        PKCS12CertificateStore store = new PKCS12CertificateStore(new Random(4));
        store.add(PKCS12.getInstance(read("dsa.p12"), "secret"));
        store.add(PKCS12.getInstance(read("rsa.p12"), "secret"));

        // store.sign's output is checked against the SHA-1 hash of data with the subject key of
        // the matching certificate.
        assertTrue(DSA.verify((DSAPublicValue) store.getCertificate(0).getSubjectPublicValue(),
                              store.sign(0, data), SHA1.hash(data)));
        assertTrue(RSA.verify((RSAPublicValue) store.getCertificate(1).getSubjectPublicValue(),
                              store.sign(1, data), SHA1.hash(data)));

        // Only IncorrectPasswordException passes; any other exception fails the test.
        try {
            PKCS12.getInstance(read("dsa.p12"), "wrong");
            fail("wrong password accepted");
        }
        catch (PKCS12.IncorrectPasswordException e) {
        }
    }

    @Test
    public void licenceIsRefusedWhenItsSignatureDoesNotVerify() throws Exception
    {
        // Expiry is 86400000 ms, one day, from now, so the entry is not refused for having
        // expired.
        LicenseEntry entry = new LicenseEntry("TalkServer", System.currentTimeMillis() + 86400000L, 5);
        DSAKey other = newKey(new Random(5));
        // Signed with a key unrelated to the licence key.
        XMLElement licence = SimpleLicenseUtil.signLicense(entry, other);

        // well signed, but not with the licence key
        assertTrue(XMLSignature.verify_dsa(licence.toXMLString(), other.getPublicValue()));
        assertFalse(SimpleLicenseUtil.verifyLicense(licence));

        SimpleLicenseSet set = new SimpleLicenseSet();
        String file = "<Licenses>" + licence.toXMLString() + "</Licenses>";
        // readLicense reports true for this well-formed file, yet the entry whose signature fails
        // is not added.
        assertTrue(set.readLicense(new ByteArrayInputStream(file.getBytes("US-ASCII"))));
        assertFalse(set.containsEntry("TalkServer"));
        assertEquals(0, set.getEntryNames().length);
    }

    @Test
    public void derWithEmptySequenceAndNegativeIntegerEncodesBack() throws Exception
    {
        // SEQUENCE {}, INTEGER 1, INTEGER -128
        byte[] der = { 0x30, 0x00, 0x02, 0x01, 0x01, 0x02, 0x01, (byte) 0x80 };
        // Decoding and then encoding must reproduce every byte; comparing as hex shows where they
        // differ.
        byte[] back = ASN1.encode(ASN1.decode(der));
        assertEquals(Hex.encode(der), Hex.encode(back));
    }

    @Test
    public void oneDigitModulusAbove2To31ReducesRight()
    {
        byte[] a = { 0x7f, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0 };
        // A four-byte modulus 0xfffffffb, above 2^31 and so with its top bit set; the 9-byte
        // dividend needs more than one word.
        byte[] p = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfb };
        java.math.BigInteger ja = new java.math.BigInteger(1, a);
        java.math.BigInteger jp = new java.math.BigInteger(1, p);
        BigInteger la = new BigInteger(1, a);
        BigInteger lp = new BigInteger(1, p);

        // toByteArray of the package class is read back as an unsigned magnitude and compared with
        // java.math's mod and divide.
        assertEquals(ja.mod(jp), new java.math.BigInteger(1, la.mod(lp).toByteArray()));
        assertEquals(ja.divide(jp), new java.math.BigInteger(1, la.divide(lp).toByteArray()));
    }
}
