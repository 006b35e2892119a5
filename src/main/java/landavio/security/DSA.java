package landavio.security;

import java.util.Random;

/**
 * Implementation of DSA signature operations (FIPS 186, SHA-1, 160-bit q).
 * A signature is 40 bytes: r and s, 20 bytes each, big-endian.
 **/

public class DSA
{
    private static final int m_partLength = 20;

    /**
     * DSA signature generation.
     *
     * @param key DSA private key.
     *
     * @param random Source of the per-signature secret k.
     *
     * @param sha1 SHA-1 digest of the message.
     */
    public static byte[] sign(DSAKey key, Random random, byte[] sha1)
    {
        DSAParams params;
        BigInteger q;
        BigInteger x;
        BigInteger h;
        BigInteger k;
        BigInteger r;
        BigInteger s;
        byte[] sig;

        params = key.getDSAParams();
        q = params.getQ();
        x = key.getReducedSecret();
        h = new BigInteger(1, sha1);

        while(true){
            k = new BigInteger(q.bitLength() + 64, random).mod(q);

            if(k.signum() == 0){
                continue;
            }

            r = params.getG().modPow(k, params.getP()).mod(q);
            s = k.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);

            if((r.signum() != 0) && (s.signum() != 0)){
                break;
            }
        }

        sig = new byte[2 * m_partLength];

        if((toByteArray(r, sig, 0) == false) || (toByteArray(s, sig, m_partLength) == false)){
            throw new IllegalStateException("DSA.sign: q is longer than 160 bits");
        }

        return(sig);
    }

    /**
     * DSA signature verification.
     *
     * @param key DSA public value.
     *
     * @param sig Signature to verify, r||s.
     *
     * @param sha1 SHA-1 digest of the message.
     */
    public static boolean verify(DSAPublicValue key, byte[] sig, byte[] sha1)
    {
        DSAParams params;
        BigInteger q;
        BigInteger r;
        BigInteger s;
        BigInteger w;
        BigInteger v;
        byte[] tmp;

        if((sig == null) || (sig.length != 2 * m_partLength)){
            return(false);
        }

        params = key.getDSAParams();
        q = params.getQ();

        tmp = new byte[m_partLength];
        System.arraycopy(sig, 0, tmp, 0, m_partLength);
        r = new BigInteger(1, tmp);

        tmp = new byte[m_partLength];
        System.arraycopy(sig, m_partLength, tmp, 0, m_partLength);
        s = new BigInteger(1, tmp);

        if((r.signum() == 0) || (r.compareTo(q) >= 0) ||
           (s.signum() == 0) || (s.compareTo(q) >= 0)){
            return(false);
        }

        w = s.modInverse(q);

        v = BigInteger.doubleModPow(params.getG(), new BigInteger(1, sha1).multiply(w).mod(q),
                                    key.getPublicValue(), r.multiply(w).mod(q),
                                    params.getP()).mod(q);

        return(v.equals(r));
    }


    /**
     * Writes bin, left-padded with zeros, into m_partLength bytes of out at off.
     */
    private static boolean toByteArray(BigInteger bin, byte[] out, int off)
    {
        byte[] tmp;
        int setBytes;

        tmp = bin.toByteArray();

        setBytes = tmp.length;

        if(tmp[0] == 0){
            setBytes--;
        }

        if(setBytes > m_partLength){
            return(false);
        }

        System.arraycopy(tmp, tmp.length - setBytes, out, off + m_partLength - setBytes, setBytes);

        return(true);
    }
}
