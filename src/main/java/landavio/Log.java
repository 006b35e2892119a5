package landavio;

/**
 * The logging interface of the Landavio services. A log is obtained from
 * LandavioServices.getLog; its entries carry one of five levels, 0 being the most
 * verbose (debug) and 4 the most severe (panic). An entry is written when its level
 * reaches the log's threshold.
 */
public interface Log
{
    /** Level names, indexed by level, for console output. */
    public static final String[] LOG_LEVELS = { "DEBUG", "INFO", "WARNING", "ERROR", "PANIC" };

    /**
     * Fixed-width level names, indexed by level, as written in log entries. Each is six
     * characters wide and the names differ in their second character, which is what
     * JournalLogFactoryEntry reads them by.
     */
    public static final String[] LOG_LEVELS_FW = { " DEBUG", " INFO ", " WARN ", " ERROR", " PANIC" };

    /** The bytes of LOG_LEVELS_FW. */
    public static final byte[][] LOG_LEVELS_FW_BYTES = {
        LOG_LEVELS_FW[0].getBytes(), LOG_LEVELS_FW[1].getBytes(), LOG_LEVELS_FW[2].getBytes(),
        LOG_LEVELS_FW[3].getBytes(), LOG_LEVELS_FW[4].getBytes() };

    public void debug (String msg);

    public void debug (String msg, SigError err);

    public void info (String msg);

    public void info (String msg, SigError err);

    public void warning (String msg);

    public void warning (SigError err);

    public void error (String msg);

    public void error (SigError err);

    public void panic (SigError err);

    /** Sets the tracing state of the calling thread. */
    public void setThisThreadTracing (boolean trace);

    public boolean isThisThreadTracing ();

    /*
     * The append calls join the toString() of their parts with no separator, and only when
     * the level passes the threshold, so a disabled call costs no string building.
     */
    public void debugAppend (Object part1, Object part2);
    public void debugAppend (Object part1, Object part2, Object part3);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13);
    public void debugAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13, Object part14);

    public void infoAppend (Object part1, Object part2);
    public void infoAppend (Object part1, Object part2, Object part3);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13);
    public void infoAppend (Object part1, Object part2, Object part3, Object part4, Object part5, Object part6, Object part7, Object part8, Object part9, Object part10, Object part11, Object part12, Object part13, Object part14);
}
