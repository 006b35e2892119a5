/*
 * Typed getters and setters over the server element of the IM server configuration, each mapping
 * one field to a slash-separated child path that it hands to the inherited ConfigDb helpers. Most
 * fields are plain strings, while authinfo and logger are wrapped in AuthInfo and LogConfig, and
 * setting either one replaces the existing element through findAndReplaceOrAdd. The authinfo
 * password is kept out of this element: setAuthInfo writes it into the accounts configuration that
 * SSIMConfig supplies, under key 20003, and getAuthinfo reads it back from the same key. Both
 * methods therefore depend on that accounts configuration being loadable.
 */
package landavio.ssim.config;

import java.util.logging.Level;

import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.LogConfig;

/**
 * Access class to IM Server configuration.
 * <pre>
 * &lt;server&gt;
 *   &lt;domain/&gt;
 *   &lt;fsroot/&gt;
 *   &lt;authinfo&gt;...&lt;/authinfo&gt;
 *   &lt;attachments&gt;&lt;mail/&gt;&lt;/attachments&gt;
 *   &lt;banner&gt;&lt;file/&gt;&lt;type/&gt;&lt;/banner&gt;
 *   &lt;mailer&gt;
 *     &lt;host/&gt;
 *     &lt;from/&gt;
 *     &lt;realm/&gt;
 *     &lt;encrypt/&gt;
 *   &lt;/mailer&gt;
 *   &lt;scanner&gt;
 *     &lt;vendor&gt;YYY&lt;/vendor&gt;
 *     &lt;patterndir&gt;FILEPATH&lt;/patterndir&gt;
 *   &lt;/scanner&gt;
 * &lt;/server&gt;
 * </pre>
 * @see ConfigDb
 */
public class SSIMIMServerConfig
	extends ConfigDb
{
	public static final String KEYNAME = "server";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_FSROOT = "fsroot";
	public static final String KEY_ATTACHMENTS = "attachments";
	public static final String KEY_BANNER = "banner";
	public static final String KEY_MAILER = "mailer";
	public static final String KEY_SCANNER = "scanner";
	

	public SSIMIMServerConfig()
	{
		super(KEYNAME);
	}


	public String getDomain()
	{
		return getElementValue(KEY_DOMAIN);
	}

	public void setDomain(String domain)
	{
		setElementValue(KEY_DOMAIN,domain);
	}

	public String getFSRoot()
	{
		return getElementValue(KEY_FSROOT);
	}

	public void setFSRoot(String root)
	{
		setElementValue(KEY_FSROOT,root);
	}

	public String getAttachmentOption()
	{
		// The getter reads through searchValue and the setter writes through setElementValue, both
		// on the attachments/mail path.
		return searchValue(KEY_ATTACHMENTS + "/" + "mail");
	}

	public void setAttachmentOption(String yesno)
	{
		setElementValue(KEY_ATTACHMENTS+"/"+"mail",yesno);
	}

	public AuthInfo getAuthinfo()
	{
		ConfigElement e = searchElement("authinfo");
		// Returns null when there is no authinfo element.
		if ( e != null ) {
			AuthInfo ai = new AuthInfo(e);

			// HACK: We currently have to get the IM
			// credential from the accounts file
			try {
				// If loading the accounts config or reading the key throws, the error is logged
				// and control falls through to the final return null, even though an authinfo
				// element exists.
				SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
				String pwd = cfg.getValue("20003");
				// A missing accounts entry leaves the element's own password in place, which after
				// setAuthInfo is the placeholder.
				if ( pwd != null )
					ai.setPass(pwd);
				return ai;
			}
			
			catch ( Exception ex )
			{
				SSIMConfig.getDefaultLogger().log(Level.SEVERE,
						SSIMConfig.getMessages().getString("err_getpwd") + ex,
						"IM" );
			}
		}
		return null;
	}

	public void setAuthInfo(AuthInfo au)
	{
		// Pull out the password of the authinfo.xml
		// struct and write it to the accounts xml
		// file instead.

		String pwd = au.getPass();

		// With a null password nothing is written to the accounts config, and the element is
		// stored as it was given.
		if ( pwd != null ) {
			// The placeholder is set on the caller's AuthInfo before the accounts write, so it
			// stays on the element even when that write fails and is only logged.
			au.setPass("xxx");
			try {
				SSIMAccountsConfig cfg = SSIMConfig.getAccountsConfig();
				cfg.setValue("20003",pwd);
				// The accounts config is saved right away, so the password persists whether or not
				// this object is ever saved.
				SSIMConfig.saveAccountsConfig(cfg);
			}

			catch ( Exception ex )
			{
				SSIMConfig.getDefaultLogger().log(Level.SEVERE,
						SSIMConfig.getMessages().getString("err_setpwd") + ex,
						"IM" );
			}
		}

		findAndReplaceOrAdd(au.getElement());
	}

	public String getBannerFile()
	{
		return getElementValue(KEY_BANNER + "/" + "file");
	}

	public void setBannerFile(String filename)
	{
		setElementValue(KEY_BANNER + "/" + "file",filename);
	}

	public String getBannerType()
	{
		return getElementValue(KEY_BANNER + "/" + "type");
	}

	public void setBannerType(String type)
	{
		setElementValue(KEY_BANNER + "/" + "type",type);
	}

	public String getFindTalkHost()
	{
		// FindTalk host and port sit under a FindTalk child whose path is built from a literal
		// rather than a KEY_ constant.
		return getElementValue("FindTalk" + "/" + "host");
	}

	public void setFindTalkHost(String host)
	{
		setElementValue("FindTalk" + "/" + "host",host);
	}

	public String getFindTalkPort()
	{
		return getElementValue("FindTalk" + "/" + "port");
	}

	public void setFindTalkPort(String port)
	{
		setElementValue("FindTalk" + "/" + "port",port);
	}

	public LogConfig getLogConfig()
	{
		// Returns null when no logger element exists.
		ConfigElement e = searchElement("logger");
		if ( e != null ) {
			return new LogConfig(e);
		}
		return null;
	}

	public void setLogConfig(LogConfig log)
	{
		// Always override the existing stuff for this one
		findAndReplaceOrAdd(log.getElement());
	}

	public String getMailerEncrypt()
	{
		return getElementValue(KEY_MAILER + "/" + "encrypt");
	}

	public void setMailerEncrypt(String truefalse)
	{
		setElementValue(KEY_MAILER +  "/" + "encrypt",truefalse);
	}

	public String getMailerFrom()
	{
		return getElementValue(KEY_MAILER + "/" + "from");
	}

	public void setMailerFrom(String from)
	{
		setElementValue(KEY_MAILER +  "/" + "from",from);
	}

	public String getMailerRealm()
	{
		return getElementValue(KEY_MAILER + "/" + "realm");
	}

	public void setMailerRealm(String realm)
	{
		setElementValue(KEY_MAILER +  "/" + "realm",realm);
	}

	public String getMailerHost()
	{
		return getElementValue(KEY_MAILER + "/" + "host");
	}

	public void setMailerHost(String host)
	{
		setElementValue(KEY_MAILER +  "/" + "host",host);
	}

	public String getScannerVender()
	{
		return getElementValue(KEY_SCANNER + "/" + "vendor");
	}

	public void setScannerVender(String vendorname)
	{
		setElementValue(KEY_SCANNER + "/" + "vendor",vendorname);
	}

	public String getScannerPatternDir()
	{
		return getElementValue(KEY_SCANNER + "/" + "patterndir");
	}

	public void setScannerPatternDir(String dir)
	{
		setElementValue(KEY_SCANNER + "/" + "patterndir",dir);
	}
}
