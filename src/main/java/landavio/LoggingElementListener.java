package landavio;

/**
 * The LoggingElementListener is an ElementListener that will log changes
 * to an Element (or a member Element of a Container that the ElementListener
 * is registered with.)  A LoggingElementListener will log at the DEBUG level
 * by default, unless specified otherwise.
 */
public class LoggingElementListener implements ElementListener {
  
  private Log m_log;
  private String m_postComment;
  private boolean m_debug;
  private boolean m_printFullPath;
  
  /**
   * Constructs a LoggingElementListener with a Log specified, logging
   * at DEBUG level and printing the full Element path.
   */
  public LoggingElementListener(Log log) {
    // Defaults: no post-comment, DEBUG level, full Element path.
    this(log, null, true, true);
  }
  
  /**
   * Constructs a LoggingElementListener with a Log specified and
   * an optional post-comment. Sets the listener to be in DEBUG
   * mode.
   */
  public LoggingElementListener(Log log, String postComment) {
    this(log, postComment, true, true);
  }
  
  /**
   * Constructs a LoggingElementListener with a Log specified,
   * an optional post-comment and DEBUG mode set. 
   */
  public LoggingElementListener(Log log, String postComment, boolean isDebug) {
    this(log, postComment, isDebug, true);
  }
  
  /**
   * Constructs a LoggingElementListener with a Log specified.
   */
  public LoggingElementListener(Log log, boolean isDebugLevel, boolean printFullPath) {
    this(log, null, isDebugLevel, printFullPath);
  }

  /**
   * Constructs a LoggingElementListener with a Log specified, with
   * debugging level and post-comment(s) changed.
   */
  public LoggingElementListener(Log log, String postComment, 
      boolean isDebugLevel, boolean printFullPath) {
    setLog(log);
    setPostComment(postComment);
    setDebug(isDebugLevel);
    setPrintFullPath(printFullPath);
  }
  
  /**
   * Sets the <code>Log</code> used in this LoggingElementListener.
   */
  public void setLog(Log log) {
    this.m_log = log;
  }
  
  /**
   * Returns the <code>Log</code> that's used in this LoggingElementListener.
   */
  public Log getLog() {
    return this.m_log;
  }
  
  /**
   * Sets the String used as a post-comment after the standard message. Used 
   * to customize logging for particular use (for example "on the (server|client)"
   * or "(for|on) behalf of user") 
   */
  public void setPostComment(String postComment) {
    // Null is stored as an empty string, so the message never contains "null". The message still
    // ends with the separating space.
    this.m_postComment = (postComment == null) ? "" : postComment;
  }
  
  /**
   * Returns the String used as a post-comment after the standard message.
   */
  public String getPostComment() {
      return this.m_postComment;
  }
      
  /**
   * Sets the boolean used as a debug mode switch the standard message. Used 
   * to indicate if the ElementListener logs at info or debug level 
   */
  public void setDebug(boolean debug) {
    this.m_debug = debug;
  }
  
  /**
   * Returns the boolean used as a debug mode switch in the standard message.
   */
  public boolean isDebug() {
      return this.m_debug;
  }

  /**
   * Sets if the Element path should be printed in the message
   */
  public void setPrintFullPath(boolean printFullPath) {
    this.m_printFullPath = printFullPath;
  }

  /**
   * Returns true if the Element path will be printed in the message
   * @return true if the Element path will be printed in the message
   */
  public boolean isPrintFullPath() {
    return this.m_printFullPath;
  }

  /**
   * Implementation of elementChanged() to fulfill the ElementListener
   * interface.
   */
  public final void elementChanged(ElementEvent e) {
    Element target = e.getTargetElement();
    // Full path via printPath, otherwise only the Element's own name.
    String printName = m_printFullPath ? target.printPath() : target.getName();
    String msg;
    // Reason code 1 reports the new value, for example: Element "a.b" set to "5" on the server.
    // Every other reason is named through eventReasonToString.
    if (e.getReason() == 1)
      msg = "Element \"" + printName 
          + "\" set to \"" + target.getValueString()
          + "\" " + m_postComment;
    else
      msg = "Element \"" + printName 
          + "\" received event " + Element.eventReasonToString(e)
          + " " + m_postComment;
    // The Log must be set before events arrive, because it is used without a null check.
    if (m_debug) {
      m_log.debug(msg);
    } else {
      m_log.info(msg);
    }
  }
}
