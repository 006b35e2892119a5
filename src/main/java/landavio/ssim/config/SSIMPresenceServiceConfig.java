/*
 * Reads and writes the presence service's settings under the "service" config element: the domain,
 * the directory type and driver, the FindTalk host and port, the logger section and the
 * authentication info. The password part of the auth info is not kept in this element. setAuthInfo
 * moves it into the shared accounts config under key 20002, and getAuthInfo merges it back in.
 * Both go through SSIMConfig and log a failure there rather than throw it.
 */
package landavio.ssim.config;

import java.util.logging.Level;

import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.LogConfig;

public class SSIMPresenceServiceConfig extends ConfigDb
{
	public static final String KEYNAME = "service";
	public static final String KEY_DOM = "domain";
	public static final String KEY_DIRECTORY = "directory";
	public static final String KEY_DIRTYPE = "directorytype";
	public static final String KEY_DRIVER = "driverclass";

	public SSIMPresenceServiceConfig()
	{
		super(KEYNAME);
	}

	public String getDomain()
	{
		return getElementValue(KEY_DOM);
	}

	public void setDomain(String domain)
	{
		setElementValue(KEY_DOM, domain);
	}


	/**
	 * Returns null when there is no authinfo element, and also when loading the accounts config
	 * throws. If no password is stored under the key, the element's own pass value is left in
	 * place.
	 */
	public AuthInfo getAuthInfo()
	{
		ConfigElement e = searchElement("authinfo");
		if (e != null)
		{
			AuthInfo au = new AuthInfo(e);
            try
            {
                SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
                String pwd = cfg.getValue("20002");
                if (pwd != null)
                    au.setPass(pwd);
                return au;
            }
            catch (Exception ex)
            {
                SSIMConfig.getDefaultLogger().log(Level.SEVERE, SSIMConfig.getMessages().getString("err_getpwd") + ex, "Presence");
            }
		}
		return null;
	}

	/**
	 * Puts the real password into the accounts config, which is saved within this call, and leaves
	 * the placeholder in the element before that element replaces or joins the existing one. The
	 * caller's AuthInfo object is changed as well. If the save throws, the error is logged and the
	 * placeholder still goes into this config.
	 */
	public void setAuthInfo(AuthInfo au)
	{
		if (au != null)
		{
			String pwd = au.getPass();
			if (pwd != null)
			{
				au.setPass("xxx");   // clear-out the real pwd
                try
                {
                    SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
                    cfg.setValue("20002", pwd);
                    SSIMConfig.saveAccountsConfig(cfg);
           		}
                catch (Exception ex)
                {
                    SSIMConfig.getDefaultLogger().log(Level.SEVERE, SSIMConfig.getMessages().getString("err_setpwd") + ex, "Presence");
                }
			}
		}
		findAndReplaceOrAdd(au.getElement());
	}

	public String getDirectoryType()
	{
		return searchValue("directory/"+KEY_DIRTYPE);
	}

	public void setDirectoryType(String type)
	{
		// The result of getElement is used without a null check, so this path must yield an
		// element. The FindTalk setters below follow the same pattern.
		ConfigElement e = getElement("directory/"+KEY_DIRTYPE);
		e.setValue(type);
	}



	public String getDirectoryDriver()
	{
		return searchValue("directory/"+KEY_DRIVER);
	}

	public void setDirectoryDriver(String driver)
	{
		ConfigElement e = getElement("directory/"+KEY_DRIVER);
		e.setValue(driver);
	}



	public String getFindTalkhost()
	{
		return searchValue("FindTalk/host");
	}

	public void setFindTalkHost(String host)
	{
		ConfigElement e = getElement("FindTalk/host");
		e.setValue(host);
	}

	public String getFindTalkPort()
	{
		return searchValue("FindTalk/port");
	}

	public void setFindTalkPort(String port)
	{
		ConfigElement e = getElement("FindTalk/port");
		e.setValue(port);
	}

	public LogConfig getLogConfig()
	{
		ConfigElement e = searchElement("logger");
		if (e != null)
			return new LogConfig(e);
		return null;
	}

	public void setLogConfig(LogConfig log)
	{
		findAndReplaceOrAdd( log.getElement() );
	}

}
