package landavio.util;

/**
 * Utility class for command line flag text retrieval.
 */
public class CommandLineUtils {

    public static final String ARG_DELIM = "-";

    /**
     * Returns the argument following an option.
     * @param opt the option to seek for.
     * @return the value after the option, or null if there is none.
     */
    public static String getOpt(String opt, String[] args) {
	// The option must match "-" + opt exactly. Its value is the next argument even if that starts
	// with "-". For {"-o","x"}, getOpt("o") gives "x". If "-o" is last, it gives null.
	int loc = optLoc(opt, args);
	if ((loc == -1) |
	    (loc >= args.length - 1))
	    return null;

	return args[loc+1];
    }

    /**
     * Returns the argument following an option, or a default.
     * @param opt the option to seek for.
     * @return the value after the option, or def if there is none.
     */
    public static String getOpt(String opt, String[] args, String def) {
	String ret = getOpt(opt, args);
	if (ret == null) {
	    return def;
	} else {
	    return ret;
	}
    }

    /**
     * Public interface to test for an option's existance.
     * @param opt the option to seek for.
     * @return true if the argument was found.
     */
    public static boolean hasOpt(String opt, String[] args) {
	return (optLoc(opt, args) != -1);
    }

    private static int optLoc(String opt, String[] args) {
	for (int i = 0; i < args.length; i++) {
	    // The first match wins when an option is repeated.
	    if (args[i].startsWith(ARG_DELIM) &&
		args[i].equals(ARG_DELIM + opt))
		return i;
	}
	return -1;
    }
}
