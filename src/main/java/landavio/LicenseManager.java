package landavio;

/**
 * A LicenseManager indicates if and what a product is licensed for.
 */
public interface LicenseManager {
  /**
   * License status indicating that a product or manager is not licensed.
   * See getLicenseStatus().
   */
  public static final int NOT_LICENSED = 0;

  /**
   * License status indicating that a product or manager has a valid, but
   * expired license.  See getLicenseStatus().
   */
  public static final int LICENSE_EXPIRED = -1;
  
  /**
   * License status indicating that a product or manager has a valid license.
   * See getLicenseStatus().
   */
  public static final int LICENSED = 1;
  
  /**
   * indicates if a product or manager has a valid license.  Value returned by this method
   * is NOT_LICENSED, LICENSE_EXPIRED or LICENSED
   * @param licensable String identifying the product or manager that this manager has license info
   * for.
   * @return integer indicating products license status.  See int constants defined 
   * in this class
   */
  public int getLicenseStatus(String licensable);
  
  /**
   * returns the number of units licensed
   * @param licensable String identifying the product or manager that this manager has license info
   * for.
   * @return integer indicating the quantity of items licensed.
   */
  public int getLicensedUnits(String licensable);
  
  /**
   * returns contact information that can be used to purchase a new
   * license for the licensed thing.  The thing returned is in the locale of the Localizer passed into the
   * call.
   * @param licensable String identifying the product or manager that this manager has license info
   * for.
   * @param lzr Localizer used to create the localized LString.
   * @return The contact information string for the product or manager that this manager has license info
   * for.
   */
  public LString getNewLicenseContactInfo(String licensable, Localizer lzr);
}
