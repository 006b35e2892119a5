/*
 * LicenseManager that answers status 1 and Integer.MAX_VALUE units for every resource and offers
 * no contact info.
 */
package landavio.servicesimpl;

import landavio.LString;
import landavio.LicenseManager;
import landavio.Localizer;

public class NOOPLicenseManager implements LicenseManager
 {
    public int getLicenseStatus(String resource) {return 1;}
    public int getLicensedUnits(String resource) {return Integer.MAX_VALUE;}
    public LString getNewLicenseContactInfo(String resource, Localizer loc) {return null;}
 }
