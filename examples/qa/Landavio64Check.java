package examples.qa;

import java.util.Properties;

import landavio.qa.TestArguments;
import landavio.qa.TestOutcome;
import landavio.qa.TestResults;
import landavio.qa.Testable;
import landavio.util.Landavio64;

/**
 * Example caller's test for landavio.qa.CLTestRunner: checks that Landavio64 decodes what it
 * encodes. Properties: text (default "hello"), expect (the encoded form it must give, optional),
 * pause (milliseconds to wait before reporting, default 0).
 *
 * java landavio.qa.CLTestRunner [-p check.properties] [-t timeout_ms] examples.qa.Landavio64Check
 */
public class Landavio64Check implements Testable
{
  public void doTest(TestArguments args, TestResults results)
  {
    Properties props = args.getProperties();
    String text = props.getProperty("text", "hello");
    String expect = props.getProperty("expect");
    String encoded = Landavio64.encode(text.getBytes()).trim();
    results.reportProgress(text + " encodes as " + encoded);
    try
    {
      Thread.sleep(Long.parseLong(props.getProperty("pause", "0")));
    }
    catch (InterruptedException ex)
    {
    }
    if (expect != null && !expect.equals(encoded))
    {
      results.reportError("expected " + expect);
      results.testComplete(TestOutcome.FAILURE);
      return;
    }
    if (!text.equals(new String(Landavio64.decode(encoded))))
    {
      results.reportError("decodes as " + new String(Landavio64.decode(encoded)));
      results.testComplete(TestOutcome.FAILURE);
      return;
    }
    results.testComplete(TestOutcome.SUCCESS);
  }
}
