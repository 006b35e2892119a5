/*
 * Wraps a single shared java.util.prefs node for the landavio.talk package behind static getters
 * and setters for string, int and boolean values. setPreferences must run before any other call,
 * because it is what assigns m_prefs. The class used to locate the package node is loaded by name
 * once and cached.
 */
package landavio.talk;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class SSIM_Prefs {
    
    static Preferences m_prefs;
    
    public SSIM_Prefs() {
        
    }
    
    public static void setPreferences(){
        isPrefsSet();
    }
    
    /**
     * Returns whether the "/landavio/talk" node existed before this call, and stores the package
     * node in m_prefs. On BackingStoreException it returns false and leaves m_prefs as it was,
     * which is null on the first call.
     */
    private static boolean isPrefsSet(){
        
        try {
            boolean nodeExisted = Preferences.userRoot().nodeExists("/landavio/talk");
            m_prefs = getPreferenceNode();
            return nodeExisted;      
        } catch (BackingStoreException ex) {
            return false;
        }
    }
    
    /**
     * The node for the package of LandavioTalkEIM. The class is looked up once and cached.
     */
    public static Preferences getPreferenceNode(){
        
        // userNodeForPackage names the node after the class's package, so this resolves to
        // /landavio/talk in the user tree. That is the same path whose existence isPrefsSet
        // checks.
        Preferences userPrefs = null;

        // Get user preference node.
        userPrefs = Preferences.
                userNodeForPackage(landavioTalkEIMClass == null ?
                    (landavioTalkEIMClass = classForName("landavio.talk.LandavioTalkEIM")) : landavioTalkEIMClass);
        return userPrefs;
    }
    
    public static void setPrefsProperty(String key, String value){
        m_prefs.put(key, value);
    }
    
    public static void setPrefsProperty(String key, int value){
        m_prefs.putInt(key, value);
    }
    
    public static void setPrefsProperty(String key, boolean value){
        m_prefs.putBoolean(key, value);
    }

    /**
     * Preferences.getInt returns defaultValue both when the key is absent and when the stored
     * value does not parse as an int.
     */
    public static int getPropertyToInt(String key, int defaultValue){
        return m_prefs.getInt(key, defaultValue);
    }

    public static boolean getPropertyToBool(String key, boolean defaultValue){
        return m_prefs.getBoolean(key, defaultValue);
    }
    
    public static String getProperty(String key, String defaultValue){
        String propertyValue = m_prefs.get(key, defaultValue);
        
        return propertyValue;
    }

    static Class landavioTalkEIMClass;
    /**
     * A missing class is rethrown as NoClassDefFoundError with the original exception as its
     * cause. sneakyRethrow lets any throwable pass out without a throws clause.
     */
    static Class classForName(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) { throw sneakyRethrow(t); }
    }

    /**
     * Because T is inferred as RuntimeException at the call site, the checked cast lets any
     * Throwable be thrown unchecked. The return type only lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T { throw (T)t; }

}
