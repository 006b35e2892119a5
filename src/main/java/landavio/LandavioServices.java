package landavio;

import java.util.Locale;

import landavio.servicesimpl.DefLandavioServices;

/**
 * Process-wide singleton: whichever comes first, setInstance or the default created by
 * getLandavioServices, fixes the instance.
 */
public abstract class LandavioServices {
    private static volatile LandavioServices _instance = null;

    public abstract ConfigurationManager getConfigurationManager();

    /**
     * Generate a general log
     * @param logName The name assigned to the log.
     * @return Log
     */
    public abstract Log getLog(String logName);

    /**
     * Generate a category-based log.
     * @param logName The name assigned to the log.
     * @param category A qualifier that can be used to compartmentalize log
     *                 information into potentially many log containers.  All
     *                 messages flowing to a particular instance of this log
     *                 will be written to a log that uses the specified
     *                 category as part of its identity
     * @return Log The new log object.
     */
    public abstract Log getLog(String logName, String category);

    public abstract LicenseManager getLicenseManager();

    /**
     *  Get a localizer for the requested locale.
     *  @param l The locale that requires a Localizer.
     */
    public abstract Localizer getLocalizer(Locale l);

    /**
     * Get the system default locale
     * @return Locale
     */
    public abstract Locale getSystemDefaultLocale();

    /**
     * Get a Localizer for the system default locale
     * @return Localizer object
     */
    public final Localizer getLocalizer() {
        return getLocalizer(getSystemDefaultLocale());
    }

    /**
     * Get a log quickly so that static methods and initializers can work with
     * a log without worrying about whether such an object is available.
     * @param obj the object whose class names the log
     * @return Log
     */
    public static final Log getQuickLog(Object obj) {
        // obj must be non-null; the name of its runtime class becomes the log name.
        return getQuickLog(obj.getClass());
    }

    public static final Log getQuickLog(Class cl) {
        return getLandavioServices().getLog(cl.getName());
    }

    /**
     * Return the LandavioServices object.  If none can be created, exit the
     * application.
     * @return LandavioServices
     */
    public static LandavioServices getLandavioServices() {
        // If creation fails, the JVM ends with status 100, so callers never receive null.
        if (_instance == null) {
            try {
                initialize();
            } catch(Exception ex) {
                ex.printStackTrace();
                System.err.println(
                    "Panic.  Unable to create LandavioServices.  Exit application");
                System.exit(100);
            }
        }
        return _instance;
    }

    /**
     * Only the first instance is kept. Once any instance is set, including the default made by
     * getLandavioServices, this returns false, so call it before anything requests services.
     */
    public static synchronized boolean setInstance(LandavioServices instance) {
        if (_instance != null)
            return false;
        _instance = instance;
        return true;
    }

    /**
     * Generate the landavio services singleton
     */
    public static synchronized void initialize() throws SigException {
         // Does nothing once an instance exists.
         if (_instance != null)
             return;
         _instance = new DefLandavioServices(System.getProperties());
    }

}
