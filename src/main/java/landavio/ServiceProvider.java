package landavio;

/**
 * Receives objects from its parent, one call per object.
 */
public interface ServiceProvider {
    /**
     * The parent will oftentimes call the service and pass an
     * object to it.
     */
    public void serviceObject(Object object);
}
