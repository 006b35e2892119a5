/*
 * Typed access to the presence-configuration element: the idle check interval and the time to idle
 * as direct children, a database element wrapped in Database, and email settings under AllowEmail.
 * Getters read values through getElementValue or searchValue. The email setters first obtain the
 * element at the AllowEmail path with getElement and then set its value, while setDatabase
 * replaces the whole database element through findAndReplaceOrAdd.
 */
package landavio.ssim.config;

import landavio.ssim.config.elements.Database;

/**
 * Access class to Presence server configuration.
 * <pre>
 * &lt;presence-configuration&gt;
 *   &lt;IdleCheckInterval/&gt;
 *   &lt;TimeToIdle/&gt;
 *   &lt;database&gt;...&lt;/database&gt;
 *   &lt;AllowEmail&gt;
 *     ...
 *   &lt;/AllowEmail&gt;
 * &lt;/presence-configuration&gt;
 * </pre>
 * @see ConfigDb
 */
public class SSIMPresenceConfig
	extends ConfigDb
{
	public static final String KEYNAME = "presence-configuration";
	public static final String KEY_IDLECHECK = "IdleCheckInterval";
	public static final String KEY_TTI = "TimeToIdle";
	
	public SSIMPresenceConfig()
	{
		super(KEYNAME);
	}

	public String getIdleCheckInterval()
	{
		return getElementValue(KEY_IDLECHECK);
	}

	public void setIdleCheckInterval(String idle)
	{
		setElementValue(KEY_IDLECHECK,idle);
	}

	public String getTTI()
	{
		return getElementValue(KEY_TTI);
	}

	public void setTTI(String tti)
	{
		setElementValue(KEY_TTI,tti);
	}


	public Database getDatabase()
	{
		// Returns null when no database element exists, so callers need a null check.
		ConfigElement e = searchElement("database");
		if ( e != null ) {
			return new Database(e);
		}
		return null;
	}

	public void setDatabase(Database db)
	{
		// Always override the existing stuff for this one
		findAndReplaceOrAdd(db.getElement());
	}

	public String getEmailSubject()
	{
		return searchValue("AllowEmail/Subject");
	}

	public void setEmailSubject(String subject)
	{
		// setValue is called directly on the result, so a null from getElement would raise
		// NullPointerException; each email setter follows this pattern.
		ConfigElement e = getElement("AllowEmail/Subject");
		e.setValue(subject);
	}

	public String getEmailHost()
	{
		return searchValue("AllowEmail/SMTPHost");
	}

	public void setEmailHost(String smtp)
	{
		ConfigElement e = getElement("AllowEmail/SMTPHost");
		e.setValue(smtp);
	}

	public String getEmailReplyTo()
	{
		return searchValue("AllowEmail/ReplyToAddress");
	}

	public void setEmailReplyTo(String addr)
	{
		ConfigElement e = getElement("AllowEmail/ReplyToAddress");
		e.setValue(addr);
	}

	public String getEmailPlainTemplate()
	{
		return searchValue("AllowEmail/PlainTemplate");
	}

	public void setEmailPlainTemplate(String filename)
	{
		ConfigElement e = getElement("AllowEmail/PlainTemplate");
		e.setValue(filename);
	}

	public String getEmailHtmlTemplate()
	{
		return searchValue("AllowEmail/HTMLTemplate");
	}

	public void setEmailHtmlTemplate(String filename)
	{
		ConfigElement e = getElement("AllowEmail/HTMLTemplate");
		e.setValue(filename);
	}

}
