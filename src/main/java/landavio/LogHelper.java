package landavio;

/**
 * Helper class to get formatted LogEntry information
 */
public class LogHelper {

  /**
   * Private constructor prevents object instantiation
   */
  private LogHelper() {}

  /**
   * Intended to return the last numRecords LogEntry elements; currently
   * always returns null.
   * @param numRecords the number of records to return
   */
  public static LogEntry[] tail(int numRecords) {
    // Callers must handle a null result rather than an empty array.
    return null;
  }

  /**
   * Intended to return the LogEntry elements in the given range; currently
   * always returns null.
   * @param startRange the first entry id of the range
   * @param finishRange the last entry id of the range
   */
  public static LogEntry[] completeQuery(long startRange, long finishRange) {
    return null;
  }

}
