package landavio.security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import landavio.util.Hex;

/**
 * Implementation of the RC2 block cipher with CBC processing.
 **/
public class RC2 
    extends Cipher
{
    protected static final String m_rcsid = "@(#)$Id: //depot/common/security/main/src/java/landavio/security/RC2.java#1 $";

    private static byte[] m_pi;

    private static int[] m_s;

    private short[] m_expandedKey;

    private long m_iv;

    private Random m_random;

    private int m_mode;

    private int m_keySize;

    static
    {
        m_pi = Hex.decode("d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b765" +
                          "38e624c6488448bfba2179a59f587b34f1361456d8d098" +
                          "17d32bd8f40eb86b77b0bf09521225c6b4e8254d66593c" +
                          "e60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd43" +
                          "0a33cb6266fbf0eda4669075727f21d9bbc944303f811c" +
                          "7f690ef3ee706c3d52fc8661ed708e8eade8052eef784a" +
                          "a72ac354d6a2a961ad2715a1549744b9fd05e0418a4ecc" +
                          "2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47" +
                          "afc02365b255597312d5dfa98e38a92ae05df2910676cb" +
                          "ac9d300e6cfe19ea82c6316013f58e289a90d38341bab3" +
                          "3ffb0bb480c5fb9b1cd2ec5f3db47e5a59c770aa62068f" +
                          "e7fc1ad");
        m_s = new int[]{ 1, 2, 3, 5 };

        /* 
         * Execute known-answer tests before we do anything else
         */
        if((checkKATs()) == false){
            throw new IllegalStateException("RC2 implementation failed " +
                                            "self-test.");
        }
    }


    /**
     * Constructor for CBC mode with a random IV per operation.
     **/
    public RC2(int keySize, Random random)
        throws IllegalArgumentException
    {
        if(random == null){
            throw new IllegalArgumentException("Random must be non-null.");
        }

        m_random  = random;
        m_iv      = 0;
        _init(keySize);
    }

    /**
     * Constructor for CBC mode with a fixed IV.
     **/
    public RC2(int keySize, byte[] iv)
        throws IllegalArgumentException
    {
        if(iv == null){
            throw new IllegalArgumentException("IV must be non-null.");
        }

        if(iv.length != 8){
            throw new IllegalArgumentException("Invalid IV size.");
        }

        m_random = null;
        m_iv = convertBytesToLong(iv, 0);
        _init(keySize);
    }

    /**
     * Performs CBC processing on the given data.
     **/
    public byte[] transform(byte[] data, int off, int len)
    {
        if(len == 0){
            len = data.length - off;
        }

        if(m_mode == -1){
            return(null);
        }

        int blockCnt = len / 8;
        int remainder = (len % 8);

        /* Allocate space to hold the data we're about to return for
         * encryption and decryption.
         */
        byte[] out;

        if(m_mode == 0){
            out = new byte[(blockCnt + 2) * 8];
        }
        else{
            out = new byte[(blockCnt - 1) * 8];
        }

        int inPtr = off;
        int outPtr = 0;

        long prev;

        /* In CBC mode, the first block of plaintext is XOR'd with the IV
         * and encrypted using ECB operations.  Otherwise, the previous
         * block of ciphertext is XOR'd with the current plaintext (or
         * decrypted ciphertext) block.
         */
        if(m_mode == 0){
            long tmp;

            if(m_random != null){
                prev = m_random.nextLong();
            }
            else{
                prev = m_iv;
            }
            convertLongToBytes(prev, out, outPtr);
            outPtr += 8;

            for(int i = 0; i < blockCnt; i++){
                tmp = convertBytesToLong(data, inPtr);
                prev = ecb(m_mode, (tmp ^ prev), m_expandedKey);
                convertLongToBytes(prev, out, outPtr);

                inPtr  += 8;
                outPtr += 8;
            }
        }
        else{
            long tmp;

            prev = convertBytesToLong(data, inPtr);
            inPtr += 8;

            for(int i = 1; i < blockCnt; i++){
                tmp = convertBytesToLong(data, inPtr);
                prev = prev ^ ecb(m_mode, tmp, m_expandedKey);
                convertLongToBytes(prev, out, outPtr);
                prev = tmp;

                inPtr  += 8;
                outPtr += 8;
            }
        }


        /* When encrypting, we need to construct and encrypt a final block
         * holding the remaining plaintext bytes followed by padding bytes,
         * each of which carries the number of padding bytes.
         * 
         * Otherwise, for decryption, the padding count is read from the
         * last decrypted byte and the padding is stripped off.
         */
        if(m_mode == 0){
            byte[] tmpbytes = new byte[8];
            byte pad;

            if(remainder > 0){
                System.arraycopy(data, inPtr, tmpbytes, 0, remainder);
            }

            pad = (byte)(8 - remainder);

            for(int i = remainder; i < 8; i++){
                tmpbytes[i] = pad;
            }

            long tmp  = prev;
            long tmp2 = convertBytesToLong(tmpbytes, 0);
            prev = tmp ^ tmp2;

            convertLongToBytes(ecb(m_mode, prev, m_expandedKey),
                               out, outPtr);

            return(out);
        }
        else{
            int size;
            int pads;
            byte[] result;

            /**
             * NOTE:- OUT still contains the padding bytes of the
             * encrypted data.
             */
            pads = out[(len - 8) - 1];

            if((pads & 0x80) != 0){
                pads = (pads & 0x0000007f) + 128;
            }

            size = (len - 8) - pads;

            if(size > 0){
                result = new byte[size];

                System.arraycopy(out, 0, result, 0, size);

                return(result);
            }

            return(null);
        }
    }

    /**
     * Performs CBC processing on the given buffer.
     **/
    public int transform(ByteBuffer inbuf, int inlen, ByteBuffer outbuf)
    {
        if(inlen == 0){
            inlen = inbuf.limit() - inbuf.position();
        }

        if(m_mode == -1){
            throw new IllegalStateException("TDEA object has not been " +
                                            "initialized.");
        }

        int blockCnt  = inlen / 8;
        int remainder = (inlen % 8);
        int outlen;

        /* Compute the size of the data we're about to return for
         * encryption and decryption.
         */
        if(m_mode == 0){
            outlen = (blockCnt + 2) * 8;
        }
        else{
            outlen = (blockCnt - 1) * 8;
            blockCnt--;
        }

        inbuf.order(ByteOrder.BIG_ENDIAN);
        outbuf.order(ByteOrder.BIG_ENDIAN);

        long prev;

        /* In CBC mode, the first block of plaintext is XOR'd with the IV
         * and encrypted using ECB operations.  Otherwise, the previous
         * block of ciphertext is XOR'd with the current plaintext (or
         * decrypted ciphertext) block.
         */
        if(m_mode == 0){
            long tmp;

            if(m_random != null){
                prev = m_random.nextLong();
            }
            else{
                prev = m_iv;
            }
            outbuf.putLong(prev);

            for(int i = 0; i < blockCnt; i++){
                tmp = inbuf.getLong();
                prev = ecb(m_mode, (tmp ^ prev), m_expandedKey);
                outbuf.putLong(prev);
            }
        }
        else{
            long tmp;

            prev = inbuf.getLong();

            for(int i = 1; i < blockCnt; i++){
                tmp = inbuf.getLong();
                prev = prev ^ ecb(m_mode, tmp, m_expandedKey);
                outbuf.putLong(prev);
                prev = tmp;
            }
        }


        /* When encrypting, we need to construct and encrypt a final block
         * holding the remaining plaintext bytes followed by padding bytes,
         * each of which carries the number of padding bytes.
         * 
         * Otherwise, for decryption, we take the final block, decrypt it,
         * and then extract the appropriate number of plaintext bytes from
         * that block.
         */
        byte[] tmpbytes = new byte[8];

        if(m_mode == 0){
            long tmp;
            byte pad;

            if(remainder > 0){
                inbuf.get(tmpbytes, 0, remainder);
            }

            pad = (byte)(8 - remainder);

            for(int i = remainder; i < 8; i++){
                tmpbytes[i] = pad;
            }

            tmp   = prev;
            tmp  ^= convertBytesToLong(tmpbytes, 0);
            prev  = ecb(m_mode, tmp, m_expandedKey);

            outbuf.putLong(prev);

            return(outlen);
        }
        else{
            long tmp = inbuf.getLong();

            convertLongToBytes(prev ^ ecb(m_mode, tmp, m_expandedKey),
                               tmpbytes, 0);

            int size;
            int pads;

            pads = tmpbytes[tmpbytes.length - 1];

            if((pads & 0x80) != 0){
                pads = (pads & 0x0000007f) + 128;
            }

            size = (tmpbytes.length - pads);

            outlen -= pads;

            if(size > 0){
                outbuf.put(tmpbytes, 0, size);
            }

            return(outlen);
        }
    }

    public int getMode()
    {
        return(m_mode);
    }

    public void init(int mode, byte[] key)
    {
        if((mode != 0) && (mode != 1)){
            throw new IllegalArgumentException("Invalid operation.");
        }
        m_mode = mode;
        byte[] tmp;

        /* Normalize the key to the appropriate size, truncating (if
         * required); shorter keys are rejected.
         */
        int keyLen = (m_keySize / 8);

        if(key.length != keyLen){
            if(key.length < keyLen){
                throw new IllegalArgumentException("Invalid key length.");
            }
            tmp = new byte[keyLen];

            System.arraycopy(key, 0, tmp, 0, keyLen);

            key = tmp;
        }

        /* Expand the key and use it for all future ECB operations.
         */
        m_expandedKey = expandKey(key);
    }

    public int getBlockSize()
    {
        return(8);
    }

    public int getDefaultBlockSize()
    {
        return(8);
    }

    public String getAlgorithm()
    {
        StringBuffer buff;

        buff = new StringBuffer();

        buff.append("RC2-");
        buff.append(m_keySize);

        return(buff.toString());
    }

    /**
     * Performs a single-block RC2 operation in ECB mode.
     **/
    public static byte[] ecb(int mode, byte[] data, byte[] key)
        throws IllegalArgumentException
    {
        if(data.length != 8){
            throw new IllegalArgumentException("Invalid block size.");
        }

        if(key.length > 128){
            throw new IllegalArgumentException("Invalid key size.");
        }

        long input = convertBytesToLong(data, 0);

        return(convertLongToBytes(ecb(mode, input, expandKey(key))));
    }

    private void _init(int keySize)
        throws IllegalArgumentException
    {
        if((keySize < 0) || (keySize > (128 * 8))){
            throw new IllegalArgumentException("Invalid key size: " + 
                                               keySize);
        }

        m_mode = -1;

        m_expandedKey = new short[64];

        /* Save key size, but not actually key material.
         */
        m_keySize  = keySize;
    }

    /**
     * The actual ECB operation dispatcher.
     **/
    private static long ecb(int mode, long data, short[] expandedKey)
        throws IllegalArgumentException
    {
        long result;

        if(mode == 0){
            result = encrypt_ecb(data, expandedKey);
        }
        else if(mode == 1){
            result = decrypt_ecb(data, expandedKey);
        }
        else{
            throw new IllegalArgumentException("Invalid operation.");
        }
        return(result);
    }

    /**
     * Conversion function: pack eight input bytes into a 64-bit long int.
     **/
    private static long convertBytesToLong(byte[] data, int off)
    {
        long a = data[0 + off] & 0x00000000000000ffL;
        long b = data[1 + off] & 0x00000000000000ffL;
        long c = data[2 + off] & 0x00000000000000ffL;
        long d = data[3 + off] & 0x00000000000000ffL;
        long e = data[4 + off] & 0x00000000000000ffL;
        long f = data[5 + off] & 0x00000000000000ffL;
        long g = data[6 + off] & 0x00000000000000ffL;
        long h = data[7 + off] & 0x00000000000000ffL;

        return((a << 56) | (b << 48) | (c << 40) | (d << 32) |
               (e << 24) | (f << 16) | (g <<  8) | h);
    }

    /**
     * Conversion function: unpack a 64-bit long int into eight bytes.
     **/
    private static byte[] convertLongToBytes(long data)
    {
        byte[] block = new byte[8];

        block[0] = (byte)(data >>> 56);
        block[1] = (byte)(data >>> 48);
        block[2] = (byte)(data >>> 40);
        block[3] = (byte)(data >>> 32);
        block[4] = (byte)(data >>> 24);
        block[5] = (byte)(data >>> 16);
        block[6] = (byte)(data >>>  8);
        block[7] = (byte)data;

        return(block);
    }

    /**
     * Conversion function: unpack a 64-bit long int into eight bytes.
     **/
    private static void convertLongToBytes(long data, byte[] block, int off)
    {
        block[0 + off] = (byte)(data >>> 56);
        block[1 + off] = (byte)(data >>> 48);
        block[2 + off] = (byte)(data >>> 40);
        block[3 + off] = (byte)(data >>> 32);
        block[4 + off] = (byte)(data >>> 24);
        block[5 + off] = (byte)(data >>> 16);
        block[6 + off] = (byte)(data >>>  8);
        block[7 + off] = (byte)data;
    }

    /**
     * Conversion utility routine.
     **/
    private static short[] convertBytesToShorts(byte[] data)
    {
        short[] out = new short[data.length / 2];
        int counter = 0;

        for(int i = 0; i < out.length; i++){
            out[i] = (short)((data[counter++] & 0x000000ff) |
                             ((data[counter++] & 0x000000ff) << 8));
        }

        return(out);
    }

    /**
     * Conversion utility routine.
     **/
    private static byte[] convertShortsToBytes(short[] data)
    {
        byte[] out = new byte[data.length * 2];
        int counter = 0;

        for(int i = 0; i < data.length; i++){
            out[counter++] = (byte)data[i];
            out[counter++] = (byte)(data[i] >> 8);
        }

        return(out);
    }

    /**
     * Rotate a 16-bit int to the left, rotating as if performing unsigned
     * arithmetic.
     **/
    private static short rol(short val, int shift)
    {
        int tmp;

        tmp = val & 0x0000ffff;

        return((short)((tmp << shift) | (tmp >>> (16 - shift)) & 0x0000ffff));
    }

    /**
     * Rotate a 16-bit int to the right, rotating as if performing
     * unsigned arithmetic.
     **/
    private static short ror(short val, int shift)
    {
        int t1;

        t1 = val & 0x0000ffff;

        return((short)(((t1 >>> shift) & (0x0000ffff >>> shift)) |
                       (t1 << (16 - shift)) & 0x0000ffff));
    }

    /**
     * Key expansion algorithm.
     **/
    private static short[] expandKey(byte[] key)
    {
        int keyLen = key.length;
        byte[] buff;

        buff = new byte[128];

        /* Place the key bytes verbatim at the start of the expanded key.
         */
        System.arraycopy(key, 0, buff, 0, keyLen);

        /* Perform initial expansion to 128 bytes.
         */
        for(int i = keyLen; i < 128; i++){
            buff[i] = m_pi[(0x000000ff & buff[i-1]) +
                           (0x000000ff & buff[i-keyLen]) & 0x000000ff];
        }

        /* Perform second key expansion.
         */
        buff[128-keyLen] = m_pi[0x000000ff & buff[128-keyLen]];

        for(int i = (127-keyLen); i >= 0; i--){
            buff[i] = m_pi[0x000000ff & (buff[i+1] ^ buff[i+keyLen])];
        }

        return(convertBytesToShorts(buff));
    }

    /**
     * RC2 mixing primitive.
     **/
    private static int mix(short[] in, short[] expandedKey, int pos)
    {
        int k;

        k  = pos;

        for(int i = 0; i < 4; i++){
            in[i] = (short)(in[i] + expandedKey[k++] +
                            (in[(i - 1) & 3] & in[(i - 2) & 3]) +
                            (~in[(i - 1) & 3] & in[(i - 3) & 3]));

            in[i] = rol(in[i], m_s[i]);
        }

        return(k);
    }

    /**
     * RC2 mashing primitive.
     **/
    private static void mash(short[] in, short[] expandedKey)
    {
        for(int i = 0; i < 4; i++){
            in[i] = (short)(in[i] + expandedKey[in[(i-1) & 3] & 0x0000003f]);
        }
    }

    /**
     * Encrypts a single block.
     **/
    private static long encrypt_ecb(long data, short[] expandedKey)
    {
        short[] in;

        in = convertBytesToShorts(convertLongToBytes(data));

        int k, i;
        k = 0;

        /* 5 forward mixing rounds.
         */
        for(i = 0; i < 5; i++){
            k = mix(in, expandedKey, k);
        }

        /* Forward mashing round.
         */
        mash(in, expandedKey);

        /* 6 forward mixing rounds.
         */
        for(i = 0; i < 6; i++){
            k = mix(in, expandedKey, k);
        }

        /* Forward mashing round.
         */
        mash(in, expandedKey);

        /* 5 forward mixing rounds.
         */
        for(i = 0; i < 5; i++){
            k = mix(in, expandedKey, k);
        }

        return(convertBytesToLong(convertShortsToBytes(in), 0));
    }

    /**
     * Reverse RC2 mixing primitive.
     **/
    private static int rmix(short[] in, short[] expandedKey, int k)
    {
        for(int i = 3; i >= 0; i--){
            in[i] = ror(in[i], m_s[i]);

            in[i] = (short)(in[i] - expandedKey[k--] -
                            (in[(i - 1) & 3] & in[(i - 2) & 3]) -
                            (~in[(i - 1) & 3] & in[(i - 3) & 3]));
        }

        return(k);
    }

    /**
     * RC2 reverse mashing primitive.
     **/
    private static void rmash(short[] in, short[] expandedKey)
    {
        for(int i = 3; i >= 0; i--){
            in[i] -= expandedKey[in[(i-1) & 3] & 0x0000003f];
        }
    }

    /**
     * Decrypts a single block.
     **/
    private static long decrypt_ecb(long data, short[] expandedKey)
    {
        short[] in;

        in = convertBytesToShorts(convertLongToBytes(data));
        int k;
        k = 63;

        /* 5 reverse mixing rounds.
         */
        for(int i = 0; i < 5; i++){
            k = rmix(in, expandedKey, k);
        }

        /* Reverse mashing round.
         */
        rmash(in, expandedKey);

        /* 6 reverse mixing rounds.
         */
        for(int i = 0; i < 6; i++){
            k = rmix(in, expandedKey, k);
        }

        /* Reverse mashing round.
         */
        rmash(in, expandedKey);

        /* 5 reverse mixing rounds.
         */
        for(int i = 0; i < 5; i++){
            k = rmix(in, expandedKey, k);
        }

        return(convertBytesToLong(convertShortsToBytes(in), 0));
    }

    /**
     * Execute known-answer tests.
     **/
    private static boolean checkKATs()
    {
        String actual;
        byte[] plain;
        byte[] enc;
        byte[] key;

        /* ECB Test - 64-bit key
         */
        plain  = Hex.decode("ffffffffffffffff");
        key    = Hex.decode("ffffffffffffffff");

        enc    = ecb(0, plain, key);
        actual = Hex.encode(enc);

        if(actual.equalsIgnoreCase("278b27e42e2f0d49") != true){
            return(false);
        }

        enc = ecb(1, enc, key);
        actual = Hex.encode(enc);

        if(actual.equalsIgnoreCase("ffffffffffffffff") != true){
            return(false);
        }

        /* ECB Test - 128-bit key
         */
        plain  = Hex.decode("0000000000000000");
        key    = Hex.decode("88bca90e90875a7f0f79c384627bafb2");

        enc    = ecb(0, plain, key);
        actual = Hex.encode(enc);

        if(actual.equalsIgnoreCase("2269552ab0f85ca6") != true){
            return(false);
        }

        enc = ecb(1, enc, key);
        actual = Hex.encode(enc);

        if(actual.equalsIgnoreCase("0000000000000000") != true){
            return(false);
        }

        return(true);
    }
}
