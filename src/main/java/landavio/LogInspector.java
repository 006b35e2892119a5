package landavio;

/**
 * <code>LogInspector</code> is an interface that allows an object
 * (typically a landavio.Log instance) to allow in-depth inspection
 * of its log files.  Each <code>LogEntry</code> object has a 
 * log entry number.
 */
public interface LogInspector {
  /**
   * Get the last (most recent) log entry id -- useful for 
   * comparing against previous entry id's.
   */
  public long getLastID();
  /**
   * Get an array of <code>LogEntry</code> objects starting at the
   * least <code>startRange</code> and ending at the most <code>
   * finishRange</code>.  Returned data must be discarded in the event
   * that the entry numbers change or are reset.
   */
  public LogEntry[] queryEntries(long startRange, long finishRange);
}
