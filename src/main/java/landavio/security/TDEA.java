package landavio.security;

import java.nio.ByteBuffer;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the TDEA (3-key triple DES) block cipher with CBC
 * processing. The DES block work is done by the JDK's DESede.
 * <p> Encryption writes a random IV block, the ciphertext and a final
 * block padded with the pad count; decryption reads the IV from the
 * first block and strips the padding.
 **/
public class TDEA 
    extends Cipher
{
    private static final int m_keyLength = 24;

    private SecretKeySpec m_key;

    private Random m_random;

    private int m_mode;


    /**
     * Constructor for CBC mode with a random IV per operation.
     **/
    public TDEA(Random random)
        throws IllegalArgumentException
    {
        if(random == null){
            throw new IllegalArgumentException("Random must be non-null.");
        }

        m_random = random;
        m_mode   = -1;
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

        byte[] out;

        try{
            javax.crypto.Cipher ede = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");

            if(m_mode == 0){
                byte[] iv = new byte[8];
                byte[] padded;
                byte pad;

                m_random.nextBytes(iv);

                pad = (byte)(8 - (len % 8));
                padded = new byte[len + pad];
                System.arraycopy(data, off, padded, 0, len);

                for(int i = len; i < padded.length; i++){
                    padded[i] = pad;
                }

                ede.init(javax.crypto.Cipher.ENCRYPT_MODE, m_key, new IvParameterSpec(iv));

                out = new byte[8 + padded.length];
                System.arraycopy(iv, 0, out, 0, 8);
                ede.doFinal(padded, 0, padded.length, out, 8);

                return(out);
            }
            else{
                int size;
                int pads;
                byte[] result;

                if((len < 16) || (len % 8 != 0)){
                    throw new IllegalArgumentException("Invalid ciphertext length.");
                }

                ede.init(javax.crypto.Cipher.DECRYPT_MODE, m_key, new IvParameterSpec(data, off, 8));

                out = ede.doFinal(data, off + 8, len - 8);

                pads = out[out.length - 1] & 0xff;

                size = out.length - pads;

                if(size > 0){
                    result = new byte[size];

                    System.arraycopy(out, 0, result, 0, size);

                    return(result);
                }

                return(null);
            }
        }
        catch(java.security.GeneralSecurityException ex){
            throw new IllegalStateException("TDEA: " + ex);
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

        byte[] in = new byte[inlen];
        byte[] out;

        inbuf.get(in);

        out = transform(in, 0, inlen);

        if(out == null){
            return(0);
        }

        outbuf.put(out);

        return(out.length);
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

        /* Normalize the key to the appropriate size, truncating (if
         * required); shorter keys are rejected.
         */
        if(key.length < m_keyLength){
            throw new IllegalArgumentException("Invalid key length.");
        }

        m_mode = mode;
        m_key  = new SecretKeySpec(key, 0, m_keyLength, "DESede");
    }

    public int getBlockSize()
    {
        return(8);
    }

    public String getAlgorithm()
    {
        return("TDEA");
    }
}
