package landavio.qa;

/**
 * The generic results of an automaton test.
 * 
 * Reporting results has been brought out into
 * this object so that we have a structured way
 * to report ongoing progress/status information<br>
 */
public interface TestResults
{
  /**
   * Under CLTestRunner this call exits the JVM and never returns, so it should be the test's last
   * call.
   */
  public void testComplete(TestOutcome outcome);
  
  public void reportError(String msg);

  public void reportProgress(String msg);
}
