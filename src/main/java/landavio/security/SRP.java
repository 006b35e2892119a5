package landavio.security;

import java.util.Random;

import landavio.xml.XMLElement;

/**
 * An implementation of a guessing-resistant
 * password-based cryptographic protocol.
 * 
 * <pre>
 *   1) Client knows a hashed password (x) from which a
 *      verifier v = g^x % p is derived.
 *   2) Client and server agree on DH parameters (g, p, N), where
 *      g and p are public and N is the keysize. The server has v.
 *   3) Client and server each generate a private random value (a or b)
 *      and exchange A = g^a and B = g^b + v.
 *   4) Client and server each calculate u from the first 32 bits of H(B).
 *   5) Client calculates
 *          S = (B - g^x)^(a+ux) % p
 *      Server calculates
 *          S = (A * v^u)^b % p
 *   6) Client and server each calculate K from the SHA-interleaved S.
 *   7) Client computes M1 = H(H(p) XOR H(g) | H(u) | H(A) | H(B) | H(K))
 *   8) Client --> Server: M1
 *   9) Server verifies M1.
 *   10) Server computes M2 = H(A | M1 | K)
 *   11) Server --> Client: M2
 *   12) Client verifies M2.
 * </pre>
 * 
 * The client side is created from a password or hashed password,
 * the server side from a verifier.
 */
public class SRP
{
    private static final String m_rcsid =
        "@(#)$Id: //depot/common/security/main/src/java/landavio/security/SRP.java#7 $";
    
    /** Diffie-Hellman parameters */
    private DHParams m_params;
    
    /** Random secret (a or b). */    
	private BigInteger m_randomsecret;
	
    /** The shared secret (S). */
	private BigInteger m_session;
	
	/** This party's phase 1 public value. */
	private DHPublicValue m_publicvalue;
	
	/** The session key, derived from the shared secret (K). */
	private byte[] m_key;
	
    /** The client proof to be sent to the server. */
    private byte[] m_ClientProof;
 
    /** The server proof to be sent to the client. */
    private byte[] m_ServerProof;
    
    /**
     * The hashed password (x) in client mode, cleared once the
     * session has been derived.  Not used in server mode.
     */
    private BigInteger m_secret;
    
    /** Verifier value. */
    private DHPublicValue m_verifier;
    
    /**
     * Create an SRP instance with a password.
     * 
     * @param rand the random source.
     * @param password a password, in binary form.
     * @param keysize the minimum key size.
     * @param params Diffie-Hellman parameters, or null to generate them.
     */
    public SRP(Random rand, byte[] password, int keysize, DHParams params)
        throws IllegalArgumentException
    {
        this(rand, new BigInteger(1, SHA1.hash(password)), keysize, params);
    }

    /**
     * Create an SRP instance with a hashed password.
     * 
     * @param rand the random source.
     * @param hashedPassword hashed password.
     * @param keysize the minimum key size.
     * @param params Diffie-Hellman parameters, or null to generate them.
     */
    public SRP(Random rand, BigInteger hashedPassword, int keysize, DHParams params)
        throws IllegalArgumentException
    {
        if (params != null) {
            m_params = params;
            if (m_params.getKeySize() < keysize) {
                throw new IllegalArgumentException("Bad DH params. key size too"
                                                   + " small.");
            }
        } else {
            m_params = new DHParams(rand, keysize);
        }
        
        m_randomsecret = new BigInteger(m_params.getKeySize(), rand);
        
        BigInteger g = m_params.getGenerator();
        BigInteger p = m_params.getPrime();
        m_publicvalue = new DHPublicValue(m_params, g.modPow(m_randomsecret, p));
        m_verifier = null;
        m_secret = hashedPassword;
    }
        
    /**
     * Create an SRP instance from a verifier.
     * 
     * @param rand the random source.
     * @param verifier verification data.
     * @param publicvalue the peer's phase 1 public value, or null.
     */
    public SRP(Random rand, DHPublicValue verifier, DHPublicValue publicvalue)
    {
        if (publicvalue != null) {
            m_params = publicvalue.getDHParams();
            if (publicvalue.getPublicValue().mod(m_params.getPrime()).equals(BigInteger.valueOf(0))) {
                throw new IllegalArgumentException("Bad public value. mod prime = 0.");
            }
            if (m_params.getKeySize() < verifier.getDHParams().getKeySize()) {
                throw new IllegalArgumentException("Bad public value. key size too small.");
            }
            if (! m_params.getGenerator().equals(verifier.getDHParams().getGenerator())) {
                throw new IllegalArgumentException("Bad public value. wrong generator.");
            }
            if (! m_params.getPrime().equals(verifier.getDHParams().getPrime())) {
                throw new IllegalArgumentException("Bad public value. wrong prime.");
            }
        } else {
            m_params = verifier.getDHParams();
        }
        
        m_verifier = verifier;
        m_randomsecret = new BigInteger(m_params.getKeySize(), rand);
        
        //B = (g^b + v) % p
        m_publicvalue = new DHPublicValue(m_params, m_params.getGenerator()
                          .modPow(m_randomsecret, m_params.getPrime())
                          .add(m_verifier.getPublicValue())
                          .mod(m_params.getPrime()));
        m_session = null;
        m_key = null;
        m_ClientProof = null;
        m_ServerProof = null;
        
        if (publicvalue != null) {
            update(publicvalue);
        }
    }
    
    /**
	 * Return the public value of this party.
	 * Should be used for DH parameter exchange.
	 * 
     * @param indent the indent level.
	 * @return the XML document.
	 */
	public String getPublicValue(int indent)
	{
	    return m_publicvalue.getXml(indent);
	}
	
    /**
     * Getter for the public value.
     * @return the public value.
     */
    public DHPublicValue getPublicValue()
    {
        return m_publicvalue;
    }
    
    /**
	 * Update based on the other party's phase 1 public value.
	 * This should be called before any or all session values are needed, and
	 * may only be called once.
	 * 
	 * @param peerPublicValue the other party's phase 1 public value.
	 */
	public void update(DHPublicValue peerPublicValue) throws IllegalArgumentException
	{	    
		if (peerPublicValue.getPublicValue().mod(peerPublicValue.getDHParams().getPrime()).equals(BigInteger.valueOf(0))) {
			throw new IllegalArgumentException("Bad public value. mod prime = 0.");
		}
		
        BigInteger g = m_params.getGenerator();
        BigInteger p = m_params.getPrime();
        
        BigInteger u;
        
		if (m_verifier == null) {
		    //Client mode:
		    //Calculate u = H(B).
		    //Calculate (B - g^x)^(a+ux) mod p.
		    
		    //Take the hashed password (x); it is only needed once.
		    BigInteger x = m_secret;
		    
            m_secret = null;
            
		    byte hash[] = SHA1.hash(peerPublicValue.getPublicValue().toByteArray());
		    
            //Use only the first sizeof(int) bytes.
            u = BigInteger.valueOf(((hash[0] & 0xffL) << 24)
                                   | ((hash[1] & 0xffL) << 16)
                                   | ((hash[2] & 0xffL) << 8)
                                   | (hash[3] & 0xffL));
	        
	        m_session = peerPublicValue.getPublicValue().subtract(g.modPow(x, p));
	        
            //Keep the base non-negative.
            if (m_session.signum() < 0) {
                m_session = m_session.add(p);
            }
            
            m_session = m_session.modPow(m_randomsecret.add(u.multiply(x)), p);
	        m_key = getSessionKey();
		    
		    setClientProof(u, m_publicvalue, peerPublicValue);
		    setServerProof(m_publicvalue);
		} else {
            //Server mode:
            //Calculate u = H(B), the same value the client computes.
            byte hash[] = SHA1.hash(m_publicvalue.getPublicValue().toByteArray());
            
            //Use only the first sizeof(int) bytes.
            u = BigInteger.valueOf(((hash[0] & 0xffL) << 24)
                                   | ((hash[1] & 0xffL) << 16)
                                   | ((hash[2] & 0xffL) << 8)
                                   | (hash[3] & 0xffL));
            
            //Calculate (A * v^u)^b mod p.
            m_session = peerPublicValue.getPublicValue().multiply(m_verifier.getPublicValue().modPow(u, p)).modPow(m_randomsecret, p);
            
            //Compute K (session key).
            m_key = getSessionKey();
            
            setClientProof(u, peerPublicValue, m_publicvalue);
            setServerProof(peerPublicValue);
		}
	}
	
	/**
	 * Update based on the other party's phase 1 public value.
	 * The other party's value should be sent in a compatible XML document.
	 * This should be called before any or all session values are needed, and
	 * may only be called once.
	 * 
     * @param element a phase 1 public value document.
	 */
	public void update(XMLElement element)
	{
        update(new DHPublicValue(element));
	}
	
	/**
	 * The session key (K) is the SHA-interleaved shared secret,
	 * truncated to the key size.
	 * 
	 * @return the session key (K), or null before the other party's
	 *         public value is known.
	 */
	public byte[] getSessionKey()
	{
		if (m_key != null) {
			return m_key;
		}
		//If the other party has not yet been heard from,
		//there is no session key.
		if (m_session != null) {
		    //SHA-interleaved shared session = K.
		    byte[] K = shaInterleave(m_session);
		    //Only need the first 'keysize' bits (at most all of K) for our purposes.
		    byte[] signaturekey = new byte[Math.min(m_params.getKeySize()/8, K.length)];
		    System.arraycopy(K, 0, signaturekey, 0, signaturekey.length);
			return signaturekey;
		}
		return null;
	}
    
    /**
     * Get the shared secret for this SRP instance. 
     * @return Shared Secret
     */
    public BigInteger getSharedSecret()
    {
        return this.m_session;
    }
    
    /**
     * Getter for the DHParams.
     * @return the DHParams.
     */
    public DHParams getDHParams() { return m_params; }
	
    /**
     * Return the key size, in bits, for this SRP.
     * @return the key size.
     */
    public int getKeySize() { return m_params.getKeySize(); }
    
	/**
     * The client proof (M1).  It can be sent to the peer for validation.
     * 
	 * @return the client fingerprint proof.
	 */
	public byte[] getClientProof()
	{
		return m_ClientProof;
	}
	
	/**
	 * The server proof (M2).  It can be sent to the peer for validation.
	 * 
	 * @return the server fingerprint proof.
	 */
	public byte[] getServerProof()
	{
		return m_ServerProof;
	}
	
	/**
	 * Create a verifier (v = g^x % p) for password protocol enrollment.
	 * 
	 * @param params the DH parameters.
	 * @param password the password, hashed here to give x.
	 * @returns the constructed verifier.
	 */
    public static DHPublicValue createVerifier(DHParams params, byte[] password)
    {
        //Calculate (g ^ x) % p                                                    
        return new DHPublicValue(params, params.getGenerator().modPow(new BigInteger(1, SHA1.hash(password)), params.getPrime()));
    }

    /**
     * Create a verifier (v = g^x % p) for password protocol enrollment.
     * 
     * @param params the DH parameters.
     * @param hashedPass the hashed password (x).
     * @returns the constructed verifier.
     */
    public static DHPublicValue createVerifier(DHParams params, BigInteger hashedPass)
    {
        //Calculate (g ^ x) % p
        return new DHPublicValue(params, params.getGenerator().modPow(hashedPass, params.getPrime()));
    }
	
    /* ****************************************************************** */
    /*                 INTERNAL HELPER FUNCTIONS                          */
    /* ****************************************************************** */

    /**
     * Derive a session key block from a shared secret by hashing its
     * even and odd bytes separately and interleaving the two hashes.
     * 
     * @returns byte array
     */
    private static byte[] shaInterleave(BigInteger K)
    {
        byte paddedK[] = K.toByteArray();
        int start;
        int length = paddedK.length;
        
        //Back over any sign bytes.
        for (start=0;start<length;start++) {
            if (paddedK[start] != 0) {
                break;
            }
        }
        
        length -= start;
        
        //Make it even for the interleaved choice.
        //If the length was odd, drop the leading byte.
        if (length % 2 == 1) {
            start++;
            length--;
        }
        
        if (start > 0) {
            byte old[] = paddedK;
            paddedK = new byte[length];
            System.arraycopy(old, start, paddedK, 0, length);
        }
        
        int half = length/2;
        
        //Take even and odd bytes of K.
        byte e[] = new byte[half];
        byte o[] = new byte[half];
        
        int p = 0;
        
        for (int i=0;i<length;i+=2) {
            e[p++] = paddedK[i];
        }
        
        p = 0;
        
        for (int i=1;i<length;i+=2) {
            o[p++] = paddedK[i];
        }
        
        //SHA these bytes.
        byte he[] = SHA1.hash(e);
        byte ho[] = SHA1.hash(o);
        
        int totallen = he.length + ho.length;
        
        byte K2[] = new byte[totallen];

        int e2 = 0;
        int o2 = 0;
        
        for (int i=0;i<totallen;i+=2) {
            K2[i] = he[e2++];
        }
        
        for (int i=1;i<totallen;i+=2) {
            K2[i] = ho[o2++];
        }
        
        return K2;
    }
    
    /**
     * XOR two byte arrays of the length of the first one.
     * 
     * @param src source byte array.
     * @param dest byte array to xor with.
     * @return result;
     */
    private static byte[] xor(byte src[], byte dest[])
    {
        int l = src.length;
        byte result[] = new byte[l];
        
        for (int i=0;i<l;i++) {
            result[i] = (byte) (src[i] ^ dest[i]);
        }
        
        return result;
    }
    
    /**
     * Computes the client proof M1.
     */
    private void setClientProof(BigInteger u, DHPublicValue client, DHPublicValue server)
    {
        byte[] cm1 = new byte[100];
        
        //M1 = H(H(p) XOR H(g)  |  H(u)  |  H(A)  |  H(B)  |  H(K))
        //Hash the prime and generator.  These get XORed.
        System.arraycopy(xor(SHA1.hash(m_params.getPrime().toByteArray()),
                             SHA1.hash(m_params.getGenerator().toByteArray())), 0, cm1, 0, 20);
        System.arraycopy(SHA1.hash(u.toByteArray()), 0, cm1, 20, 20);
        System.arraycopy(SHA1.hash(client.getPublicValue().toByteArray()), 0, cm1, 40, 20);
        System.arraycopy(SHA1.hash(server.getPublicValue().toByteArray()), 0, cm1, 60, 20);
        System.arraycopy(SHA1.hash(m_key), 0, cm1, 80, 20);
                        
        //Hash the whole thing (m1).
        m_ClientProof = SHA1.hash(cm1);
    }
        
    /**
     * Computes the server proof M2.
     */
    private void setServerProof(DHPublicValue client)
    {
        byte[] publicBytes = client.getPublicValue().toByteArray();
        byte[] cm2 = new byte[publicBytes.length
                              + m_ClientProof.length
                              + m_key.length];
        
        //Begin M2 = H( A | M1 | K )
        System.arraycopy(publicBytes,
                         0, cm2, 0, publicBytes.length);
        System.arraycopy(m_ClientProof,
                         0, cm2, publicBytes.length, m_ClientProof.length);
        System.arraycopy(m_key,
                         0, cm2, publicBytes.length
                         + m_ClientProof.length, m_key.length);
        
        //Hash the whole thing (m2).
        m_ServerProof = SHA1.hash(cm2);
    }
}
