package landavio.servicesimpl;

import java.util.Properties;

import landavio.ConfigurationManager;
import landavio.Log;
import landavio.SigException;

/**
 *  The default ConfigurationManagerFactory implementation
 *  DefConfManFactory uses an XMLConfigurationManager.
 **/
public class DefConfManFactory implements ConfigurationManagerFactory {
	/**
	 * Set only in init, so getConfigurationManager returns null before init runs.
	 */
	private XMLConfigurationManager m_manager = null;

	/**
	 *    This will be called by DefLandavioServices automatically upon
	 *  creating this implementation.  This gives the configuration
	 *  and logging system a chance to initialize.
	 **/
	public void init(Properties props) throws SigException {
		// Both directories default to "xmlconfig". props must not be null.
		String path =props.getProperty("ConfigDir","xmlconfig");
		String defPath =props.getProperty("DefConfigDir","xmlconfig");
		m_manager = new XMLConfigurationManager(path, defPath);
	}

	/**
	 * Once an implementation of a LogFactory has been created by DefLandavioServices
	 * it will call setLog() with a Log to be used during the operation of this
	 * ConfigurationManagerFactory implementation.
	 **/
	public void setLog(Log log) {
		// init must have run first, or m_manager is still null.
		m_manager.setLog(log);
	}

	/**
	 *  Returns the XMLConfigurationManager this class represents
	 **/
	public ConfigurationManager getConfigurationManager() {
		return m_manager;
	}

}
