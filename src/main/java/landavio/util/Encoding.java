package landavio.util;

/**
 * Encodes byte data to strings and back.
 *
 */

public interface Encoding {
   /**
    * encode an array of bytes to a string
    *
    * @param data
    *            bytes to encode
    * @param alternateLineEnding
    *            whether to use alternate line endings.
    * @return the string encoded data
    */
   public String encodeBuffer(byte[] data, boolean alternateLineEnding);

   /**
    * decode a string to a byte array.
    *
    * @param encoded
    *            string to decode
    * @return the decoded byte array
    */
   public byte[] decodeBuffer(String encoded);
}
