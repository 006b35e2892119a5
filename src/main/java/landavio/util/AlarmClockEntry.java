/*
 * Handle that AlarmClock.addEntry returns, offering a single cancel operation.
 */
package landavio.util;

public interface AlarmClockEntry {

  public void cancel();
}
