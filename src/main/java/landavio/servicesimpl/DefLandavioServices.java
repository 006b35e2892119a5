package landavio.servicesimpl;

import java.util.Locale;
import java.util.Properties;

import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Element;
import landavio.LicenseManager;
import landavio.Localizer;
import landavio.Log;
import landavio.SigClassNotFoundException;
import landavio.SigException;
import landavio.LandavioServices;
import landavio.StringElement;

/**
 *    The default implementation of the LandavioServices facility.
 * This class utilizes the other factories in default implementation
 * form to produce the requested service ojbects. If it is intended
 * that one or more of the other factories be changed, the names of
 * the implementation classes can be changed from the value statically
 * assigned below.  A Properties object may be supplied in the constructor method.
 * The DefLandavioServices will seek its property values from the Properties
 * object first and if not found it will defer to the system property.
 * The call used to obtain property values is getBootProperty().
 * Using the system properties may allow you to configure
 * the system configuration storage without the need to hard
 * code a properties object.
 **/
public class DefLandavioServices extends LandavioServices {

	public static final String CM_FACTORY_CLASS_KEY = "landavio.cmFactoryClass";

	private static final String DEF_CM_FACTORY = "landavio.servicesimpl.DefConfManFactory";
	private static final String DEF_LOG_FACTORY = "landavio.servicesimpl.JournalLogFactory3";
	private static final String DEF_LIC_FACTORY = "landavio.servicesimpl.DefLicenseFactory";
	private static final String DEF_LOC_FACTORY = "landavio.servicesimpl.DefLocalizerFactory";

	private ConfigurationManagerFactory _cmFactory = null;
	private LogFactory _logFactory = null;
	private LicenseFactory _licFactory = null;
	private LocalizerFactory m_locFactory = null;
	
	public DefLandavioServices(Properties props) throws SigException
	{
		this(props, null);
	}

	public DefLandavioServices(Properties props, LicenseFactory lf) throws SigException
	{
		// Only this class name comes from boot properties, because no configuration elements can
		// exist before the configuration manager does.
		_cmFactory = (ConfigurationManagerFactory) makeInstance(getBootProperty(props,CM_FACTORY_CLASS_KEY, DEF_CM_FACTORY));
		// props must not be null, both here and in getBootProperty.
		_cmFactory.init(props);

		ConfigurationManager confMan = _cmFactory.getConfigurationManager();
		Element systemRoot = confMan.getRoot("LandavioSystemRoot");

		// The service factory root element
		ContainerElement defLandavioServicesContainer = new ContainerElement("DefLandavioServices", "Top-level Landavio Services properties");
		ContainerElement implementations = new ContainerElement("ServiceFactoryImplementations", "The class names of the various service factory implementations");

		StringElement logFactoryClassName = new StringElement(implementations, "LogFactoryImpl", "Implementation of the Log factory", DEF_LOG_FACTORY);

		StringElement licenseFactoryClassName = null;
		// Created only when no license factory is injected, and it is read only under the same
		// condition below.
		if ( lf == null ) {
			licenseFactoryClassName = new StringElement(implementations, "LicenseFactoryImpl", "Implementation of the License factory", DEF_LIC_FACTORY);
		}

		StringElement localizerFactoryClassName = new StringElement(implementations, "LocalizerFactoryImpl", "Implementation of the Localization factory", DEF_LOC_FACTORY);

		defLandavioServicesContainer.addChild(implementations);

		systemRoot.addChild(defLandavioServicesContainer);

		_logFactory = (LogFactory) makeInstance(logFactoryClassName.getValue());
		// The log factory is configured from the configuration manager, so this must follow
		// _cmFactory.init.
		_logFactory.init(_cmFactory.getConfigurationManager());

		// Only now does a log exist. DefConfManFactory.setLog also needs init to have run.
		_cmFactory.setLog(_logFactory.getLog(_cmFactory.getClass().getName()));

		if ( lf == null ) {
			_licFactory = (LicenseFactory) makeInstance(licenseFactoryClassName.getValue());
		}
		else {
			_licFactory = lf;
		}
		// The license and localizer factories both need the configuration manager and a log, so
		// they come last.
		_licFactory.init(_cmFactory.getConfigurationManager(), _logFactory.getLog(_licFactory.getClass().getName() ));
		
		m_locFactory = (LocalizerFactory) makeInstance(localizerFactoryClassName.getValue());
		m_locFactory.init(_cmFactory.getConfigurationManager(), _logFactory.getLog(m_locFactory.getClass().getName() ));
	}

	public ConfigurationManager getConfigurationManager() {
		return _cmFactory.getConfigurationManager();
	}

	public Log getLog(String catagory) {
		return _logFactory.getLog(catagory);
	}

	public Log getLog(String catagory, String logFileName) {
		return _logFactory.getLog(catagory, logFileName);
	}

	public LicenseManager getLicenseManager() {
		return _licFactory.getLicenseManager();
	}

	public Localizer getLocalizer(Locale locale) {
		return m_locFactory.getLocalizer(locale);
	}
	
	public Locale getSystemDefaultLocale() {
		return m_locFactory.getSystemDefaultLocale();
	}
	
	private String getBootProperty (Properties props, String key, String def) {
		// Lookup order is props, then the system property, then def. Example: with the key absent
		// from props and -Dsigaba.cmFactoryClass=x.Y set, x.Y is used.
		String ret = props.getProperty(key);
		if (ret==null) {
			ret = System.getProperty(key);
			if (ret==null) ret=def;
		}
		return ret;
	}

	private Object makeInstance(String className) throws SigClassNotFoundException {
		try {
			// The class needs an accessible no-arg constructor. Any loading or instantiation
			// failure becomes a SigClassNotFoundException naming the class.
			return Class.forName(className).newInstance();
		} catch (Exception ex) {
			throw new SigClassNotFoundException(className);
		}
	}

}
