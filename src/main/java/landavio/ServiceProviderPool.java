package landavio;

/**
 * push can stall its caller while no provider is free. stop hands back objects still queued
 * instead of servicing them.
 */
public interface ServiceProviderPool {

    /**
     * If no service provider is available, blocks.
     */
    public void push(Object object);

    /**
     * Will interrupt all service instances that are waiting for further
     * requests (sleeping or waiting for requests)  Returns all objects that
     * were waiting on the queue (The objects passed in that have not yet
     * been serviced)
     */
    public Object[] stop();

    /**
     * Will instantiate provider instances if needed.
     */
    public void start();

    /**
     * Get the number of objects waiting for service.
     */
    public int waitingCount();

    /**
     * The number of service providers currently active
     */
    public int numThreads();

    public int idleThreadCount();
    public boolean isStopped();
}
