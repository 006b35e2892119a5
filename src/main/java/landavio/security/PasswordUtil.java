package landavio.security;

import java.util.Random;

import landavio.util.Base64;

/**
 * Encrypt passwords for XML configuration files.
 */

public class PasswordUtil
{
  private static Random m_random = new SHA1PRNG();

  /**
   * Encrypt the given password using the given key.
   * @param password The password to encrypt.
   * @param passwordkey The key to encrypt the password under (really
   *                    just a seed that is expanded to a key).
   * @return The Base64-encoded encrypted password.
   */
  
  public static String encryptPassword(
    String password,
    byte [] passwordkey
  ) throws Exception
  {
    Cipher ciph = Cipher.getInstance(m_random);
    String cipherid = ciph.getAlgorithm();
    if (cipherid.equals("AES")) {
      ciph.init(0, getKey(passwordkey, 128));
      return(Base64.encode(ciph.transform(password.getBytes())));
    }
    else {
      ciph.init(0, getKey(passwordkey, 256));
      byte [] encdata = ciph.transform(password.getBytes());
      
      byte [] data = ("ci=\"" + cipherid + "\"").getBytes();
      byte [] totaldata = new byte [data.length + encdata.length];
      System.arraycopy(data, 0, totaldata, 0, data.length);
      System.arraycopy(encdata, 0, totaldata, data.length, encdata.length);
    
      return(Base64.encode(totaldata));
    }
  }

  /**
   * Decrypt a password produced by encryptPassword.
   * @param xml The Base64-encoded encrypted password.
   * @param passwordkey The key the password was encrypted under.
   * @return The decrypted password.
   */

  public static String
  decryptPassword(
    String xml,
    byte [] passwordkey
  )
    throws Exception
  {
    byte [] data = Base64.decode(xml);

    if (data[0] == 'c' && data[1] == 'i' && data[2] == '=' && data[3] == '\"') {
      int offset = 4;
    
      for (; offset < data.length; offset++) {
        if (data[offset] == '\"') break;
      }
    
      if (offset == data.length || offset == 4) {
        throw new IllegalArgumentException("Invalid password entry");
      }
    
      Cipher ciph = Cipher.getInstance(new String(data, 4, offset - 4), m_random);
      ciph.init(1, getKey(passwordkey, 256));
    
      return(new String(ciph.transform(data, offset + 1, data.length - offset - 1)));
    }
    else {
      Cipher ciph = Cipher.getInstance("AES", m_random);
      ciph.init(1, getKey(passwordkey, 128));
    
      return(new String(ciph.transform(Base64.decode(xml))));
    }
  }

  // EXPAND THE PASSWORD KEY INTO A CIPHER KEY:
  //
  //   seed       = sum of the first four bytes of the password key
  //   iterations = low 16 bits of (seed XOR 0xAAAA5555), mod 1024
  //
  //  A java.util.Random seeded with <seed> fills a keysize/8 byte buffer
  //  <iterations> times; the last fill is used as the key.
  
  private static byte [] getKey(
    byte [] passwordkey, 
    int keysize
  )
    throws Exception
  {
    byte [] retval = null;
    int seed = ((((int) passwordkey[0]))) + 
      ((((int) passwordkey[1]))) + 
      ((((int) passwordkey[2]))) + 
      ((((int) passwordkey[3])));
    java.util.Random r = new java.util.Random(seed);
    int iterations = ((seed ^ 0xAAAA5555) & 0xffff) % 1024;
      
    retval = new byte [keysize / 8];
    while (iterations-- > 0) {
      r.nextBytes(retval);
    }
      
    return(retval);
  }
}
