/*
 * Models the "stamr-boot-configuration" element: the boot option, the authentication target realm
 * and user name, the logger section, and domain information with the FindTalk host, port and a
 * single trust point. The password is not kept in this element but in the accounts config under
 * key 20001. It is read and written through SSIMConfig, and failures are logged instead of thrown.
 * Before a save, getElement is called for boot/self when no boot element is found; import does
 * nothing extra.
 */
package landavio.ssim.config;

import java.util.logging.Level;

import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.TrustPoint;

public class STAMRBootConfig extends ConfigDb
{
	public static final String KEYNAME = "stamr-boot-configuration";

	public STAMRBootConfig()
	{
		super(KEYNAME);
	}



	public void beforeSave()
	{
		if (searchElement("boot") == null)
		{
			getElement("boot/self");
		}
	}

	public void afterImport()
	{
	}

	// -- Boot Option (boot-stamr/self)

	public String getBootOption()
	{
		// Returns "self" when there is no boot element, when it holds neither option, and when it
		// holds a self child, which wins even if boot-stamr is also present. Only a boot element
		// with boot-stamr and no self yields "boot-stamr".
		ConfigElement e = searchElement("boot");
		if (e == null)
			return "self";
		ConfigElement option;
		option = e.searchElement("self");
		if (option != null)
			return "self";
		option = e.searchElement("boot-stamr");
		if (option != null)
			return "boot-stamr";
		return "self";
	}

	// -- auth info

	protected ConfigElement getAuthInfo()
	{
		return searchElement("AuthenticationInfo");
	}

	public String getAuthRealm()
	{
		String realmName = null;
		ConfigElement e = getAuthInfo();
		if (e != null)
		{
			ConfigElement torealm = e.searchElement("ToRealm");
			if (torealm != null)
			{
				// The realm comes from the name attribute of ToRealm, not its text value; the
				// result is null when AuthenticationInfo or ToRealm is missing.
				realmName = torealm.getAttribute("name");
			}
		}
		return realmName;
	}

	public void setAuthRealm(String realm)
	{
		ConfigElement e = getElement("AuthenticationInfo/ToRealm");
		if (e != null)
			e.setAttribute("name", realm);
	}

	public String getUserName()
	{
		String user = null;
		ConfigElement e = getAuthInfo();
		if (e != null)
		{
			ConfigElement username = e.searchElement("ToRealm/username");
			if (username != null)
			{
				user = username.getValue();
			}
		}
		return user;
	}

	public void setUserName(String username)
	{
		ConfigElement e = getElement("AuthenticationInfo/ToRealm/username");
		e.setValue(username);
	}

	public String getPass()
	{
		try
		{
                SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
                // Returns null when the key is unset or when reading the accounts config throws.
                String pass = cfg.getValue("20001");
                return pass;
        }
        catch (Exception e)
        {
            SSIMConfig.getDefaultLogger().log(Level.SEVERE, SSIMConfig.getMessages().getString("err_getpwd") + e, "STAMR");
			return null;
        }
	}

	public void setPass(String pass)
	{
		try
		{
	        SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
	        cfg.setValue("20001", pass);
			// The accounts config is saved within this call.
			SSIMConfig.saveAccountsConfig(cfg);
		}
		catch (Exception e)
		{
		    SSIMConfig.getDefaultLogger().log(Level.SEVERE, SSIMConfig.getMessages().getString("err_setpwd") + e, "STAMR");
		}
	}

	// -- logger

	public LogConfig getLogConfig()
	{
		LogConfig log = null;
		ConfigElement e = searchElement("logger");
		if (e != null)
			log = new LogConfig(e);
		return log;
	}

	public void setLogConfig(LogConfig log)
	{
		findAndReplaceOrAdd( log.getElement() );
	}

	// -- domain

	public String getDomain()
	{
		String domain = null;
		ConfigElement e = searchElement("DomainInformation/domain");
		if (e != null)
			domain = e.getValue();
		return domain;
	}

	public void setDomain(String domain)
	{
		ConfigElement e = getElement("DomainInformation/domain");
		e.setValue(domain);
	}

	public String getFindTalkHost()
	{
		String host = null;
		ConfigElement e = searchElement("DomainInformation/findtalk/host");
		if (e != null)
			host = e.getValue();
		return host;
	}

	public void setFindTalkHost(String host)
	{
		ConfigElement e = getElement("DomainInformation/findtalk/host");
		e.setValue(host);
	}

	public String getFindTalkPort()
	{
		String port = null;
		ConfigElement e = searchElement("DomainInformation/findtalk/port");
		if (e != null)
			port = e.getValue();
		return port;
	}

	public void setFindTalkPort(String port)
	{
		ConfigElement e = getElement("DomainInformation/findtalk/port");
		e.setValue(port);
	}

	// -- trust point

	public TrustPoint getTrustPoint()
	{
		TrustPoint tp = null;
		// Returns null when DomainInformation has no TrustPoint child; the setter replaces or adds
		// that child under DomainInformation.
		ConfigElement e = searchElement("DomainInformation/TrustPoint");
		if (e != null)
			tp = new TrustPoint(e);
		return tp;
	}

	public void setTrustPoint(TrustPoint tp)
	{
		ConfigElement e = getElement("DomainInformation");
		e.findAndReplaceOrAdd(tp.getElement());
	}

}
