package landavio.servicesimpl;

import java.util.HashMap;
import java.util.Locale;

import landavio.BooleanElement;
import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Localizer;
import landavio.Log;
import landavio.StringElement;

public class DefLocalizerFactory implements LocalizerFactory {
	private Log m_log=null;
	private Locale m_defLocale = null;
	private volatile HashMap m_map = null;
	private EnUSLocalizer m_enUsLocalizer;
	
	private boolean m_showIStrs = false;
	
	/**
	 *  Called by DefLandavioServices
	 */
	public void init(ConfigurationManager confMan, Log log) {
		m_log = log;
		
		Locale def = Locale.getDefault();
		// The defaults come from the JVM default locale. The ShowIStrings default is false because
		// m_showIStrs still holds its initial value here.
		ContainerElement container = new ContainerElement("DefLocalizerFactory", "Top-level Landavio Services properties");
		StringElement country = new StringElement(
			container, "Country", "The Country locality for Localization", def.getCountry());
		StringElement language = new StringElement(
			container, "Language", "The language locality for Localization",def.getLanguage());
		BooleanElement showIStrs = new BooleanElement(
				container, "ShowIStrings",
				"(CACHED) For development.  When true, all IStrings will not be localized and instead the scope:key of each IString will be returned",
				m_showIStrs);
		confMan.getRoot("LandavioSystemRoot").addChild(container);
		
		m_defLocale = new Locale(language.getValue(),country.getValue());
		// Read once. Each localizer copies this flag when it is created, so later changes to the
		// element don't reach it.
		m_showIStrs = showIStrs.getValue();
		if (m_showIStrs) {
			m_log.info("SUBSTITUTING ISTRINGS FOR LSTRINGS ENABLED");
		}
		
		m_log.info(new StringBuffer().append("Default Country: ").append(country.getValue())
					.append(", Default Language: ").append(language.getValue()).toString());
		
		m_map = new HashMap(1);
		
		//always create the en_US and load it.  This will be our fallback
		m_enUsLocalizer = new EnUSLocalizer(m_log, m_showIStrs);
		// Registered under Locale.US, so a request for en_US returns the fallback itself, not a
		// DefLocalizer wrapping it.
		m_map.put(Locale.US, m_enUsLocalizer);
	}
	
	/**
	 *   Returns the localizer for the given locale.  This will
	 *  if the localizer does not exist, it will be created, registered
	 *  and then returned.
	**/
	public Localizer getLocalizer(Locale locale) {
		// Unlocked read of a map that is only ever replaced whole; misses take the locked path.
		// init must have run first, or m_map is null.
		Localizer ret = (Localizer)m_map.get(locale);
		if (ret==null) {
			ret = createAndRegisterLocalizer(locale);
		}
		return ret;
	}
	
	public Locale getSystemDefaultLocale() {
		return m_defLocale;
	}
	
	/**
	 *     Synchronized to make sure that only one version of a Localizer is ever
	 *   created for a single locale.
	 **/
	private synchronized Localizer createAndRegisterLocalizer(Locale locale) {
		Localizer ret = (Localizer)m_map.get(locale);
		if (ret==null) {
			 m_log.debug(new StringBuffer().append("Creating localizer for Locale ").append(locale.toString()).toString());
			ret = new DefLocalizer(locale, m_enUsLocalizer, m_log, m_showIStrs);

			// Copy-on-write, so the unlocked reads in getLocalizer never see a map being filled.
			HashMap newMap = new HashMap((m_map.size()+1));
			newMap.put(locale, ret);
			newMap.putAll(m_map);
			m_map = newMap;
		}
		return ret;
	}
}
