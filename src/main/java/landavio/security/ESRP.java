package landavio.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Key agreement state for one party (client or server) of a session.
 * Combines Diffie-Hellman values with random contributions from both
 * parties to derive a shared session key and mutual proofs.
 */
public class ESRP implements Serializable {
    /**
     * RCS ID
     */
    private static final String m_rcsid =
      "@(#)$Id: //depot/common/security/main/src/java/landavio/security/ESRP.java#8 $";

    /**
     * Diffie-Hellman public key of the client.
     */
    private DHPublicValue m_ClientPublicKey;

    /**
     * Diffie-Hellman public key of the server.
     */
    private DHPublicValue m_ServerPublicKey;

    /**
     * This party's Diffie-Hellman secret exponent.
     */
    private BigInteger m_randomsecret;

    /**
     * This party's random contribution to the secret combination.
     */
    private BigInteger m_randomvalue;

    /**
     * This party's Diffie-Hellman public value.
     */
    private DHPublicValue m_publicvalue;

    /**
     * This party's contribution to the derivation of the session
     * key.
     */
    private BigInteger m_session;

    /**
     * This party's session key.
     */
    private byte[] m_key;

    /**
     * This party's session key with full, untruncated length.
     */
    private byte[] m_fullKey;

    /**
     * This party's authentication code for the client.
     */
    private byte[] m_ClientProof;

    /**
     * This party's authentication code for the server.
     */
    private byte[] m_ServerProof;

    /**
     * Whether or not this party is the client in the session.
     */
    private boolean m_isClient;

    /**
     * Create the protocol state for one party.
     * @param dhparams  The Diffie-Hellman parameters of the Diffie-
     *                  Hellman exchange
     * @param isClient  true if we're the client
     * @param random    a Random object
     */
    public ESRP(DHParams dhparams, boolean isClient, Random random) {
        // save this information
        m_isClient = isClient;

        // get the parameters
        BigInteger g = dhparams.getGenerator();
        BigInteger p = dhparams.getPrime();

        // generate our random values
        m_randomsecret = new BigInteger(dhparams.getKeySize(), random);
        m_randomvalue = new BigInteger(dhparams.getKeySize(), random);

        // create our public key
        BigInteger rawpublic = g.modPow(m_randomsecret, p);

        m_publicvalue = new DHPublicValue(dhparams, rawpublic);
    }

    /**
     * Create the protocol state for one party.
     * @param key       a local Diffie-Hellman private key for
     *                  completing the Diffie-Hellman exchange
     * @param isClient  true if we're the client
     * @param random    a Random object
     */
    public ESRP(DHPublicKey key, boolean isClient, Random random) {
        // defer to main constructor
        this(key.getDHParams(), isClient, random);
        // now update it with the public key we are given
        if (isClient) {
            m_ClientPublicKey = key;
        } else {
            m_ServerPublicKey = key;
        }
    }

    /**
     * Update the ESRP protocol with the user's public Diffie-Hellman
     * value.  This will only update the client or the server value
     * depending on whether this party is the client or the server.
     * @param key  the local Diffie-Hellman public key (with parameters!)
     */
    public void update(DHPublicKey key) {
        if (m_isClient) {
            m_ClientPublicKey = key;
        } else {
            m_ServerPublicKey = key;
        }
    }

    /**
     * Update the ESRP protocol with the peer's ESRP protocol.  This
     * must be provided before all ESRP functions other than
     * getPublicValue() and getPublicRandomValue() will work.
     * @param value             the peer Diffie-Hellman public value
     * @param publicvalue       the peer's public Diffie-Hellman value
     * @param publicrandomvalue the peer's public random value
     */
    public void update(DHPublicValue value, DHPublicValue publicvalue,
                       BigInteger publicrandomvalue)
      throws IllegalArgumentException 
    {
        // load local values
        DHPublicKey localkey =
          (DHPublicKey) ((m_isClient) ? m_ClientPublicKey : m_ServerPublicKey);
        
        if (null == localkey) {
            throw new IllegalStateException("This party's public key has not"+
                                            " been specified yet.");
        }
        
        DHParams dhparams = localkey.getDHParams();
        
        BigInteger g = dhparams.getGenerator();
        BigInteger p = dhparams.getPrime();
        
        BigInteger left = null;
        BigInteger right = null;
        BigInteger csv = null;
        BigInteger ssv = null;
        
        if (m_isClient) {
            right = m_publicvalue.getPublicValue();
            left = publicvalue.getPublicValue();
            csv = m_randomvalue;
            ssv = publicrandomvalue;
        } else {
            left = m_publicvalue.getPublicValue();
            right = publicvalue.getPublicValue();
            csv = publicrandomvalue;
            ssv = m_randomvalue;
        }
        
        if (m_isClient) {
            BigInteger k = m_randomsecret;
            BigInteger d = localkey.getPrivateValue();
            BigInteger B = value.getPublicValue();
            BigInteger B_d = B;
            
            BigInteger kplusssvd = k.add(ssv.multiply(d));
            BigInteger kcsv = k.multiply(csv);
            
            m_session = BigInteger.doubleModPow(left, kplusssvd, 
                                                B_d, kcsv, p);
        } else {
            // we're the server
            BigInteger l = m_randomsecret;
            BigInteger h = localkey.getPrivateValue();
            BigInteger A = value.getPublicValue();
            BigInteger A_h = A;
            
            BigInteger lpluscsvh = l.add(csv.multiply(h));
            BigInteger lssv = l.multiply(ssv);
            
            m_session = BigInteger.doubleModPow(right, lpluscsvh, 
                                                A_h, lssv, p);
        }
        
        // compute the truncated session key, using the
        // SHAInterleave routine
        m_fullKey = shaInterleave(m_session);
        int keysizebytes = Math.min(dhparams.getKeySize() / 8, m_fullKey.length);
        m_key = new byte[keysizebytes];
        System.arraycopy(m_fullKey, 0, m_key, 0, keysizebytes);
        
        // let's not recompute, shall we?
        byte[] SHA1pBytes = SHA1.hash(p.toByteArray());
        byte[] SHA1gBytes = SHA1.hash(g.toByteArray());
        byte[] SHA1clientrand = SHA1.hash(csv.toByteArray());
        byte[] SHA1serverrand = SHA1.hash(ssv.toByteArray());
        byte[] client = right.toByteArray();
        byte[] server = left.toByteArray();
        
        int bytesNeeded = 20 + 20 + client.length + server.length
          + m_key.length;
        byte[] temp = new byte[bytesNeeded];
        
        // the client proof
        byte[] pxorg = xor(SHA1pBytes, SHA1gBytes);
        // H(H(p) xor H(g) | H(serverrand) | client | server | <session key>)
        int ofs = 0;
        System.arraycopy(pxorg, 0, temp, ofs, 20); ofs += 20;
        System.arraycopy(SHA1serverrand, 0, temp, ofs, 20); ofs += 20;
        System.arraycopy(client, 0, temp, ofs, client.length); 
        ofs += client.length;
        System.arraycopy(server, 0, temp, ofs, server.length); 
        ofs += server.length;
        System.arraycopy(this.m_key, 0, temp, ofs, m_key.length);
        m_ClientProof = SHA1.hash(temp);
        
        bytesNeeded = 20 + client.length + 20 + m_key.length;
        temp = new byte[bytesNeeded];
        
        // the server proof
        // H(H(clientrand) | client | <client proof> | <session key>)
        ofs = 0;
        System.arraycopy(SHA1clientrand, 0, temp, ofs, 20); ofs += 20;
        System.arraycopy(client, 0, temp, ofs, client.length); 
        ofs += client.length;
        System.arraycopy(m_ClientProof, 0, temp, ofs, m_ClientProof.length);
        ofs += m_ClientProof.length;
        System.arraycopy(m_key, 0, temp, ofs, m_key.length);
        m_ServerProof = SHA1.hash(temp);
    }
    
    /**
     * Get this party's Diffie-Hellman public value, which will be used
     * to derive the session key.
     */
    public DHPublicValue getPublicValue() {
        return m_publicvalue;
    }

    /**
     * Get this party's random number contribution to the session key.
     */
    public BigInteger getPublicRandomValue() {
        return m_randomvalue;
    }

    /**
     * Get the computed shared secret.
     */
    public BigInteger getSharedSecret() {
        return m_session;
    }

    /**
     * Get the session key; the most interesting value contained
     * within this object.
     */
    public byte[] getSessionKey() {
        return m_key;
    }

    /**
     * Get the full, untruncated length session key.
     */
    public byte[] getLongSessionKey() {
        return m_fullKey;
    }
    
    /**
     * Get the Diffie-Hellman parameters used to generate this
     * session key.
     */
    public DHParams getDHParams() {
        return m_publicvalue.getDHParams();
    }
    
    /**
     * Get the session key (and Diffie-Hellman prime, actually) key
     * size, in bits.
     */
    public int getKeySize() {
        return m_publicvalue.getDHParams().getKeySize();
    }

    /**
     * Get the client proof for the server.
     */
    public byte[] getClientProof() {
        return m_ClientProof;
    }

    /**
     * Get the server proof for the client.
     */
    public byte[] getServerProof() {
        return m_ServerProof;
    }

    /**
     * True if this ESRP object represents the client.
     */
    public boolean isClient() {
        return m_isClient;
    }

    /**
     * Serialize this ESRP object to a byte array.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream buffer
          = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.writeObject(this);
            out.flush();
        } catch (Exception e) {
            throw new RuntimeException(
              "Internal Error while serializing an ESRP object: "+e);
        }
        return buffer.toByteArray();
    }

    /**
     * Deserialize an ESRP object from its byte array form.
     */
    public static ESRP fromByteArray(byte[] data) 
      throws IllegalStateException
    {
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            ObjectInputStream i = new ObjectInputStream(buffer);
            Object object = i.readObject();
            return (ESRP)object;
        } catch (Exception e) {
            throw new IllegalArgumentException(
              "Invalid serialized ESRP object: "+e);
        }
    }

    /**
     * Implementation of the SHAInterleave function, which transforms
     * a shared secret into a key.
     */
    public static byte[] shaInterleave(BigInteger z) {
        // need consistent-byte prefix/suffix
        byte[] zbytes = z.toByteArray();

        // maybe chop off extra leading zeroes
        int zofs = 0;
        int zlen = zbytes.length;
        while ((zofs < zlen) && (0 == zbytes[zofs])) ++zofs;
        zlen -= zofs;

        // maybe chop off the first remaining byte too, if the length
        // is an odd number
        if (zlen % 2 == 1) {
            ++zofs;
            --zlen;
        }

        // maybe rechop the array
        if (zofs > 0) {
            byte[] replace = new byte[zlen];
            System.arraycopy(zbytes, zofs, replace, 0, zlen);
            zbytes = replace;
        }

        // split into the odd and even chunks
        byte[] X = new byte[zlen / 2];
        byte[] Y = new byte[zlen / 2];
        int sink = 0;
        for (int i = 0; i < zlen; i += 2) X[sink++] = zbytes[i];
        sink = 0;
        for (int i = 1; i < zlen; i += 2) Y[sink++] = zbytes[i];
    
        // run sha1 on X and Y
        byte[] SHA1_X = SHA1.hash(X);
        byte[] SHA1_Y = SHA1.hash(Y);
    
        // interleave the two hashes
        int sinkfinal = 0;
        byte[] total = new byte[SHA1_X.length + SHA1_Y.length];
        for (int i = 0; i < total.length; i += 2)
            total[i] = SHA1_X[sinkfinal++];
        sinkfinal = 0;
        for (int i = 1; i < total.length; i += 2)
            total[i] = SHA1_Y[sinkfinal++];

        return total;
    }

    /**
     * Bitwise XOR of two byte[]s.
     */
    private static byte[] xor(byte[] a, byte[] b) {
        int len = a.length;
        byte[] c = new byte[len];
        for (int i = 0; i < len; ++i) {
            byte aa = a[i];
            byte bb = b[i];
            c[i] = (byte)(aa ^ bb);
        }
        return c;
    }
}
