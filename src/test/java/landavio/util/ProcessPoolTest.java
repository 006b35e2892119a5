/*
 * Two tests. One runs the ProcessPool demo main in a child JVM with CLASSPATH set, waits for the
 * seven "[i]: thread done." lines and checks that each index echoed both input words through a
 * PPTest child. The other builds a one-child pool directly, with a listener that sends START to
 * each child as it starts. It checks the numbered replies across one child's end and its restart,
 * and that rendezvous after shutdown throws InterruptedException.
 */
package landavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;

import landavio.test.ChildJVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProcessPool with "java PPTest" children: the demo main as its user starts it (children find
 * PPTest through CLASSPATH), and the pool's restart of a child that ended.
**/
public class ProcessPoolTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void demoFeedsLinesThroughChildren() throws Exception
    {
        // classpathEnv is true so that the "java PPTest" command the demo runs finds PPTest
        // through CLASSPATH.
        ChildJVM demo = new ChildJVM(m_tmp.getRoot(), true, new String[] {"landavio.util.ProcessPool", "alpha", "beta"});
        try
        {
            for (int i = 0; i < 7; i++)
                assertTrue(demo.getOutput(), demo.waitForOutput("[" + i + "]: thread done.", 20000));
            String out = demo.getOutput();
            for (int i = 0; i < 7; i++)
            {
                // (?s) lets .* span newlines; \d+ because the child's counter depends on the order
                // in which lines reached it.
                assertTrue(out, out.matches("(?s).*\\[" + i + "\\]: in=alpha; out=PPTest \\d+: alpha\n.*"));
                assertTrue(out, out.matches("(?s).*\\[" + i + "\\]: in=beta; out=PPTest \\d+: beta\n.*"));
            }
        }
        finally
        {
            demo.destroy();
        }
    }

    @Test
    public void endedChildIsRestartedForNextRendezvous() throws Exception
    {
        // The class path entry holding the compiled PPTest, for the child's -cp.
        String classes = new File(Class.forName("PPTest").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessPool pool = new ProcessPool(1, java + " -cp " + classes + " PPTest", m_tmp.getRoot());
        final ArrayList started = new ArrayList();
        pool.addProcessListener(new ProcessPool.ProcessListener()
        {
            public void started(ProcessPool.ProcessHandle proc)
            {
                try
                {
                    // The listener's START is each child's first message, so it is answered with
                    // number 1.
                    started.add(proc.rendezvous("START"));
                }
                catch (Exception ex)
                {
                    started.add(ex);
                }
            }
        });
        pool.start();
        try
        {
            // Number 2 because START already took 1; "shutdown" then gets 3 and makes the child
            // end.
            assertEquals("PPTest 2: one", pool.rendezvous("one"));
            assertEquals("PPTest 3: shutdown", pool.rendezvous("shutdown"));
            // the child ends after "shutdown"; the next rendezvous starts a new one
            long end = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s until the pool sees the child gone.
            while (pool.getProcess(0).isRunning() && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertFalse(pool.getProcess(0).isRunning());
            // A fresh child counts from 1 again: START gets 1 and "two" gets 2, so the listener
            // has now run twice.
            assertEquals("PPTest 2: two", pool.rendezvous("two"));
            assertEquals(2, started.size());
            assertEquals("PPTest 1: START", started.get(0));
            assertEquals("PPTest 1: START", started.get(1));
        }
        finally
        {
            pool.shutdown();
        }
        try
        {
            // Once the pool is shut down, a rendezvous must throw InterruptedException; returning
            // normally fails the test.
            pool.rendezvous("late");
            fail("rendezvous after shutdown");
        }
        catch (InterruptedException expected)
        {
        }
    }
}
