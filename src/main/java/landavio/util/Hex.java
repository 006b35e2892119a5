package landavio.util;

/**
 * Convenience methods for encoding and decoding hex strings.
 */
public class Hex {
    // RCS ID string.
    private static final String m_rcsid = "@(#)$Id: //depot/common/core/main/src/java/landavio/util/Hex.java#1";

    /**
     * Reads in a hex string and returns the byte representation.
     * The hex string is interpreted as a sequence of two-digit
     * hex numbers where the first number of each pair is the
     * high half-byte and the second number is the low half byte.
     *
     * <p>For example, the hex string "02AF" will result in the returned
     * byte array <tt>{0x02,0xAF}</tt>.
     *
     * <p>If the input string has an odd length, the first byte
     * only holds the low half-byte of the first digit.
     *
     * @param s a hex string
     *
     * @exception IllegalArgumentException if the string is not formatted
     * correctly
     */
    public static byte[] decode(final String s)
        throws IllegalArgumentException
    {
        final int l = s.length();
        // An odd length adds one byte; e.g. "ABC" gives 2 bytes, {0x0A, 0xBC}.
        final byte[] buf = new byte[l/2 + (l%2)];
        // Starting at -1 for odd lengths makes the first pass fill only the low half-byte.
        int i = -(l%2);
	for (int j = 0; j < buf.length; j++) {
	    if (i >= 0) {
		buf[j] = (byte)(decodeHexDigit(s.charAt(i)) << 4);
	    }
	    if (++i < l) {
		buf[j] |= (byte)decodeHexDigit(s.charAt(i));
	    }
	    i++;
	}
        return buf;
    }

    /**
     * Encodes a byte array as an upper-case hex string.
     * This is just the opposite of {@link #decode}.
     * @see #decode
     */
    public static String encode(final byte[] bytes) {
        final StringBuffer buf = new StringBuffer(bytes.length * 2);
        int i = 0, l = bytes.length;
	int a,b;
        for (i = 0; i < l; i++) {
            // Masking before the shift drops the sign extension of negative bytes; e.g. (byte)0xAF
            // gives the digits 10 and 15, written "AF".
            a = ((bytes[i] & 0xf0) >> 4);
            buf.append((char)(a > 9 ? a+'A'-10 : a+'0'));
            b = (bytes[i] & 0xf);
            buf.append((char)(b > 9 ? b+'A'-10 : b+'0'));
        }
        return buf.toString();
    }

    /**
     * Returns the integer value of a hexadecimal digit.
     * Specified case does not matter.
     * @exception IllegalArgumentException if you pass a character
     * that is not in the legal hexadecimal digit range (<tt>[0-9A-Fa-f]</tt>)
     */
    private static int decodeHexDigit(char c)
        throws IllegalArgumentException
    {
	if (c >= '0' && c <= '9') {
	    return (c - '0');
	}
        if (c >= 'A' && c <= 'F') {
	    return (c - 'A' + 10);
	}
        if (c >= 'a' && c <= 'f') {
	    return (c - 'a' + 10);
	}
        // Any character outside [0-9A-Fa-f] stops decoding with this exception.
        throw new IllegalArgumentException(
						   "Invalid hex digit: "+c);
    }
}
