/*
 * Two tests each start an anonymous HardTask whose run body decides whether the watchdog is ever
 * reset, then check the thread's priority. The first passes 100 to the constructor and blocks run
 * on a shared monitor, so no reset happens. The test thread polls for the raise, then notifies the
 * monitor so the task can end before join. The second resets every 10 ms against 300 and records
 * the highest priority it saw.
 */
package landavio.tasks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HardTask's watchdog: a task that does not reset it within the period is raised to maximum
 * priority; one that keeps resetting it stays at minimum.
**/
public class HardTaskTest
{
    @Test
    public void watchdogRaisesStarvedTask() throws Exception
    {
        final Object gate = new Object();
        HardTask task = new HardTask(100)
        {
            public void run()
            {
                synchronized (gate)
                {
                    try
                    {
                        // The 10 s timeout ends the thread even if the notify below never comes.
                        gate.wait(10000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        };
        task.start();
        // Read right after start, before the first period can have elapsed.
        assertEquals(Thread.MIN_PRIORITY, task.getPriority());
        long end = System.currentTimeMillis() + 5000;
        while (task.getPriority() != Thread.MAX_PRIORITY && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(Thread.MAX_PRIORITY, task.getPriority());
        // Releasing the gate lets run return; without it join would wait out the 10 s timeout.
        synchronized (gate)
        {
            gate.notifyAll();
        }
        task.join();
    }

    @Test
    public void resetWatchdogKeepsTaskLow() throws Exception
    {
        // A one-element array, because the anonymous subclass can write into it but not into a
        // local int.
        final int[] highest = {Thread.MIN_PRIORITY};
        HardTask task = new HardTask(300)
        {
            public void run()
            {
                for (int i = 0; i < 60; i++)
                {
                    // The priority is sampled before each reset, so a raise between two resets
                    // would be recorded.
                    highest[0] = Math.max(highest[0], getPriority());
                    resetWatchdog();
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
        };
        task.start();
        task.join();
        assertEquals(Thread.MIN_PRIORITY, highest[0]);
    }
}
