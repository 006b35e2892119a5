package landavio.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import landavio.io.ASCII;

/**
 * Base64 Encoder/Decoder
 */

public class Base64 implements ASCII {

    /**
     * The final '=' sits at index 64 (0x40), so the decoders receive padding as the value 64
     * rather than skipping it. The encoders only index 0 to 63.
     */
    private static final String b64chars =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    /**
     * Byte form of the alphabet, indexed the same way as b64chars, used by the byte-array and
     * ASCIIString encoders.
     */
    private static final byte[] BASE64_BYTES = b64chars.getBytes();
    private static final byte EQUALS_BYTE = (byte)'=';

    /**
     * Is b a base64 character?
     *
     * @param b the byte to test
     * @return is this a valid base64 character?
     */
    public static final boolean isBase64Char(byte b) {
        return ((b >= (byte)'A' && b <= (byte)'Z') || 
                (b >= (byte)'a' && b <= (byte)'z') ||
                (b >= (byte)'0' && b <= (byte)'9') ||
                b == (byte)'+' || b == (byte)'/' || b == (byte)'=');
    }

    /**
     * Is c a base64 character?
     *
     * @param c the character to test
     * @return is this a valid base64 character?
     */
    public static final boolean isBase64Char(char c) {
        // A char above 0xFF is never base64; otherwise its low 8 bits are tested.
        return c <= 0xFF && isBase64Char((byte)c);
    }

    /**
     * Return the next value (one 6-bit chunk stored in a 32-bit int).
     * Whitespace and illegal characters are silently skipped.
     *
     * @param s the string from which to retrieve a nibble value
     * @return a 6-bit value (0-63) if one was found, or -1 if
     * none was found.
     */
    private static int getNibble(CharacterIterator s) {
        int result = -1;

        // next() is called before anything is read, so the character at the iterator's current
        // position is never examined. Callers position it one before the first input character.
        for (char c = s.next();
             c != CharacterIterator.DONE;
             c = s.next())
        if ((result = b64chars.indexOf(c)) >= 0)
            break;

        return result;
    }

    /**
     * Decode a base64-encoded string to its binary value
     * 
     * @param s base64-encoded string
     * @return the decoded byte array
     */
    public static byte[] decode(String s) {
        // Upper bound: each 4 nibbles yield at most 3 bytes, and nibbles cannot outnumber
        // characters. For "QUJD" (4 chars) this is 3.
        byte[] buf = new byte[s.length()*3/4];
        int l = 0;
        CharacterIterator str =
          new StringCharacterIterator(" "+s); // getNibble() starts with next(), so skip a leading space

        // Places the iterator on the leading space, so the first next() returns the first real
        // character.
        str.first();
        int a,b,c,d;
        // Short-circuit: if input ends mid-group, the later nibbles are not read and the partial
        // group's bits are dropped. For example, "QUJ" decodes to an empty array.
        while ((a = getNibble(str)) >= 0 &&
               (b = getNibble(str)) >= 0 &&
               (c = getNibble(str)) >= 0 &&
               (d = getNibble(str)) >= 0) {
            // i counts output bytes completed by this group, and a alone completes none. So "QQ=="
            // yields 1 byte and "QUJD" yields 3.
            int i=0;
            if (a != 0x40) {
                buf[l] = (byte)(a << 2);
            }
            if (b != 0x40) {
                // b is below 64, so masking with 0xf0 and shifting by 4 keeps its top two bits as
                // the low bits of the first byte.
                buf[l] |= (byte)((b & 0xf0) >> 4);
                buf[l+1] = (byte)((b & 0x0f) << 4);
                i++;
            }
            if (c != 0x40) {
                buf[l+1] |= (byte)((c & 0xfc) >> 2);
                buf[l+2] = (byte)((c & 0x03) << 6);
                i++;
            }
            if (d != 0x40) {
             buf[l+2] |= (byte)d;
                i++;
            }
        
            l += i;
            // Padding in the fourth slot ends decoding, and anything after it is ignored.
            if (d == 0x40) break; // End-of-padding: drop out
        }

        // Trims the result to the bytes actually produced.
        byte[] result = new byte[l];
        System.arraycopy(buf,0,result,0,l);

        return result;
    }

    /**
     * performance improvement for getNibble(), basically
     * translate chars into bytes outside of this function
     * then just use a lookup table to look 'em up... :-)
     * see below...
     */

    private static final ASCIIString s_b64chars =
      new ASCIIString(Base64.b64chars);
    /**
     * Indexed by byte value 0-255. Each entry holds the alphabet index, or -1 for bytes outside
     * it; '=' maps to 64.
     */
    private static byte[] s_mapping = new byte[256];
    static {
        for (int i=0; i<s_mapping.length; i++) 
            s_mapping[i] = (byte) -1;

        // Runs after the -1 fill so alphabet bytes override the default.
        for (int i=0; i<s_b64chars.length(); i++) 
            s_mapping[s_b64chars.charAt(i)] = (byte)i;
    }

    private static int getNibble(IStream s) {
        int result = -1;

        while (s.hasRemaining()) {
            // Masking to 0-255 lets bytes above 0x7F, which arrive negative, index the table
            // instead of throwing.
            result = (int)(s_mapping[s.getNext() & 0xff]);
            if(result >= 0)
                break;
        }
        return result;
    }

    /**
     * Decode a base64-encoded ascii string to its binary value
     * 
     * @param s base64-encoded ascii string
     * @return the decoded byte array
     */
    public static byte[] decode(ASCIIString s) {
        
        return Base64.decode( new ASCIIStringIStream( s ) );
    }

    public static byte[] decode( byte[] bytes, int start, int len ) {
        return Base64.decode( new ArrayIStream( bytes, start, len ) );
    }

    public static byte[] decode( byte[] bytes ) {
        return Base64.decode( new ArrayIStream( bytes, 0, bytes.length ) );
    }

    /**
     * Decode a base64-encoded stream to its binary value
     * 
     * @param s input stream (base64-encoded)
     * @return the decoded byte array
     */
    private static byte[] decode(IStream s) {
        // Same bound as decode(String). length() counts skipped whitespace too, so the buffer can
        // be larger than needed.
        byte[] buf = new byte[s.length()*3/4];
        int l = 0;
        int a,b,c,d;
        // Same group logic as decode(String): a trailing partial group is discarded, and '=' in
        // the fourth slot stops decoding.
        while ((a = getNibble(s)) >= 0 &&
               (b = getNibble(s)) >= 0 &&
               (c = getNibble(s)) >= 0 &&
               (d = getNibble(s)) >= 0) {
            int i=0;
            if (a != 0x40) {
                buf[l] = (byte)(a << 2);
            }
            if (b != 0x40) {
                buf[l] |= (byte)((b & 0xf0) >> 4);
                buf[l+1] = (byte)((b & 0x0f) << 4);
                i++;
            }
            if (c != 0x40) {
                buf[l+1] |= (byte)((c & 0xfc) >> 2);
                buf[l+2] = (byte)((c & 0x03) << 6);
                i++;
            }
            if (d != 0x40) {
             buf[l+2] |= (byte)d;
                i++;
            }
        
            l += i;
            if (d == 0x40) break; // End-of-padding: drop out
        }

        byte[] result = new byte[l];
        System.arraycopy(buf,0,result,0,l);

        return result;
    }

    /**
     * Allocates exactly maxEncodedLength bytes; for example, 5 source bytes give 8.
     */
    public static byte[] encodeBA( byte[] source ) {
        return encodeBA( source, 0, source.length, new byte[maxEncodedLength( source.length )], 0 );
    }
    
    public static byte[] encodeBA( byte[] source, int sourceStart, int sourceLen ) {
        return encodeBA( source, sourceStart, sourceLen, new byte[maxEncodedLength( sourceLen )], 0 );
    }
    
    public static byte[] encodeBA( byte[] source, byte[] dest ) {
        return encodeBA( source, 0, source.length, dest, 0 );
    }
    
    public static byte[] encodeBA( byte[] source, byte[] dest, int destStart ) {
        return encodeBA( source, 0, source.length, dest, destStart );
    }
    
    /**
     * dest must hold maxEncodedLength(sourceLen) bytes from destStart. The array itself is
     * returned, not a trimmed copy, and nothing is written when sourceLen is 0.
     */
    public static byte[] encodeBA( byte[] source, int sourceStart, int sourceLen, byte[] dest, int destStart ) {
        int sourceIndex = sourceStart;
        int sourceRemaining = sourceLen;
        int destIndex = destStart;
        while (sourceRemaining > 0) {
            if (sourceRemaining > 2) {
                // Bytes widen to int with sign extension. The 0x3f, 0x30, 0x0f, 0x3c and 0x03
                // masks drop the copied sign bits; for example, byte 0xFF still gives index 63.
                dest[destIndex++] = BASE64_BYTES[(source[sourceIndex] >>> 2) & 0x3f];
                dest[destIndex++] = BASE64_BYTES[((source[sourceIndex] << 4) & 0x30) + ((source[sourceIndex+1] >>> 4) & 0x0f)];
                dest[destIndex++] = BASE64_BYTES[((source[sourceIndex+1] << 2) & 0x3c) + ((source[sourceIndex+2] >>> 6) & 0x03)];
                dest[destIndex++] = BASE64_BYTES[source[sourceIndex+2] & 0x3f];
                sourceRemaining -= 3;
                sourceIndex += 3;
            } else if (sourceRemaining == 2) {
                dest[destIndex++] = BASE64_BYTES[(source[sourceIndex] >>> 2) & 0x3f];
                dest[destIndex++] = BASE64_BYTES[((source[sourceIndex] << 4) & 0x30) + ((source[sourceIndex+1] >>> 4) & 0x0f)];
                // Two bytes leave 16 bits. Three symbols carry 18, with the last two bits zero,
                // and one '=' completes the group.
                dest[destIndex++] = BASE64_BYTES[(source[sourceIndex+1] << 2) & 0x3c];
                dest[destIndex++] = EQUALS_BYTE;
                sourceRemaining -= 2;
                sourceIndex += 2;
            } else {
                dest[destIndex++] = BASE64_BYTES[(source[sourceIndex] >>> 2) & 0x3f];
                // One byte gives two symbols, the second with 4 zero low bits, followed by two
                // '='.
                dest[destIndex++] = BASE64_BYTES[(source[sourceIndex] << 4) & 0x30];
                dest[destIndex++] = EQUALS_BYTE;
                dest[destIndex++] = EQUALS_BYTE;
                sourceRemaining--;
                sourceIndex++;
            }
        }
        
        return dest;
    }
    
    /**
     * Convert a byte array to base64-encoded string
     * 
     * @param bytes a byte array
     * @return a base64-encoded ascii string
     */
    public static ASCIIString encodeAS(byte[] bytes) {
        return encodeAS( bytes, new ASCIIString( maxEncodedLength( bytes.length ) ) );
    }
    
    /**
     * Appends to ret, and the returned object is ret itself.
     */
    public static ASCIIString encodeAS(byte[] bytes, ASCIIString ret) {
        int i = 0;
        int l = bytes.length;
        while (l > 0) {
            if (l > 2) {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4)]));
                ret.append((BASE64_BYTES[((bytes[i+1] & 0x0f) << 2) |
                    ((bytes[i+2] & 0xc0) >> 6)]));
                ret.append((BASE64_BYTES[(bytes[i+2] & 0x3f)]));
                i += 3;
                l -= 3;
            }
            else if (l == 2) {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4)]));
                ret.append((BASE64_BYTES[((bytes[i+1] & 0x0f) << 2)]));
                ret.append((int)'=');
                i += 2;
                l -= 2;
            }
            else {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4)]));
                ret.append((int)'=');
                ret.append((int)'=');
                i++;
                l--;
            }
        }
        return ret;
    }

    /**
     * Convert a byte array to base64-encoded string
     * 
     * @param bytes a byte array
     * @return a base64-encoded ascii string
     */
    public static String encode(byte[] bytes) {
        // (n*4)/3+3 is never below the encoded length ceil(n/3)*4; for example, 4 bytes give 8
        // both ways.
        StringBuffer buf = new StringBuffer((bytes.length*4)/3 + 3);
        int i = 0;
        int l = bytes.length;
        while (l > 0) {
            if (l > 2) {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4))));
                buf.append((b64chars.charAt(((bytes[i+1] & 0x0f) << 2) |
                    ((bytes[i+2] & 0xc0) >> 6))));
                buf.append((b64chars.charAt((bytes[i+2] & 0x3f))));
                i += 3;
                l -= 3;
            }
            else if (l == 2) {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4))));
                buf.append((b64chars.charAt(((bytes[i+1] & 0x0f) << 2))));
                buf.append("=");
                i += 2;
                l -= 2;
            }
            else {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4))));
                buf.append("=");
                buf.append("=");
                i++;
                l--;
            }
        }
        return buf.toString();
    }

    /**
     * Convert a byte array to base64-encoded string
     * 
     * @param bytes a byte array
     * @param l level to indent a multi-line literal
     * @return a base64-encoded ascii string
     */
    public static String encode(byte[] bytes, int l) {
        return encode(bytes, l, false);
    }

    /**
     * Convert a byte array to base64-encoded string
     * 
     * @param bytes a byte array
     * @param l level to indent a multi-line literal
     * @param bCRLF whether to use CRLFs instead of plain LFs
     * @return a base64-encoded ascii string
     */
    public static String encode(byte[] bytes, int l, boolean bCRLF) {
        StringBuffer buf = new StringBuffer((bytes.length*4)/3 + 3);
        String indent = "";
        // Computed before the loop below counts l down to zero, after which l is reused as the
        // remaining byte count. With l = 0 this is 66, and a break happens only once cr exceeds
        // it, so each full line holds 68 characters.
        int maxLineSz = 70 - (2*l + 4);
        while(l > 0) {
            indent = indent + "  ";
            l--;
        }
        // The indent is two spaces per level and also starts the first line.
        buf.append(indent);
        int i = 0;
        int cr = 0;
        l = bytes.length;
        while (l > 0) {
            if (l > 2) {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4))));
                buf.append((b64chars.charAt(((bytes[i+1] & 0x0f) << 2) |
                    ((bytes[i+2] & 0xc0) >> 6))));
                buf.append((b64chars.charAt((bytes[i+2] & 0x3f))));
                i += 3;
                l -= 3;
            }
            else if (l == 2) {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4))));
                buf.append((b64chars.charAt(((bytes[i+1] & 0x0f) << 2))));
                buf.append("=");
                i += 2;
                l -= 2;
            }
            else {
                buf.append((b64chars.charAt((bytes[i] & 0xfc) >> 2)));
                buf.append((b64chars.charAt(((bytes[i] & 0x03) << 4))));
                buf.append("=");
                buf.append("=");
                i++;
                l--;
            }
            cr += 4;
            // cr counts characters on the current line and is always a multiple of 4.
            if(cr > maxLineSz) {
                if(bCRLF)
                    buf.append("\r\n");
                else
                    buf.append("\n");
                buf.append(indent);
                cr = 0;
            }
        }
        // A final newline is added only if the last line has content, so empty input gives just
        // the indent.
        if(cr > 0) {
            if(bCRLF)
                buf.append("\r\n");
            else
                buf.append("\n");
        }
            
        return buf.toString();
    }
    
    /**
     * returns the maximum possible length of decoded data
     * given specified base64 data length
     */
    public static int maxDecodedLength(int encodedLength) {
        // Example: 8 characters give 6. Whitespace and padding are counted, so this is an upper
        // bound only.
        return (encodedLength*3)/4;
    }


    /**
     * returns the maximum possible length of encoded data,
     * given specified unencoded data length.
     */
    public static int maxEncodedLength(int decodedLength) {
        // Computes ceil(n/3)*4: 1, 2 or 3 bytes give 4, 4 bytes give 8, and 0 gives 0.
        int ret = decodedLength / 3;
        if ((decodedLength % 3) != 0) ret++;
        return ret * 4;
    }
    
    /**
     * returns an upper bound for the length of encoded data,
     * given specified unencoded data length and formatting options.
     */
    public static int maxEncodedLength(int decodedLength, int indentLevel, boolean bCRLF) {
        int maxLineSz = 70 - (2*indentLevel + 4);
        int lineCount = maxEncodedLength(decodedLength);
        // Example: indentLevel 1 makes maxLineSz 64. Then 100 bytes encode to 136 characters, lf
        // is 3, and the result is (136+2+1)*3 = 417, well above the 144 actually written.
        int lf = lineCount/maxLineSz + 1;
        return (lineCount + (indentLevel * 2) + (bCRLF ? 2 : 1)) * lf;
    }

    public static ASCIIString encodeAS(byte[] bytes, int indentLevel) {
        return encodeAS(bytes, indentLevel, false, new ASCIIString( maxEncodedLength( bytes.length, indentLevel, false ) ));
    }
    
    public static ASCIIString encodeAS(byte[] bytes, int indentLevel, ASCIIString ret) {
        return encodeAS(bytes, indentLevel, false, ret);
    }
    
    public static ASCIIString encodeAS(byte[] bytes, int indentLevel, boolean bCRLF) {
        return encodeAS(bytes, indentLevel, bCRLF, new ASCIIString( maxEncodedLength( bytes.length, indentLevel, bCRLF ) ));
    }
    
    public static ASCIIString encodeAS(byte[] bytes, int indentLevel, boolean bCRLF, ASCIIString ret) {
        int maxLineSz = 70 - (2*indentLevel + 4);
        String indent = "";
        int l = indentLevel;
        while(l > 0) {
            indent = indent + "  ";
            l--;
        }
        // These indent bytes are appended at the start and after every line break.
        byte[] pArray = indent.getBytes();
        ret.append(pArray);
        int i = 0;
        int cr = 0;
        l = bytes.length;
        while (l > 0) {
            if (l > 2) {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4)]));
                ret.append((BASE64_BYTES[((bytes[i+1] & 0x0f) << 2) |
                    ((bytes[i+2] & 0xc0) >> 6)]));
                ret.append((BASE64_BYTES[(bytes[i+2] & 0x3f)]));
                i += 3;
                l -= 3;
            }
            else if (l == 2) {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4) |
                ((bytes[i+1] & 0xf0) >> 4)]));
                ret.append((BASE64_BYTES[((bytes[i+1] & 0x0f) << 2)]));
                ret.append((int)'=');
                i += 2;
                l -= 2;
            }
            else {
                ret.append((BASE64_BYTES[(bytes[i] & 0xfc) >> 2]));
                ret.append((BASE64_BYTES[((bytes[i] & 0x03) << 4)]));
                ret.append((int)'=');
                ret.append((int)'=');
                i++;
                l--;
            }
            cr += 4;
            // Same line rule as encode(bytes, l, bCRLF), with '\r' before '\n' only when bCRLF is
            // set.
            if(cr > maxLineSz) {
                if(bCRLF)
                    ret.append((int)'\r');
                ret.append((int)'\n');
                ret.append(pArray);
                cr = 0;
            }
        }
        if(cr > 0) {
            if(bCRLF)
                ret.append((int)'\r');
            ret.append((int)'\n');
        }

        return ret;
    }
    
    /**
     * Simple read-only interface over an array with a pointer.
     */
    private static abstract class IStream {
        /**
         * Each call advances the position by one; callers check hasRemaining() first.
         */
        abstract int getNext();
        /**
         * Full input length, used only to size decode buffers.
         */
        abstract int length();
        abstract boolean hasRemaining();
    }

    /**
     * Read-only version of an ASCIIString.
     */
    private static class ASCIIStringIStream extends IStream {
        private final ASCIIString m_buf;
        private int m_pos;

        ASCIIStringIStream( ASCIIString buf ) {
            super();
            
            m_buf = buf;
            m_pos = 0;
        }

        int getNext() {
            return (int)m_buf.charAt( m_pos++ );
        }

        int length() {
            return m_buf.length();
        }

        boolean hasRemaining() {
            return m_pos < m_buf.length();
        }
    }

    /**
     * Read-only version of an array
     */
    private static class ArrayIStream extends IStream {
        private final byte[] m_bytes;
        private final int m_lastValidByte;
        private final int m_len;
        private int m_pos;

        ArrayIStream( byte[] bytes, int start, int len ) {
            super();
            
            m_bytes = bytes;
            m_pos = start;
            // For len 0 this is start - 1, so hasRemaining() is false at once.
            m_lastValidByte = start + len - 1;
            m_len = len;
        }

        int getNext() {
            // Returns the signed byte; getNibble(IStream) masks it to 0-255.
            return (int)m_bytes[ m_pos++ ];
        }

        int length() {
            return m_len;
        }

        boolean hasRemaining() {
            return m_pos <= m_lastValidByte;
        }
    }
}
