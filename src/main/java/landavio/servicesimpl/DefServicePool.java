package landavio.servicesimpl;

import landavio.Log;
import landavio.ServiceProvider;
import landavio.ServiceProviderFactory;
import landavio.ServiceProviderPool;
import landavio.SigThreadEntry;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;
import landavio.util.BlockingQueue;

/**
 * Default implementation of the ServiceProviderPool
 **/
public class DefServicePool implements ServiceProviderPool {
	protected BlockingQueue _queue = null;
	private ServiceProviderFactory _factory = null;
	protected Log _log = null;
	private String _name = null;
	private int _numThreads = 0;
	protected boolean _stopped;

    private ServicePoolExceptionObserver m_observer;

	/**
	 * Creates but does not start a new service pool
	 *
	 * @param name
	 *            the name of this service pool.
	 * @param numThreads
	 *            the number of threads in this pool
	 * @param factory
	 *            the factory which produces the ServiceProviders
	 **/
	public DefServicePool(String name, long numThreads, ServiceProviderFactory factory) {
		this(name, numThreads, factory, null);
	}
	
	public DefServicePool(String name, long numThreads, ServiceProviderFactory factory, ServicePoolExceptionObserver observer) {
		// A value above Integer.MAX_VALUE wraps on this cast.
		_numThreads = (int)numThreads;
		_name = name;
		_factory = factory;
		_stopped = false;
		_log = LandavioServices.getLandavioServices().getLog(this.getClass().getName());
		_queue = new BlockingQueue();
		m_observer = observer;
	}
	
	/**
	 * Extending sublasses need to replace the ServiceProviderFactory at some
	 * point in their constructor before attempting to start the service.  This
	 * is typically achieved by passing null to the super calls constructor and
	 * then later invoking this method before execution.
	 **/
	protected void replaceFactory(ServiceProviderFactory factory) {
		_factory = factory;
	}

	public void setErrorObserver(ServicePoolExceptionObserver observer) {
	    m_observer = observer;
	}
	
	public ServicePoolExceptionObserver getErrorObserver() {
	    return m_observer;
	}
	
	public void push(Object obj) {
		// Objects pushed after stop are dropped and logged only at debug level.
		if (_stopped) {
			_log.debug(new StringBuffer().append("[").append(_name).append("] Recieved Object after stopped").toString());
			return;
		}
		_queue.push(obj);
	}

	public Object[] stop() {
		// The flag is set before the queue is punted, so runners leaving pop see it. Returns the
		// objects that no thread took yet.
		_stopped = true;
		return (_queue.punt());
	}

	/**
	 * Each call starts _numThreads more threads, named after the pool plus an index, such as "io0"
	 * and "io1". Zero or less starts none. Any replaceFactory call must come first.
	 */
	public void start() {
		_log.debug(new StringBuffer().append("Service Pool ").append(_name).append(" starting").toString());
		
		ThreadGroup tg = new ThreadGroup(new StringBuffer().append("DefServicePool:").append(_name).toString());
		for (int i = 0; i < _numThreads; i++) {
			PooledRunner runner = new PooledRunner(new StringBuffer().append(_name).append(i).toString());
			Thread t = new Thread(tg, new SigThreadEntry(runner,this.getClass().getName()), new StringBuffer().append(_name).append(i).toString());
			t.start();
		}
	}

	public int waitingCount() {
		return (_queue.depth());
	}

	public int numThreads() {
		return _numThreads;
	}

	public int idleThreadCount() {
		// Threads blocked in pop are the idle ones.
		return _queue.waiterCount();
	}

	public boolean isStopped () {
	    return _stopped;
	}
	
	class PooledRunner implements Runnable {
		private String _ptName = null;

		public PooledRunner(String ptName) {
			_ptName = ptName;
		}

		public void run() {
			_log.debug(new StringBuffer().append("PooledRunner ").append(_ptName).append(" started").toString());
			// One provider per thread, destroyed on every exit path.
			ServiceProvider service = _factory.createService();
			Object obj = null;
			try {
				while (!_stopped) {
					// if the queue is no longer blocking (has been interupted) then the
					// pop method will return null when stop() is called.
					obj = _queue.pop();
					// An object popped just as stop runs is still serviced before the loop
					// sees the flag and exits.
					if (obj == null) {
						_factory.destroyService(service);
						return;
					}
					
					try {
						service.serviceObject(obj);
					} catch (Throwable ok) {
						uncaughtServiceException(ok);
					}

				}
			} catch (Throwable t) {
				// catches everything, more for the exceptions from queue
				_log.panic(new UnexpectedJavaException(t, 2, "Exception pop()ing from queue.  Service will be stopped and thread will exit"));
				// let this thread die
			}
			_factory.destroyService(service);
		} // end of PooledRunner.run()
	}

	private void uncaughtServiceException(Throwable t) {	
		// Read once so that a concurrent setErrorObserver can't swap it between the check and the
		// call. Logged when there is no observer or it returns false.
		ServicePoolExceptionObserver observer = m_observer;
		if ((observer != null && !observer.exceptionCaught(t)) || observer==null){
			_log.error(new UnexpectedJavaException(t, 1 ,"Uncaught exception from service.  Service will continue to run on next object"));
		}
	}
	
    
}
