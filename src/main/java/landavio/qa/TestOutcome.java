/*
 * Defines three fixed test outcomes, each holding an int that indexes VALUE_STRINGS for display.
 * CLTestRunner exits with 0 for SUCCESS and 100 for the others.
 */
package landavio.qa;

import java.io.Serializable;

public class TestOutcome implements Serializable
{

  private static final String [] VALUE_STRINGS = {
    "Success",
    "Inavlid Arguments",
    "Failure"
  };

  public final static int SUCCESS_INT = 0;
  public final static int INVALID_ARGUMENTS_INT = 1;
  public final static int FAILURE_INT = 2;

  public final static TestOutcome SUCCESS = new TestOutcome(SUCCESS_INT);
  public final static TestOutcome INVALID_ARGUMENTS = 
              new TestOutcome(INVALID_ARGUMENTS_INT);
  public final static TestOutcome FAILURE = new TestOutcome(FAILURE_INT);

  private int _value = 0;


  private TestOutcome(int value)
  {
    _value = value;
  }

  public int getValue()
  {
    return _value;
  }

  /**
   * Compares by value. A non-TestOutcome makes the cast throw, and null makes getValue throw;
   * either exception is caught and gives false.
   */
  public boolean equals(Object obj)
  {
    try
    {
      return ((TestOutcome) obj).getValue() == _value;
    }
    catch(Exception ignore)
    {
      return false;
    }
  }

  /**
   * _value picks the label; for example, FAILURE (2) prints the third entry.
   */
  public String toString()
  {
    return VALUE_STRINGS[_value];
  }
}
