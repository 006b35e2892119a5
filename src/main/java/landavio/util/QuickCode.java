package landavio.util;

/**
 * QuickCode is a simple (inefficient -- but more importantly, not base64)
 * binary-to-textual-representation encoder.  It is useful as a general way of
 * encoding binary data as text.  It generates string of length 2n for input
 * strings of length n.  It is also a balanced code, i.e. that uses each
 * character (A-P) approximately as often as any other character.
 * 
 * Formally, QuickCode is an encoding from an arbitrary binary sequence to a
 * sequence of uppercase ASCII characters chosen from the set {A,B,...,P}.
 * 
 * <p>
 * <strong>Encode (input bits) = (msb nybble) . (lsb nybble)</strong><br>
 * <strong>Decode (msb nybble) . (lsb nybble) = (input bits)</strong>
 * where
 * <b>Encode(binary data)-&gt;String</b>
 * and
 * <b>Decode(String)-&gt;binary data</b>
 * and
 * <b>.</b>
 * represents concatenation and
 * <b>msb nybble</b>
 * and
 * <b>lsb nybble</b>
 * represent the most significant nybble of binary data (i.e. bits 4 -- 7 of
 * each input byte) and the least significant nybble of binary data (i.e. bits
 * 0 -- 3 of each input byte), and
 * where
 * <b>String</b>
 * consists of characters with char value 65 (decimal) or 'A' (character
 * literal) to 80 (decimal) or 'P' (character literal).
 * 
 * QuickCode is not intended to provide cryptographic protection.
 * 
 */

public class QuickCode
{
    
    /**
     * Encode a buffer to a string of paired characters (A to P).
     */
    public static String encode(byte[] buf)
    {
        return encode(buf, 0, buf.length);
    }
    
    /**
     * Encode a buffer to a string of paired characters (A to P).
     */
    public static String encode(byte[] buf, int offset, int len)
    {
        // Example: byte 0xA7 (-89) gives upper 10 and lower 7, encoded as "KH". The & 0xf discards
        // the sign bits that the arithmetic shift brings in.
        StringBuffer s = new StringBuffer(len * 2);
        for (int i = offset; i < (offset + len); i++) {
            int upper = (buf[i] >> 4) & 0xf;
            int lower = buf[i] & 0xf;
            s.append((char)('A' + upper)).append((char)('A' + lower));
        }
        return s.toString();
    }

    /**
     * Decode a string of paired characters (A to P) to a buffer.
     */
    public static byte[] decode(String s)
        throws IllegalArgumentException
    {
        int l = s.length();
        // An empty string decodes to an empty array.
        if ((l&1) == 1) throw new IllegalArgumentException(
            "input does not have even length"
        );
        byte[] buf = new byte[l/2];
        for (int i = 0, j = 0; i < l;) {
            // Input is expected to contain only A to P; other characters are not checked. Example:
            // "KH" gives c1=10, c2=7, so (10<<4)+7=167, which is stored as the byte -89.
            int c1 = s.charAt(i++)-'A', c2 = s.charAt(i++)-'A';
            buf[j++] = (byte)((c1<<4)+c2);
        }
        return buf;
    }

    
}
