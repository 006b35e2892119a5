package landavio.util;

/**
 * Encode items in Landavio64
 *
 */

public class Landavio64
{ 
    /**
     * One encoder instance serves every encode and decode call in the process.
     */
    private static EncodingEnc1 s_body = new EncodingEnc1();
    
    /**
     * Encode the buffer into a String in Landavio64 format
     * 
     * @param buf the buffer to encode
     * 
     * @return a String representation of the buffer, using the Landavio64 encoding technique
     */
    public static String encode(byte[] buf)
    {
        return s_body.encodeBuffer(buf, true);
    }


    /**
     * Decode the given encoded String and return the bytes
     *
     * @param buf the encoded data
     *
     * @return the decoded data
     */
    public static byte[] decode(String buf)
    {
        return s_body.decodeBuffer(buf);
    }
}
