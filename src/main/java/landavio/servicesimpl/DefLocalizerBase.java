package landavio.servicesimpl;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import landavio.CoreError;
import landavio.IString;
import landavio.LString;
import landavio.Localizer;
import landavio.Log;

/**
 * This is the base class for both DefLocalizer and EnUSLocalizer.
 * This provides common support that both classes would use.
 **/
public abstract class DefLocalizerBase implements Localizer{

	protected Locale m_locale = null;
	protected String m_logPrefix = null;
	protected volatile HashMap m_map = null;
	protected Log m_log = null;
	protected boolean m_showIStrs = false;
	
	/**
	 *  Called from the subclass, all internal members need to be instantiated
	**/
	public DefLocalizerBase(Locale locale, Log log, boolean showIStrs)
	{
		m_locale = locale;
		// Example: Locale("fr","CA") gives "(fr_CA) ".
		m_logPrefix = new StringBuffer().append("(").append(locale.toString()).append(") ").toString();
		m_log = log;
		m_map = new HashMap();
		m_showIStrs = showIStrs;
	}
	
	/**
	 *  Returns the locale represented by this class
	**/
	public Locale getLocale() {
		return m_locale;
	}
	
	/**
	 *  Must be defined by subclass since en_US is the default locale
	 *  and will not exhibit the same kind of behavior as a non-default
	 *  locale
	 **/
	abstract public LString getMsg(IString key);

	/**
	 * Reports if this message is available in the current localization.
	 */
	public boolean isMsgAvailable(IString key) {
		return (getStrImpl(key) != null);
	}
	
	/**
	 *  Same as getMsg(key) however, the arguments are globbed into
	 *  the message.  Basically a replacement for LString.format().
	**/
	abstract public LString getMsg(IString key, Object[] args);

	/**
	 *    This is sort of a hack but allows getMsg() to be defined
	 *  in one place.  Returns the message indicated by key although
	 *  getMsg must handle the notion of null
	**/
	protected final String getStrImpl(IString key)
	{
		// In this mode no bundle is read, so the result is never null and subclasses never fall
		// back.
		if (m_showIStrs) {
			return(key.toString()); // return IString scope:key so we know what was supposed to be localized
		}
		
		// Unlocked read. m_map is only ever replaced whole, never modified, so a reader always
		// sees a complete map.
		ResourceBundle bundle = (ResourceBundle)m_map.get(key.getScope());
		if (bundle==null) {
			bundle = createAndRegisterResourceBundle(key.getScope());
			if (bundle==null) return null;
		}
		try {
			return bundle.getString(key.getKey());
		}
		catch (MissingResourceException ex) {
			// Misses aren't cached, so every lookup of an absent key logs again.
			m_log.error(new CoreError(3, m_locale.toString(), key.getScope(), key.getKey()));
		}
		return null;
	}

	/**
	 *   Creates a new resource bundle for the given base class name and
	 *  creates a new m_map in which the new resource bundle is mapped.
	 *  The new map is then assigned to the m_map member variable.
	 *  If the resource bundle cannot be loaded null is returned.
	**/
	protected final synchronized ResourceBundle createAndRegisterResourceBundle(String baseName)
	{
		// Rechecked under the lock so that concurrent first lookups load a bundle only once.
		ResourceBundle ret = (ResourceBundle)m_map.get(baseName);
		if (ret==null) {
			m_log.debug(new StringBuffer().append(m_logPrefix).append("About to load resource bundle ").append(baseName).toString());
			try {
				// getBundle may return a parent or default-locale bundle when m_locale has none of
				// its own.
				ret = ResourceBundle.getBundle(baseName, m_locale);
			}
			catch (MissingResourceException ex) {
				m_log.error(new CoreError(2, m_locale.toString(), baseName));
				// A failed base name isn't registered, so the next lookup retries and logs again.
				return null;
			}
			// Copy-on-write: the map is filled before it is assigned, so getStrImpl never sees it
			// half-built.
			HashMap newMap = new HashMap(m_map.size()+1);
			newMap.put(baseName, ret);
			newMap.putAll(m_map);
			m_map = newMap;
		}
		return ret;
	}

	/**
	 *  Utilized by DefLocalizer and EnUSLocalizer for replacing
	 *  slugs in the message.
	**/
	protected final String formatMessage(String msg, Object[] args) {
	    // Numbers and dates are formatted in m_locale, not the JVM default locale.
	    // Example: "{0} files" with {3} gives "3 files"; single quotes escape braces.
	    MessageFormat mf = new MessageFormat(msg, m_locale);
	    return mf.format(args);
	}
}
