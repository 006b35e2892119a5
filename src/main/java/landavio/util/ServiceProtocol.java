package landavio.util;

/**
 * Constants used for client/server communication. Make sure services using this
 * code are non-conflicting with other protocols occupying the same group.
 */
public interface ServiceProtocol {
	
	/**
	 * Maximum byte buffer size for packet exchange.
	 */
	int MAX_PKT_SZ = 1024;
	
	/**
	 * The command code used by clients to obtain responses to ping.
	 */
	int GET_LIST = 1;
	
	/**
	 * The command code used by servers when responding to a client's ping.
	 */
	int LIST_RESP = 2;
	
	/**
	 * The default IP address used by the application discovery system. If you
	 * don't supply your own address/port pair for use, this one is used. Note
	 * that you should make sure that if you implement multiple protocols,
	 * you don't re-use the same group.
	 */
	String DEFAULT_IP = "228.5.6.8";
	
	/**
	 * The default port used by the application discovery system. If you don't 
	 * supply your own address/port pair for use, this one is used. 
	 */
	int DEFAULT_PORT = 7042;	
	
	/**
	 * The default time for find.
	 */
	int DEFAULT_FIND_TIME = 1000;
	
	/**
	 * Pass this in to your request if you're looking for any LANDAVIO
	 * based application.  Note that SERVICE_TYPEs are case-insensitive.
	 */
	String ANY_SERVICE = "ANY_LANDAVIO_SERVICE";

}
