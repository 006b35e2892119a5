package landavio.security;

/**
   DHPublicKey represents a Diffie-Hellman public key together with
   its private value.
*/
public class DHPublicKey
  extends DHPublicValue
{
  private BigInteger m_privatevalue;

  /**
     DHPublicKey a real public key including the private value.
   */
  public DHPublicKey (DHParams p, BigInteger publicvalue, BigInteger privatevalue)
  {
    super(p, publicvalue);
    m_privatevalue = privatevalue;
  }
  
  /**
     DHPublicKey a real public key including the private value.
   */
  public DHPublicKey (DHParams p, BigInteger privatevalue)
  {
    super(p, p.getGenerator().modPow(privatevalue, p.getPrime()));
    m_privatevalue = privatevalue;
  }
  
  /**
     The private value is read as an unsigned big-endian number.
   */
  public DHPublicKey (DHParams p, byte[] privatevalue)
  {
    this(p, new BigInteger(1, privatevalue));
  }
  
  /**
     Get the private component.
     
     @return The private component.
   */
  public BigInteger getPrivateValue ()
  {
    return m_privatevalue;
  }
}
