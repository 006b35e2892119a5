package landavio.im.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.text.ParseException;
import java.util.Arrays;

import landavio.util.ASCIIString;

/** Generator and parser for producing unique message identifiers. */
public class UUID {
    /** The host address. */
    private static byte[] s_host;

    /** Host address. */
    private byte[] m_host;

    /** Domain portion. */
    private ASCIIString m_domain;

    /** Index in the sequence. */
    private int m_index;

    /** A UID for this UUID. */
    private UID m_uid;
    
    
    static {
        // Load the host address.
        try {
            // Raw address bytes: 4 for IPv4, 16 for IPv6. The fallback is 5 bytes, so the host
            // field has no fixed length.
            s_host = InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException e) {
            s_host = "local".getBytes();
        }
    }

    /** Constructs a new UUID for the specified domain and index.
     *
     *  @param domain the domain.
     *  @param index the index.
     */
    public UUID(ASCIIString domain, int index) {
        if (index < 0) throw new IllegalArgumentException();
        m_host = s_host;
        m_domain = domain;
        m_index = index;
        m_uid = new UID();
    }
    
    /** Constructs a UUID reader for the specified string representation.
     *
     *  @param s the string representation.
     *  @exception ParseException thrown if the UUID is malformed.
     */
    public UUID(ASCIIString s) throws ParseException {
        // Extract the host.
        int fdot = s.indexOf('.');
        int sdot = s.indexOf('.', fdot + 1);
        int ats = s.indexOf('@', sdot + 1);
        // Expected form: host hex, '.', 28 hex digits for the 14-byte UID, '.', 8 hex digits for
        // the index, '@', domain. sdot - fdot == 29 fixes the middle field, and an odd host length
        // is rejected because hex comes in pairs. With an IPv4 host, fdot is 8 and sdot is 37.
        if (fdot == -1 || sdot == -1 || ats == -1 ||
            (fdot & 1) == 1 || sdot - fdot != 29 ||
            !isHex(s, 0, fdot) || !isHex(s, fdot + 1, 28) || !isHex(s, sdot + 1, 8))
            throw new ParseException("invalid UID string", 0);
        
        m_host = new byte[fdot / 2];
        parseHex(s, 0, fdot, m_host, 0);
        
        // Decode the UID.
        try {
            // 14 bytes of UID followed by the 4-byte index, in the order format writes them.
            byte[] result = new byte[18];
            parseHex(s, fdot + 1, 28, result, 0);
            parseHex(s, sdot + 1, 8, result, 14);
            InputStream istream = new ByteArrayInputStream(result);
            DataInputStream dstream = new DataInputStream(istream);
            m_uid = UID.read(dstream);
            m_index = dstream.readInt();
        } catch (IOException e) {
            // Reading 18 filled bytes from memory cannot reach end of stream here; the checked
            // exception is only wrapped.
            throw new RuntimeException(e);
        }
        // The domain is everything after the first '@' that follows the second dot.
        m_domain = s.substring(ats + 1);
    }

    /** Parses the specified hex string segment in the provided buffer,
     *  storing the binary representation in the provided output buffer.
     */
    private void parseHex(ASCIIString s, int off, int len, byte[] out, int ooff) {
        // Each pair of hex digits becomes one byte, so len must be even; "3f" gives 0x3f.
        for (int i = 0, j = 0; i < len; i += 2, j++) {
            char fc = (char) s.charAt(off + i);
            char sc = (char) s.charAt(off + i + 1);
            out[ooff + j] = (byte) ((Character.digit(fc, 16) << 4)
                                    + Character.digit(sc, 16));
        }
    }

    /** Returns true if every character of the segment is a hex digit. */
    private static boolean isHex(ASCIIString s, int off, int len) {
        for (int i = 0; i < len; i++) {
            if (Character.digit((char) s.charAt(off + i), 16) < 0) return false;
        }
        return true;
    }

    /** Returns the string format of this UUID. */
    public ASCIIString format() {
        // Serialize the UID.
        byte[] result;
        try {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream(18);
            DataOutputStream dstream = new DataOutputStream(ostream);
            m_uid.write(dstream);
            dstream.writeInt(m_index);
            result = ostream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Format the output.
        int len = (m_host.length + 14 + 4) * 2 + 3 + m_domain.length();
        ASCIIString out = new ASCIIString(len);
        formatHex(out, m_host, 0, m_host.length);
        out.append('.');
        formatHex(out, result, 0, 14);
        out.append('.');
        formatHex(out, result, 14, 4);
        out.append('@').append(m_domain);
        return out;
    }

    /** Formats the specified clump of bytes as hex to a string buffer. */
    private void formatHex(ASCIIString out, byte[] in, int off, int len) {
        for (int i = 0; i < len; i += 1) {
            // Maps a signed byte to 0..255; -1 becomes 255 and prints as "ff".
            int b = (in[off + i] + 256) & 0xff;
            out.append(digits[b >>> 4]);
            out.append(digits[b & 0x0f]);
        }
    }

    public String toString() { return format().toString(); }
    public ASCIIString getDomain() { return m_domain; }
    public int getIndex() { return m_index; }

    public boolean equals(Object o) {
        if (!(o instanceof UUID)) return false;
        UUID other = (UUID) o;
        return Arrays.equals(m_host, other.m_host) &&
            m_domain.equals(other.m_domain) &&
            m_index == other.m_index && m_uid.equals(other.m_uid);
    }

    /**
     * Uses a subset of the fields compared in equals, so equal UUIDs always hash alike.
     */
    public int hashCode() { return m_uid.hashCode() + m_index; }

    /** Hex digit characters from 0 to 9 and a to f. */
    private static final int[] digits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
    };
}
