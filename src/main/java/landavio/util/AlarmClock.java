package landavio.util;

/**
 * Creates the ability to set alarms.
 */
public interface AlarmClock {
  /**
   * Adds an alarm to this clock.  The watcher is invoked once
   * the specified interval has passed.
   * @param watcher Alarm watcher to invoke
   * @param relativeTime waiting period in milliseconds
   */
  public AlarmClockEntry addEntry(AlarmClockWatcher watcher, long relativeTime);
  
  /**
   * Causes this clock to stop and causes all AlarmClockWatchers to 
   * destruct.
   * @return an array of all of the AlarmClockWatchers remaining
   */
  public AlarmClockWatcher[] stopClock();
}
