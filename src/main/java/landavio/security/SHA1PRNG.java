package landavio.security;

import java.security.SecureRandom;
import java.util.Random;

/**
 * An implementation of a Java-compliant random number generator
 * that uses the Secure Hash Algorithm (SHA-1), as defined in the FIPS
 * 180 specification, as a pseudo-random function.
 * 
 * The generator allows for continuous seeding and runs a continuous
 * random number generator test on every new output block and state.
 * 
 * Seeding the RNG will cause a new block of random bytes to be
 * generated immediately.
 * 
 * This random number generator is thread-safe.
 */
public class SHA1PRNG extends Random
{
    /**
     * Source code control string.
     */
    private static final String m_rcsid =
        "@(#)$Id: //depot/common/security/main/src/java/landavio/security/SHA1PRNG.java#2 $";
    
    /**
     * The value 1 taken as a byte array for adding to the state.
     */
    private static final byte ONE[] = { (byte) 0x01 };
        
    /**
     * The state of the pseudorandom algorithm.
     */
    private byte m_state[];
    
    /**
     * The random bytes calculated from the state (MUST be of length 160/8).
     */
    private byte m_randomBytes[];
    
    /**
     * The remaining lifetime of the random result set.
     */
    private int m_remainder;

    /**
     * Create a new random number generator seeded by the
     * specified value.
     * 
     * @param seed the seed to be supplied.
     */
    public SHA1PRNG(byte[] seed)
    {
        setSeed(seed);
    }

    /**
     * Create a new random number generator.
     */
    public SHA1PRNG()
    {
        byte seed[] = new byte[20];
        new SecureRandom().nextBytes(seed);
        setSeed(seed);
    }
        
    /**
     * Seeds the random number generator.
     * 
     * @param seed the seed to be supplied.
     */
    public synchronized void setSeed(byte[] seed)
    {        
        if (seed.length > 20) {
            seed = SHA1.hash(seed);
        }
        
        //Synchronize on this for lock safety on initialization.
        synchronized (this) {
            if (m_state == null) {
                m_state = new byte[20];
                m_randomBytes = new byte[20];
                m_remainder = 0;
            }
            byte randomBytes[] = hashPadded(add(m_state, seed));
            if (equal(m_randomBytes, randomBytes)) {
                throw new IllegalStateException("SHA1PRNG implementation failed continuous random number generator test.");
            }
            m_randomBytes = randomBytes;
            m_remainder = m_randomBytes.length;
            byte state[] = add(add(m_state, m_randomBytes), ONE);
            if (equal(m_state, state)) {
                throw new IllegalStateException("SHA1PRNG implementation failed continuous random number generator test.");
            }
            m_state = state;
        }
    }
    
    /**
     * Seeds the random number generator.
     * 
     * @param seed the seed to be supplied.
     */
    public void setSeed(long seed)
    {
        byte buffer[] = new byte[8];
        
        buffer[7] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[6] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[5] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[4] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[3] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[2] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[1] = (byte) (seed & 0xff);
        seed >>= 8;
        buffer[0] = (byte) (seed & 0xff);
        seed >>= 8;
        
        setSeed(buffer);
    }
    
    /**
     * Generates random bytes.
     * 
     * @param buffer the buffer to be filled.
     */
    public void nextBytes(byte buffer[])
    {
        //Synchronize on this for lock safety on generation.
        //  This Random object is thread-safe.
        synchronized (this) {
            int offset = 0;
            int total = buffer.length;
            while (offset < total) {
                int partial = total - offset;
                if (partial > m_remainder) {
                    partial = m_remainder;
                }
                if (partial > 0) {
                    System.arraycopy(m_randomBytes,
                                     m_randomBytes.length - m_remainder,
                                     buffer, offset, partial);
                    offset += partial;
                    m_remainder -= partial;
                    if (m_remainder == 0) {
                        byte randomBytes[] = hashPadded(m_state);
                        if (equal(m_randomBytes, randomBytes)) {
                            throw new IllegalStateException("SHA1PRNG implementation failed continuous random number generator test.");
                        }
                        m_randomBytes = randomBytes;
                        m_remainder = m_randomBytes.length;
                        byte state[] = add(add(m_state, m_randomBytes), ONE);
                        if (equal(m_state, state)) {
                            throw new IllegalStateException("SHA1PRNG implementation failed continuous random number generator test.");
                        }
                        m_state = state;
                    }
                }
            }
        }
    }
    
    /**
     * Generates the next integer.  This works from the existing internal
     * state of the random number generator if possible. 
     * 
     * @param numBits the number of bits needed.
     */
    protected int next(int numBits)
    {
        byte buffer[] = new byte[4];
        nextBytes(buffer);
        
        int num = (buffer[0] << 24)
            | ((buffer[1] & 0xff) << 16)
            | ((buffer[2] & 0xff) << 8)
            | (buffer[3] & 0xff);
        
        return num >>> (32 - numBits);
    }
    
    /**
     * Hashes a buffer zero-padded to 64 bytes.
     * 
     * @param buffer the input data.
     * @returns a hash.
     */
    private static byte[] hashPadded(byte buffer[])
    {
        byte zero[] = new byte[64];
        System.arraycopy(buffer, 0, zero, 0, buffer.length);
        return SHA1.hash(zero);
    }
    
    /**
     * Add two buffers together as big-endian unsigned integers,
     * giving a 20-byte result.
     * 
     * @param a buffer a
     * @param b buffer b
     * 
     * @returns a + b
     */
    private static byte[] add(byte a[], byte b[])
    {
        byte answer[] = new byte[20];
        
        int pa = a.length - 1;      //Walking pointer.
        int pb = b.length - 1;       //Walking pointer.
        int carry = 0;              //Carry bit.
        int partial = 0;            //Partial arithmetic chunk.
                
        do {
            partial = carry + (a[pa] & 0xff) + (b[pb] & 0xff);
            answer[pa] = (byte) partial;
            carry = partial >>> 8;
            pa--;
        } while (--pb >= 0);
                
        while (carry != 0 && pa >= 0) {
            partial = carry + (a[pa] & 0xff);
            answer[pa] = (byte) partial;
            carry = partial >>> 8; 
            pa--;
        }
        
        if (pa >= 0) {
            System.arraycopy(a, 0, answer, 0, pa + 1);
        }
        
        return answer;
    }
    
    /**
     * Tests equality of byte arrays.
     * @param a a byte array.
     * @param b a byte array.
     * @returns if two byte arrays are identical.
     */
    public static boolean equal(byte[] a, byte[] b)
    {
        if (a.length != b.length) {
            return false;
        }
        int max = a.length;
        for (int i=0;i<max;i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
