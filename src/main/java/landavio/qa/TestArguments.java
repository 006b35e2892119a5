package landavio.qa;

import java.util.Properties;

/**
 * The generic arguments that define an automaton tests
 * arguments</b.<br>  <br>
 * The major argument to a test is a set of nameValue pairs
 * (held by the properties object) that allows easy parsing
 * and setting of test specific values/arguments <br>
 *  
 */
public interface TestArguments
{
  /**
   * Under CLTestRunner this is never null. It is empty when no -p file was given.
   */
  public Properties getProperties();
}
