/*
 * Runs pushed Executable objects on the pool's threads. The superclass gets a null factory, then
 * replaceFactory installs this object, so every pooled thread services work through this one
 * shared instance.
 */
package landavio.servicesimpl;

import landavio.Executable;
import landavio.ExecutePool;
import landavio.Log;
import landavio.ServiceProvider;
import landavio.ServiceProviderFactory;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;

public class DefExecutePool extends DefServicePool 
								implements ServiceProvider, ServiceProviderFactory, ExecutePool {
	
	Log _log = null;

	public DefExecutePool(String name, long numThreads) {
		super(name, numThreads, null);
		super.replaceFactory(this);
        _log = LandavioServices.getLandavioServices().getLog(this.getClass().getName());
	}


	/**
	 * A non-Executable pushed through push fails its cast here and is logged like any other
	 * throwable, leaving the thread running.
	 */
	public void serviceObject(Object obj) {
		try {
			((Executable)obj).execute();
		}
		catch(Throwable t) {
			_log.error(new UnexpectedJavaException(t, 1 ,"Uncaught exception from service.  Execute Runner will continue on next object"));
		}
	}

	public void destroyService(ServiceProvider service) {}

	public ServiceProvider createService() {
		return this;
	}

	public void pushExecutable(Executable ex) {
		super.push(ex);
	}

}
