package landavio.util;

/**
 * The encoding behind Landavio64: Base64 text, in lines, with CRLF line endings when the
 * alternate line ending is asked for.
 *
 */
public class EncodingEnc1 implements Encoding {

   public String encodeBuffer(byte[] data, boolean alternateLineEnding) {
      return Base64.encode(data, 0, alternateLineEnding);
   }

   public byte[] decodeBuffer(String encoded) {
      return Base64.decode(encoded);
   }
}
