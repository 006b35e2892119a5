/*
 * Models an operating system as a name plus a family value, with a fixed set of well-known systems
 * and a case-insensitive lookup from name strings. osFromString scans the alias table row by row
 * and returns the shared constant at the same row index in s_knownOSes, so both arrays must stay
 * in the same order. A name not found in the table becomes a fresh instance in the unknown family.
 * getHostOS runs that lookup once on the os.name system property and caches the result. The is*
 * predicates classify by family only.
 */
package landavio;

import landavio.util.EnumBase;

public class OperatingSystem
{
    public static final String UNKNOWN_OS_NAME = "UNKNOWN";

    public static final int WINDOWS_OS_FAMILY_VAL = 0;
    public static final int LINUX_OS_FAMILY_VAL = 1;
    public static final int SOLARIS_OS_FAMILY_VAL = 2;
    /** Same value as SOLARIS_OS_FAMILY_VAL */
    public static final int MAC_OS_FAMILY_VAL = SOLARIS_OS_FAMILY_VAL;

    public static final int MAC_OS_X_FAMILY_VAL = 3;
    public static final int HPUX_FAMILY_VAL = 4;
    public static final int AIX_FAMILY_VAL = 5;
    public static final int FREE_BSD_FAMILY_VAL = 6;
    /**
     * Highest family value; s_familyNamesByIndex has exactly eight entries, indices 0 through 7,
     * one per value.
     */
    public static final int UNKNOWN_OS_FAMILY_VAL = 7;
    
    /** Family display names, looked up by family value */
    protected static final String[] s_familyNamesByIndex =
                      {"Windows", "Linux", "Solaris", "MAC OSX", "HPUX", "AIX", "FreeBSD", "Unknown"};
    
    /**
     * A family is an int wrapper whose package-private constructor limits new families to this
     * package. Each new value needs a display name at the same index of s_familyNamesByIndex, or
     * toString indexes past the end of the array.
     */
    public static class OSFamily extends EnumBase
    {
        OSFamily(int val) { super(val); }
        
        /**
         * Uses the value as an array index, so value 4 yields "HPUX"; MAC_OS_FAMILY shares value 2
         * and so prints "Solaris".
         */
        public String toString() { return s_familyNamesByIndex[getVal()]; }
    }

    public static final OSFamily WINDOWS_OS_FAMILY = new OSFamily(WINDOWS_OS_FAMILY_VAL);
    public static final OSFamily LINUX_OS_FAMILY = new OSFamily(LINUX_OS_FAMILY_VAL);
    public static final OSFamily SOLARIS_OS_FAMILY = new OSFamily(SOLARIS_OS_FAMILY_VAL);
    /** Maps to SOLARIS_OS_FAMILY_VAL */
    public static final OSFamily MAC_OS_FAMILY = new OSFamily(MAC_OS_FAMILY_VAL);
    public static final OSFamily MAC_OS_X_FAMILY = new OSFamily(MAC_OS_X_FAMILY_VAL);
    public static final OSFamily HPUX_FAMILY = new OSFamily(HPUX_FAMILY_VAL);
    public static final OSFamily AIX_FAMILY = new OSFamily(AIX_FAMILY_VAL);
    public static final OSFamily FREE_BSD_FAMILY = new OSFamily(FREE_BSD_FAMILY_VAL);
    public static final OSFamily UNKNOWN_OS_FAMILY = new OSFamily(UNKNOWN_OS_FAMILY_VAL);
    
    
    /**
     * Row i lists the accepted spellings for the system at index i of s_knownOSes, and column 0 is
     * the canonical name given to the constants below. Matching is whole-string and ignores case,
     * so "winxp" hits row 2 but "Windows 10" matches nothing.
     */
    private static final String[][] s_OSNameVariants =
                                       {{"Windows NT", "WindowsNT", "Winnt"},
                                        {"Windows 2000", "Windows2000", "Win2000"},
                                        {"Windows XP", "WindowsXP", "WinXP"},
                                        {"Windows 95", "Windows95", "Win95"},
                                        {"Windows 98", "Windows98", "Win98"},
                                        {"Windows ME", "WindowsME", "WinME"},
                                        {"Linux"},
                                        {"SunOS", "Solaris"},
                                        {"MAC OS", "MAC OS"},
                                        {"MAC OS X", "MAC OSX", "MACOS X", "MACOSX"},
                                        {"HP-UX", "HPUX", "HP UX"},
                                        {"AIX"},
                                        {"FreeBSD", "Free BSD"}
                                       };
    
    
    /**
     * Each constant takes the first spelling of its alias row as its name; for example, WIN_NT is
     * named "Windows NT".
     */
    public static final OperatingSystem WIN_NT = new OperatingSystem(s_OSNameVariants[0][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem WIN_2000 = new OperatingSystem(s_OSNameVariants[1][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem WIN_XP = new OperatingSystem(s_OSNameVariants[2][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem WIN_95 = new OperatingSystem(s_OSNameVariants[3][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem WIN_98 = new OperatingSystem(s_OSNameVariants[4][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem WIN_ME = new OperatingSystem(s_OSNameVariants[5][0], WINDOWS_OS_FAMILY);
    public static final OperatingSystem LINUX = new OperatingSystem(s_OSNameVariants[6][0], LINUX_OS_FAMILY);
    public static final OperatingSystem SOLARIS = new OperatingSystem(s_OSNameVariants[7][0], SOLARIS_OS_FAMILY);
    public static final OperatingSystem MAC_OS = new OperatingSystem(s_OSNameVariants[8][0], MAC_OS_FAMILY);
    public static final OperatingSystem MAC_OS_X = new OperatingSystem(s_OSNameVariants[9][0], MAC_OS_X_FAMILY);
    public static final OperatingSystem HPUX = new OperatingSystem(s_OSNameVariants[10][0], HPUX_FAMILY);
    public static final OperatingSystem AIX = new OperatingSystem(s_OSNameVariants[11][0], AIX_FAMILY);
    public static final OperatingSystem FREE_BSD = new OperatingSystem(s_OSNameVariants[12][0], FREE_BSD_FAMILY);
    
    /**
     * Must list the constants in the same order as the rows of s_OSNameVariants, because
     * osFromString returns the entry at the matching row index.
     */
    private static final OperatingSystem[] s_knownOSes = {WIN_NT, WIN_2000, WIN_XP, WIN_95, WIN_98, WIN_ME, 
                                                       LINUX, SOLARIS, MAC_OS, MAC_OS_X, HPUX, AIX, FREE_BSD};
    private final String m_osName;
    private final OSFamily m_family;
    
    public OperatingSystem(String osName) { this(osName, UNKNOWN_OS_FAMILY); }
    /**
     * Null arguments are replaced with defaults, so getOsName and getFamily never return null.
     */
    public OperatingSystem(String osName, OSFamily family)
    {
        m_osName = (osName != null) ? osName : UNKNOWN_OS_NAME;
        m_family = (family != null) ? family : UNKNOWN_OS_FAMILY;
    }
    
    public String getOsName() { return m_osName; }
    public OSFamily getFamily() { return m_family; }
    /**
     * True for the Linux, Solaris, HP-UX, AIX and FreeBSD families; Windows, Mac OS X and
     * unknown-family systems give false.
     */
    public boolean isUnix() 
    {
      return getFamily().equals(LINUX_OS_FAMILY) ||
             getFamily().equals(SOLARIS_OS_FAMILY) ||
             getFamily().equals(HPUX_FAMILY) ||  getFamily().equals(AIX_FAMILY) ||
             getFamily().equals(FREE_BSD_FAMILY);
                   
    }
    
    public boolean isMac() { return getFamily().equals(MAC_OS_FAMILY) ||
                                    getFamily().equals(MAC_OS_X_FAMILY); }
    public boolean isWindows() { return getFamily().equals(WINDOWS_OS_FAMILY); }
    
    /**
     * A null argument throws NullPointerException inside the try and a non-OperatingSystem
     * argument throws ClassCastException; both are reported as false. Names compare ignoring case,
     * so "linux" in the Linux family equals LINUX.
     */
    public boolean equals(Object obj)
    {
        try {
            OperatingSystem other = (OperatingSystem)obj;
            return other.getFamily().equals(m_family) &&
                   other.getOsName().equalsIgnoreCase(m_osName);
        } catch(Exception ex) { return false; }
    }
    
    public String toString() { return m_osName; }
    /**
     * Hashes the lower-cased name so that names equal ignoring case, which equals accepts, hash
     * alike; the family is left out of the hash.
     */
    public int hashCode() { return m_osName.toLowerCase().hashCode(); }
    
    private static OperatingSystem s_thisOS;
    
    public static OperatingSystem getHostOS()
    {
        // Computed on the first call and reused afterwards. If os.name is unset, the default
        // "UNKNOWN" goes through osFromString and yields an unknown-family instance.
        if(s_thisOS == null) {
            s_thisOS = osFromString(System.getProperty("os.name", UNKNOWN_OS_NAME));
        }
        return s_thisOS;
    }
    
    public static OperatingSystem osFromString(String osName)
    {
      // A known spelling returns the shared constant, so repeated calls give the same instance.
      // For example, "Mac OS X" does not match row 8, whose whole-string "MAC OS" differs, but
      // matches row 9 and returns MAC_OS_X.
      for(int i=0;i<s_OSNameVariants.length;i++) // try all known os names
        for(int j=0;j<s_OSNameVariants[i].length;j++)
            if(s_OSNameVariants[i][j].equalsIgnoreCase(osName)) // if we match any of the name variants, return it
               return s_knownOSes[i];
      
      // No alias matched, so a new unknown-family instance keeps the given name; a null name fails
      // every equalsIgnoreCase and ends up named "UNKNOWN".
      return new OperatingSystem(osName);
    }
    

}
