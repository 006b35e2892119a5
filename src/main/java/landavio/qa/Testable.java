package landavio.qa;

/**
 * This interface specifies what a class needs to
 * implement so that it can be given to a test
 * runner for a test automation suite.
 *
 * @see landavio.qa.CLTestRunner
 */
public interface Testable
{

  /**
   * Runs on the thread that called main. Report through results.testComplete to get a definite
   * exit code.
   */
  public void doTest(TestArguments args, TestResults results);
}
