package landavio.security;

import landavio.util.Hex;

/**
 * An implementation of the Secure Hash Algorithm (SHA-1) as
 * defined in NIST's FIPS 180-1 specification.
 * 
 * The second publicly-callable interface is static, and accepts
 * a byte array, returning a byte array.  Useful for
 * single-shot hashing of data.  This interface keeps no shared state.
 */
public class SHA1
{
    private static final String m_rcsid =
        "@(#)$Id: //depot/common/security/main/src/java/landavio/security/SHA1.java#6 $";

    static {
        if (! checkKATs()) {
            throw new IllegalStateException("SHA-1 implementation failed self-test.");
        }
    }
    
    /**
     * Static interface for a single-call byte[] hash.
     * This routine performs none of the handshaking that the others do.
     * 
     * @param buffer the byte buffer to be hashed.
     * @returns byte[] the SHA-1 hash of the buffer.
     */
    public static byte[] hash(byte[] buffer)
    {
        int H[] = new int[5];
        int W[] = new int[80];
        H[0] = 0x67452301;
        H[1] = 0xefcdab89;
        H[2] = 0x98badcfe;
        H[3] = 0x10325476;
        H[4] = 0xc3d2e1f0;
        
        int nblocks = buffer.length / 64;
        int remainder = buffer.length % 64;
        int b = 0;
        
        for (int i=0;i<nblocks;i++) {
            convertBytesToInts(buffer, b, W, 16);
            b += 64;
            hashBlock(H, W);
        }
        
        byte[] block = new byte[64];
        if (remainder > 0) {
            System.arraycopy(buffer, b, block, 0, remainder);
        }
        block[remainder] = (byte) 0x80;
        if (64 - remainder - 1 < 8) {
            for (int i=remainder+1;i<64;i++) {
                block[i] = 0;
            }
            convertBytesToInts(block, 0, W, 16);
            hashBlock(H, W);
            remainder = 0;
            block[0] = 0;
        }
        for (int i=remainder+1;i<56;i++) {
            block[i] = 0;
        }
        long count = buffer.length * 8;
        block[63] = (byte) count;
        block[62] = (byte) (count >> 8);
        block[61] = (byte) (count >> 16);
        block[60] = (byte) (count >> 24);
        block[59] = (byte) (count >> 32);
        block[58] = (byte) (count >> 40);
        block[57] = (byte) (count >> 48);
        block[56] = (byte) (count >> 56);
        
        convertBytesToInts(block, 0, W, 16);
        hashBlock(H, W);
        
        byte[] answer = new byte[20];
        convertIntsToBytes(H, answer);
        return answer;
    }

    /**
     * The hash-block routine takes a block and updates the H vector.
     * 
     * @param H the state vector.
     * @param W the buffer to be hashed (will update and move on).
     */
    private static void hashBlock(int H[], int W[])
    {       
        //Prepare the schedule for hashing.
        for (int t=16;t<80;t++) {
            W[t] = W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16];
            W[t] = rollLeft(W[t], 1);
        }
        
        //Copy the state vector to the working vars.
        int a = H[0];
        int b = H[1];
        int c = H[2];
        int d = H[3];
        int e = H[4];
        
        //Run 80 rounds of transformation.
        for (int i=0;i<80;i++) {
            int T = rollLeft(a, 5) + roundFunction(i, b, c, d) + e + W[i] + getK(i);
            e = d;
            d = c;
            c = rollLeft(b, 30);
            b = a;
            a = T;
        }
        
        //Update the state vector.
        H[0] += a;
        H[1] += b;
        H[2] += c;
        H[3] += d;
        H[4] += e;
    }
    
    /**
     * The round function for hashing.
     * 
     * @param t current round number.
     * @param b state registers.
     * @param c state registers.
     * @param d state registers.
     * @returns the result of the round.
     */
    private static int roundFunction(int t, int b, int c, int d)
    {
        if (t < 20) {
            return (b & c) | (~b & d);
        } else if (t < 40) {
            return (b ^ c ^ d);
        } else if (t < 60) {
            return (b & c) | (b & d) | (c & d);
        } else {
            return (b ^ c ^ d);
        }
    }
    
    /**
     * Returns the round constant.
     * 
     * @param t current round number.
     * @returns the k constant for that round.
     */
    private static int getK(int t)
    {
        if (t < 20) {
            return 0x5a827999;
        } else if (t < 40) {
            return 0x6ed9eba1;
        } else if (t < 60) {
            return 0x8f1bbcdc;
        } else {
            return 0xca62c1d6;
        }
    }
    
    /**
     * Rotates a value to the left.
     * 
     * @param x the value to rotate.
     * @param y the number of bits to rotate by.
     * @return the x rolled to the left.
     */
    private static int rollLeft(int x, int y)
    {
        return (x << y) | (x >>> (32 - y));
    }
    
    /**
     * Convert a byte array to an int array.
     * 
     * @param bytes The array of bytes to start with.
     * @param offset The offset in the byte array to start with.
     * @param ints The destination int array.
     * @param length The number of ints to convert.
     */
    private static void convertBytesToInts(byte bytes[], int offset, int ints[], int length)
    {
        int o = offset;
        
        for (int j=0;j<length;j++) {
            ints[j] = (bytes[o++] << 24)
                | ((bytes[o++] & 0xff) << 16)
                | ((bytes[o++] & 0xff) << 8)
                | (bytes[o++] & 0xff);
        }
    }

    /**
     * Convert an int array to a byte array.
     * 
     * @param ints The int array to start from.
     * @param bytes The destination byte array.
     */
    private static void convertIntsToBytes(int ints[], byte bytes[])
    {
        int i = 0;
        
        for (int current : ints) {
            bytes[i+3] = (byte) current;
            current >>= 8;
            bytes[i+2] = (byte) current;
            current >>= 8;
            bytes[i+1] = (byte) current;
            current >>= 8;
            bytes[i] = (byte) current;
            current >>= 8;
            i += 4;
        }
    }
    
    //State vector H.  Note that this state is NOT thread-safe.
    //Do NOT mix the one-shot interface and the general interface.
    //The general interface is NOT thread-safe.
    
    /** State vector. */
    private int m_state[] = new int[5];
    
    /** Word array W. */
    private int m_words[] = new int[80];
    
    /** Block array. */
    private byte m_block[] = new byte[64];
    
    /** Block length. */
    private int m_blocklength = 0;
    
    /** Total message length in bytes. */
    private long m_length = 0;
    
    /**
     * Create a new SHA1.
     */
    public SHA1()
    {
        m_state[0] = 0x67452301;
        m_state[1] = 0xefcdab89;
        m_state[2] = 0x98badcfe;
        m_state[3] = 0x10325476;
        m_state[4] = 0xc3d2e1f0;
    }

    /**
     * Updates the message hash.
     * @param buffer the byte array to be hashed.
     * @param offset the offset within the buffer to start hashing.
     * @param length the number of bytes to hash.
     */
    public void update(byte buffer[], int offset, int length)
    {
        if (buffer == null || length == 0) {
            return;
        }
        
        m_length += length;
        
        if (m_blocklength != 0) {
            int avail = 64 - m_blocklength;
            if (avail > length) {
                System.arraycopy(buffer, offset, m_block, m_blocklength, length);
                m_blocklength += length;
                return;
            }
            System.arraycopy(buffer, offset, m_block, m_blocklength, avail);
            convertBytesToInts(m_block, 0, m_words, 16);
            hashBlock(m_state, m_words);
            length -= avail;
            offset += avail;
        }
        
        int nblocks = length / 64;
        int remainder = length % 64;

        for (int i=0;i<nblocks;i++) {
            convertBytesToInts(buffer, offset, m_words, 16);
            offset += 64;
            hashBlock(m_state, m_words);
        }
        
        System.arraycopy(buffer, offset, m_block, 0, remainder);
        m_blocklength = remainder;
    }

    /**
     * Updates the message hash.
     * 
     * @param buffer the byte array to be hashed.
     */
    public void update(byte buffer[])
    {
        update(buffer, 0, buffer.length);
    }
    
    /**
     * Updates the message hash and finishes the hash.
     * 
     * @param buffer the byte array to be hashed.
     * @param offset the offset within the buffer to start hashing.
     * @param length the number of bytes to hash.
     * 
     * @returns the final SHA-1 hash.
     */
    public byte[] doFinal(byte buffer[], int offset, int length)
    {
        if (buffer != null && length > 0) {
            update(buffer, offset, length);
        }
        
        m_block[m_blocklength] = (byte) 0x80;
        if (64 - m_blocklength - 1 < 8) {
            for (int i=m_blocklength+1;i<64;i++) {
                m_block[i] = 0;
            }
            convertBytesToInts(m_block, 0, m_words, 16);
            hashBlock(m_state, m_words);
            m_blocklength = 0;
            m_block[0] = 0;
        }

        for (int i=m_blocklength+1;i<56;i++) {
            m_block[i] = 0;
        }
        m_length *= 8;
        m_block[63] = (byte) m_length;
        m_block[62] = (byte) (m_length >> 8);
        m_block[61] = (byte) (m_length >> 16);
        m_block[60] = (byte) (m_length >> 24);
        m_block[59] = (byte) (m_length >> 32);
        m_block[58] = (byte) (m_length >> 40);
        m_block[57] = (byte) (m_length >> 48);
        m_block[56] = (byte) (m_length >> 56);
        
        convertBytesToInts(m_block, 0, m_words, 16);
        hashBlock(m_state, m_words);
        
        byte result[] = new byte[20];
        convertIntsToBytes(m_state, result);
        m_blocklength = 0;
        m_length = 0;
        m_state[0] = 0x67452301;
        m_state[1] = 0xefcdab89;
        m_state[2] = 0x98badcfe;
        m_state[3] = 0x10325476;
        m_state[4] = 0xc3d2e1f0;
        return result;
    }
    
    /**
     * Finishes the hash.
     * 
     * @returns the final SHA-1 hash.
     */
    public byte[] doFinal(byte buffer[])
    {
        int length = 0;
        if (buffer != null) {
            length = buffer.length;
        }
        return doFinal(buffer, 0, length);
    }

    /**
     * Checks against known-answer tests.
     * @returns if the hash works as designed.
     */
    private static boolean checkKATs()
    {
        String result = null;
        byte input[] = "abc".getBytes();
        byte hash[] = hash(input);
        
        result = Hex.encode(hash);
        if (! result.equalsIgnoreCase("A9993E364706816ABA3E25717850C26C9CD0D89D")) {
            return false;
        }
        
        input = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();
        hash = hash(input);
        result = Hex.encode(hash);
        if (! result.equalsIgnoreCase("84983E441C3BD26EBAAE4AA1F95129E5E54670F1")) {
            return false;
        }
        
        return true;
    }
}
