/*
 * Holds the service manager's logger settings and default restart policy under
 * "ssim-servicemanager". Both getters fill in defaults and write them into the config when their
 * section is missing. beforeSave calls them for that purpose, so a saved config holds both
 * sections.
 */
package landavio.ssim.config;

import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.Policy;
import landavio.ssim.config.elements.RestartWindow;
import landavio.ssim.config.elements.RestartWindows;

public class ServiceManagerConfig extends ConfigDb
{
	public static final String KEYNAME = "ssim-servicemanager";

	public ServiceManagerConfig()
	{
		super(KEYNAME);
	}

	public LogConfig getLogConfig()
	{
		ConfigElement e = searchElement("logger");
		if (e != null)
			return new LogConfig(e);

		// -- set some defaults --
		LogConfig log = new LogConfig();
		// A missing logger section is created on read with level INFO, format simple-brief, prefix
		// ssim, 3 files at most and a max file size of 1000000, so this getter changes the config.
		log.setLevel("INFO");
		log.setLogFormat("simple-brief");
		log.setLogPrefix("ssim");
		log.setMaxLogFileCount("3");
		log.setMaxLogFileSize("1000000");
		setLogConfig(log);
		return log;
	}

	public void setLogConfig(LogConfig log)
	{
		findAndReplaceOrAdd( log.getElement() );
	}

	public Policy getDefaultPolicy()
	{
		Policy policy = null;
		ConfigElement defpol = searchElement("default/policy");
		if (defpol == null)
		{
			policy = new Policy();
			RestartWindows windows = new RestartWindows();
			// Builds three restart windows as the pairs ("60","2"), ("600","3") and ("3600","4"),
			// with control and message timeouts of "30". The policy is stored under default before
			// it is returned.
			windows.addWindow(new RestartWindow("60", "2"));
			windows.addWindow(new RestartWindow("600", "3"));
			windows.addWindow(new RestartWindow("3600", "4"));
			policy.setRestartWindows(windows);
			policy.setControlTimeout("30");
			policy.setMesageTimeout("30");
			setDefaultPolicy(policy);
		}
		else
			policy = new Policy(defpol);
		return policy;
	}

	public void setDefaultPolicy(Policy policy)
	{
		ConfigElement e = getElement("default");
		e.findAndReplaceOrAdd(policy.getElement());
	}

	public void beforeSave()
	{
		// force loading/creation/saving of logger & default policy
		ConfigElement e = searchElement("logger");
		if (e == null)
			getLogConfig();
		e = searchElement("default/policy");
		if (e == null)
			getDefaultPolicy();
	}

}
