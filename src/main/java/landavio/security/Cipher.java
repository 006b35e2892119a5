package landavio.security;

import java.nio.ByteBuffer;
import java.util.Random;

/**
   Cipher provides a common interface for all Cipher algorithms.

   @see landavio.security.AES
   @see landavio.security.TDEA
*/
public abstract class Cipher
{
  protected final static String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/Cipher.java#7 $";
  
  // static public members /////////////////////////////////////////////////////////////

  public static final int ENCRYPT = 0;
  public static final int DECRYPT = 1;
  
  // public methods ////////////////////////////////////////////////////////////////////
  
  /**
     Bind our class to a specific mode and key.
     
     @param mode The mode.
     @param key The key.
  */
  public abstract void init (int mode, byte[] key);
  
  /**
     Transform data.
     
     @param data The data to transform.
     @param offset The start location.
     @param length The number of bytes.
     @return The transformed data.
  */
  public abstract byte[] transform (byte[] data, int offset, int length);
  
  /**
     Transform data.
     
     @param data The data to transform.
     @return The transformed data.
  */
  public byte[] transform (byte[] data)
  {
    return transform(data, 0, 0);
  }
  
  /**
     Transform data.
     
     @param in The data to transform.
     @param offset The start location.
     @param out The target buffer for the transformed data.
     @return The number of bytes written to the target buffer.
  */
  public abstract int transform (ByteBuffer in, int offset, ByteBuffer out);
  
  /**
     Transform data.
     
     @param in The data to transform.
     @param out The target buffer for the transformed data.
     @return The number of bytes written to the target buffer.
  */
  public int transform (ByteBuffer in, ByteBuffer out)
  {
    in.rewind();
    return transform(in, 0, out);
  }

  /**
     What mode are we in?
     
     @return ENCRYPT or DECRYPT
  */
  public abstract int getMode ();
  
  /**
     What is the block size of the underlying algorithm?
     
     @return The block size.
  */
  public abstract int getBlockSize ();
  
  /**
     Given an input size, what is size of the transformed data?
     Encryption allows for up to two extra blocks, decryption
     removes at least one block.
     
     @param size The input size.
     @return The output size.
  */
  public int getTransformedSize (int size)
  {
    int blockSize = getBlockSize();
    if (getMode() == ENCRYPT) return ((size / blockSize) + 2) * blockSize;
    else return ((size / blockSize) - 1) * blockSize;
  }
  
  /**
     What Cipher algorithm are we using?
     
     @return The algorithm.
  */
  public abstract String getAlgorithm ();
  
  /**
     Get a Cipher implementation instance.
     
     @param algorithm One of "AES", "AES-128", "AES-192", "AES-256", "TDEA", "3DES" or "RC2-" followed by the effective key size.
     @param rng The random number generator for the cipher.
     @return The instance.
     @exception IllegalArgumentException Unknown cipher.
     @see landavio.security.AES
     @see landavio.security.TDEA
  */
  public static Cipher getInstance (String algorithm, Random rng)
  {
    if (algorithm.equalsIgnoreCase("AES") || algorithm.equalsIgnoreCase("AES-128")) {
      return new AES(128, 128, rng);
    }
    else if (algorithm.equalsIgnoreCase("TDEA") || algorithm.equalsIgnoreCase("3DES")) {
      return new TDEA(rng);
    }
    else if (algorithm.equalsIgnoreCase("AES-192")) {
      return new AES(192, 128, rng);
    }
    else if (algorithm.equalsIgnoreCase("AES-256")) {
      return new AES(256, 128, rng);
    }
    else if (algorithm.startsWith("RC2-")) {
      int effectiveKeySize = Integer.parseInt(algorithm.substring(4));
      return new RC2(effectiveKeySize, rng);
    }
    throw new IllegalArgumentException();
  }
  
  /**
     Get a Cipher implementation instance using the default algorithm.
     
     @param rng The random number generator for the cipher.
     @return The instance.
  */
  public static Cipher getInstance (Random rng)
  {
    if (m_defaultAlgorithm.equalsIgnoreCase("AES")) return new AES(128, 128, rng);
    else return new TDEA(rng);
  }
  
  private static String m_defaultAlgorithm = "AES";
  
  /**
     Set the default algorithm.
     
     @param algorithm One of "AES", "TDEA", "3DES"
  */
  public static void setDefaultAlgorithm (String algorithm)
  {
    if (algorithm.equalsIgnoreCase("AES")) m_defaultAlgorithm = "AES";
    else if (algorithm.equalsIgnoreCase("TDEA") || algorithm.equalsIgnoreCase("3DES")) m_defaultAlgorithm = "TDEA";
    else throw new IllegalArgumentException();
  }
}
