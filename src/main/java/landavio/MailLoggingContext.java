package landavio;

/**
 * <code>MailLoggingContext</code> should be implemented
 * by <code>LoggingContext</code>s which extend the context
 * with a unique <code>Log</code> message ID.
 */
public interface MailLoggingContext {

  /**
   * Stores the unique message ID carried by this logging context.
   */
  public void setMailId(String mailID);

  public String getMailId();

}
