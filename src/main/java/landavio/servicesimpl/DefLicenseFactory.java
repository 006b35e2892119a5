/*
 * Acts as both license factory and license manager, granting every resource the same status and
 * unlimited units; init ignores its configuration and log.
 */
package landavio.servicesimpl;

import landavio.ConfigurationManager;
import landavio.LString;
import landavio.LicenseManager;
import landavio.Localizer;
import landavio.Log;
import landavio.SigException;

/**
 *
 *    Default LicenseFactory implementation which acts
 *  as though an unlimited license is installed
**/
public class DefLicenseFactory implements LicenseFactory, LicenseManager {

	public void init(ConfigurationManager cm, Log log) throws SigException {
    }

    public LicenseManager getLicenseManager() {
        return this;
    }

	public int getLicenseStatus(String resource){
	    return 1;
	}

	public int getLicensedUnits(String resource){
	    return Integer.MAX_VALUE;
	}

    /**
     * localizer must be non-null; the fixed text is tagged with its locale.
     */
    public LString getNewLicenseContactInfo(String resource, Localizer localizer) {
        return new LString("Call Landavio", localizer.getLocale());
    }

}
