/*
 * Implements the Rijndael block cipher for 128-, 192- and 256-bit keys and block sizes, chaining
 * blocks in CBC fashion with the IV written as the first output block and, by default, a final
 * block padded with bytes that each hold the pad count. Shared static lookup tables are built once
 * from GF(2^8) log and power tables, and the class checks itself against fixed known-answer
 * vectors when it loads. A caller constructs an instance, calls init with a mode and key, then
 * calls transform; init builds the mode-specific round keys that doCipher, performRound and
 * performLastRound walk through. Each instance reuses its scratch arrays and m_state carries the
 * chaining value from block to block, so calls on one instance must not overlap.
 */
package landavio.security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import landavio.util.Hex;

public class AES extends Cipher
{
    protected static final String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/AES.java#16 $";

    /**
     * Te0 to Te3 each map an input byte to the whole MixColumns column that byte contributes after
     * S-box substitution, one table per row position, so a full round is four lookups and XORs per
     * column.
     */
    private static int[] m_Te0;
    private static int[] m_Te1;
    private static int[] m_Te2;
    private static int[] m_Te3;
    /**
     * Holds the S-box output copied into all four bytes; the last round masks out the byte for its
     * row because that round has no MixColumns.
     */
    private static int[] m_Te4;
    
    /**
     * Td0 to Td3 are indexed by a forward S-box output s and hold the InvMixColumns multiples of
     * the byte whose S-box output is s, which is its inverse S-box value.
     */
    private static int[] m_Td0;
    private static int[] m_Td1;
    private static int[] m_Td2;
    private static int[] m_Td3;
    /**
     * Holds the inverse S-box value in all four bytes, used by the last decryption round.
     */
    private static int[] m_Td4;

    /**
     * Round constants for key expansion, successive doublings in GF(2^8) starting at 1.
     */
    private static byte[] m_Rcon;

    /**
     * Chaining value between blocks: the IV or previous ciphertext; during encryption it also
     * serves as the cipher state.
     */
    private int[] m_state;
    /**
     * Working block for decryption, so the received ciphertext can be kept apart in m_nextstate.
     */
    private int[] m_block;
    /**
     * Second buffer that doCipher alternates with the state between rounds.
     */
    private int[] m_tmpblock;
    /**
     * Holds a copy of the current ciphertext block during decryption; it becomes the next chaining
     * value.
     */
    private int[] m_nextstate;

    /**
     * Round keys for the mode chosen in init; null until init is called.
     */
    private int[] m_expandedKey;

    /**
     * Block-sized IV buffer; when a Random was given it is refilled before every encrypting
     * transform.
     */
    private byte[] m_iv;
    /**
     * Scratch block for building the padded final block or receiving the decrypted final block.
     */
    private byte[] m_paddedBlock;
    private Random m_random;
    
    private int m_Nk;
    private int m_Nb;
    private int m_Nr;

    /**
     * -1 until init sets 0 or 1; transform refuses to run while it is -1.
     */
    private int m_mode;

    /**
     * True after construction; setUsePadding can turn it off, after which input lengths must be
     * whole blocks.
     */
    private boolean m_usePadding;

    /**
     * Runs the known-answer checks once at class load; if they fail the thrown exception makes
     * class initialization fail, so the class cannot be used.
     */
    static
    {
        if(!checkKATs())
            throw new IllegalStateException("AES implementation failed self-test.");
    }

    /**
     * Sets up an instance whose IV is drawn fresh from the given Random on each encrypting call; a
     * zero or negative block size selects 128 bits.
     */
    public AES(int keyLengthBits,
               int blockSizeBits,
               Random random)
        throws IllegalArgumentException
    {
        if(m_Te0 == null)
            initializeTables();

        if(random == null)
            throw(new IllegalArgumentException("Random must be non-null."));

        m_random = random;
        // Must be null before _init runs so that _init allocates a block-sized IV buffer for
        // nextBytes to fill.
        m_iv = null;
        _init(keyLengthBits, blockSizeBits);
    }

    /**
     * Sets up an instance that uses the given IV array itself, keeping the reference; a null IV
     * makes _init allocate a new block-sized buffer, and a non-null IV must match the block size.
     */
    public AES(int keyLengthBits,
               int blockSizeBits,
               byte[] iv)
        throws IllegalArgumentException
    {
        if(m_Te0 == null)
            initializeTables();

        m_random = null;
        m_iv = iv;
        _init(keyLengthBits, blockSizeBits);
    }

    /**
     * Applies the S-box affine step: output bit k is the XOR of input bits k, k+4, k+5, k+6 and
     * k+7 taken mod 8, then 0x63 is XORed in, so applyAffine(0) returns 0x63.
     */
    private static int applyAffine(int x)
    {
        int[] x2 = new int[8];

        // Split into individual bits.
        for(int i = 0; i < 8; i++)
            x2[i] = (x >> i) & 0x01;

        return  ((x2[0] ^ x2[4] ^ x2[5] ^ x2[6] ^ x2[7]) |
            ((x2[0] ^ x2[1] ^ x2[5] ^ x2[6] ^ x2[7]) << 1) |
            ((x2[0] ^ x2[1] ^ x2[2] ^ x2[6] ^ x2[7]) << 2) |
            ((x2[0] ^ x2[1] ^ x2[2] ^ x2[3] ^ x2[7]) << 3) |
            ((x2[0] ^ x2[1] ^ x2[2] ^ x2[3] ^ x2[4]) << 4) |
            ((x2[1] ^ x2[2] ^ x2[3] ^ x2[4] ^ x2[5]) << 5) |
            ((x2[2] ^ x2[3] ^ x2[4] ^ x2[5] ^ x2[6]) << 6) |
            ((x2[3] ^ x2[4] ^ x2[5] ^ x2[6] ^ x2[7]) << 7))
            ^ 0x63;
    }

    /**
     * Builds every shared table on the first call; the null check makes later calls return at
     * once, and synchronization keeps two first calls from building them together.
     */
    public static synchronized void initializeTables()
    {
        if(m_Te0 != null)
            return;

        // Powers of the generator 3 in GF(2^8): multiplying by 3 is x<<1 XOR x, reduced by 0x11b
        // when bit 8 is set. Because 3 has order 255, pow[255] wraps back to 1.
        int[] pow = new int[256];

        pow[0] = 0x01;
        for(int i = 1; i < 256; i++)
        {
            pow[i] = pow[i - 1] << 1 ^ pow[i - 1];
            if((pow[i] & 0x100) != 0)
                pow[i] ^= 0x11b;
        }
        
        int[] log = new int[256];

        // Stops at 254 so that pow[255], which is 1 again, does not overwrite log[1] = 0; log[0]
        // stays unused because zero has no logarithm, and every use checks for zero first.
        for(int i = 0; i < 255; i++)
            log[pow[i]] = i;

        m_Te0 = new int[256];
        m_Te1 = new int[256];
        m_Te2 = new int[256];
        m_Te3 = new int[256];
        m_Te4 = new int[256];

        m_Td0 = new int[256];
        m_Td1 = new int[256];
        m_Td2 = new int[256];
        m_Td3 = new int[256];
        m_Td4 = new int[256];


        for(int i = 0; i < 256; i++)
        {
            int s;
            
            // Multiplicative inverse as 3^(255 - log i); for i = 1, log is 0 and pow[255] = 1,
            // which is why pow has 256 entries. Zero has no inverse and maps to 0.
            if(i > 0)
                s = pow[255 - log[i]];
            else
                s = 0;
            
            s = AES.applyAffine(s);

            int s2;
            int s3;
            if(s != 0)
            {
                // Multiplies s by 2 and by 3 as a sum of logs mod 255.
                s2 = pow[(log[s] + log[0x2]) % 255];
                s3 = pow[(log[s] + log[0x3]) % 255];
            }
            else
            {
                s2 = 0;
                s3 = 0;
            }
            
            // Combined S-box and MixColumns lookup tables.
            m_Te0[i] =               s3 | (s << 8) | (s << 16) | (s2 << 24);
            m_Te1[i] = s  |               (s << 8) | (s2 << 16) | (s3 << 24);
            m_Te2[i] = s  | (s2 << 8)             | (s3 << 16) | (s  << 24);
            m_Te3[i] = s2 | (s3 << 8) | (s << 16)              | (s  << 24);
            // Te1 to Te3 are Te0 rotated right by 8, 16 and 24 bits, matching the row the input
            // byte sits in.
            m_Te4[i] = s  | (s << 8)  | (s << 16)  | (s << 24);

            int se;
            int sb;
            int sd;
            int s9;

            // The products 0x0e, 0x0b, 0x0d and 0x09 times i are the InvMixColumns coefficients;
            // zero times anything is zero, so i = 0 is handled apart.
            if(i != 0)
            {
                se = pow[(log[i] + log[0x0e]) % 255];
                sb = pow[(log[i] + log[0x0b]) % 255];
                sd = pow[(log[i] + log[0x0d]) % 255];
                s9 = pow[(log[i] + log[0x09]) % 255];
            }
            else
            {
                se = 0;
                sb = 0;
                sd = 0;
                s9 = 0;
            }
            // Stored at index s rather than i, so a lookup with a forward S-box output yields
            // multiples of the original byte; the decryption rounds and the key expansion rely on
            // this.
            m_Td0[s] = sb | (sd << 8) | (s9 << 16) | (se << 24);
            m_Td1[s] = sd | (s9 << 8) | (se << 16)  | (sb << 24);
            m_Td2[s] = s9 | (se << 8) | (sb << 16)  | (sd << 24);
            m_Td3[s] = se | (sb << 8) | (sd <<16)   | (s9 << 24);
            // Since s = S(i), this stores the inverse S-box value of s.
            m_Td4[s] = i | (i << 8) | (i << 16)     | (i << 24);
        }

        // Rcon holds the 32-bit constant used in key expansion.  Only the
        // first byte is non-zero, so it is stored as a byte.
        m_Rcon = new byte[30];
        m_Rcon[0] = 1;
        // Doubles in GF(2^8); the cast keeps only the low 8 bits of the shift, and 0x1b is XORed
        // in when the previous value had its top bit set.
        for(int i = 1; i < 30; i++)
        {
            m_Rcon[i] = (byte)(m_Rcon[i - 1] << 1);
            if((m_Rcon[i - 1] & 0x80) != 0)
                m_Rcon[i] ^= 0x1b;
        }
    }

    /**
     * Te2 places the bare S-box value in its low byte, so this reads the forward S-box without a
     * separate table.
     */
    private static final int getS(int b)
    {
        return m_Te2[b] & 0xff;
    }

    /**
     * Packs numBytes bytes from offset into numBytes/4 big-endian words, either storing them or
     * XORing them into ints; the XOR form merges a plaintext block into the chaining value in one
     * pass.
     */
    private static void convertBytesToInts(byte[] bytes,
                                           int offset,
                                           int numBytes,
                                           int[] ints,
                                           boolean xor)
    {
        int rowOffset = offset;
        int numInts = numBytes / 4;

        // Iterate for each row.
        if(xor)
        {
            // The first byte needs no mask because shifting it left by 24 pushes its sign-extended
            // bits out of the int.
            for(int row = 0; row < numInts; row++)
            {
                // Iterate for each column.
                ints[row] ^= ((int)bytes[rowOffset++] << 24) |
                    (((int)bytes[rowOffset++] & 0xff) << 16) |
                    (((int)bytes[rowOffset++] & 0xff) << 8) |
                    ((int)bytes[rowOffset++] & 0xff);
            }   
        }
        else
        {
            for(int row = 0; row < numInts; row++)
            {
                // Iterate for each column.
                ints[row] = ((int)bytes[rowOffset++] << 24) |
                    (((int)bytes[rowOffset++] & 0xff) << 16) |
                    (((int)bytes[rowOffset++] & 0xff) << 8) |
                    ((int)bytes[rowOffset++] & 0xff);
            }
        }
    }

    /**
     * Same as the array form but reads through getInt, which honours the buffer's byte order;
     * callers set big-endian first so results match the array path.
     */
    private static void convertBytesToInts(ByteBuffer bb,
                                           int numBytes,
                                           int[] ints,
                                           boolean xor)
    {
        int numInts = numBytes / 4;
        
        // Iterate for each row.
        if(xor)
        {
            for(int row = 0; row < numInts; row++)
            {
                ints[row] ^= bb.getInt();
            }   
        }
        else
        {
            for(int row = 0; row < numInts; row++)
            {
                ints[row] = bb.getInt();
            }
        }
    }

    /**
     * Writes every word of ints, so bytes must have ints.length * 4 room from offset.
     */
    private static void convertIntsToBytes(int[] ints,
                                           byte[] bytes,
                                           int offset)
    {
        int rowOffset = offset;

        // Iterate for each row, writing each word big-endian.
        for(int i = 0; i < ints.length; i++)
        {
            bytes[rowOffset + 3] = (byte)(ints[i]);
            bytes[rowOffset + 2] = (byte)(ints[i] >> 8);
            bytes[rowOffset + 1] = (byte)(ints[i] >> 16);
            bytes[rowOffset] = (byte)(ints[i] >> 24);
            rowOffset += 4;
        }
    }

    private static void convertIntsToBytes(int[] ints,
                                           ByteBuffer bb)
    {
        for(int i = 0; i < ints.length; i++)
            bb.putInt(ints[i]);
    }

    /**
     * Rotates left by one byte: 0x11223344 becomes 0x22334411.
     */
    private static int rotateBytes(int v)
    {
        // Mask the shifted-down byte so sign extension cannot leak in.
        return ((v & 0xffffff) << 8) | (v >> 24 & 0xff);
    }
    
    /**
     * Applies the forward S-box to each of the four bytes independently.
     */
    private static int substituteBytes(int v)
    {
        return getS(v & 0xff) |
            (getS((v >> 8) & 0xff) << 8) |
            (getS((v >> 16) & 0xff) << 16) |
            (getS((v >> 24) & 0xff) << 24);
    }

    /**
     * Produces Nb * (Nr + 1) round-key words: the key fills the first Nk, and each later word is
     * the word Nk back XORed with a transform of the word just before it.
     */
    private static int[] expandKey(int mode,
                                   byte[] key,
                                   int Nk,
                                   int Nb,
                                   int Nr)
    {
        int[] w = new int[Nb * (Nr + 1)];

        // Reads the first Nk words of the key in big-endian order.
        convertBytesToInts(key, 0, key.length, w, false);

        int numWords = Nb * (Nr + 1);
        int tempWord;
            
        // Keys of up to six words use the shorter schedule; eight-word keys add a SubWord step
        // halfway through each Nk group.
        if(Nk <= 6)
        {
            for(int i = Nk; i < numWords; i++)
            {
                tempWord = w[i - 1];
                // Every Nk-th word gets RotWord, SubWord and a round constant in its top byte.
                // With Nk = 4 and Nb = 8, 120 words are made and the largest index used is 116 / 4
                // - 1 = 28, inside the 30 constants.
                if(i % Nk == 0)
                    tempWord = substituteBytes(rotateBytes(tempWord)) ^ ((m_Rcon[i / Nk - 1] & 0xff) << 24);
                w[i] = w[i - Nk] ^ tempWord;
            }
        }
        else
        {
            for(int i = Nk; i < numWords; i++)
            {
                tempWord = w[i - 1];
                if(i % Nk == 0)
                    tempWord = substituteBytes(rotateBytes(tempWord)) ^ ((m_Rcon[i / Nk - 1] & 0xff) << 24);
                else if(i % Nk == 4)
                    tempWord = substituteBytes(tempWord);
                w[i] = w[i - Nk] ^ tempWord;
            }
        }

        // Mode 1 is decryption.
        if(mode == 1)
        {
            int tmpWord;
            int startOffset = 0;
            int endOffset = Nb * Nr;
            int end = Nb * Nr;
            
            // Swaps whole Nb-word round keys from both ends inward, so the decryption rounds can
            // read keys with the same ascending index as encryption.
            for(int begin = 0; begin < end; begin += Nb, end -= Nb)
            {
                for(int i = 0; i < Nb; i++)
                {
                    tmpWord = w[begin + i];
                    w[begin + i] = w[end + i];
                    w[end + i] = tmpWord;
                }
            }
        
            // Apply InvMixColumns to the middle round keys for the equivalent inverse cipher.
            for(int i = 1, wi = Nb, j; i < Nr; i++)
            {
                for(j = 0; j < Nb; j++)
                {
                    tmpWord = w[wi];
                    // getS maps a byte x to S(x), and Td0 to Td3 at S(x) hold the InvMixColumns
                    // multiples of x itself, so this applies InvMixColumns to a plain round-key
                    // word as the table-driven decryption rounds expect.
                    w[wi++] = m_Td0[getS(tmpWord >>> 24 & 0xff)] ^ m_Td1[getS(tmpWord >>> 16 & 0xff)] ^
                        m_Td2[getS(tmpWord >>> 8 & 0xff)] ^ m_Td3[getS(tmpWord & 0xff)];
                }
            }
        }
        
        return(w);
    }
    
    /**
     * Computes one full round for every column with four table lookups and the round key at word
     * Nb * round; the result goes into nextState and state is left unchanged.
     */
    private static void performRound(int mode,
                                     int[] state,
                                     int[] nextState,
                                     int[] expandedKey,
                                     int Nb,
                                     int round)
    {
        int w0, w1, w2, w3, tmp;
        int lastcol = Nb - 1;
        int keyRow = Nb * round;
        
        if(mode == 0)
        {
            for(int col = 0; col < Nb; col++)
            {
                // The byte for row r comes from column col + r, wrapping around, which performs
                // ShiftRows; with Nb = 4 and col = 2 the sources are columns 2, 3, 0 and 1.
                w0 = col;
                w1 =(w0 == lastcol) ?0 :w0 + 1;
                w2 =(w1 == lastcol) ?0 :w1 + 1;
                w3 =(w2 == lastcol) ?0 :w2 + 1;
                
                tmp = state[w0] >>> 24 & 0xff;
                w0 = m_Te0[tmp];
                
                tmp = state[w1] >>> 16 & 0xff;
                w1 = m_Te1[tmp];
               
                tmp = state[w2] >>> 8 & 0xff;
                w2 = m_Te2[tmp];
                
                tmp = state[w3] & 0xff;
                w3 = m_Te3[tmp];
                
                // Adds the column's round-key word; keyRow advances one word per column.
                w0 ^= w1 ^ w2 ^ w3 ^ expandedKey[keyRow++];
                nextState[col] = w0;
            }
        }
        else
        {
            for(int col = 0; col < Nb; col++)
            {
                w0 = col;
                // Decryption shifts rows the other way: with Nb = 4 and col = 0 the sources are
                // columns 0, 3, 2 and 1.
                w1 =(w0 == 0) ?lastcol :w0 - 1;
                w2 =(w1 == 0) ?lastcol :w1 - 1;
                w3 =(w2 == 0) ?lastcol :w2 - 1;
    
                tmp = state[w0] >>> 24 & 0xff;
                w0 = m_Td0[tmp];
                
                tmp = state[w1] >>> 16 & 0xff;
                w1 = m_Td1[tmp];
               
                tmp = state[w2] >>> 8 & 0xff;
                w2 = m_Td2[tmp];
                
                tmp = state[w3] & 0xff;
                w3 = m_Td3[tmp];            

                w0 ^= w1 ^ w2 ^ w3 ^ expandedKey[keyRow++];
                nextState[col] = w0;
            }
        }
    }   

    /**
     * The final round skips MixColumns, so each lookup keeps only the byte for its own row before
     * the last round key is added.
     */
    private static void performLastRound(int mode,
                                         int[] state,
                                         int[] nextState,
                                         int[] expandedKey, 
                                         int Nb,
                                         int round)
    {
        int w0, w1, w2, w3, tmp;

        int keyRow = Nb * round;
        int lastcol = Nb - 1;

        if(mode == 0)
        {
            for(int col = 0; col < Nb; col++)
            {
                w0 = col;
                w1 =(w0 == lastcol) ?0 :w0 + 1;
                w2 =(w1 == lastcol) ?0 :w1 + 1;
                w3 =(w2 == lastcol) ?0 :w2 + 1;
                
                tmp = state[w0] >>> 24 & 0xff;
                w0 = m_Te4[tmp];
                
                tmp = state[w1] >>> 16 & 0xff;
                w1 = m_Te4[tmp];
               
                tmp = state[w2] >>> 8 & 0xff;
                w2 = m_Te4[tmp];
                
                tmp = state[w3] & 0xff;
                w3 = m_Te4[tmp];
                
                nextState[col] = ((w0 & 0xff000000) |
                    (w1 & 0x00ff0000) |
                    (w2 & 0x0000ff00) |
                    (w3 & 0x000000ff)) ^ expandedKey[keyRow++];
            }
        }
        else
        {
            for(int col = 0; col < Nb; col++)
            {
                w0 = col;
                w1 =(w0 == 0) ?lastcol :w0 - 1;
                w2 =(w1 == 0) ?lastcol :w1 - 1;
                w3 =(w2 == 0) ?lastcol :w2 - 1;
    
                tmp = state[w0] >>> 24 & 0xff;
                w0 = m_Td4[tmp];
    
                tmp = state[w1] >>> 16 & 0xff;
                w1 = m_Td4[tmp];
    
                tmp =  state[w2] >>> 8 & 0xff;
                w2 = m_Td4[tmp];
    
                tmp = state[w3] & 0xff;
                w3 = m_Td4[tmp];            
                
                nextState[col] = (w0 & 0xff000000) ^
                    (w1 & 0x00ff0000) ^
                    (w2 & 0x0000ff00) ^
                    (w3 & 0x000000ff) ^ expandedKey[keyRow++];
            }
        }
    }   

    /**
     * Runs the whole block cipher on state in place, leaving the result in state; tmpblock is
     * scratch.
     */
    private static void doCipher(int mode,
                                 int[] state,
                                 int[] tmpblock,
                                 int[] expandedKey,
                                 int Nb,
                                 int Nr)
    {
        // Initial AddRoundKey with the first Nb key words.
        for(int col = 0; col < Nb; col++)
            state[col] ^= expandedKey[col];

        int round = 1;

        // Rounds alternate between the two buffers to avoid copying. For Nr = 10, rounds 1, 3, 5,
        // 7 and 9 write tmpblock, the loop stops when round reaches 10, and the last round writes
        // back into state; this relies on Nr being even, as _init and ecb give 10, 12 or 14.
        while(true)
        {
            performRound(mode, state, tmpblock, expandedKey, Nb, round++);
            if(round == Nr)
                break;
            performRound(mode, tmpblock, state, expandedKey, Nb, round++);
        }
        
        performLastRound(mode, tmpblock, state, expandedKey, Nb, round);
    }

    /**
     * Checks sizes, derives the round count and allocates per-instance buffers; the mode stays -1
     * until init supplies a key.
     */
    private void _init(int keyLengthBits,
                       int blockSizeBits)
        throws IllegalArgumentException
    {

        m_mode = -1;

        m_Nk = keyLengthBits / 32; // Nk is number of words in key.

        if(m_Nk != 4 && m_Nk != 6 && m_Nk != 8)
            throw(new IllegalArgumentException("Invalid key length."));

        if(blockSizeBits > 0)
        {
            m_Nb = blockSizeBits / 32; // Nb is number of words in block.
            if(m_Nb != 4 && m_Nb != 6 && m_Nb != 8)
                throw(new IllegalArgumentException("Invalid block size."));
        }
        else
        {
            m_Nb = 4;
        }
        // The round count follows the larger of key and block words plus six: Nk = 4 with Nb = 6
        // gives 12 rounds.
        if(m_Nk == 8 || m_Nb == 8)
            m_Nr = 14;
        else if(m_Nk == 6 || m_Nb == 6)
            m_Nr = 12;
        else
            m_Nr = 10;
        
        if(m_iv == null)
            m_iv = new byte[m_Nb * 4];
        else if(m_iv.length != m_Nb * 4)
            throw(new IllegalArgumentException("Invalid IV."));
            
        m_state = new int[m_Nb];
        m_tmpblock = new int[m_Nb];
        m_block = new int[m_Nb];
        m_nextstate = new int[m_Nb];
        m_expandedKey = null;


        m_usePadding = true;

        m_paddedBlock = new byte[m_Nb * 4];
    }

    /**
     * Transforms one block from input at offset into output at outOffset, updating the chaining
     * value in m_state.
     */
    private void transformBlock(byte[] input,
                                int offset,
                                byte[] output,
                                int outOffset)
    {
        if(m_mode == 0)
        {
            // XORing the plaintext into the chaining value before encrypting gives CBC, and the
            // ciphertext left in m_state chains to the next block.
            convertBytesToInts(input, offset, m_Nb * 4, m_state, true);
            doCipher(m_mode, m_state, m_tmpblock, m_expandedKey, m_Nb, m_Nr);
            convertIntsToBytes(m_state, output, outOffset);
        }
        else
        {
            convertBytesToInts(input, offset, m_Nb * 4, m_block, false);
            // Kept because doCipher overwrites m_block, yet this ciphertext must become the next
            // chaining value.
            System.arraycopy(m_block, 0, m_nextstate, 0, m_Nb);
            doCipher(m_mode, m_block, m_tmpblock, m_expandedKey, m_Nb, m_Nr);
            for(int i = 0; i < m_Nb; i++)
                m_block[i] ^= m_state[i];
            convertIntsToBytes(m_block, output, outOffset);

            // Only after the XOR with the previous chaining value may m_state take the current
            // ciphertext.
            System.arraycopy(m_nextstate, 0, m_state, 0, m_Nb);
        }
    }
    
    /**
     * Buffer form of the block step; both buffers advance by one block.
     */
    private void transformBlock(ByteBuffer bIn,
                                ByteBuffer bOut)
    {
        if(m_mode == 0)
        {
            convertBytesToInts(bIn, m_Nb * 4, m_state, true);
            doCipher(m_mode, m_state, m_tmpblock, m_expandedKey, m_Nb, m_Nr);
            convertIntsToBytes(m_state, bOut);
        }
        else
        {
            convertBytesToInts(bIn, m_Nb * 4, m_block, false);
            System.arraycopy(m_block, 0, m_nextstate, 0, m_Nb);
            doCipher(m_mode, m_block, m_tmpblock, m_expandedKey, m_Nb, m_Nr);
            for(int i = 0; i < m_Nb; i++)
                m_block[i] ^= m_state[i];
            convertIntsToBytes(m_block, bOut);
            System.arraycopy(m_nextstate, 0, m_state, 0, m_Nb);
        }
    }

    /**
     * Processes the whole array with the default offset and length.
     */
    public byte[] transform(byte[] input)
    {
        return transform(input, 0, 0);
    }

    /**
     * Encrypts to IV + blocks + padding block or decrypts such data, using the mode set by init;
     * returns null when init has not been called.
     */
    public byte[] transform(byte[] input,
                            int offset,
                            int length)
    {
        // A length of zero means everything from offset to the end of input.
        if(length == 0)
            length = input.length - offset;

        if(m_expandedKey == null || m_mode == -1)
            return(null);

        // A fresh random IV for every encryption, which is then sent as the first output block.
        if(m_random != null && m_mode == 0)
            m_random.nextBytes(m_iv);

        int blockSizeBytes = m_Nb * 4;

        int numBlocks = length / blockSizeBytes;
        int leftOver = length % blockSizeBytes;

        if(!m_usePadding && leftOver != 0)
            throw(new IllegalArgumentException("Padding is turned off but input is not a even multiple of the blocksize."));

        
        byte[] output;
        
        // Example: 20 bytes with 16-byte blocks gives numBlocks 1 and leftOver 4, so the output is
        // (1 + 1 + 1) * 16 = 48 bytes: IV, one full block, one padded block.
        if(m_mode == 0)
        {
            // Account for IV and if using padding, an extra block for padding.
            output = new byte[(numBlocks + 1 + (m_usePadding ? 1 : 0)) * blockSizeBytes];
        }
        else
        {
            // Ciphertext must be whole blocks; the output drops the IV block.
            if(leftOver > 0)
                throw( new IllegalArgumentException("Invalid encrypted data."));
            // Account for the IV.
            output = new byte[(numBlocks - 1) * blockSizeBytes];
        }

        int inputOffset = offset;
        int outOffset = 0;        
        
        if(m_mode == 0)
        {
            // Seeds the chaining value with the IV and copies the IV into the output so decryption
            // can read it back.
            convertBytesToInts(m_iv, 0, m_Nb * 4, m_state, false);
            System.arraycopy(m_iv, 0, output, outOffset, blockSizeBytes);
            outOffset += blockSizeBytes;
        }
        else
        {
            // The first ciphertext block is the IV; it only seeds the chain, so it leaves the
            // block count.
            convertBytesToInts(input, inputOffset, m_Nb * 4, m_state, false);
            inputOffset += blockSizeBytes;
            numBlocks--;
        }

        for(int i = 0; i < numBlocks; i++)
        {
            transformBlock(input, inputOffset, output, outOffset);
            inputOffset += blockSizeBytes;
            outOffset += blockSizeBytes;
        }
        
        if(m_usePadding)
        {
            if(m_mode == 0)
            {
                if(leftOver > 0)
                    System.arraycopy(input, inputOffset, m_paddedBlock, 0, leftOver);
                // The pad byte value equals the number of pad bytes, from 1 to a whole block; 4
                // leftover bytes in a 16-byte block give twelve bytes of 12, and an exact multiple
                // adds a full block of 16.
                byte paddingBytes = (byte)(blockSizeBytes - leftOver);
                for(int i = leftOver; i < blockSizeBytes; i++)
                    m_paddedBlock[i] = paddingBytes;

                transformBlock(m_paddedBlock, 0, output, outOffset);

                return(output);
            }
            else
            {
                // Equals the output length, since length is numBlocks * blockSizeBytes and the
                // output is one block shorter. A 48-byte input gives 32 output bytes; if the last
                // one is 12, 20 bytes are returned.
                int finalBlockOff = length - blockSizeBytes;
                int numPaddingBytes = (int)output[finalBlockOff - 1];
                // Reads the pad byte as unsigned: 0xF0 arrives as -16, and (-16 & 0x7f) + 128
                // gives 240.
                if((numPaddingBytes & 0x80) != 0)
                    numPaddingBytes = (numPaddingBytes & 0x7f) + 128;
                int numBytesLeft = finalBlockOff - numPaddingBytes;
                // If the padding consumes all plaintext, null is returned rather than an empty
                // array.
                if(numBytesLeft > 0)
                {
                    byte[] newoutput = new byte[numBytesLeft];
                    System.arraycopy(output, 0, newoutput, 0, numBytesLeft);
                    return(newoutput);
                }
                else
                    return(null);
            }
        }
        else
        {
            return(output);
        }
    }

    /**
     * Buffer form of transform: writes into bOut and returns the byte count written, including the
     * IV when encrypting; throws rather than returning null when init has not been called.
     */
    public int transform(ByteBuffer bIn,
                         int length,
                         ByteBuffer bOut)
    {
        // A length of zero means all remaining bytes of bIn.
        if(length == 0)
            length = bIn.limit() - bIn.position();

        if(m_expandedKey == null || m_mode == -1)
            throw(new IllegalStateException("AES object has not been initialized."));

        if(m_random != null && m_mode == 0)
            m_random.nextBytes(m_iv);

        int blockSizeBytes = m_Nb * 4;

        int numBlocks = length / blockSizeBytes;
        int leftOver = length % blockSizeBytes;

        if(!m_usePadding && leftOver != 0)
            throw(new IllegalArgumentException("Padding is turned off but input is not a even multiple of the blocksize."));

        int expectedBytesTransformed;
        
        if(m_mode == 0)
        {
            // Account for IV and if using padding, an extra block for padding.
            expectedBytesTransformed = (numBlocks + 1 + (m_usePadding ? 1 : 0)) * blockSizeBytes;
        }
        else
        {
            if(leftOver > 0)
                throw( new IllegalArgumentException("Invalid encrypted data."));
            // Account for the IV.
            expectedBytesTransformed = (numBlocks - 1) * blockSizeBytes;
            // With padding, the last block is held back and decrypted into m_paddedBlock so only
            // its unpadded bytes reach bOut.
            if(m_usePadding)
                numBlocks--;
        }

        if(m_mode == 0)
        {
            convertBytesToInts(m_iv, 0, m_Nb * 4, m_state, false);
            bOut.put(m_iv);
        }
        else
        {
            // getInt follows buffer order, so big-endian must be set before the IV words are read;
            // the setting stays on the caller's buffer.
            bIn.order(ByteOrder.BIG_ENDIAN);
            convertBytesToInts(bIn, m_Nb * 4, m_state, false);
            numBlocks--;
        }

        bIn.order(ByteOrder.BIG_ENDIAN);
        bOut.order(ByteOrder.BIG_ENDIAN);

        for(int i = 0; i < numBlocks; i++)
        {
            transformBlock(bIn, bOut);
        }
        
        if(m_usePadding)
        {
            if(m_mode == 0)
            {
                // Reads the partial tail of the input, then fills the rest of the scratch block
                // with the pad count as in the array path.
                if(leftOver > 0)
                    bIn.get(m_paddedBlock, 0, leftOver);
                byte paddingBytes = (byte)(blockSizeBytes - leftOver);
                for(int i = leftOver; i < blockSizeBytes; i++)
                    m_paddedBlock[i] = paddingBytes;

                // A freshly wrapped buffer is big-endian and starts at position 0, matching the
                // block layout.
                transformBlock(ByteBuffer.wrap(m_paddedBlock), bOut);

                return(expectedBytesTransformed);
            }
            else
            {
                // Example: a 48-byte input with 16-byte blocks expects 32 bytes; one block goes
                // through the loop and this last block lands in m_paddedBlock.
                transformBlock(bIn, ByteBuffer.wrap(m_paddedBlock));

                // Unsigned pad count, same conversion as the array path.
                int numPaddingBytes = m_paddedBlock[blockSizeBytes - 1];
                if((numPaddingBytes & 0x80) != 0)
                    numPaddingBytes = (numPaddingBytes & 0x7f) + 128;
                int numBytes = blockSizeBytes - numPaddingBytes;
                // Continuing the example, a pad count of 12 writes 4 bytes of the last block and
                // returns 32 - 12 = 20.
                int numBytesTransformed = expectedBytesTransformed - numPaddingBytes;
                if(numBytes > 0)
                    bOut.put(m_paddedBlock, 0, numBytes);
                return(numBytesTransformed);
            }
        }

        return(expectedBytesTransformed);
    }

    public int getMode()
    {
        return(m_mode);
    }
    
    /**
     * Selects encryption or decryption and builds the round keys for it; changing direction needs
     * another init call because the decryption key schedule differs.
     */
    public void init(int mode,
                     byte[] key)
    {
        // Mode 0 encrypts, mode 1 decrypts.
        if(mode != 0 && mode != 1)
            throw(new IllegalArgumentException("Invalid operation."));

        m_mode = mode;

        int keySizeBytes = m_Nk * 4;
        // A longer key is cut to its first Nk * 4 bytes; a shorter one is rejected.
        byte[] keyCopy = key;

        if(key.length != keySizeBytes)
        {
            if(key.length < keySizeBytes)
                throw(new IllegalArgumentException("Invalid key length."));
            keyCopy = new byte[keySizeBytes];
            System.arraycopy(key, 0, keyCopy, 0, keySizeBytes);
        }   

        m_expandedKey = expandKey(mode,
                                  keyCopy,
                                  m_Nk,
                                  m_Nb,
                                  m_Nr);
    }

    public int getBlockSize()
    {
        return(m_Nb * 4);
    }

    /**
     * Returns the live round-key array held by this instance.
     */
    public int[] getExpandedKey()
    {
        return(m_expandedKey);
    }

    public int getDefaultBlockSize()
    {
        return(16);
    }

    /**
     * Encrypts or decrypts exactly one block with no IV, chaining or padding, deriving key and
     * block words the same way as the constructors; the self-test uses it.
     */
    public static byte[]  ecb(int mode,
                              byte[] data,
                              byte[] key,
                              int blockSize)
        throws IllegalArgumentException
    {
        // The static self-test calls this before any constructor has run, so the tables must be
        // built here.
        if(m_Te0 == null)
            initializeTables();

        if(mode != 0 && mode != 1)
            throw(new IllegalArgumentException("Invalid operation."));

        // Key words come from the key's byte length, so a 24-byte key selects 6 words and 12 or
        // more rounds.
        int Nk = key.length / 4; // Nk is number of words in key.

        if(Nk != 4 && Nk != 6 && Nk != 8)
            throw(new IllegalArgumentException("Invalid key length."));

        int Nb;

        if(blockSize > 0)
        {
            Nb = blockSize / 32; // Nb is number of words in block.
            if(Nb != 4 && Nb != 6 && Nb != 8)
                throw(new IllegalArgumentException("Invalid block size."));
        }
        else
        {
            Nb = 4;
        }
        int blockSizeBytes = Nb * 4;
        
        int Nr;
        if(Nk == 8 || Nb == 8)
            Nr = 14;
        else if(Nk == 6 || Nb == 6)
            Nr = 12;
        else
            Nr = 10;

        if(data.length != blockSizeBytes)
            throw(new IllegalArgumentException("Invalid data length for ECB."));

        int[] expandedKey = expandKey(mode,
                                      key,
                                      Nk,
                                      Nb,
                                      Nr);

        int[] state = new int[Nb];
        int[] tmpblock = new int[Nb];

        byte[] output = new byte[blockSizeBytes];
        
        convertBytesToInts(data, 0, blockSizeBytes, state, false);
        doCipher(mode, state, tmpblock, expandedKey, Nb, Nr);
        convertIntsToBytes(state, output, 0);
        
        return(output);
    }

    /**
     * The name depends only on the key length, not on the block size.
     */
    public String getAlgorithm()
    {
        if(m_Nk == 8)
            return("AES-256");

        if(m_Nk == 6)
            return("AES-192");

        return("AES");
    }

    public void setUsePadding(boolean usePadding)
    {
        m_usePadding = usePadding;
    }

    /**
     * Each vector encrypts a fixed block under 128-, 192- and 256-bit keys, compares with the
     * expected ciphertext, then decrypts and expects the original block back; any mismatch returns
     * false.
     */
    private static boolean checkKATs()
    {
        // Known-answer tests for 128-, 192- and 256-bit keys.
        byte[] data1 = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] keyBytes1 = Hex.decode("000102030405060708090a0b0c0d0e0f"); 

        byte[] output1 = ecb(0, data1, keyBytes1, 128);
        if(!Hex.encode(output1).equalsIgnoreCase("69c4e0d86a7b0430d8cdb78070b4c55a"))
            return(false);

        byte[] roundtrip1 = ecb(1, output1, keyBytes1, 128);
        if(!Hex.encode(roundtrip1).equalsIgnoreCase("00112233445566778899aabbccddeeff"))
            return(false);

        byte[] data2 = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] keyBytes2 = Hex.decode("000102030405060708090a0b0c0d0e0f1011121314151617");

        byte[] output2 = ecb(0, data2, keyBytes2, 128);
        if(!Hex.encode(output2).equalsIgnoreCase("dda97ca4864cdfe06eaf70a0ec0d7191"))
            return(false);

        byte[] roundtrip2 = ecb(1, output2, keyBytes2, 128);
        if(!Hex.encode(roundtrip2).equalsIgnoreCase("00112233445566778899aabbccddeeff"))
            return(false);


        byte[] data3 = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] keyBytes3 = Hex.decode("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");

        byte[] output3 = ecb(0, data3, keyBytes3, 128);
        if(!Hex.encode(output3).equalsIgnoreCase("8ea2b7ca516745bfeafc49904b496089"))
            return(false);
            
        byte[] roundtrip3 = ecb(1, output3, keyBytes3, 128);
        if(!Hex.encode(roundtrip3).equalsIgnoreCase("00112233445566778899aabbccddeeff"))
            return(false);

        return(true);
    }
}
