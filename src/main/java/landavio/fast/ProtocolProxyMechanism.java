package landavio.fast;

import landavio.security.DSAKey;
import landavio.xml.XMLElement;

/**
 * ProtocolProxyMechanism is the interface which will be implemented
 * by implementors of the server side of the FAST protocol.
 * <p>
 * The meaning of the <code>authInfo</code> and <code>credentials</code>
 * parameters in the interface methods is implementation dependent.
 */
public interface ProtocolProxyMechanism
{
  /**
   * When true, ESRP alone proves possession: no credentials are read and credentialsAreValid is
   * not consulted. When false, the client must send options/credentials, and challenges default to
   * "explicit". getChallenge(XMLElement) receives null if the request had no SecureLogin. A thrown
   * exception counts as null. The returned challenge is cached, and its name, realm, aliases and
   * azData go into the issued assertion. azDataMinimumVersions must parallel azData.
   * getNameAssertion is asked on every request and must supply a DHPublicKey under "publickey".
   */
  boolean useSRP();

  /**
   * Returns a new AuthChallenge object.  The AuthChallenge object contains
   * data necessary to allow a passive (RMI mechanisms) or asynchronous
   * (Web servlets) service to challenge the client for credentials used in
   * possession checking.  This should also verify that the combination of the
   * user ID and the authInfo is sufficient to be considered non-anonymous.
   * Optionally, this may also challenge the client for credentials.
   * Note that a null value should represent failure.  An empty AuthChallenge
   * is ok.
   *
   * @param userId an identifier representation of the user.
   * @return an empty AuthChallenge or null if there is no such user.
   */
  public AuthChallenge getChallenge(String userId);

  /**
   * Returns a new AuthChallenge object to be used if the user provided no
   * credentials with which to prove possession.  Each implementation
   * may have their own notion of how to deal with this behavior.
   * Note that a null value should represent failure.  An empty AuthChallenge
   * is ok.
   *
   * @param authInfo opaque authInfo used to expose external services to the
   *                 implementation.
   * @return an empty AuthChallenge or null on failure.
   */
  public AuthChallenge getChallenge(XMLElement authInfo);

  /**
   * Returns true if the opaque credentials passed indicate that the user's
   * identity is valid.  The credentials can represent clear text or a hash
   * of the user's password.  In any case it is opaque to FAST.
   * <p>
   * <i>
   * Note that the userInfo may not be updated within the AuthChallenge,
   * though it may be modified if desired.  In any case, only the key stored
   * within the AuthChallenge's authContext can be considered valid password
   * information.
   * </i>
   *
   * @param userInfo previously obtained from getChallenge().
   * @param credentials optional opaque credentials from the client.
   * @return true only if the user is authenticated.
   */
  public boolean credentialsAreValid(AuthChallenge userInfo,
				     String credentials);

  /**
   * Returns a valid name assertion used as a baseline for all future NA's.
   * Implementations can provide their own implementations to this method
   * to support multiple implementations.
   *
   * @return a name assertion, or <code>null</code> if there is none.
   */
  public NameAssertion getNameAssertion();

  /**
   * Returns the DSA key used for signing issued name assertions.
   */
  public DSAKey getDSAKey();

  /**
   * Returns the name of the mechanism.
   *
   * @return the name of the mechanism.
   */
  public String getName();

  /**
   * Returns the value to use as the issuer field of issued name assertions.
   *
   * @return the issuer of issued name assertions.
   */
  public String getNameAssertionIssuer();
}
