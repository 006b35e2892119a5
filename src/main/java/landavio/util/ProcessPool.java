package landavio.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;

import landavio.io.IOUtils;

/**
 * A fixed set of subprocesses, each of which answers one line of ASCII input with one line of
 * output. A caller claims a free process, exchanges one line with it and releases it. m_pool is
 * both the array of handles and the lock and wait object for all pool-wide state.
 */
public class ProcessPool {
	
	private int m_poolSize;
	private String m_cmd;
	private File m_dir;
	private ProcessHandle[] m_pool;
	private boolean m_shutdown;
	private HashSet m_listenerSet;
	/**
	 * Timestamp value meaning that no exchange is in progress in that slot; the monitor skips such
	 * slots.
	 */
	static long INIT_TIMESTAMP = -1;
	/** default sleep time for starting timeout evaluation*/
	static int DEF_SLEEP_TIME = 60*1000;
	/** timeout monitoring thread */ 
	private ProcessMonitor m_monitor;
	
	public interface ProcessListener {
		public void started(ProcessHandle proc);
	}
	
	public ProcessPool(int poolSize, String cmd, File dir) {
		this(poolSize, cmd, dir, -1);
	}
	
	/**
	 * allocates an instance of ProcessPool
	 * @param poolSize
	 *             the maximum number of sub processes to allocate
	 * @param cmd
	 *             the command to run in each sub process
	 * @param dir
	 *             the working directory for each new sub process
	 * @param timeoutPeriod
	 *             indicates how long to wait before killing a process
	 *             while handling the rendezvous request
	 * 			   (non-positive values indicate wait forever)
	 */
	public ProcessPool(int poolSize, String cmd, File dir, long timeoutPeriod) {
		m_poolSize = poolSize;
		m_cmd = cmd;
		m_dir = dir;
		// Handles are only created here; no subprocess runs until start() or the first rendezvous.
		m_pool = new ProcessHandle[poolSize];
		for (int i=0; i<poolSize; i++)
			m_pool[i] = new ProcessHandle(this, cmd, dir);
		m_shutdown = false;
		m_listenerSet = new HashSet();
		// The monitor is always built so that setTimout can start it later. It runs only while a
		// positive timeout has been given.
		m_monitor = new ProcessMonitor(this, this, poolSize, timeoutPeriod);
		if(timeoutPeriod > 0)
			m_monitor.start();
	}

	/**
	 * set the timeout period for rendezvous calls
	 * @param timeoutPeriod
	 * 			 time before rendezvous call is assumed  to have stalled
	 * @return false if timeout is not positive (in this case, no timeouts are generated)
	 */
	public boolean setTimout(long timeoutPeriod) {
		m_monitor.setTimeout(timeoutPeriod);
		if(timeoutPeriod > 0) {
			// A thread can be started only once, hence the isAlive check. A shut-down pool keeps its
			// monitor stopped.
			synchronized(m_pool) {
				if(! m_shutdown && ! m_monitor.isAlive()) {
					m_monitor.start();
				}
			}
			return true;
		}
		return false;
	}

	
	/** add a listener to the ProcessPool */
	public void addProcessListener(ProcessListener listener) {
		m_listenerSet.add(listener);
	}
	
	/** remove a listener to the ProcessPool */
	public void removeProcessListener(ProcessListener listener) {
		m_listenerSet.remove(listener);
	}
	
	public ProcessListener[] getProcessListeners() {
		// Returns a snapshot, so listeners added or removed while start() notifies do not affect
		// that notification.
		ProcessListener[] plist = new ProcessListener[m_listenerSet.size()];
		return (ProcessListener[]) m_listenerSet.toArray(plist);
	}
	
	/** starts the subprocess pool */
	public void start() throws IOException {
		// If one process fails to start, the whole pool is shut down, including processes already
		// started, before the error is rethrown.
		try {
			for (int i=0; i<m_poolSize; i++)
				m_pool[i].start();
		} catch (IOException e) {
			shutdown();
			throw e;
		}
	}

	/** shuts down the pool */
	public void shutdown() {
		// notifyAll wakes every waiting rendezvous and rendezvousAll so that each sees m_shutdown
		// and throws InterruptedException.
		synchronized(m_pool) {
			m_shutdown = true;
			for (int i=0; i<m_poolSize; i++)
				m_pool[i].shutdown();
			m_pool.notifyAll();
			m_monitor.interrupt();
		}
	}
	

	/**
	 * Rendezvous with a single subprocess
	 * @throws ProcessTimeoutException
    *             the process used for the rendezvous timed out.
	 */
	public String rendezvous(String input)
		throws IOException,InterruptedException
	{
		ProcessHandle proc = null;
		boolean found = false;
		int index = -1;
		
		synchronized(m_pool) {
			// Scans every slot, restarting dead processes on demand, and claims the first one that
			// tryBusy accepts. If none is free, it waits for a notify from a finished exchange or
			// from shutdown.
			while (! found && !m_shutdown) {
				for (int i=0; !found && i<m_pool.length; i++) {
					proc = m_pool[i];
					if (!proc.isRunning())
						proc.start();
					if (found = proc.tryBusy())
						index = i;
				}
				if (! found && !m_shutdown)
					m_pool.wait();
			}
		}
		
		// Reached without a process only after shutdown.
		if (! found)
			throw new InterruptedException();
		
		// While this timestamp is set, the monitor shuts the process down once the exchange
		// outlasts the timeout.
		m_monitor.setStartTime(index);
		
		String output = null;
		try {
			output = proc.rendezvous(input); 
			m_monitor.resetTimestamp(index);
		} catch(IOException ex) {
			// Cleared on failure too, so later monitor sweeps do not shut the slot down again.
			m_monitor.resetTimestamp(index);
			// The monitor sets this flag before killing the process, which separates a timeout
			// from an ordinary child death. The killed process is restarted so the slot stays
			// usable, and one waiter is woken.
			if(m_monitor.isTimeout(index)) {
				m_monitor.resetTimeout(index);
				synchronized(m_pool) {
					if (!proc.isRunning()) {
						proc.start();				
						m_pool.notify();
					}
				}
				throw new ProcessTimeoutException("Process timedout: " + input);
			}
			synchronized(m_pool) {
				m_pool.notify();
			}
			throw ex;
		}
		
		// The handle already cleared its busy flag, so one waiting caller can claim it now.
		synchronized(m_pool) {
			m_pool.notify();
		}
		
		return output;
	}

	public String[] rendezvousAll(String input)
		throws IOException,InterruptedException
	{
		ProcessHandle proc = null;
		String output[] = new String[m_pool.length];

		// Visits the processes in order and waits for each one in turn. A process that is not
		// running is skipped and leaves null in its output slot. Shutdown throws and discards the
		// results collected so far.
		for (int i=0; i<m_pool.length; i++) {

			synchronized(m_pool) {
				proc = m_pool[i];
				while (! m_shutdown
						&& proc.isRunning()
						&& ! proc.tryBusy()
				) { m_pool.wait(); }
				if (m_shutdown)
					throw new InterruptedException();
				if (!proc.isRunning())
					continue;
			}

			// A child that dies mid-exchange throws here; waiting callers are still woken.
			try {
				output[i] = proc.rendezvous(input);
			} finally {
				synchronized(m_pool) {
					m_pool.notify();
				}
			}
		}

		return output;
	}

	/**
	 * An index past the end returns null. A negative index throws ArrayIndexOutOfBoundsException.
	 */
	public ProcessHandle getProcess(int i){
		if(i < m_pool.length) {
			return m_pool[i];
		}
		return null;
	}
	/**
	 * Handle for a subprocess
	 */
	public static class ProcessHandle {
		private ProcessPool m_pool;
		private String m_cmd;
		private File m_dir;
		Process m_proc;
		private boolean m_running;
		private Thread m_waitThread;
		private boolean m_busy;
		private BufferedReader m_istream;
		private BufferedWriter m_ostream;
		private boolean m_starting;
		
		public ProcessHandle(ProcessPool pool, String cmd, File dir) {
			m_pool = pool;
			m_cmd = cmd;
			m_dir = dir;
			m_running = false;
			m_busy = false;
		}
		
		/**
		 * checks to determine whether or not the handle is initialized and running.
		 * @returns true if it is running (exec'ed)
		 */
		public synchronized boolean isRunning() {
			return m_running;
		}
		
		synchronized void setRunning(boolean running) {
			m_running = running;
		}

		/**
		 * starts the subprocess
		 */
		synchronized void start()
			throws IOException
		{
			// Starting a process that is already running does nothing.
			if (isRunning())
				return;
			
			// With a null dir the child inherits the current working directory. The command string
			// is split on whitespace.
			if (m_proc != null) {
				IOUtils.close(m_istream);
				IOUtils.close(m_ostream);
				try { m_proc.getErrorStream().close(); }
				catch(IOException e) { }
			}
			m_proc = Runtime.getRuntime().exec(m_cmd, null, m_dir);
			InputStream pistream;
			pistream = m_proc.getInputStream();
			m_istream = new BufferedReader(
					new InputStreamReader(pistream, "US-ASCII")
			);

			OutputStream postream;
			postream = m_proc.getOutputStream();
			m_ostream = new BufferedWriter(
					new OutputStreamWriter(postream, "US-ASCII")
			);

			// Clears m_running when the child exits, so the pool sees the process as dead and
			// restarts it on the next rendezvous.
			m_waitThread = new Thread() {
				public void run() {
					try {
						m_proc.waitFor();
						setRunning(false);
					} catch(InterruptedException e) {
						setRunning(false);
					}
				}
			};
			m_waitThread.start();
			
			// m_busy and m_starting stay true while listeners run. This lets a listener call
			// rendezvous on this handle, because rendezvous requires m_busy, while tryBusy turns
			// other callers away. The finally block releases both flags even if a listener throws.
			m_running = true;
			m_busy = true;
			m_starting = true;
			ProcessListener[] plist = m_pool.getProcessListeners();
			try {
				for (int i=0; i<plist.length; i++)
					plist[i].started(this);
			} finally {
				m_busy = false;
				m_starting = false;
			}
		}
		
		/**
		 * shut down the subprocess
		 */
		public synchronized void shutdown() {
			if (isRunning())
				m_proc.destroy();
			IOUtils.close(m_istream);
			IOUtils.close(m_ostream);
		}
		
		/**
		 * Atomic claim: only the caller that flips m_busy gets true. A process that is not running
		 * is never claimed.
		 */
		synchronized boolean tryBusy() {
			if (m_busy || !m_running)
				return false;
			m_busy = true;
			return true;
		}
		
		/**
		 * throws IllegalStateException if handle not busy.
		 * @throws IOException if rendezvous is missed (child died)
		 */
		public String rendezvous(String input)
			throws IOException
		{
			// The caller must have claimed the handle with tryBusy, or be a listener inside
			// start().
			if (!m_busy)
				throw new IllegalStateException();
			
			try {
				m_ostream.write(input);
				// Each request is one line, so input that contains a line break reaches the child
				// as more than one request.
				m_ostream.write('\n');
				m_ostream.flush();
				
				String output = m_istream.readLine();
				// End of stream means the child closed its output, so it is destroyed. Outside
				// start(), the watcher is interrupted and joined so that m_running is already false
				// when the exception is thrown; inside start(), which holds this handle's lock, the
				// watcher clears it once start() returns.
				if (output == null) {
					m_proc.destroy();
					m_waitThread.interrupt();
					if (!Thread.holdsLock(this)) {
						try { m_waitThread.join(); }
						catch(InterruptedException e) { throw new AssertionError(e); }
					}
					throw new IOException(
						"Child terminated unexpectedly on input "
							+ input
					);
				}
				
				return output;
			} finally {
				// Releases the handle, except during start(), where it must stay busy until the
				// listeners finish.
				m_busy = m_starting;
			}
		}

	};

	/**
	 * Wakes every DEF_SLEEP_TIME (60 s) and shuts down any process whose exchange has run longer
	 * than the timeout. Detection can lag: with a 1000 ms timeout, a stalled exchange is killed
	 * between 1 s and 61 s after it began.
	 */
	static class ProcessMonitor extends Thread {
		long m_timeoutPeriod;
		
		// the startTime for each process
		int m_poolSize;
		long[] m_timestamps;
		boolean[] m_timeout; /**< indicates if a process timedout */
		
		ProcessPool m_pool;
		 ProcessMonitor(ProcessPool owner, ProcessPool pool, int size, long timeoutPeriod)
		{
			super(); 
			m_timeoutPeriod = timeoutPeriod;
			m_poolSize = size;
			m_pool = pool;
			m_timestamps = new long[m_poolSize];
			for(int i=  0; i <  m_poolSize; i++) {
				m_timestamps[i] = ProcessPool.INIT_TIMESTAMP;
			}
			
			m_timeout = new boolean[m_poolSize];
			for(int i= 0; i < m_poolSize; i++) {
				m_timeout[i] = false;
			}
		}
		
		synchronized void setTimeout(long timeoutPeriod) {
			m_timeoutPeriod = timeoutPeriod;
		}
		
		synchronized void setStartTime(int index) {
			m_timestamps[index] = System.currentTimeMillis();
		}

		synchronized void resetTimestamp(int index) {
			m_timestamps[index] = ProcessPool.INIT_TIMESTAMP;
		}

		synchronized boolean isTimeout(int index) {
			return m_timeout[index];
		}
		
		synchronized void resetTimeout(int index) {
			m_timeout[index] = false;
		}
		
		public void run()  {
			while(true) {
				try {
					while(true) {
						sleep(ProcessPool.DEF_SLEEP_TIME);
						for(int i=0; i < m_timestamps.length; i++) {
							synchronized(this) {
								if(m_timestamps[i] == ProcessPool.INIT_TIMESTAMP) {
									// process was idle
									continue;
								}
								long tdelta = System.currentTimeMillis() - m_timestamps[i];
								if(m_timeoutPeriod > 0 && tdelta > m_timeoutPeriod) {
									ProcessHandle handle = m_pool.getProcess(i);
									if(handle != null) {
										// The flag is set before shutdown so that the failing
										// rendezvous sees it when its read ends.
										m_timeout[i] = true;
										handle.shutdown();
									}
								}
							}
						}
					}
				}catch(InterruptedException e) {
					// An interrupt stops the monitor once the pool is shut down; otherwise the
					// outer loop resumes sweeping.
					synchronized(m_pool.m_pool) {
						if (m_pool.m_shutdown)
							return;
					}
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Demo: three copies of "java PPTest" with a 1000 ms timeout, fed by seven threads.
	 */
	public static void main(String[] args) throws IOException,InterruptedException {
		if (args.length == 0)
			System.out.println("The test will work better with arguments.");
		
		System.out.println("Starting up...");
		ProcessPool pp = new ProcessPool(3, "java PPTest", null, 1000);
		pp.start();
		
		// The listener is added after start(), so it only sees processes that are restarted later.
		pp.addProcessListener(new ProcessListener() {
			public void started(ProcessHandle proc) {
				try {
					System.out.println("Process started." + proc.toString());
					System.out.println("Restart1 = " + proc.rendezvous("START"));
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		System.out.println("Spawning threads...");

		for (int i=0; i<7; i++) {
			Thread thr =  new TestThread(pp, args, i);
			thr.start();
		}

		Object o = new Object();
		// Waits up to 5e7 ms, about 13.9 hours, before shutting down.
		synchronized(o) {o.wait((long)5e7); }
		System.out.println("Shutting down.");
		
		String[] output = pp.rendezvousAll("shutdown");
		for (int i=0; i<output.length; i++)
			System.out.println("["+i+"](S): "+output[i]);
		
		synchronized(o) { o.wait((long) 1e3); }
		
		pp.shutdown();
		System.out.println("Shut down.");
	}

	private static class TestThread extends Thread {
		private ProcessPool m_pp;
		private String[] m_args;
		private int m_id;
		public TestThread(ProcessPool pp, String[] args, int id) {
			m_pp = pp;
			m_args = args;
			m_id = id;
		}

		public void run() {
			for (int j=0; j < m_args.length ; j++) {

				System.out.println("["+m_id+"]: queueing with "+m_args[j]);
				try {
					String output = m_pp.rendezvous(m_args[j]);
					System.out.println("["+m_id+"]: in="+m_args[j]+"; out="+output);
				} catch(Throwable e) {
					System.out.println("["+m_id+"]: "+e.getMessage());
				}
			}
			System.out.println("["+m_id+"]: thread done.");
		}
	}
}
