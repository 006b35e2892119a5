package landavio.stamr.client;

/**
 * An NoticeHandler handles asynchronous messages received from a STAMR.
 */
public interface NoticeHandler
{
    /**
     * Called in case of fatal network error for a specific listener.
     * @param distinguisher differentiates between multiple listener.
     */    
    public void listenerFailByNetwork(String distinguisher);

    /**
     * Called in cases of security failures.
     * @param distinguisher differentiates between multiple listener.
     */
    public void listenerFailBySecurity(String distinguisher);

    /**
     * Called in case of fatal network error for the primary STAMR client.
     */    
    public void transportError(String description);

    /**
     * Called in case of fatal authentication failure.
     */    
    public void forcedClose(String description);

    /**
     * Called in case of an indicated or impending timeout
     * @param expiration indicates the expiration.
     */    
    public void sessionTimeOut(int expiration);
}
