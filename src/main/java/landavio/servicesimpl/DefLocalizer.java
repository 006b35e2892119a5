package landavio.servicesimpl;

import java.util.Locale;

import landavio.IString;
import landavio.LString;
import landavio.Localizer;
import landavio.Log;

/**
 *  Default Localizer implementation.  A DefLocalizer automatically employs message
 *  interpolation (see Localizer.getMsg) and uses the EnUSLocalizer as a backup
 *  for non-en-US Localizations.
 *  DefLocalizers are created by the DefLocalizerFactory.
 */
public class DefLocalizer extends DefLocalizerBase {
	private Localizer m_enUsLocalizer = null;
	
	public DefLocalizer(Locale locale, Localizer enUsLocalizer, Log log, boolean showIStrs) {
		super(locale, log, showIStrs);
		m_enUsLocalizer=enUsLocalizer;
	}

	/**
	 *  Attempts to look up the IString requested.  If unable, the
	 *  IString will be locaized in en-US by utilizing the EnUSLocalizer
	 *  reference used during construction.
	 *  If both attempts fail, UNAVAILABLE_LSTR is returned.  Note that
	 *  this method will in almost all cases NEVER return null.
	 **/
	public LString getMsg(IString key) {
		String val = getStrImpl(key);
		// A miss goes to the en-US localizer, which yields UNAVAILABLE_LSTR rather than null. Its
		// result carries en_US, not m_locale.
		if (val==null) return m_enUsLocalizer.getMsg(key);
		return new LString (val, m_locale);
	}

	/**
	 *  Delegates exactly like getMsg(IString key)
	**/
	public LString getMsg(IString key, Object[] args) {
		String val = getStrImpl(key);
		// The en-US side formats args itself, so fallback text gets the same substitution.
		if (val==null) return m_enUsLocalizer.getMsg(key, args);
		return new LString (formatMessage(val, args), m_locale);
	}

}
