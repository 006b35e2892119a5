package landavio.servicesimpl;

import landavio.ConfigurationManager;
import landavio.Log;
import landavio.SigException;

/**
 * Mechanism by which an instance of Log is created.
 */

public interface LogFactory
  {
	/**
	 * Initializes the LogFactory.
	 * @param confMan The ConfigurationManager to reference for configuration settings.
	 * @throws landavio.SigException If an error occurs in initialization.
	 */
	public void init(ConfigurationManager confMan)
		throws SigException;
	/**
	 * Returns the instance of Log responsible for a particular category.  If the
	 * category does not exist, the LogFactory should create a new Log with
	 * default settings.
	 * @param category The category of messages the Log should be responsible
	 * for writing to output.
	 * @return The Log for the given category.
	 */
	public Log getLog(String category);
	
	/**
	 * Either creates or returns an existing instance of Log for the given <code>category</code>
	 * which is responsible for the given file named <code>logFileName</code> within the Logging directory. 
	 */
	public Log getLog(String category, String logFileName);
  }
