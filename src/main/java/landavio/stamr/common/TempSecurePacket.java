/*
 * Reads one S-SMRP packet in stages that may span several read calls. First come the 9-byte
 * "SMRPS/1.1" preamble and a 4-byte header length, then the encrypted headers and a 20-byte
 * HMAC-SHA1 of them. The headers are decrypted with skey and parsed only after the HMAC checks out
 * against hkey. The body is then read at the length given by the encrypted-length header, or else
 * the content-length. The body is stored as received; SMRPPacket.decrypt handles it later. Each
 * stage is a separate if, so a stage that completes passes straight to the next within the same
 * call.
 */
package landavio.stamr.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.MAC;
import landavio.util.ASCIIString;

/**
 * read "SMRP" packets off the wire.
 * This may be in clear or "S-SMRP" with
 * authentication challenges, etc.
 * 
 *
 * NOTE the packets themselves are not thread-safe.
 */
public class TempSecurePacket extends TempPacket {

    /**
     * skey decrypts the headers, hkey checks their HMAC.
     */
    public TempSecurePacket(byte[] skey, byte[] hkey)
    {
        super();
        m_skey = skey;
        m_hkey = hkey;
        m_cipherHeaders = null;
        // 9 is the length of "SMRPS/1.1".
        m_preamble = ByteBuffer.allocate(9);
        m_hmacHeaders = ByteBuffer.allocate(20); // SHA1 is 20 bytes
        // Holds the 4-byte int length that precedes the encrypted headers.
        m_lenBuf = ByteBuffer.allocate(4);
    }

    public void read(ReadableByteChannel in)
        throws IOException, GeneralSecurityException
    {
        if (m_done) {
            return;
        }
        
        if (m_state == 1) {
            readIn(in, m_preamble);
            if (!m_preamble.hasRemaining()) {
                // verifyPreamble reads by absolute index, so the flip does not change which bytes
                // are compared.
                m_preamble.flip();
                if (verifyPreamble(m_preamble)) {
                    m_state = 2;
                } else {
                    throw new UnsupportedVersionException("expecting " +
                                                          SECURITY_VERSION);
                }
            }
        }

        if (m_state == 2) {
            readIn(in, m_lenBuf);
            if (!m_lenBuf.hasRemaining()) {
                m_lenBuf.flip();
                // ByteBuffer reads big-endian by default, so the bytes 00 00 01 00 give 256.
                int hlen = m_lenBuf.getInt();
                // The cap is 1 << 20, that is 1048576 bytes. It limits the buffer allocated for
                // input that is not yet authenticated.
                if (hlen < 0 || hlen > MAX_HEADER_LENGTH) {
                    m_done = true;
                    throw new BadPacket("invalid header length: " + hlen);
                }
                byte[] underHeaders = new byte[hlen];
                m_cipherHeaders = ByteBuffer.wrap(underHeaders);

                m_state = 3;
            }
        }

        if (m_state == 3) {
            readIn(in, m_cipherHeaders);
            if (!m_cipherHeaders.hasRemaining()) {
                m_cipherHeaders.flip();
                m_state = 4;
            }
        }

        if (m_state == 4) {
            readIn(in, m_hmacHeaders);
            if (!m_hmacHeaders.hasRemaining()) {
                // The HMAC covers the whole ciphertext array, and the comparison uses the full
                // 20-byte received array.
                MAC mac = new MAC();
                byte[] computedHMAC = 
                    mac.hmac_sha1(m_hkey, m_cipherHeaders.array());
                if (!Arrays.equals(computedHMAC, m_hmacHeaders.array())) {
                    throw new GeneralSecurityException("headers integrity " +
                                                       "check failed");
                }

                /* decrypt headers and assign to header buffer ref.*/
                Cipher cipher = Cipher.getInstance("AES", s_rng);
                // Decryption happens only after the HMAC check, so tampered headers are never
                // parsed.
                cipher.init(1, m_skey);
                byte[] cleartext = cipher.transform(m_cipherHeaders.array());

                // A parse failure marks the reader done and surfaces as ReallyBadPacket through
                // TempPacket.parse.
                parse(new ASCIIString(cleartext));

                int bodyLen = 0;

                // The encrypted length comes first because encrypt stores the ciphertext size
                // there, while content-length keeps the cleartext size. With neither header, the
                // length stays 0.
                if (m_pkt.exists(SMRP.ENCRYPTED_LENGTH_H)) {
                    bodyLen = m_pkt.getHeader(SMRP.ENCRYPTED_LENGTH_H).
                        toInteger();
                } else if (m_pkt.exists(SMRP.CONTENT_LENGTH_H)) {
                    bodyLen = m_pkt.getContentLength();
                }
                if (bodyLen < 0) {
                    m_done = true;
                    throw new BadPacket("invalid body length: " + bodyLen);
                }
                // m_bodyBuf is set only for a non-empty body, so getSMRPPacket runs the digest
                // check only then.
                if (bodyLen > 0) {
                    m_state = 5;
                    byte[] underBody = new byte[bodyLen];
                    m_bodyBuf = ByteBuffer.wrap(underBody);
                    m_pkt.initBody(underBody);
                } else {
                    m_state = 6;
                }
            }
        }

        if (m_state == 5) {
            // May stop short when the channel has no data; state 5 persists until the body is
            // full.
            readIn(in, m_bodyBuf);
            if (!m_bodyBuf.hasRemaining()) {
                m_state = 6;
            }
        }
        
        m_done = (m_state == 6);
    }

    /**
     * Compares the 9 bytes with SECURITY_VERSION by index; a clear "SMRP/1.1" stream fails at
     * index 4, where 'S' is expected.
     */
    private boolean verifyPreamble(ByteBuffer preamble) {
        for (int i = 0; i < SECURITY_VERSION.length(); ++i) {
            byte b = preamble.get(i);
            if (b != SECURITY_VERSION.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /////////////////////////////

    private int m_state = 1;
    private ByteBuffer m_cipherHeaders;
    private ByteBuffer m_lenBuf;
    private ByteBuffer m_preamble;
    private ByteBuffer m_hmacHeaders;

    private byte[] m_skey;
    private byte[] m_hkey;

    /**
     * Shared by all readers and passed to every Cipher instance they create.
     */
    private static final AESPRNG s_rng = new AESPRNG();
    /* the headers are read before they are authenticated */
    private static final int MAX_HEADER_LENGTH = 1 << 20;
    /**
     * Differs from the clear preamble "SMRP/1.1", so a reader of either kind rejects the other's
     * stream at the first bytes.
     */
    static final ASCIIString SECURITY_VERSION = 
        new ASCIIString("SMRPS/1.1");

}
