package landavio.stamr.common;

/**
 * Type-safe enumeration. The constructor is private, so the constants below are the only
 * instances, and identity comparison with != works.
 */
public class ResourceState
{
	private int m_enum;
	private String m_rep;

	public static final ResourceState NEW= new ResourceState(1, "NEW");

	// resource open, no communication yet
	public static final ResourceState OPEN= new ResourceState(2, "OPEN");

 	// currently authenticating
  	public static final ResourceState AUTHENTICATING=
         	new ResourceState(3, "AUTHENTICATING");

 	// ready to send mail
 	public static final ResourceState CONNECTED= new ResourceState(4, "CONNECTED");

	// lost connection
 	public static final ResourceState DISCONNECTED=new ResourceState(5,
                                                                  "DISCONNECTED");

	// server closed connection, we still have info, but can't do anything
	public static final ResourceState CLOSED=new ResourceState(6, "CLOSED");

 	public static final ResourceState STALE= new ResourceState(7, "STALE");

 	// expired, removed from resource cache
 	public static final ResourceState EXPIRED= new ResourceState(8, "EXPIRED");

	private ResourceState(int value, String rep)
	{
		m_enum=value;
		m_rep=rep;
	}

	/**
	 * Equality depends only on the numeric value. The argument must be a ResourceState.
	 */
	public boolean equals(Object o)
	{
		ResourceState rs=(ResourceState)o;
		return (m_enum==rs.m_enum);
	}

	public String toString()
	{
		return m_rep;
	}
}
