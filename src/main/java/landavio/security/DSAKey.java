package landavio.security;

/**
 * A DSA private key: the group parameters and the secret exponent x.
 * The public value is g^x mod p. Because g has order q, x may be any
 * non-negative number (for example a shared secret longer than q); it is
 * reduced mod q, the same way on every side, wherever it is used as an
 * exponent.
 */

public class DSAKey
    implements PrivateKey
{
    private DSAParams m_params;
    private BigInteger m_x;
    private DSAPublicValue m_publicValue;

    public DSAKey(DSAParams params, BigInteger x)
    {
        m_params = params;
        m_x = x;
    }


    public DSAParams getDSAParams()
    {
        return(m_params);
    }


    public BigInteger getSecret()
    {
        return(m_x);
    }


    /**
     * The secret reduced mod q, the exponent used to sign.
     */
    BigInteger getReducedSecret()
    {
        return(m_x.mod(m_params.getQ()));
    }


    public synchronized DSAPublicValue getPublicValue()
    {
        if(m_publicValue == null){
            m_publicValue = new DSAPublicValue(m_params,
                m_params.getG().modPow(getReducedSecret(), m_params.getP()));
        }

        return(m_publicValue);
    }
}
