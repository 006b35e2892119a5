package landavio.servicesimpl;

import java.util.Locale;

import landavio.ConfigurationManager;
import landavio.Localizer;
import landavio.Log;

/**
 * Interface for a "Factory" which returns instances of a Localizer implementation
 * as requested by the Service.
 */
public interface LocalizerFactory
 {
	
	public void init(ConfigurationManager configurationManager, Log elog);
	
	public Localizer getLocalizer(Locale loc);
	public Locale getSystemDefaultLocale();
	
 }
