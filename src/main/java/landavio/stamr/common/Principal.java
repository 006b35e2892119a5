package landavio.stamr.common;

import java.util.HashMap;

import landavio.fast.NameAssertion;
import landavio.util.ASCIIString;

/**
 * <p>
 * The primary abstraction specifying the identity of a sender or receiver
 * </p>
 * 
 */
public class Principal {
	/**
	 * Instantiate a Principal with the proper name and type
	 * 
	 * @param name
	 *            The proper name of this Principal
	 * @param type
	 *            The type of Principal this represents
	 */
	public Principal(String name, Type type) {
		m_name = name;
		m_type = type;
	}

	/**
	 * Instantiate a user Principal with the given name
	 * 
	 * @param name
	 *            The proper name of this Principal
	 */
	private Principal(String name) {
		m_name = name;
		m_type = USER;
	}

	/**
	 * Return this Principal's Type
	 * 
	 * @return The Type of this Principal
	 */
	public Type getType() {
		return m_type;
	}

	/**
	 * Return this Principal's full proper name
	 * 
	 * @return The full name of this Principal
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Returns an instance ID for this Principal
	 * 
	 * @return an int instance ID
	 */
	public int getInstanceId() {
		// The counter is static, so numbers are unique across all principals, start at 1, and
		// are assigned once per principal on the first call.
		synchronized (Principal.class) {
			if (m_instanceId == 0) {
				m_instanceId = s_instanceId++;
			}
			return m_instanceId;
		}
	}
	
	/**
	 * Compute the name of the Principal from its Name Assertion.
	 * @param na
	 * 			The Name Assertion of the Principal.  May not be null.
	 * @param domainName
	 * 			The domain name; currently unused
	 * @return The lower-cased Principal name
	 */
	public static String computeName(NameAssertion na, String domainName) {
		// domainName is ignored. Only the lower-cased "name" field is used.
		String name = na.getString("name").toLowerCase();
		return name;
	}
	
	public static Type getPrincipalType(NameAssertion na) {
		// TODO: Make this more intelligent
		String name = na.getString("name").toLowerCase();
		// Names beginning "landavio." after lower-casing are services. STAMR is never returned here.
		if (name.startsWith("landavio.")) {
			return SERVICE;
		} else {
			return USER;
		}
	}

	// Members
	private String m_name;
	private Type m_type;
	private int m_instanceId;
	private static int s_instanceId = 1;

	// Enumerations
	public static final Type USER = new Type(1, "User");
	public static final Type SERVICE = new Type(2, "Service");
	public static final Type STAMR = new Type(3, "STAMR");

	public static final Principal UNKNOWN = new Principal("Unknown Principal");
	
	public static class Type {
		Type(int type, String rep) {
			m_type = type;
			m_rep = rep;
			m_asciiRep = new ASCIIString(rep);
			// Each Type registers itself by its ASCII form so valueOf can find it. Unknown forms
			// give null.
			s_types.put(m_asciiRep, this);
		}

		public boolean equals(Object obj) {
			// Equality compares only the numeric code. A non-Type argument throws
			// ClassCastException.
			return m_type == ((Type) obj).m_type;
		}

		public String toString() {
			return m_rep;
		}

		public ASCIIString toASCIIString() {
			return m_asciiRep;
		}
		
		public static Type valueOf(ASCIIString rep) {
			return (Type)s_types.get(rep);
		}

		int m_type;
		String m_rep;
		ASCIIString m_asciiRep;
		private static HashMap s_types = new HashMap();
	}
}
