package landavio.keyserver.client;

/**
 *  Interface for error code bindings.
 */
public interface KeyServerClientErrorCodes
{
  /*ks client specific error codes*/
  public static final String KSC01 = "KSC01";// Server unavailable
  /**
   * Client-side codes use the prefix KSC, which keeps them apart from server KS codes and numeric
   * signature codes.
   */
  public static final String KSC02 = "KSC02";// Server timeout
  public static final String KSC03 = "KSC03";// clientWrapper is null
  public static final String KSC05 = "KSC05";// Unknown Realm
  public static final String KSC06 = "KSC06";// Unknown RealmId
  public static final String KSC10 = "KSC10";// could not get policy
  public static final String KSC70 = "KSC70";// no valid wrapper
  public static final String KSC98 = "KSC98";// unknown error for authenticateUser
  public static final String KSC99 = "KSC99";// undefined error code.
}
