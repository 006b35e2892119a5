package landavio.tasks;

/**
 * This class describes Landavio's "hard task" model for reliable threading.
 * The task runs at minimum priority.  A minder thread watches it, and if
 * the task does not call <code>resetWatchdog()</code> within the timeout,
 * the task's priority is raised to the maximum.
 * 
**/
public class HardTask extends Thread
{
    private static class MinderThread extends Thread
    {
        MinderThread(HardTask task, long timeout)
        {
            this.task = task;
            this.timeout = timeout;
            watchdogSet = false;
            setPriority(Thread.MAX_PRIORITY);
            setName("Hard Task Minder Thread");
        }

        public void run()
        {
            while (task.isAlive())
            {
                synchronized (this)
                {
                    if (watchdogSet)
                        task.setPriority(Thread.MAX_PRIORITY);
                    watchdogSet = true;
                }
                try
                {
                    task.join(timeout);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        HardTask task;
        long timeout;
        boolean watchdogSet;
    }


    /**
     * Creates a new hard task
     * @param timeout the watchdog period in milliseconds
    **/
    public HardTask(long timeout)
    {
        m_minder = new MinderThread(this, timeout);
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Starts the task, then its minder, which watches only while the task is alive
    **/
    public synchronized void start()
    {
        super.start();
        m_minder.start();
    }

    /**
     * Defaults to a 10 minute watchdog period
    **/
    public HardTask()
    {
        this(600000L);
    }

    /**
     * Let the watchdog know that work is in progress
    **/
    public void resetWatchdog()
    {
        synchronized (m_minder)
        {
            m_minder.watchdogSet = false;
            setPriority(Thread.MIN_PRIORITY);
        }
    }



    private MinderThread m_minder;
}
