package landavio.security;

import landavio.util.Hex;

/**
 * An HMAC-SHA1 digest operation, as defined and specified in
 * RFC2104.  See also RFC2202 for test cases.
 */
public class MAC {
    /**
     * RFC2104 HMAC-SHA1 Block size
     */
    private static final int RFC2104_SHA1_B = 64;

    /**
     * RFC2104 HMAC-SHA1 Size of hash result
     */
    private static final int RFC2104_SHA1_L = 20;

    /**
     * The initial cycle block field.
     */
    private static final byte IPAD_CONST = (byte)0x36;

    /**
     * The final cycle block field.
     */
    private static final byte OPAD_CONST = (byte)0x5C;

    /**
     * RFC2104 inner-cycle block.
     */
    private byte[] m_ipad = new byte[RFC2104_SHA1_B];

    /**
     * RFC2104 outer-cycle block, followed by room for the inner hash.
     */
    private byte[] m_opad =
      new byte[RFC2104_SHA1_B + RFC2104_SHA1_L];

    /**
     * The SHA-1 hash engine used for the hash operations.
     */
    private SHA1 m_sha1 = new SHA1();

    /**
     * Generate a HMAC-SHA1 of a payload.
     * @param key     the key.
     * @param payload the stuff to hash.
     * @return the 20-byte HMAC-SHA1 of the payload and key.
     */
    public byte[] hmac_sha1(byte[] key, byte[] payload) {
        // adjust key size if necessary
        if (key.length > RFC2104_SHA1_B) {
            key = SHA1.hash(key);
        }
        // initialize paddings
        int i;
        for (i = 0; i < key.length; ++i) {
            m_ipad[i] = (byte)(key[i] ^ IPAD_CONST);
            m_opad[i] = (byte)(key[i] ^ OPAD_CONST);
        }
        for (i = key.length; i < RFC2104_SHA1_B; ++i) {
            m_ipad[i] = IPAD_CONST;
            m_opad[i] = OPAD_CONST;
        }
        byte[] inner = new byte[m_ipad.length + payload.length];
        System.arraycopy(m_ipad, 0, inner, 0, m_ipad.length);
        System.arraycopy(payload, 0, inner, m_ipad.length, payload.length);
        byte[] H = SHA1.hash(inner);
        System.arraycopy(H, 0, m_opad, RFC2104_SHA1_B, H.length);
        return SHA1.hash(m_opad);
    }

    /**
     * Start a block-based HMAC-SHA1 calculation for a key.
     * @param key     the key.
     */
    public void hmac_sha1_init(byte[] key) {
        // adjust key size if necessary
        if (key.length > RFC2104_SHA1_B) {
            key = SHA1.hash(key);
        }
        // initialize paddings
        int i;
        for (i = 0; i < key.length; ++i) {
            m_ipad[i] = (byte)(key[i] ^ IPAD_CONST);
            m_opad[i] = (byte)(key[i] ^ OPAD_CONST);
        }
        for (i = key.length; i < RFC2104_SHA1_B; ++i) {
            m_ipad[i] = IPAD_CONST;
            m_opad[i] = OPAD_CONST;
        }
        // initialize SHA-1 context
        m_sha1.update(m_ipad);
    }

    /**
     * Hash the next block of data into the MAC.
     * @param payload the next block of data to hash.
     */
    public void hmac_sha1_update(byte[] payload) {
        m_sha1.update(payload);
    }

    /**
     * Hash the final block of data into the MAC.
     * @param payload the final block of data to hash.
     * @return the 20-byte HMAC-SHA1 of the payload and key.
     */
    public byte[] hmac_sha1_doFinal(byte[] payload) {
        byte[] H = m_sha1.doFinal(payload);
        System.arraycopy(H, 0, m_opad, RFC2104_SHA1_B, H.length);
        return SHA1.hash(m_opad);
    }

    /**
     * Self test our HMAC-SHA1 implementation.
     */
    private final static boolean checkKATs() {
        byte[] key;
        byte[] data;
        String V;
        MAC h;

        h = new MAC();

        // #1
        key = Hex.decode("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b");
        data = "Hi There".getBytes();
        V = Hex.encode(h.hmac_sha1(key, data));
        if (!V.equalsIgnoreCase("b617318655057264e28bc0b6fb378c8ef146be00")) {
            return false;
        }

        // #2
        key = "Jefe".getBytes();
        data ="what do ya want for nothing?".getBytes();
        V = Hex.encode(h.hmac_sha1(key, data));
        if (!V.equalsIgnoreCase("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79")) {
            return false;
        }

        return true;
    }

    /*
     * Run the self-test when the class is loaded.
     */
    static {
        if (!checkKATs()) {
            throw new IllegalStateException
              ("HMAC-SHA1 implementation failed self-test.");
        }
    }
}
