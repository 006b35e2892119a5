package landavio.security;

/**
   A store of certificates that can sign data with the matching keys.
*/
public interface CertificateStore
{
  public int size ();
  public X509 getCertificate (int i)
    throws IllegalArgumentException;
  public byte[] sign (int i, byte[] data)
    throws IllegalArgumentException;
}
