/*
 * Runs the command-line test runner in a child JVM through ChildJVM.run, one process per argument
 * set, and checks its exit code and printed lines. Every run uses the JUnit temporary folder as
 * its working directory. props writes a properties file there, and its path is passed after -p.
 * The exit codes asserted are 0 when the example check passes, 100 when it fails or the arguments
 * are bad, and 200 when the -t timeout aborts the test.
 */
package landavio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import landavio.test.ChildJVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * landavio.qa.CLTestRunner [-p props] [-t ms] <Testable> in a child JVM (it calls System.exit),
 * running the caller's example Testable examples.qa.Landavio64Check.
**/
public class CLTestRunnerTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void exitCodesForSuccessFailureAndTimeout() throws Exception
    {
        // With no options the example Testable runs on its own settings, prints a progress line
        // and completes with exit code 0.
        ChildJVM ok = runner(new String[] {"examples.qa.Landavio64Check"});
        assertEquals(ok.getOutput(), 0, ok.getExitCode());
        assertTrue(ok.getOutput().indexOf("[PROGRESS] hello encodes as aGVsbG8=") >= 0);
        assertTrue(ok.getOutput().indexOf("[COMPLETE] Success") >= 0);

        // With text=hi and expect=nope the check fails: the runner prints an error line naming the
        // expected value, reports Failure and exits with 100.
        ChildJVM failed = runner(new String[] {"-p", props("text=hi\nexpect=nope\n"), "examples.qa.Landavio64Check"});
        assertEquals(failed.getOutput(), 100, failed.getExitCode());
        assertTrue(failed.getOutput().indexOf("[**ERROR*] expected nope") >= 0);
        assertTrue(failed.getOutput().indexOf("[COMPLETE] Failure") >= 0);

        // pause=20000 keeps the check running far past the 300 ms given by -t. The runner aborts
        // with 200 well before the 20-second limit that runner sets for the child.
        ChildJVM late = runner(new String[] {"-p", props("pause=20000\n"), "-t", "300", "examples.qa.Landavio64Check"});
        assertEquals(late.getOutput(), 200, late.getExitCode());
        assertTrue(late.getOutput().indexOf("[**ABORT*] Test Timeout") >= 0);
    }

    @Test
    public void badArgumentsExit100WithReason() throws Exception
    {
        // With no arguments at all the runner prints its usage text, recognised here by the
        // testName line.
        ChildJVM none = runner(new String[0]);
        assertEquals(100, none.getExitCode());
        assertTrue(none.getOutput().indexOf("testName the fully-qualified class name") >= 0);

        ChildJVM notTestable = runner(new String[] {"java.lang.Object"});
        assertEquals(100, notTestable.getExitCode());
        assertTrue(notTestable.getOutput().indexOf("Unable to create instance of class java.lang.Object") >= 0);

        // The relative name is resolved in the temporary folder, where no such file exists.
        ChildJVM noProps = runner(new String[] {"-p", "missing.properties", "examples.qa.Landavio64Check"});
        assertEquals(100, noProps.getExitCode());
        assertTrue(noProps.getOutput().indexOf("Unable to find properties file missing.properties") >= 0);

        ChildJVM badTimeout = runner(new String[] {"-t", "soon", "examples.qa.Landavio64Check"});
        assertEquals(100, badTimeout.getExitCode());
        assertTrue(badTimeout.getOutput().indexOf("soon is not a valid value for timeout") >= 0);
    }

    /**
     * Puts the runner class name in front of args and runs it with the temporary folder as working
     * directory and 20000 ms allowed.
     */
    private ChildJVM runner(String[] args) throws Exception
    {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "landavio.qa.CLTestRunner";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return ChildJVM.run(m_tmp.getRoot(), 20000, cmd);
    }

    /**
     * Writes text as ISO-8859-1 bytes to a new, uniquely named file in the temporary folder and
     * returns that file's path for use after -p.
     */
    private String props(String text) throws Exception
    {
        File f = m_tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return f.getPath();
    }
}
