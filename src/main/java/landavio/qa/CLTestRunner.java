package landavio.qa;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Command-line test runner for the test automation framework.<br>
 * It implements TestArguments and TestResults and hands itself
 * to a Testable, so a test only has to implement doTest.<br>
 * The process exits with 0 on success, 100 on failure or bad
 * arguments and 200 on timeout.<br>
 *
 *<hr>
 *To Run<br>
 * java landavio.qa.CLTestRunner [-p properties_file] [-t timeout_ms] XXXX.Class.Name<br>
 *where the last argument is the fully-qualified class name of the test
 */
public class CLTestRunner implements TestArguments, TestResults, Runnable 
{
  private Properties _props = null;
  private long _timeout = -1;

  public final static String ARG_DELIM = "-";
  
  /**
   * The constructor runs the whole test. It starts the watchdog when a timeout is set, then calls
   * doTest on the caller's thread. Nothing exits when doTest returns; the exit code comes only
   * from testComplete or the watchdog.
   */
  public CLTestRunner(Testable theTest, Properties theProps, long timeout)
  {
    _props = theProps;
    _timeout = timeout;
    System.out.println("[PRE_START] About to start test");
    // Zero or a negative value, such as the default -1, starts no watchdog, so the test may run
    // without a bound.
    if ( _timeout > 0 )
    {
      new Thread(this).start();
    }
    theTest.doTest(this, this);
  }
  // get the properties of the test
  public Properties getProperties()
  {
    return _props;
  }

  // print timeout and quit
  private synchronized void timeout()
  {
    System.out.println("[**ABORT*] Test Timeout");
    System.exit(200);
  }
  // print our result and quit
  public synchronized void testComplete(TestOutcome outcome)
  {
    System.out.println("[COMPLETE] " + outcome);
    // Only SUCCESS maps to 0; INVALID_ARGUMENTS and FAILURE both exit with 100.
    System.exit(outcome.equals(TestOutcome.SUCCESS)? 0 : 100);
  }

  // print out error message
  public void reportError(String msg)
  {
    System.out.println("[**ERROR*] " + msg);
  }
  // print out progress message
  public void reportProgress(String msg)
  {
    System.out.println("[PROGRESS] " + msg);

  }

  public void run()
  {
    try
    {
      // An interrupt or any other exception ends the sleep early and still leads to the timeout
      // exit.
      Thread.currentThread().sleep( _timeout );
    }
    catch(Exception ex)
    {
    }
    timeout();
  }
  
  public static void main(String [] args)
  {
    // reason is reset before each step that may throw, so the single catch below prints the
    // message of the step that failed.
    String reason = "";
    try
    {
      if ( args.length < 1 )
      {
        usage();
        System.exit(100);
      }

      // required arg : must be last
      String className = args[args.length - 1];

      // get instance of testable
      reason = "Unable to create instance of class " + className +
                    " Please check the classpath";
      // The class needs a public no-argument constructor. A class that is not a Testable fails the
      // cast and reports this same message.
      Testable t = (Testable) Class.forName(className).newInstance();

      Properties p = new Properties();
      
      // Without -p, the test still receives an empty, non-null Properties.
      if ( hasOpt("p", args) )
      {
        String propFileName = getOpt("p", args);
        if ( propFileName == null )
        {
          System.err.println("Please specify property file when using -p option");
          usage();
          System.exit(100);
        }

        // try to open property file
        reason = "Unable to find properties file " + propFileName;
        FileInputStream fis = new FileInputStream(propFileName);

        // read property file
        reason = "Problem reading file " + propFileName;
        try
        {
          p.load( fis );
        }
        finally
        {
          fis.close();
        }
      }

      long timeout = -1;
      if ( hasOpt("t", args) )
      {
        String timeoutString = getOpt("t", args);
        if ( timeoutString == null )
        {
          System.err.println("Please specify timeout value when using -t option");
          usage();
          System.exit(100);
        }

        reason = timeoutString + " is not a valid value for timeout";
        // A NumberFormatException falls into the catch and prints this reason.
        timeout = Long.parseLong( timeoutString );
      }
      
      new CLTestRunner(t, p, timeout);
     
    }
    catch(Exception ex)
    {
      // An exception thrown by the test itself also ends up here. It is printed with whatever
      // reason was last set, and the process exits with 100.
      System.err.println(reason);
      System.exit(100);
    }
  }

  private static void usage()
  {
    System.out.println("java CLTestRunner (-pt [args]) [testName]\n");
    System.out.println("\ttestName the fully-qualified class name of the test.  The");
    System.out.println("\t         test class must implement landavio.qa.Testable\n");
    System.out.println("\t-p       [prop file name] specify the .properties ");
    System.out.println("\t         file for test.If no file is specified, ");
    System.out.println("\t         no Properties are passed to the test\n");
    System.out.println("\t-t       [value in milliseconds] The maximum ");
    System.out.println("\t         time for the harness to ");
    System.out.println("\t         wait for the user's test to return success/failure.");
  }

  //------------------------------------------------------------------------------------
  public static String getOpt(String opt, String [] args)
  {
    // The class name is always last, so a "-p" or "-t" placed directly before it takes the class
    // name as its value.
    int loc = optLoc(opt, args);
    if ( (loc == -1) | (loc >= (args.length - 1)) )
    {
      // either the requested option was
      // not found or there was nothing after it
      return null;
    }
    else
    {
      return args[loc + 1];
    }
  }

  public static boolean hasOpt(String opt, String [] args)
  {
    return optLoc(opt, args) != -1;
  }

  private static int optLoc(String opt, String [] args)
  {
    int i = 0;
    for(i=0; i<args.length; i++)
    {
      // The match is exact: "-p" matches, but "-pt" and "-pfile" do not. Only the first occurrence
      // counts.
      if ( args[i].startsWith(ARG_DELIM) &&
           args[i].equals(ARG_DELIM + opt) )
      {
        // found
        return i;
      }
    }
    return -1;
  }
}
