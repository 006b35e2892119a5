/*
 * Models one SMRP message: a type, headers kept by BasePacket, and a raw body. To send, a caller
 * sets the body, which also sets the content-length. It may then call encrypt to swap the body for
 * ciphertext plus key-id, encrypted-length and HMAC headers. preSend adds a Base64 SHA-1 digest of
 * whatever the body holds at that moment, and writeHeaders emits the preamble line, the headers
 * and a blank line. On receipt, parse picks the subclass from the method name and reads the
 * headers, a reader fills the body through initBody, postReceive checks the digest, and decrypt
 * verifies the HMAC and restores the cleartext.
 */
package landavio.stamr.common;

import java.util.Arrays;

import landavio.security.SHA1;
import landavio.util.ASCIIString;
import landavio.util.Base64;

/**
 *
 * Crude implementation of SMRP.
 *
 * Aren't really any useful parsing errors we can report: basically
 * either you send a bogus packet or it doesn't.
 *
 */
public class SMRPPacket extends BasePacket {


    /**
     * A packet counts as secured only while the encrypted-length header exists: encrypt adds it
     * and a successful decrypt removes it.
     */
    public boolean isSecured()
    {
        return exists(SMRP.ENCRYPTED_LENGTH_H);
    }

    /**
     * attach a body to this packet.
     *
     * if an empty body is to be sent, you must set the content-length
     * header yourself.
     */
    public void setBody(byte[] body)
    {
        // The array is kept by reference, not copied. A null body leaves any existing
        // content-length header in place and only clears the body flag. An empty array yields a
        // content-length of 0.
        m_body = body;
        if (body != null) {
            setHeader(SMRP.CONTENT_LENGTH_H, ASCIIString.valueOf(body.length));
        } else {
            m_hasBody = false;
        }
    }
    /**
     * copy contents of newBody as the bodybuffer.  Not terribly efficient
     */
    public void copyBody(byte[] newBody)
    {
        // Unlike setBody, the caller's array is duplicated, so later edits to newBody do not reach
        // the packet; a null argument fails on the length read.
        int len = newBody.length;
        m_body = new byte[len];
        System.arraycopy(newBody, 0, m_body, 0, len);
        setHeader(SMRP.CONTENT_LENGTH_H, ASCIIString.valueOf(len));
    }

    /**
     * return contents of the body buffer.
     * changes to the reference will affect the contents of this packet!!
     */
    public byte [] getBody()
    {
        return m_body;
    }

    /**
     * The digest covers m_body as it stands now, so if encrypt ran first the digest is of the
     * ciphertext. With no body, no digest header is set.
     */
    void preSend()
    {
        /* if there's a body, compute digest */
        if (m_body != null) {
            byte[] digest = SHA1.hash(m_body);
            String digest64 = Base64.encode(digest);
            setHeader(SMRP.CONTENT_SHA1_DIGEST_H, digest64);
        }
    }

    /**
     * Four cases: body with digest header is compared; body without the header fails; a digest
     * header with no body fails; neither passes.
     */
    boolean postReceive()
    {
        ASCIIString expected64 = getHeader(SMRP.CONTENT_SHA1_DIGEST_H);

        if (m_body != null) {
            if (expected64 == null) {
                return false;
            }
            byte[] digest = SHA1.hash(m_body);
            byte[] expected = Base64.decode(expected64.toString());
            
            // Arrays.equals also fails on a length mismatch, so a truncated or malformed Base64
            // digest is rejected.
            return Arrays.equals(digest, expected);
        } else {
            if (expected64 != null) {
                // we were expecting a body!
                return false;
            }
            return true;
        }
    }

    /**
     * secure the packet.
     */
    public void encrypt(ASCIIString keyID, byte[] key)
    {
        // A packet without a body is returned unchanged, without even the key-id header.
        if (!hasBody()) {
            return;
        }

        setHeader(SMRP.KEY_ID_H, keyID);
        
        /* first 16 bytes encrypt, next 16 bytes authenticate */
        byte[] e_key = Utilities.breakKey(key, 0, 16);
        byte[] h_key = Utilities.breakKey(key, 16, 16);
        byte[] ciphertext = Utilities.encryptBuffer(m_body, e_key);
        // This length is the ciphertext size, while content-length still holds the cleartext size;
        // TempSecurePacket prefers this header when sizing the body it reads.
        setHeader(SMRP.ENCRYPTED_LENGTH_H,
                  ASCIIString.valueOf(ciphertext.length));
        
        // The HMAC is taken over the ciphertext, so decrypt can check it before decrypting
        // anything.
        byte[] hmacBody = Utilities.hmacBuffer(ciphertext, h_key);
        String hmacBody64 = Base64.encode(hmacBody);
        setHeader(SMRP.CONTENT_HMAC_H, hmacBody64);
        
        // The body is replaced only after both headers are set from the ciphertext held in the
        // local variable.
        m_body = ciphertext;
    }

    /**
     * decrypt body of packet, using the given key
     */
    public boolean decrypt(byte[] key)
    {
        // Returns false only when the HMAC does not match, leaving the body encrypted and the
        // packet still secured. An unsecured or bodiless packet is left as is and reported as
        // true.
        if (isSecured() && hasBody()) {
            byte[] e_key = Utilities.breakKey(key, 0, 16);
            byte[] h_key = Utilities.breakKey(key, 16, 16);
            byte[] hmacBody = Utilities.hmacBuffer(m_body, h_key);
            ASCIIString expected64 = getHeader(SMRP.CONTENT_HMAC_H);
            byte[] expected = Base64.decode(expected64);
            
            if (!Arrays.equals(hmacBody, expected)) {
                return false;
            }
            
            byte[] cleartext = Utilities.decryptBuffer(m_body, e_key);
            m_body = cleartext;
            // Dropping this header makes isSecured false, so a second decrypt call becomes a no-op
            // returning true.
            removeHeader(SMRP.ENCRYPTED_LENGTH_H);
            
            return true;
        } else {
            return true;
        }
    }

    public ASCIIString getASCIIBody()
    {
        if (m_body != null) {
            return new ASCIIString(m_body);
        }
        return null;
    }

    public String getStringBody()
    {
        if (m_body != null) {
            // new String(byte[]) decodes with the platform default charset.
            return new String(m_body);
        }
        return null;
    }

    public void setBody(String body)
    {
        if (body != null) {
            // getBytes encodes with the platform default charset, and the byte overload then sets
            // the content-length from the encoded length.
            setBody(body.getBytes());
        } else {
            // Null clears the body but leaves any content-length header untouched.
            m_body = null;
            m_hasBody = false;
        }
    }

    public void setBody(ASCIIString body)
    {
        if (body != null) {
            setBody(body.getBytes());
        } else {
            m_body = null;
            m_hasBody = false;
        }
    }

    /**
     * Installs the array without touching headers. Readers pass an empty array of the right size
     * and fill it in place through a ByteBuffer wrapping the same array.
     */
    public void initBody(byte[] newBody)
    {
        m_body = newBody;
    }

    public SMRPPacket copy()
    {
        // The copy constructor duplicates the body bytes, so changing the copy's body does not
        // affect this packet.
        return new SMRPPacket(this);
    }

    /**
     * Writes the first line, for example "SMRP/1.1 SEND" followed by CRLF.
     */
    protected void serializePreamble(ASCIIString buf)
    {
        buf.append(PREAMBLE_VERSION);
        buf.append((int)' ');
        buf.append(m_type.getName());
        buf.append(CRLF);
    }

    public ASCIIString writeHeaders()
    {
        ASCIIString buf = new ASCIIString();
        serializePreamble(buf);
        serializeHeaders(buf);
        // The extra CRLF after the last header line makes the blank line that ends the header
        // block, which TempClearPacket detects as \r\n\r\n.
        buf.append(CRLF);
        return buf;
    }

    public String getProtocolVersion()
    {
        return PROTOCOL_VERSION;
    }
    
    /**
     * Only the headers are rendered: no preamble line and no body.
     */
    public String toString()
    {
        ASCIIString buf = new ASCIIString();
        serializeHeaders(buf);
        return buf.toString();
    }

    public ASCIIString getSender()
    {
        return getHeader(SMRP.SENDER_H);
    }

    protected SMRPPacket(SMRPType type)
    {
        m_type = type;
        m_body = null;
    }

    /**
     * Body bytes are duplicated here; the rest is left to the superclass constructor.
     */
    protected SMRPPacket(SMRPPacket pkt)
    {
        super(pkt);
        m_type = pkt.m_type;
        if (pkt.m_body == null) {
            m_body = null;
        } else {
            m_body = new byte[pkt.m_body.length];
            System.arraycopy(pkt.m_body, 0, m_body, 0, pkt.m_body.length);
        }
    }

    public SMRPType getType()
    {
        return m_type;
    }

    /**
     * parse header of this packet, validating it.  Throws a bunch of
     * exceptions if the packet is hosed.  Does *not* read in the body.
     */
    static SMRPPacket parse(ASCIIString headers)
        throws BadPacket, UnsupportedVersionException
    {
        // supportedVersion consumes the version characters from buf. The rest of the first line,
        // trimmed, is the method name, and parseHeaders then reads the following lines. Example:
        // "SMRP/1.1 keep-alive" selects SMRPKeepAlive because matching ignores case.
        ASCIIBuffer buf = ASCIIBuffer.wrap(headers);
        if (!supportedVersion(buf)) {
            throw new UnsupportedVersionException("expecting " +
        		PROTOCOL_VERSION);
        }

        buf.skipWhitespace();
        buf.mark();
        buf.skipToEOL();

        ASCIIString mthd = buf.extract().trim();
        SMRPPacket p = null;
        if (SMRPType.SEND.matches(mthd)) {
            p = new SMRPSend();
        } else if (SMRPType.KEEP_ALIVE.matches(mthd)) {
            p = new SMRPKeepAlive();
        } else if (SMRPType.AUTHENTICATE.matches(mthd)) {
            p = new SMRPAuthenticate();
        } else if (SMRPType.ERROR.matches(mthd)) {
            p = new SMRPError();
        } else if (SMRPType.OPEN.matches(mthd)) {
            p = new SMRPOpen();
        } else if (SMRPType.CLOSE.matches(mthd)) {
            p = new SMRPClose();
        } else {
            // Any name that matches none of the six types is rejected before any header is read.
            throw new BadPacket("unknown SMRP method: " + mthd);
        }

        p.parseHeaders(buf);
        
        return p;
    }

    private static boolean supportedVersion(ASCIIBuffer buf)
    {
        // Compares character by character and stops at the first mismatch; "SMRPS/1.1" fails at
        // index 4, where '/' is expected.
        for (int i = 0; i < PREAMBLE_VERSION.length(); ++i) {
            if (buf.get() != PREAMBLE_VERSION.charAt(i)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Holds cleartext or ciphertext depending on whether encrypt or decrypt ran last.
     */
    protected byte[] m_body;

    private SMRPType m_type;
    
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 1;
    /**
     * Used both as the preamble text and as the value of getProtocolVersion.
     */
    private static final String PROTOCOL_VERSION = "SMRP/1.1";
    static final ASCIIString PREAMBLE_VERSION = new ASCIIString(PROTOCOL_VERSION);
    
}
