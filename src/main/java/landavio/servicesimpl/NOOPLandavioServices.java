/*
 * LandavioServices backed by the no-op implementations, one instance of each per object, handed
 * out whatever the arguments.
 */
package landavio.servicesimpl;

import java.util.Locale;

import landavio.ConfigurationManager;
import landavio.LicenseManager;
import landavio.Localizer;
import landavio.Log;
import landavio.LandavioServices;

public class NOOPLandavioServices extends LandavioServices
 {
	private NOOPConfigurationManager m_confMan = new NOOPConfigurationManager();
	private NOOPLicenseManager m_licMan = new NOOPLicenseManager();
	private NOOPLocalizer m_localizer = new NOOPLocalizer();
	private NOOPLog m_log = new NOOPLog();

    public ConfigurationManager getConfigurationManager() {return m_confMan;}
    /**
     * Every category and file name share the same log instance.
     */
    public Log getLog(String catagory) {return m_log;}
    public Log getLog(String catagory, String logFileName) {return m_log;}
	public LicenseManager getLicenseManager() {return m_licMan;}
	public Localizer getLocalizer(Locale locale) {return m_localizer;}
	public Locale getSystemDefaultLocale() {return Locale.getDefault();}
	
	/**
	 * Builds a fresh instance and hands it to setInstance.
	 */
	public static final void assignAsDefault()
	 {
		setInstance(new NOOPLandavioServices());
	 }
 }
