package landavio.keyserver.client;

/**
 *  Interface for KeyServer error code bindings.
 */
public interface KeyServerErrorCodes
{
  // Signature generation
  /*KS Signature Generation Success*/
  public static final String SIG_GEN_00000    = "00000"; //no errors
  /**
   * Signature codes are five digits. "00000" above is the code KSStatus treats as success, and
   * every other code counts as failure there.
   */
  public static final String SIG_GEN_00001    = "00001"; //ks domain does not match domain on element being signed
  public static final String SIG_GEN_00010    = "00010"; //INVALID ACLs anyOf and allOf both exist or both are null.
  public static final String SIG_GEN_00020    = "00020"; //Failed to retrieve locally stored signing key
  public static final String SIG_GEN_00021    = "00021"; //signature generation failure
  public static final String SIG_GEN_00022    = "00022"; //canonicalization failure;
  public static final String SIG_GEN_00023    = "00023"; //CMS failure;
  public static final String SIG_GEN_00030    = "00030"; //Signature Generation Failure: Invalid KeyAllowedList
  public static final String SIG_GEN_00100    = "00100"; // KeyServer Signing Cert Failure: No Extended Key Usage Flag
  public static final String SIG_GEN_00101    = "00101"; // KeyServer Signing Cert Failure: Wrong Extended Key Usage Flag
  public static final String SIG_GEN_00999    = "00999"; // Undefined error code

  /*KeyServer Specific Error Codes*/

  // Resource Locks 001xx
  public static final String KS001  = "KS001";//resource successfully released
  /**
   * KS001 and KS002 mean the resource was released. KS003 and KS004 mean it was withheld because
   * of a grace period.
   */
  public static final String KS002  = "KS002";//resource released, within open grace period
  public static final String KS003  = "KS003";//resource not released, within pessimistic grace period
  public static final String KS004  = "KS004";//resource not released, grace period expired
  public static final String KS005  = "KS005";//permission denied
  public static final String KS006  = "KS006";//before valid time
  public static final String KS007  = "KS007";//missing key
  /**
   * KS008 is the only code here asking the caller to retry later.
   */
  public static final String KS008  = "KS008";//retry later
  public static final String KS010  = "KS010";//maximum releases reached
  public static final String KS011  = "KS011";//System failure
  public static final String KS012  = "KS012";//Not provided

  //resource identifier errors 050x
  public static final String KS050 = "KS050";  //this may be used when trying to validate a Realm id
  /**
   * Unlike KS050, this code means the lookup succeeded but the resource was gone when it was used.
   */
  public static final String KS051 = "KS051";  //resource not found after having successful lookup.  Perhaps purge because of lifespan(expired) or may have been deleted in the system.
  public static final String KS052 = "KS052";  //while validating an in-flight request for resource creation there was already another resource with the same name
  public static final String KS053 = "KS053";  //invalid value specified for an attribute
  public static final String KS054 = "KS054";  //no such realm
  /**
   * KS060 and KS070 report failures in key metadata, not in resource identifiers.
   */
  public static final String KS060 = "KS060";  //extention failure in key metadata
  public static final String KS070 = "KS070"; // rqs failure in key metadata
}
