package landavio.servicesimpl;

/** ServicePoolExceptionObservers may be attached to a ServicePool 
 *  to deal with exceptions that cause the PooledService's thread
 *  to die. The typical Runnable design is:

 *  while (true) {
 *    try {
 *      doNextJob(); // grab the next job from somewhere
 *    }
 *    catch (Throwable t) {
 *      if (!pool.exceptionCaught(t)) {
 *        break;
 *      }
 *    }
 *  }
 */
public interface ServicePoolExceptionObserver {
	/** Called when an exception causes the pool
	 *  to catch Throwable. Return true if the
	 *  rest of the pool should stay alive.
	 *  Return false if the pool should shut itself
	 *  down immediately.
	 */
	public boolean exceptionCaught(Throwable exc);
}
