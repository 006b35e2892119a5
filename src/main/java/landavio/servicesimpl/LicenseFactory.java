package landavio.servicesimpl;

import landavio.ConfigurationManager;
import landavio.LicenseManager;
import landavio.Log;
import landavio.SigException;

/**
 * Mechanism by which an LicenseManager are created. <BR>
 * <BR>
 * For services that employ license checking, the LicenseManager
 * acts as a "checker" to see if a resource is licensed want or if it
 * is not.  This interface should be implemented in any service
 * that wishes to provide other services with that functionality.
 */
 
public interface LicenseFactory
 {
	public void init(ConfigurationManager cman, Log systemLog)
		throws SigException;
	public LicenseManager getLicenseManager();
 }
