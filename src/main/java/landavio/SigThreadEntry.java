package landavio;

/**
 * Provides a safety net for threads.
 * <p>
 * Helps trace the execution of selected threads and also provides methods
 * for intercepting exceptions before they propagate all the way to the
 * JVM.
 * <p>
 * Usage:  Any thread can be become a thread entry point by wrapping its
 * Runnable in an instance of SigThreadEntry.  AssertionExceptions and
 * OutOfMemoryErrors are reported as panics; any other exception is reported
 * as an unexpected exception.
 */
public class SigThreadEntry implements Runnable {
    private static final String ENTRY_BANNER = "THREAD ENTRY POINT";
    private static final String EXIT_BANNER = "THREAD EXIT POINT";
    /**
     * Set once the first log lookup fails and never cleared. From then on, every entry in this JVM
     * writes its banners to System.err instead of a log.
     */
    private static boolean s_servicesHosed = false;

    private Runnable m_delegate = null;
    private Log m_log = null;

    /**
     * Create a thread entry point wrapper for the given runnable, logging
     * under the runnable's class name
     * @param r the runnable to wrap
     */
    public SigThreadEntry(Runnable r) {
        // Logs under the runnable's class name, so r must be non-null.
        this(r, r.getClass().getName());
    }

    /**
     * Create a thread entry point wrapper for the given runnable
     * @param r the runnable to wrap
     * @param logAs the name of the log category to use
     */
    public SigThreadEntry(Runnable r, String logAs) {
        if (!s_servicesHosed) {
            try {
                // Catching Throwable keeps a broken services setup from failing thread creation.
                m_log = LandavioServices.getLandavioServices().getLog(logAs);
            } catch(Throwable t) {
                s_servicesHosed = true;
                t.printStackTrace();
            }
        }
        m_delegate = r;
    }

    public void run() {
        // The static flag is read at run time, so an entry built before services failed also
        // switches to System.err.
        try {
            if (s_servicesHosed)
                System.err.println(ENTRY_BANNER + "(Thread: " +
                    Thread.currentThread().getName() + ")");
            else
                m_log.debug(ENTRY_BANNER);

            m_delegate.run();
        } catch (AssertionException assertion) {
            if (s_servicesHosed)
                assertion.printStackTrace();
            else
                m_log.panic(new CoreError(0, assertion));
        } catch (OutOfMemoryError ome) {
            if (s_servicesHosed)
                ome.printStackTrace();
            else
                m_log.panic(new CoreError(1, ome));
        } catch(Throwable ex) {
            if (s_servicesHosed) {
                System.err.println("(Thread: " +
                    Thread.currentThread().getName() + " encountered " +
                    "unexpected exception");
                ex.printStackTrace();
            } else {
                m_log.panic(new UnexpectedJavaException(ex));
            }
        }

        if (s_servicesHosed)
            System.err.println(EXIT_BANNER + "(Thread: " +
                Thread.currentThread().getName() + ")");
        else
            m_log.debug(EXIT_BANNER);

        // Release this thread's thread-local entries
        Threading.removeThreadMap();
    }

}
