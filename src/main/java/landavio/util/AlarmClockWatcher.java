package landavio.util;

/**
 * Returning a period reschedules the alarm. CANCEL is negative, so it never matches a period.
 */
public interface AlarmClockWatcher {
  /** used to cancel a Alarm, implying that it should stop happening */
  public final static long CANCEL = -1;

  /**
   * Invoked when specified interval has been reached or passed, 
   * the method should return the period for which to choose to
   * call it again, or it could also return CANCEL to cancel
   */
  public long timeReached();
}
