package landavio.ssim.config;

import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Where the SSIM configuration lives: the install directory (system
 * preferences), the preferences nodes of the services, and the files
 * under &lt;installdir&gt;/admin that hold the service manager
 * configuration and the service accounts.
 */
public class SSIMConfig
{
	public static final String PRESENCE_PREFS_NODE = "landavio/presence/service";
	public static final String IM_PREFS_NODE = "landavio/im";
	public static final String SERVICEMANAGER_FILE = "servicemanager.xml";
	public static final String ACCOUNTS_FILE = "accounts.xml";

	/**
	 * The install directory from system preferences /landavio/ssim/install,
	 * key installdir. When it is not set, defDir, and without one ".." as
	 * GenericClient has it.
	 */
	public static String getInstallDir(String defDir)
	{
		String installdir = SSIMConfigTests.getDefaultInstallDir();
		if (installdir == null)
			installdir = (defDir != null) ? defDir : "..";
		return installdir;
	}

	public static String getPresencePrefsNode()
	{
		return PRESENCE_PREFS_NODE;
	}

	public static String getIMPrefsNode()
	{
		return IM_PREFS_NODE;
	}

	/**
	 * The presence service configuration, read from its system preferences node.
	 */
	public static SSIMPresenceServiceConfig getSSIMPresenceServiceConfig()
		throws BackingStoreException
	{
		SSIMPresenceServiceConfig cfg = new SSIMPresenceServiceConfig();
		PrefsConfigDb.loadPrefs(cfg, Preferences.systemRoot().node(getPresencePrefsNode()));
		return cfg;
	}

	/**
	 * A missing file gives a fresh configuration.
	 */
	public static ServiceManagerConfig getServiceManangerConfig()
		throws Exception
	{
		ServiceManagerConfig cfg = new ServiceManagerConfig();
		loadAdminFile(cfg, SERVICEMANAGER_FILE);
		return cfg;
	}

	public static void saveServiceManagerConfig(ServiceManagerConfig cfg)
		throws Exception
	{
		XMLConfigDb.saveXMLFile(cfg, getAdminFile(SERVICEMANAGER_FILE).getPath());
	}

	/**
	 * The service passwords are kept in a file of their own, not in the
	 * preferences. A missing file gives an empty store.
	 */
	public static SSIMAccountsConfig getAccountsConfig()
		throws Exception
	{
		SSIMAccountsConfig cfg = new SSIMAccountsConfig();
		loadAdminFile(cfg, ACCOUNTS_FILE);
		return cfg;
	}

	public static void saveAccountsConfig(SSIMAccountsConfig cfg)
		throws Exception
	{
		XMLConfigDb.saveXMLFile(cfg, getAdminFile(ACCOUNTS_FILE).getPath());
	}

	public static Logger getDefaultLogger()
	{
		return Logger.getLogger("landavio.ssim.config");
	}

	public static ResourceBundle getMessages()
	{
		return ResourceBundle.getBundle("landavio.ssim.config.messages");
	}

	private static File getAdminFile(String name)
	{
		return new File(getInstallDir(null), "admin/" + name);
	}

	private static void loadAdminFile(ConfigElement cfg, String name)
		throws Exception
	{
		File f = getAdminFile(name);
		if (f.exists())
			XMLConfigDb.loadXMLFile(cfg, f.getPath());
	}
}
