/*
 * Static helpers over ASCII bytes. They convert between byte arrays and Strings under the ASCII
 * charset, map case, and classify bytes by numeric value. Every range check goes through the
 * inclusive test in between. The conversion methods catch any exception from the charset call and
 * either return null or fall back to the platform charset.
 */
package landavio.io;

/**
* Helpers for converting and classifying ASCII bytes.
*/
public class ASCIIHelper implements ASCII {
	public static String bytesToString(byte[] bytes, int start, int len) {
		try {
			// Any exception, including an out-of-range start or len, yields null instead of
			// propagating.
			return(new String(bytes, start, len, ENCODING));
		} catch(Exception ex) {}
		return(null);
	}

	public static String bytesToString(byte[] bytes) {
		return bytesToString(bytes, 0, bytes.length);
	}
	
	public static boolean isASCIISupported() {
		try {
			byte[] bytes = new byte[2];
			bytes[0] = 0x48;
			bytes[1] = 0x49;
			// Decoding two sample bytes throws only when the charset name is unsupported, so the
			// result reports charset support.
			new String(bytes, ENCODING);
			return(true);
		} catch(Exception ex) {}
		return(false);
	}

	public static byte[] getASCIIBytes(String theStr) {
		try {
			return(theStr.getBytes(ENCODING));
		} catch(Exception ex) {}
		// The fallback uses the platform default charset.
		return(theStr.getBytes());
	}

	public static final byte toUpper(byte b) {
		// Lowercase letters drop by UPPER_LOWER_DIF, so 'a' 97 - 32 = 65 'A'. Uppercase letters
		// and non-letters are returned unchanged.
		return isAlpha(b) ? isUpper(b) ? b : (byte) (b - UPPER_LOWER_DIF) : b;
	}

	public static final byte toLower(byte b) {
		return isAlpha(b) ? isLower(b) ? b : (byte) (b + UPPER_LOWER_DIF) : b;
	}

	public static final boolean compareNoCase(byte a, byte b) {
		return toLower(a) == toLower(b);
	}

	public static final boolean isAlpha(byte b) {
		return isUpper(b) || isLower(b);
	}

	public static final boolean isUpper(byte b) {
		return between(UPPER_MIN, UPPER_MAX, b);
	}

	public static final boolean isLower(byte b) {
		return between(LOWER_MIN, LOWER_MAX, b);
	}

	public static final boolean isChar(byte b) {
		return between(NUL,DEL,b);
	}

	public static final boolean isDigit(byte b) {
		return between(D_0_VAL, D_9_VAL, b);
	}

	public static final boolean isCtl(byte b) {
		// Bytes are signed, so 0x80 to 0xFF are negative and fall outside every range tested here.
		return between(NUL,(byte)31,b) || b == DEL;
	}

	public static final boolean isLWS(byte b) {
		return b == SPC || b == HT;
	}

	protected static final boolean between(byte min, byte max, byte b) {
		// Inclusive at both ends; min - 1 and max + 1 are computed as int, so a max of 127 gives
		// 128 without wrapping.
		return b > (min - 1) && b < (max + 1);
	}
	
	public static void main(String[] args) {
		//test isLower, isAlpha and toLower
		System.out.println("t " + isLower(a_VAL));
		System.out.println("t " + isLower(z_VAL));
		System.out.println("t " + isLower((byte)'m'));
		System.out.println("f " + isLower((byte)' '));
		System.out.println("f " + isLower(D_1_VAL));
		System.out.println("f " + isLower(A_VAL));
		System.out.println("f " + isLower((byte)'M'));
		
		System.out.println("t " + isAlpha(a_VAL));
		System.out.println("t " + isAlpha(z_VAL));
		System.out.println("t " + isAlpha(A_VAL));
		System.out.println("t " + isAlpha(Z_VAL));
		System.out.println("t " + isAlpha((byte)'m'));
		System.out.println("t " + isAlpha((byte)'M'));
		System.out.println("f " + isAlpha(D_1_VAL));
		System.out.println("f " + isAlpha(SQR_CLOSE_BRACKET_SYM));
		System.out.println("f " + isAlpha(SPC));
		
		System.out.println("A toLower: " + (char)toLower(A_VAL));
		System.out.println("Z toLower: " + (char)toLower(Z_VAL));
		
		System.out.println("a toLower: " + (char)toLower(a_VAL));
		System.out.println("z toLower: " + (char)toLower(z_VAL));
		System.out.println("  toLower: " + (char)toLower(SPC));
		System.out.println("] toLower: " + (char)toLower(SQR_CLOSE_BRACKET_SYM));
		System.out.println("1 toLower: " + (char)toLower(D_1_VAL));
	}
}
