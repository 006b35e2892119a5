package landavio.security;

import java.io.Serializable;

/**
   DSAParams represents the group parameters (p, q, g) of the Digital
   Signature Algorithm.

   @see landavio.security.DSAKey
   @see landavio.security.DSAPublicValue
*/
public class DSAParams
  implements Serializable
{
  private BigInteger m_p;
  private BigInteger m_q;
  private BigInteger m_g;

  public DSAParams (BigInteger p, BigInteger q, BigInteger g)
  {
    m_p = p;
    m_q = q;
    m_g = g;
  }

  /**
     Get the prime modulus p.

     @return The prime p.
   */
  public BigInteger getP ()
  {
    return m_p;
  }

  /**
     Get the prime divisor q of p-1.

     @return The prime q.
   */
  public BigInteger getQ ()
  {
    return m_q;
  }

  /**
     Get the generator g of the subgroup of order q.

     @return The generator g.
   */
  public BigInteger getG ()
  {
    return m_g;
  }
}
