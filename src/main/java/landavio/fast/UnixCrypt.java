package landavio.fast;

/**
 * The classic DES-based Unix crypt(3) password hash, used for the
 * "Unix Crypt" password scheme. The work is done by Apache Commons Codec.
 */
public class UnixCrypt {

  /**
   * Hash a password as crypt(3) does.
   * @param salt The salt; its first two characters are used.
   * @param original The password.
   * @return The 13-character hash, beginning with the salt.
   */
  public static String crypt(String salt, String original) {
    return org.apache.commons.codec.digest.UnixCrypt.crypt(original, salt);
  }
}
