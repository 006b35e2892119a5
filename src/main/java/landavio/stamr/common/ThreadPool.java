/*
 * Runs Runnables on a bounded set of reusable daemon threads configured from a <Pool> XML element.
 * queueTask appends a task to a FIFO backlog and calls startTask, which pairs each queued task
 * with an idle thread from m_pool, creating threads on demand while fewer than max are busy. Each
 * PooledThread waits on its own monitor until execute hands it a task, runs it, then calls
 * taskFinished, which either retires it by interrupting it or returns it to the idle list, and
 * dispatches again. m_busy is guarded by m_pool's monitor and the backlog by m_queue's.
 */
package landavio.stamr.common;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import landavio.xml.XMLElement;

/**
 *	Lightweight ThreadPool implementation
 *
 */
public class ThreadPool
{
	protected String m_name;
	/**
	 * Idle threads waiting for work; its monitor also guards m_busy.
	 */
	protected LinkedList m_pool;
	protected Logger m_log;

	private int m_min;
	private int m_max;
	private int m_init;
	private int m_timeToStale;
	/**
	 * Most tasks m_queue may hold at once; queueTask rejects any beyond that.
	 */
	protected int m_backlog;

	/**
	 * Threads handed out by getAvailableThread and not yet returned through taskFinished.
	 */
	protected int m_busy;
	/**
	 * Running counter that gives each created thread a distinct suffix in its name.
	 */
	private int m_count;
	protected LinkedList m_queue;

	/**
	*	Create and initialize a ThreadPool
	*/
	public ThreadPool(XMLElement poolRoot, Logger log, String name) throws NoSuchElementException
	{
		m_log = log;
		m_name = name;

		m_busy = 0;
		m_count = 0;

		m_queue = new LinkedList();
		m_pool = new LinkedList();

		// Must come after the lists are created, because configuration fills m_pool with the
		// initial threads.
		processConfiguration(poolRoot);
	}

	/**
	*	Parse configration and set up the thread pool accordingly
	*/
	private void processConfiguration(XMLElement poolRoot) throws NoSuchElementException
	{
		if (poolRoot.getElementName().equalsIgnoreCase("Pool") == false)
		{
			Object[] args = { "expecting <Pool>, found", poolRoot.getElementName() };
			m_log.log(Logger.ERROR, args);
			throw new IllegalArgumentException("expecting <Pool>");
		}

		XMLElement elm = poolRoot.getOptChild("max");
		if (elm == null)
		{
			String msg = "<max> must be specified in <Pool>";
			m_log.log(Logger.ERROR, msg);
			throw new NoSuchElementException(msg);
		}
		m_max = Integer.parseInt(elm.getTrimmedData());

		elm = poolRoot.getOptChild("initSize");
		if (elm == null)
		{
			m_init =m_max;
		}
		else
		{
			m_init = Integer.parseInt(elm.getTrimmedData());
		}

		elm = poolRoot.getOptChild("min");
		if (elm == null)
		{
			m_min = m_init;
		}
		else
		{
			m_min = Integer.parseInt(elm.getTrimmedData());
		}

		elm = poolRoot.getOptChild("InactivePeriod");
		if (elm == null)
		{
			m_timeToStale = 300;
		}
		else
		{
			m_timeToStale = Integer.parseInt(elm.getTrimmedData());
		}

		// The clamps run in this order: min=5, initSize=1, max=3 gives min 3, then init is raised
		// from 1 to 3.
		if (m_min > m_max)
		{
			m_log.log(Logger.WARNING, "pool parameter min > max, resetting");
			m_min = m_max;
		}
	
		if (m_init > m_max)
		{
			m_log.log(Logger.WARNING, "pool parameter init > max, resetting");
			m_init = m_max;
		}
	
		if (m_init < m_min)
		{
			m_log.log(Logger.WARNING, "pool parameter init < min, resetting");
			m_init = m_min;
		}
	
		// A negative min overrides all earlier values with min 0, init 0 and max 1.
		if (m_min < 0)
		{
			m_log.log(Logger.WARNING, "pool parameters out of range");
			m_min = 0;
			m_max = 1;
			m_init = 0;
		}

		if (m_timeToStale < 0)
		{
			m_log.log(Logger.WARNING, "pool inactivity period out of range");
			m_timeToStale = 300;
		}
	
		elm = poolRoot.getOptChild("Backlog");
		if (elm == null)
		{
			// The default uses the clamped max, so max 3 gives a backlog of 12.
			m_backlog = m_max * 4;
		}
		else
		{
			m_backlog = Integer.parseInt(elm.getTrimmedData());
		}
	
		String msg = new StringBuffer().append("setup pool ").append(m_name).append(",").append("min=")
			.append(m_min).append(", init=").append(m_init).append(", max=").append(m_max)
			.append(", staleness=").append(m_timeToStale).append(", backlog=").append(m_backlog)
			.toString();
		m_log.log(Logger.DEBUG, msg);

		//set up the requested number of zombie threads
		for (int i = 0; i < m_init; i++)
		{	m_pool.add(new PooledThread(m_name, ++m_count, this));
		}
	}

	/**
	 *	Called from queueTask, or after a task is completed to dispatch pending tasks
	 */
	private void startTask()
	{
		boolean notEmpty;
		do
		{
			synchronized(m_queue)
			{
				notEmpty = m_queue.isEmpty() == false;
			}
			// Returns early when max threads are busy; the task stays queued until a running
			// thread finishes and calls taskFinished, which calls back here.
			if (notEmpty)
			{	PooledThread pt = getAvailableThread();
				if (pt == null)
				{
					Object[] args = { "no threads available in pool", m_name };
					m_log.log(Logger.INFO, args);
					return;
				}
				Runnable task = null;
				// Rechecked under the lock because another caller may have taken the task
				// meanwhile; the unused thread then goes back through taskFinished, which undoes
				// the busy count.
				synchronized (m_queue)
				{
					if (m_queue.isEmpty() == false)
					{	task = (Runnable)m_queue.removeFirst();
					}
				}
			
				if (task != null)
				{	pt.execute(task);
				}
				else
				{	taskFinished(pt);
				}
			}
		} while (notEmpty);
	}

	/**
	*	See if there's any room, execute it if it can be.
	*/
	public boolean queueTask(Runnable task)
	{
		boolean added = false;
		synchronized (m_queue)
		{
			// With backlog 12 and 12 tasks waiting, the task is rejected and false returned;
			// startTask still runs to drain what is queued.
			if (m_backlog > m_queue.size())
			{	m_queue.addLast(task);
				added = true;
			}
		}

		startTask();
		return added;
	}

	/**
	 * Returns the thread to the pending pool.
	 */
	protected void taskFinished(PooledThread pt)
	{
		int busy;
		synchronized (m_pool)
		{	m_busy--;
			busy = m_busy;
		}

		boolean empty;
		synchronized (m_queue)
		{
			empty = m_queue.isEmpty();
		}
		// Retires this thread only if no work waits and more than min threads stay busy, e.g. min
		// 2 with 3 still busy; the interrupt flag makes its next wait throw, which ends run.
		if (empty && busy > m_min)
		{	pt.interrupt();
		}
		else
		{
			synchronized (m_pool)
			{	m_pool.add(pt);
			}
		}

		startTask();
	}

	/**
	*	Get the next available running thread from the pool
	*/
	private PooledThread getAvailableThread()
	{
		synchronized (m_pool)
		{
			// Caps concurrently running tasks at max, however many idle threads exist.
			if (m_busy >= m_max)
			{
				return null;
			}

			// no idle thread left, create a new one
			if (m_pool.size() == 0)
			{	m_pool.add(new PooledThread(m_name, ++m_count, this));
			}

			PooledThread pt = (PooledThread)m_pool.removeFirst();
			m_busy++;
			return pt;
		}
	}

	/**
	 * Hook called after each task, even one that threw a RuntimeException; empty here so
	 * subclasses can override it.
	 */
	protected void doneWith(Runnable task)
	{
	}

	/**
	 *	This class represents a single pooled thread.
	 */
	protected static class PooledThread extends Thread 
	{
		private int m_id;
		private Runnable m_run;
		private ThreadPool m_pool;

		PooledThread(String poolName, int id, ThreadPool pool)
		{
			super(new StringBuffer().append(poolName).append("_").append(id).toString());
			// Daemon, so idle pool threads do not keep the JVM running.
			setDaemon(true);
			m_id = id;
			m_run = null;
			m_pool = pool;
			start();
		}

		void execute(Runnable task)
		{
			// Uses the same monitor as the wait in run; run checks m_run before waiting, so a task
			// set before the thread reaches wait is not missed.
			synchronized(this)
			{
				m_run = task;
				notify();
			}
		}

		public void run()
		{
			try
			{
				while (true)
				{
					synchronized(this)
					{
						while (m_run == null)
						{
							wait();
						}
					}

					// Only RuntimeException is caught and logged, so a task failing that way still
					// returns the thread to the pool.
					try
					{	m_run.run();
					}
					catch (RuntimeException ex)
					{
						Object[] args = { "pooled task failed", ex.toString() };
						m_pool.m_log.log(Logger.WARNING, args);
					}
					m_pool.doneWith(m_run);
					// Cleared before taskFinished, because that call may re-dispatch this same
					// thread and set m_run to a new task.
					m_run = null;
					m_pool.taskFinished(this);
				}
			}
			catch (InterruptedException ex)
			{
				// Reached when the interrupt flag is set at or during wait; the thread ends here.
				m_pool.m_log.log(Logger.DEBUG, "pooled thread interrupted");
				return;
			}
		}
	}
}
