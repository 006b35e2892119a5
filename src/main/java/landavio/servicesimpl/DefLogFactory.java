/*
 * Provides the default logging service. init registers configuration elements under the system
 * root, opens one rotating log file and writes a start banner. getLog hands out one cached
 * LogFilter per category. Each LogFilter compares the entry's level against the shared default
 * threshold element and then calls the factory's synchronized logImpl, which builds a bracketed
 * header and writes the entry to the log file and, when enabled, to System.out. SigError arguments
 * are written with their facility, code and system message, plus a stack trace for Throwables, and
 * any chain of errors is followed until it ends or repeats. init must run before any other method,
 * because the file, threshold and cache fields stay null until it does.
 */
package landavio.servicesimpl;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import landavio.BooleanElement;
import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Element;
import landavio.IntegerElement;
import landavio.Log;
import landavio.LongElement;
import landavio.SigError;
import landavio.SigException;
import landavio.StringElement;
import landavio.io.RotatingLogFile;

/**
* This is the default Log factory implementation that provides logging services to the 
* Landavio system.  The different log levels are expressed
* as an int value, with 0 being the most verbose (debug) and 4 being the most severe (Panic).
* Calls made with SigError objects are logged as multiline exception objects using
* the Java exception convention.  Chained exceptions loop checking is done.
* Stack traces for exception objects are logged if they are available.
*/
public class DefLogFactory
    implements LogFactory
{

    // Open bracket
    private static final String OB   = "[";

    // Close bracket
    private static final String CB   = "]";


    /**
    * The default log filename  - landavio.log
    */
    private static final String DEF_LOG_FILE = "landavio";

    /**
    * The default log directory - logs
    */
    private static final String DEF_LOG_DIR  = "logs";

    /**
    * The default rotating log file size, roughly 512k
    */
    private static final long DEF_FILE_SIZE = 524228L;

    /**
    * The Level id if no level is set
    */
    protected static final int LEVEL_NOT_SET    = -1;

    /**
    * The suffix appended to log names when a log level is added to the configuration manager
    */
    private static final String LOG_LEVEL_SUFFIX = ".logThreshold";


    /**
     * The single output file shared by every LogFilter. It is created in init and written only
     * from logImpl, so all categories end up interleaved in one file.
     */
    RotatingLogFile     _logFile        = null;

    // contains the category keyed log objects
    Hashtable           m_logs          = null;


    // log level for this system
    IntegerElement      m_defLogThreshold = null;

    // Date format
    private SimpleDateFormat m_dateFormat = null;

    /**
     * Two-digit month, day and year, then a 24-hour time to the second. This matches the key
     * printed in the start banner, so the banner and the header format must change together.
     */
    private static final String DATE_FORMAT = "MM/dd/yy HH:mm:ss";

    // flag that all log messages will be teed to the console
    BooleanElement      m_teeToConsole  = null;

    // flag indicating if thread names should be adjusted so they are all the same width
    private boolean m_padThreadName    =   false;

    // maximum thread id width
    private int m_maxPadding = 30;

    // pre built tokens used for pad thread id's
    private String[] m_prebuiltPads     = null;

    /**
     * Does no setup; init must be called before getLog or any logging call, or the null fields
     * cause a NullPointerException.
     */
    public DefLogFactory ()
    {
    }

    /**
    * Initialize the logging service.  All the named Logs share the same log file.
    * @param conMan LandavioConfigManager the root of all configuration
    */
    public void init (ConfigurationManager conMan)
    throws SigException
    {
        // The category cache is created before the try, so it exists even if later setup throws.
        m_logs = new Hashtable ();

        try
        {
            // SimpleDateFormat keeps internal state and is not thread-safe. It is only used inside
            // logImpl, which is synchronized on the factory, so one instance can serve every
            // thread.
            m_dateFormat = new SimpleDateFormat (DATE_FORMAT);
            // Looks up the system root by name. If the manager returns null, addChild below throws
            // a NullPointerException, which the catch wraps in a RuntimeException.
            Element systemRoot = conMan.getRoot ("LandavioSystemRoot");

            // Groups this factory's settings. The elements created next take it as their parent,
            // and it is attached to the system root only after all five exist.
            ContainerElement ourRoot = new ContainerElement (
                "DefLogFactory",
                "The default logging implementation");

            // The threshold defaults to 1, so with no other setting debug entries (level 0) are
            // dropped and info and above are written. The element is kept as a field and read on
            // every log call, so a later change takes effect immediately for all categories.
            m_defLogThreshold = new IntegerElement (ourRoot,
                "DefaultLogThreshold",
                "The default logging threshold.  Valid values from 0 (debug) to 4 (panic)",
                1);

            // The base name, the directory and the size limit are held only in locals and read
            // once, when the file is opened below. Changing these elements later has no effect on
            // the open file in the shown code.
            StringElement logFileName = new StringElement (ourRoot,
                "LogFileBaseName",
                "(CACHED) Base name (eg. landavio) of the logs",
                DEF_LOG_FILE);

            StringElement logDirectory = new StringElement (ourRoot,
                "LogDirectory",
                "(CACHED) Name of directory to hold the logs",
                DEF_LOG_DIR);

            // Passed to RotatingLogFile as the size limit in bytes, defaulting to DEF_FILE_SIZE.
            LongElement logFileMaxSize = new LongElement (ourRoot,
                "LogFileMaxSize",
                "(CACHED) The maximum size of a Log before a new one is created (in bytes)",
                DEF_FILE_SIZE);

            // Kept as a field and checked on every write, so console echo can be switched on or
            // off while the system runs.
            m_teeToConsole = new BooleanElement (ourRoot,
                "TeeToConsole",
                "Instructs the logger to echo all messages to System.out",
                false);

            // Attaches the container only after all its children are built, so the configuration
            // tree never shows a partly filled DefLogFactory node.
            systemRoot.addChild (ourRoot);

            // startup the log
            _logFile = new RotatingLogFile (logDirectory.getValue(), logFileName.getValue(), logFileMaxSize.getValue());
            // The banner begins with three blank lines to set this run apart from whatever
            // precedes it in the file. It then writes the start time and a key to the header
            // fields. The flush puts the banner out before the first entry.
            PrintStream ps = _logFile.getPrintStream();
            ps.println ("");
            ps.println ("");
            ps.println ("");
            ps.println ("**********************Log Service Started on "+(new Date()).toString());
            ps.println ("Key: [date (MM/dd/yy HH:mm:ss)][log level][threadID][class making log call] message (other data)");
            ps.println ("");
            ps.flush();

            // presize the thread id pad strings
            m_prebuiltPads = new String[m_maxPadding];
            // After the loop, m_prebuiltPads[i] holds exactly i spaces, for i from 0 to
            // m_maxPadding-1 (0 to 29 by default). getThreadName uses a name's shortfall from the
            // maximum width as the index.
            String pad = "";

            for (int i=0; i<m_maxPadding; i++)
            {
                m_prebuiltPads[i] = pad;
                pad += " ";
            }
        }
        catch (Exception ex)
        {
            // A SigException passes through unchanged. Any other exception, including runtime ones
            // from the configuration calls, is wrapped in a RuntimeException, so init only has to
            // declare SigException.
            if (ex instanceof SigException)
                throw (SigException)ex;
            throw new RuntimeException (ex);
        }
    }

    /**
    * Get a named Logger.  If the Log does not exist yet one is created
    * @param logCat The category of the Log
    * @param logFileName The file name to use for the logger - ignored in this implementation
    */
    public Log getLog (String logCat, String logFileName)
    {
        // The file name is dropped and the same cache is used, so getLog("x", "a") and getLog("x",
        // "b") return the same object that writes to the same file.
        return getLog (logCat);
    }


    /**
    * Get a named Logger.  If the Log does not exist yet one is created
    * @param logCat The category of the Log
    */
    public Log getLog (String logCat)
    {
        // return an existing one if it already exists
        Log ret = (Log)m_logs.get (logCat);
        // A cache hit returns the same LogFilter instance each time for a category. Hashtable
        // throws a NullPointerException for a null category.
        if (ret != null)
            return ret;

        // threshold lookup, the result is not used
        getLogThreshold (logCat);

        // create a new one and store it in the cache
        ret = new LogFilter (logCat, m_defLogThreshold);
        // Each new LogFilter gets a reference to the shared m_defLogThreshold element rather than
        // a copy of its value, so every category filters against one threshold that can change at
        // any time.
        m_logs.put (logCat, ret);
        return ret;
    }

    /**
    * Fetch the Default log threshold level
    * @return int the level
    */
    public int getDefaultLogThresholdl()
    {
        // Reads the element live, returning whatever was last set through setDefaultLogThreshold
        // or through the configuration element itself.
        return m_defLogThreshold.getValue();
    }

    /**
    * Set the Default log threshold level
    * @param level int the log level for all log filters
    */
    public void setDefaultLogThreshold (int level)
    {
        // Values outside 0 to 4 are ignored without error: setDefaultLogThreshold(5) or
        // setDefaultLogThreshold(-1) leaves the threshold unchanged. Because every LogFilter
        // shares this element, setDefaultLogThreshold(3) makes all categories drop debug, info and
        // warning entries.
        if (level < 0 ||
            level > 4)
            return;
        m_defLogThreshold.setValue (level);
    }

    /**
    * Sets the specified log threshold level
    * @param logCat The category of the Log
    * @param level The level to set it to
    */
    public void setLogThreshold (String logCat, int level)
    {
        // An out-of-range level returns before getLog, so an invalid call does not create the
        // category's log.
        if (level < 0 ||
            level > 4)
            return;
        // the level is not applied to individual logs
        getLog (logCat);
    }

    /**
    * Gets the specified log threshold level
    * @param cl The category of the Log
    */
    public int getLogThreshold (String cl)
    {
        // The category is not consulted. Every category, including ones never requested through
        // getLog, reports the default threshold.
        return getDefaultLogThresholdl();
    }

    /**
    * Fetch the thread name for the calling thread
    * @return String thread name
    */
    private String getThreadName()
    {
        String ret = null;
        ret = Thread.currentThread().getName();
        // Padding applies only when m_padThreadName is set and the name fits; longer names are
        // returned as they are. For example, with padding on, "main" has length 4, takes
        // m_prebuiltPads[26] (26 spaces) and comes back 30 characters wide. A name of exactly 30
        // characters takes index 0, the empty string.
        if (!m_padThreadName ||
            ret.length() > m_maxPadding)
            return ret;
        return ret+m_prebuiltPads[m_maxPadding - ret.length()];
    }

    /**
    * Logging implementation.
    */
    protected synchronized void logImpl (int level, String className, String msg, SigError t)
    {
        // Because logImpl is synchronized on the factory, entries from different LogFilters and
        // threads never interleave within the file, and the shared m_dateFormat is never used by
        // two threads at once. The header holds four bracketed fields: date, level label, thread
        // name and category.
        StringBuffer entry = new StringBuffer();
        synchronized (entry)
        {
            entry.append (OB).append (m_dateFormat.format (new Date())).append (CB);
            // The level is used directly as an index into Log.LOG_LEVELS_FW, so it must be a valid
            // index for that array. The LogFilter methods pass only 0 to 4.
            entry.append (OB).append (Log.LOG_LEVELS_FW [level]).append (CB);
            entry.append (OB).append (getThreadName()).append (CB);
            entry.append (OB).append (className).append (CB);
        }   // synchronized (entry)

        // In the error branch a null msg becomes an empty string, while the plain branch below
        // writes "No Message" instead.
        if (t != null)
        {
            // catch chained error loops
            ArrayList pathSoFar = new ArrayList(4);
            // pathSoFar records every error visited in this call. The loop ends when the chain
            // runs out, when a chained error is null, or when an error repeats.
            while (t != null)
            {
                pathSoFar.add (t);

                // entry is never cleared between iterations. The line printed for a chained error
                // therefore also carries the header, the text of every earlier error, the "Chained
                // with:" marker and msg again, so a chain of two prints the first error's details
                // twice.
                entry.append (msg==null ? "" : msg);
                entry.append ("\nSigError: \n");

                entry.append ("Facility: ");
                entry.append (t.getFacility());

                // System message ID is appended to the log
                entry.append ("\nErrorCode: ");
                entry.append (t.getErrorCode());

                // System message is appended to the log
                entry.append ("\nSystemMessage: ");
                entry.append (t.getSystemMessage());

                // Each error in the chain is printed with its own println, first to the file and
                // then to the console when tee is on. Its stack trace, if any, follows the text.
                _logFile.getPrintStream().println (entry.toString());

                if (m_teeToConsole.getValue())
                    System.out.println (entry.toString());

                // If the error is actually a Throwable print the stack trace
                if (t instanceof Throwable)
                {
                    ((Throwable)t).printStackTrace (_logFile.getPrintStream());

                    // if tee to console is set, send the stack trace there too
                    if (m_teeToConsole.getValue())
                    {
                        ((Throwable)t).printStackTrace (System.out);
                    }
                }   // if(t is a Throwable)

                // check to see if chained error exists, and if so proceed
                if (t.hasChainedError())
                {
                    // The marker is appended before the next error is fetched. If getChainedError
                    // then returns null, the loop breaks with the marker left in entry but never
                    // printed.
                    entry.append ("\nChained with:");
                    t = t.getChainedError();

                    // a chained error may be reported without an actual error object
                    if (t == null)
                        break;

                    // be on the lookout for chained error loops
                    if (pathSoFar.contains (t))
                    {
                        // Example chain A, then B, then back to A: A is printed, then B, and B's
                        // chained error A is already in pathSoFar, so the warning is printed
                        // directly and the loop stops. Without this check such a chain would print
                        // forever. The contains test compares with equals.
                        entry.append ("**********WARNING - CHAINED ERROR LOOP DETECTED*******");
                        _logFile.getPrintStream().println ("**********WARNING - CHAINED ERROR LOOP DETECTED*******");
                        if (m_teeToConsole.getValue())
                            System.out.println ("**********WARNING - CHAINED ERROR LOOP DETECTED*******");
                        break;
                    }
                }   // if (t.hasChainedError())
                else
                {
                    // No chained error, so clearing t ends the while loop normally.
                    t = null;
                }   // else ... if (t.hasChainedError())

            }   // while (t != null)
        }   // if (t != null)
        else
        {
            // Plain entry: the header plus the message, or "No Message" when msg is null, written
            // as one line to the file and optionally to the console.
            entry.append (msg != null ? msg : "No Message");

            _logFile.getPrintStream().println (entry.toString());

            if (m_teeToConsole.getValue())
                System.out.println (entry.toString());

        }   // if (t != null) ... else ...

        // Debug entries (level 0) skip sigSync. Every other level calls it once after all of the
        // entry's lines, including every error in a chain, have been written.
        if (level > 0)
            _logFile.sigSync();

    }   // protected void logImpl (...)





    // implementation of the Log interface
    class LogFilter
        implements Log
    {
        /**
         * Passed to logImpl as the className argument, so the fourth header field shows this
         * category name.
         */
        String      _catagory       = null;

        /**
         * The factory's shared default threshold element, read on every call, so threshold changes
         * made through the factory apply here at once.
         */
        IntegerElement m_level    = null;

        int         _level              = 0;

        /**
         * Stores the element reference, not its current value, which is what keeps this filter
         * tied to the live threshold.
         */
        public LogFilter (String catagory, IntegerElement level)
        {
            m_level = level;
            _catagory = catagory;
        }


        /**
         * Level numbers used by this class: debug 0, info 1, warning 2, error 3, panic 4, matching
         * the 0 to 4 range enforced by the factory's setters.
         */
        public void debug (String msg)
        {
            log (0, msg, null);
        }

        public void info (String msg)
        {
            log (1, msg, null);
        }

        /**
         * Passes the error together with the message, so logImpl writes msg ahead of each error in
         * the chain.
         */
        public void debug (String msg, SigError err)
        {
            log (0, msg, err);
        }

        public void info (String msg, SigError err)
        {
            log (1, msg, err);
        }

        public void warning (String msg)
        {
            log (2, msg, null);
        }

        /**
         * Sends a null message, so the entry carries only the header and the error details, with
         * an empty prefix before "SigError:".
         */
        public void warning (SigError err)
        {
            log (2, null, err);
        }

        public void error (String msg)
        {
            log (3, msg, null);
        }

        /**
         * Level 3, so the entry is written whenever the threshold is 3 or lower.
         */
        public void error (SigError err)
        {
            log (3, null, err);
        }

        /**
         * Level 4 passes any threshold from 0 to 4, so panic entries are dropped only if the
         * threshold is set above 4 by some path other than setDefaultLogThreshold.
         */
        public void panic (SigError err)
        {
            log (4, null, err);
        }

        /**
        * Sets the logging state for this thread.  Not implemented, calls are ignored.
        * @param trace boolean
        */
        public void setThisThreadTracing (boolean trace)
        {
        }

        /**
        * Thread tracing is not supported, always returns false.
        */
        public boolean isThisThreadTracing()
        {
            // Fixed result, so callers that branch on per-thread tracing always take the
            // non-tracing path.
            return false;
        }

        /**
         * The entry is written only when its level is at least the threshold. With the default
         * threshold of 1, debug (0) is dropped while info (1) and error (3) pass. A stored value
         * of LEVEL_NOT_SET (-1) makes the check use getDefaultLogThresholdl() instead.
         */
        private void log (int level, String msg, SigError t)
        {
            // log only if the level reaches the threshold
            if (level >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue()))
            {
                logImpl (level, _catagory, msg, t);
            }
        }   // private void log (msg, t)

        /**
         * The threshold check comes before any toString call, so building the message costs
         * nothing when debug is off. The parts are joined with no separator: debugAppend("count=",
         * 5) logs "count=5". A null part throws a NullPointerException, but only when debug is
         * enabled.
         */
        public void debugAppend (Object part1, Object part2) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                }
                // Passes a null error, so logImpl takes the plain branch, and level 0 means no
                // sigSync follows.
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Three-part form with the same gate and join: debugAppend("a", 1, "b") logs "a1b".
         */
        public void debugAppend (Object part1, Object part2, Object part3) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Five parts, joined in argument order with no spaces added, so any spacing must be part
         * of the arguments themselves.
         */
        public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Eight-part form. As in every debugAppend, the check and the append sequence repeat the
         * two-part version, so a change to the gate must be made in each overload.
         */
        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Ten parts. Every part's toString runs only after the threshold check passes.
         */
        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Twelve parts, written as a single debug line through logImpl with no error attached.
         */
        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12,
                                 Object part13) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                    sb.append(part13.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }

        /**
         * Fourteen parts, the largest debugAppend form. Callers needing more parts must build the
         * string themselves and call debug.
         */
        public void debugAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12,
                                 Object part13, Object part14) {
            if (0 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                    sb.append(part13.toString());
                    sb.append(part14.toString());
                }
                logImpl (0, _catagory, sb.toString(), null);
            }
        }


        /**
         * Same pattern at level 1: with the default threshold of 1 these entries are written, and
         * raising the threshold to 2 drops them before any part is converted. Example:
         * infoAppend("user ", "x") logs "user x".
         */
        public void infoAppend (Object part1, Object part2) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                }
                // Info level is above 0, so each entry written here is followed by a sigSync call
                // in logImpl.
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        /**
         * Five-part info form. The parts are concatenated without separators, exactly as in the
         * debug forms.
         */
        public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        /**
         * Eight parts. A null part throws a NullPointerException only when info logging is
         * enabled, since the gate comes first.
         */
        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        /**
         * Ten-part info form, gated at level 1 like every infoAppend.
         */
        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        /**
         * Twelve parts, joined and passed to logImpl as the message of one plain entry.
         */
        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12,
                                 Object part13) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                    sb.append(part13.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }

        /**
         * Fourteen parts, the largest infoAppend form, matching the largest debugAppend form.
         */
        public void infoAppend (Object part1, Object part2, Object part3, Object part4,
                                 Object part5, Object part6, Object part7, Object part8,
                                 Object part9, Object part10, Object part11, Object part12,
                                 Object part13, Object part14) {
            if (1 >= (m_level.getValue() == LEVEL_NOT_SET ? getDefaultLogThresholdl() : m_level.getValue())) {
                StringBuffer sb = new StringBuffer();
                synchronized (sb) {
                    sb.append(part1.toString());
                    sb.append(part2.toString());
                    sb.append(part3.toString());
                    sb.append(part4.toString());
                    sb.append(part5.toString());
                    sb.append(part6.toString());
                    sb.append(part7.toString());
                    sb.append(part8.toString());
                    sb.append(part9.toString());
                    sb.append(part10.toString());
                    sb.append(part11.toString());
                    sb.append(part12.toString());
                    sb.append(part13.toString());
                    sb.append(part14.toString());
                }
                logImpl (1, _catagory, sb.toString(), null);
            }
        }
    }   // class LogFilter




}   // public class DefLogFactory
