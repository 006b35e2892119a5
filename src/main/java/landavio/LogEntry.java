package landavio;

import java.util.Date;

/**
 * A LogEntry contains the results of a record from the server log.
 */
public class LogEntry {

  private int m_severity;
  private String m_category;
  private Date m_timestamp;
  /**
   * Entry number that LogInspector ranges and getLastID are expressed in. It is only meaningful
   * until entry numbers are reset.
   */
  private long m_id;
  private boolean m_isStartupMsg;

  /**
   * Returns the severity of the log entry.
   */
  public int getSeverity() { return m_severity; }

  /**
   * Returns the category of the log entry.
   */
  public String getCategory() { return m_category; }

  /**
   * Returns the timestamp of the log entry.
   */
  public Date getTimestamp() { return m_timestamp; }

  /**
   * Returns the ID of the log entry.
   */
  public long getID() { return m_id; }

  /**
   * Returns true if this message was logged during startup.
   * @returns true if this message was logged during startup.
   */
  public boolean isStartupMessage() { return m_isStartupMsg; }

}
