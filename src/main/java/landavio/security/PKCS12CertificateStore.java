package landavio.security;

import java.util.Random;
import java.util.Vector;

/**
 * A PKCS12 implementation of the Certificate Store.
 */

public class PKCS12CertificateStore
  implements landavio.security.CertificateStore
{
  private java.util.Vector m_certificates;

  private Random m_random;

  /**
   * Construct a new one.
   * @param r_sourceOfRandomness Where to come up with random numbers for
   *                             signing.
   */
  
  public PKCS12CertificateStore(
    Random r_sourceOfRandomness
  )
  {
    m_certificates = new Vector();
    m_random = r_sourceOfRandomness;
  }
  
  /**
   * Add a PKCS12 object to the collection.
   * @param pkcs12_object The PKCS #12 bundle to add.
   */

  public void
  add(
    PKCS12 pkcs12_object
  )
  {
    m_certificates.add(pkcs12_object);
  }

  // DOCUMENTED IN INTERFACE
  
  public int 
  size()
  {
    return(m_certificates.size());
  }

  // DOCUMENTED IN INTERFACE
  
  public X509
  getCertificate(
    int certificate_number
  )
    throws IllegalArgumentException
  {
    return(_get(certificate_number).getCertificate());
  }

  // DOCUMENTED IN INTERFACE
  
  public byte []
  sign(
    int certificate_number,
    byte [] data_to_sign
  )
    throws IllegalArgumentException
  {
    PrivateKey pk = _get(certificate_number).getPrivateKey();
    byte [] hash = SHA1.hash(data_to_sign);

    if (pk instanceof DSAKey) {
      return(DSA.sign((DSAKey) pk, m_random, hash));
    }
    else if (pk instanceof RSAKey) {
      return(RSA.sign((RSAKey) pk, hash));
    }

    throw new IllegalArgumentException("Unknown private key type: " + pk);
  }

  // RETRIEVE A KEY OBJECT
  
  private PKCS12 
  _get(
    int index
  )
    throws IllegalArgumentException
  {
    if (index >= 0 && index < size()) {
      return((PKCS12) m_certificates.get(index));
    }

    throw new IllegalArgumentException("Invalid certificate number: " + index);
  }
}
