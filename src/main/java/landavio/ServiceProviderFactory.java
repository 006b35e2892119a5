package landavio;

/**
 * Each provider made by createService is meant to be handed back to destroyService.
 */
public interface ServiceProviderFactory {
    /**
     * Generates a service provider
     * @return ServiceProvider The new service provider
     */
    public ServiceProvider createService();

    /**
     * Destroy the given service provider
     */
    public void destroyService(ServiceProvider serviceProvider);
}
