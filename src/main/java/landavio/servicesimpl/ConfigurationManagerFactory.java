package landavio.servicesimpl;

import java.util.Properties;

import landavio.ConfigurationManager;
import landavio.Log;
import landavio.SigException;

/**
 * Created by name through reflection in DefLandavioServices, so implementations need a public no-arg
 * constructor. getConfigurationManager is called before setLog, so it must work without a log.
 */
public interface ConfigurationManagerFactory {
	/**
	 *    This will be called by DefLandavioServices automatically upon
	 *  creating this implementation.  This gives the configuration
	 *  and logging system a chance to initialize.
	 *    If the configuration system for a particular implementation gets
	 *  its configuration info from a Properties object, DefLandavioServices
	 *  will supply that Properties object in this method call.
	 **/
	public void init(Properties props) throws SigException;

	/**
	 * Once an implementation of a LogFactory has been created by DefLandavioServices
	 * it will call setLog() with a Log to be used during the operation of this
	 * ConfigurationManagerFactory implementation.
	 **/

	public void setLog(Log log);

	/**
	 *  Returns the configuration manager this class represents
	**/
	public ConfigurationManager getConfigurationManager();
}
