/*
 * Builds a licensing error from the licensable name, choosing both a plain system message and a
 * localizable message key.
 */
package landavio;

public class NotLicensedErr extends BaseSigError {
  private static final String ERROR_CODE = "4";
  private String _licensable = null;
  private IString _iString = null;
    
  /**
   * Any reason other than LICENSE_EXPIRED, such as NOT_LICENSED, gets the "no valid license" text
   * and key.
   */
  public  NotLicensedErr(String licensable, int reason) {
    this.setSystemMessage(
        reason == LicenseManager.LICENSE_EXPIRED ?
      "Your license for " + licensable + " has expired" :
      "You do not have a valid license for " + licensable
    );
    _iString = reason == LicenseManager.LICENSE_EXPIRED ? 
        CoreMessages.LICENSED_EXPIRED : CoreMessages.NOT_LICENSED;
    _licensable = licensable;
  }
  
  public NotLicensedErr(String licensable, boolean exceededQuantity, int licensedFor) {
    // With licensedFor 5, the text reads "You are licensed for only 5 units of " followed by the
    // name.
    this.setSystemMessage("You are licensed for only " +
        licensedFor + " units of " + licensable + ".");
    _iString = CoreMessages.LICENSED_UNITS_EXCEEDED;
    _licensable = licensable;
  } 
  
  
  public String getErrorCode() {
    return ERROR_CODE;
  }
  
  public String getFacility() {
    return "core";
  }
  
  public LString getLocalizedMessage(Localizer localizer) {
    Object[] objects = new Object[1];
    objects[0] = _licensable;
    // The licensable name is the only format argument.
    return localizer.getMsg(_iString,objects);
  }

  public boolean isStackSignificant() {
    return false;
  }
 
}
