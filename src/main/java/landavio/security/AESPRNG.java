package landavio.security;

import java.security.SecureRandom;
import java.util.Random;

/**
 * <i>AESPRNG</i> is a Pseudo-Random Number Generator (PRNG) that generates bytes by
 * repeatedly enciphering its internal state with the AES cipher under a key derived
 * from the seed.  Unless otherwise stated, methods in this class are <b>thread-safe</b>.
 *
 * @see AES
 */
public class AESPRNG extends Random
{
   private static final String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/AESPRNG.java#2 $";
   
   /**
    * These fields have no initializers on purpose: the superclass constructor calls setSeed first,
    * and an initializer would run afterwards and wipe the seeded values.
    */
   private byte[] m_key;
   private byte[] m_state;
   
   private int m_remainder;
   
   /**
    * Construct a new AESPRNG using the supplied seed.  The seed is
    * expanded to a full 256 bit AES key without regard to any entropy
    * the seed may represent.  It is advisable for the seed
    * to <i>not</i> be longer than a 256 bit AES key.
    *
    * @param seed the seed to use when initializing this generator.
    */
   public AESPRNG(byte[] seed)
   {
      // Drop the key seeded by the superclass constructor, so the same seed gives the same key.
      m_key = null;
      this.setSeed(seed);
   }
   
   /**
    * Construct a new AESPRNG using a seed taken from a
    * {@link SecureRandom} source.
    */
   public AESPRNG()
   {
      byte[] seed = new byte[32];
      new SecureRandom().nextBytes(seed);
      this.setSeed(seed);
   }

   /**
    * Implementation of java.util.Random setSeed, which supplies
    * a byte array instead of a long. The seed is expanded
    * into a full 256 bit AES key without regard to any entropy
    * the seed may represent. 
    *
    * @param seed the seed used to initialize this generator.
    */
   public synchronized void setSeed(byte[] seed)
   {
      // Random's constructor calls setSeed before the fields are initialized.
      if (m_key == null)
      {
         m_key = new byte[32];
         m_state = new byte[32];
         m_remainder = 0;
      }
      
      synchronized(this)
      {
         byte[] buffer = new byte[32];
         
         int offset = 0;
         int left = seed.length;
         while (offset < left)
         {
            int size = left - offset;
            if (size > buffer.length)
            {
               size = buffer.length;
            }
            
            System.arraycopy(seed, offset, buffer, 0, size);
            offset += size;
            while (size < buffer.length)
            {
               buffer[size++] = 0;
            }
            
            // Each 32-byte chunk, zero-padded, is enciphered under the previous key, so reseeding
            // mixes into the existing key rather than replacing it. An empty seed leaves the key
            // unchanged.
            m_key = AES.ecb(0, buffer, m_key, 256);
         }
         
         // Prime the state to use the key.
         //
         m_state = AES.ecb(0, m_state, m_key, 256);
         // Only the first 16 of the 32 state bytes are ever handed out, starting at index 16 -
         // m_remainder.
         m_remainder = 16;
      }
   }

   /**
    * Implementation of java.util.Random setSeed, which supplies
    * a long value. The seed is expanded into a full 256 bit AES key
    * without regard to any entropy the seed may represent. 
    *
    * @param seed the seed used to initialize this generator.
    */
   public void setSeed(long seed)
   {
      // The long is stored big-endian, so 0x0102030405060708 becomes bytes 1 through 8.
      byte[] buf = new byte[8];
      buf[7] = (byte) (seed & 0xff);
      buf[6] = (byte) ((seed >>= 8) & 0xff);
      buf[5] = (byte) ((seed >>= 8) & 0xff);
      buf[4] = (byte) ((seed >>= 8) & 0xff);
      buf[3] = (byte) ((seed >>= 8) & 0xff);
      buf[2] = (byte) ((seed >>= 8) & 0xff);
      buf[1] = (byte) ((seed >>= 8) & 0xff);
      buf[0] = (byte) ((seed >>= 8) & 0xff);
      // Unlike the byte array version, this replaces the key, as Random.setSeed does.
      synchronized(this)
      {
         m_key = null;
         setSeed(buf);
      }
   }

   /**
    * Implementation of java.util.Random nextBytes. 
    *
    * @param into the buffer to fill.
    */
   public void nextBytes(byte[] into)
   {
      synchronized(this)
      {
         int offset = 0;
         int left = into.length;
         while (offset < left)
         {
            int size = left - offset;
            if (size > m_remainder)
            {
               size = m_remainder;
            }
            
            if (size > 0)
            {
               // With m_remainder at 10, copying starts at index 6 of the state.
               System.arraycopy(m_state, 16 - m_remainder, into, offset, size);
               offset += size;
               m_remainder -= size;
               if (m_remainder == 0)
               {
                  // Once all 16 output bytes are used, the state is enciphered again to give the
                  // next block.
                  m_state = AES.ecb(0, m_state, m_key, 256);
                  m_remainder = 16;
               }
            }
         }
      }
   }
   
   /**
    * Override of java.util.Random 'next' function, which
    * returns a pseudo-random value containing the specified
    * number of bits.
    *
    * @param bits the number of bits in the returned value.
    */
   protected int next(int bits)
   {
      byte[] buffer = new byte[4];
      this.nextBytes(buffer);
      // Bytes 1 to 3 are masked to stop sign extension. Byte 0's sign bits shift out of the top.
      int result = (buffer[0] << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff));
      // An unsigned shift keeps the high bits. With bits = 8 the shift is 24, and with bits = 32
      // it is 0.
      return (result >>> ((4 * 8) - bits));
   }
}
