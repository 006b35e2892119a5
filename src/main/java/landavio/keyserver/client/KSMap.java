package landavio.keyserver.client;

/**
 * Interface that maps realm names to KeyServer clients.
 * Realms may map to one or more key servers in which case the
 * clients may call <code>random index</code> for load balancing. 
 */
public interface KSMap
{
  //############################################################
  //  Interface
  //############################################################

  /** 
   * Return a KeyServer for the realm. 
   * Implementation will need to determine how many are in the 
   * realm pool and implement random index
   * 
   * @return KeyServer
   */
  KeyServer getKeyServer(String iwlRealm);

  /**
   * Set a key server for a realm
   */
  void mapKeyServer(String iwlRealm, KeyServer ks);  

  /**
   * Implementations should call connect again to re-set the session if
   * necessary.
   */
  void resetKSSessions();
}
