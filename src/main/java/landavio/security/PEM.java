package landavio.security;

import java.nio.ByteBuffer;

import landavio.util.Base64;

/**
 * An RFC 1421 PEM encoding/decoding utility class.
 */
public class PEM 
{
  /**
   * Test whether PEM-encoded data is present.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return true if the PEM-encoded data is present, false if not found.
   */

  public static boolean
  contains(
    String tag,
    String data
  ){
    tag = tag.toUpperCase();
    String begintoken = "-----BEGIN " + tag + "-----";
    String endtoken = "-----END " + tag + "-----";
    
    int database64 = data.indexOf(begintoken);
    if (database64 != -1) {
      int endbase64 = data.indexOf(endtoken, database64);
      if (endbase64 != -1) {
        return(true);
      }
    }

    return(false);
  }

  /**
   * Test whether PEM-encoded data is present.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return true if the PEM-encoded data is present, false if not found.
   */

  public static boolean
  contains(
    String tag,
    byte [] data
  ){
    return(contains(tag, new String(data)));
  }

  /**
   * Test whether PEM-encoded data is present.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return true if the PEM-encoded data is present, false if not found.
   */

  public static boolean
  contains(
    String tag,
    ByteBuffer data
  ){
    byte [] b = new byte [data.limit() - data.position()];
    data.get(b);
    return(contains(tag, new String(b)));
  }
  
  /**
   * Decode PEM-encoded data.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return The unencoded data.
   * @throws IllegalArgumentException if the data is not formated correctly.
   */

  public static byte [] 
  decode(
    String tag,
    String data
  )
    throws IllegalArgumentException
  {
    tag = tag.toUpperCase();
    String begintoken = "-----BEGIN " + tag + "-----";
    String endtoken = "-----END " + tag + "-----";
    
    int database64 = data.indexOf(begintoken);
    if (database64 != -1) {
      int endbase64 = data.indexOf(endtoken, database64);
      if (endbase64 != -1) {
        return(Base64.decode(data.substring(database64 + begintoken.length(), endbase64).trim()));
      }
    }

    throw new IllegalArgumentException("Unable to locate PEM banners");    
  }

  /**
   * Decode PEM-encoded data.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return The unencoded data.
   * @throws IllegalArgumentException if the data is not formated correctly.
   */

  public static byte [] 
  decode(
    String tag,
    byte [] data
  )
    throws IllegalArgumentException
  {
    return(decode(tag, new String(data)));
  }

  /**
   * Decode PEM-encoded data.
   * @param tag The identifying tag for the data - appears between
   *            the -----BEGIN and -----END statements.
   * @param data The PEM-encoded data.
   * @return The unencoded data.
   * @throws IllegalArgumentException if the data is not formated correctly.
   */

  public static byte [] 
  decode(
    String tag,
    ByteBuffer data
  )
  {
    byte [] b = new byte [data.limit() - data.position()];
    data.get(b);
    return(decode(tag, new String(b)));    
  }

  /**
   * Encode data as per RFC 1421
   * @param tag What type of data is this?
   * @param data The raw data.
   * @return The encoded String.
   */

  public static String
  encode(
    String tag,
    byte [] data
  ){
    tag = tag.toUpperCase();

    StringBuffer sb = new StringBuffer();

    sb.append("-----BEGIN ");
    sb.append(tag);
    sb.append("-----\n");

    sb.append(Base64.encode(data, 0));

    sb.append("-----END ");
    sb.append(tag);
    sb.append("-----\n");

    return(sb.toString());
    
  }
}
