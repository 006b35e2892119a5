/*
 * Password login: authenticate stores the password, runs the inherited _authenticate, and clears
 * the password in finally. The protected hooks below read the stored password to supply a derived
 * secret or the raw secret. They can produce a value only while authenticate is running.
 */
package landavio.fast;

import java.util.Random;

import landavio.XmlProtocol;
import landavio.security.SHA1;
import landavio.util.Base64;
import landavio.xml.XPath;

public class PasswordAuthenticator extends Authenticator {
  private static final String m_rcsid = "@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/PasswordAuthenticator.java#36 $ ";

  private String m_password = null;

  public PasswordAuthenticator(String auth_type, XmlProtocol xmlp,
      Random rand) {
    super(auth_type, xmlp, rand);
  }

  public NameAssertion authenticate(String ks_token,
      String password, String handle) throws MechanismUnavailableException,
      CredentialsInvalidException, IllegalArgumentException,
      NAOutsideValidityException, NAInvalidSignatureException {

    // Null and empty passwords are rejected before anything is stored.
    if ((password == null) || password.equals("")) {
      throw new IllegalArgumentException("Password must be "
          + "specified");
    }

    m_password = password;
    try {
      return _authenticate(ks_token, handle);
    } finally {
      m_password = null;
    }
  }

  protected byte[] _getDerivedSecret(String pw_hash_scheme,
      String password_salt) throws MechanismUnavailableException {
    // Scheme names are matched exactly and case-sensitively; any other name throws
    // MechanismUnavailableException.
    if (pw_hash_scheme.equals("Landavio SHA-1 Scheme")) {
      return createHashedPassword(m_password, Base64
          .decode(password_salt));
    } else if (pw_hash_scheme.equals("Unix Crypt")) {
      // The salt goes to UnixCrypt as text, and the result is converted to bytes.
      return UnixCrypt.crypt(password_salt, m_password).getBytes();
    } else if(pw_hash_scheme.equals("LDAP SHA-1 Scheme")) {
      // This scheme hashes the password alone and ignores the salt.
      return SHA1.hash(m_password.getBytes());
    } else {
      throw new MechanismUnavailableException("Password hash scheme '"
          + pw_hash_scheme + "' not supported.");
    }
  }

  protected byte[] _getSecret()
      throws MechanismUnavailableException {
    return m_password.getBytes();
  }

  protected void _sign(XPath auth_reqs)
      throws IllegalArgumentException, MechanismUnavailableException {
    // Always refuses, because a password cannot produce the certificate signature the request
    // needs.
    throw new MechanismUnavailableException("The server requires " +
        "a certificate not a password.");
  }

  /* SHA-1 over the password bytes followed by the salt bytes */
  private byte[] createHashedPassword(String password, byte[] salt) {
    // A 3-byte password with a 2-byte salt fills a 5-byte buffer before hashing.
    byte[] pass = password.getBytes();
    byte[] ret = new byte[pass.length + salt.length];
    System.arraycopy(pass, 0, ret, 0, pass.length);
    System.arraycopy(salt, 0, ret, pass.length, salt.length);
    return SHA1.hash(ret);
  }
}
