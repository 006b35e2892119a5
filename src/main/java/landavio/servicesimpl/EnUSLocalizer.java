package landavio.servicesimpl;

import java.util.Locale;

import landavio.IString;
import landavio.LString;
import landavio.Localizer;
import landavio.Log;

/**
 *  EnUS Localizer is a special Localizer dedicated to localizing to en-US.
 *  Unlike the DefLocalizer, the EnUSLocalizer does NOT switch to itself when
 *  it cannot localize a string and in fact is used BY the DefLocalizer.  The
 *  lookup process in the EnUSLocalizer is the basic process as outlined in
 *  the Javadoc for the getMsg(key) method in Localizer.
 *  EnUSLocalizers are created by the DefLocalizerFactory.
 */
public class EnUSLocalizer extends DefLocalizerBase {

	public EnUSLocalizer(Log log, boolean showIStrs) {
		// Fixed to Locale.US, the key DefLocalizerFactory registers it under.
		super(Locale.US, log, showIStrs);
	}
	
	public LString getMsg(IString key) {
		String val = getStrImpl(key);
		// Never falls back and never returns null: a miss yields UNAVAILABLE_LSTR.
		return (val==null)?Localizer.UNAVAILABLE_LSTR:new LString(val, m_locale);
	}

	public LString getMsg(IString key, Object[] args) {
		String val = getStrImpl(key);
		return (val==null)?Localizer.UNAVAILABLE_LSTR:new LString(formatMessage(val, args), m_locale);
	}
	
	
	
}
