package landavio.stamr.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.fast.NameAssertion;
import landavio.keyserver.client.KSException;
import landavio.keyserver.client.KSResource;
import landavio.keyserver.client.KSStatus;
import landavio.keyserver.client.KeyServer;
import landavio.security.SHA1;
import landavio.util.ASCIIString;
import landavio.util.Base64;

/**
 * A key resolver singleton
 * 
 */
public class KeyResolver {
	/**
	 * Holds the one shared instance. Every call to initResolver replaces it, so an older reference
	 * keeps its own key cache and key servers.
	 */
	private static KeyResolver s_resolver = null;

	/**
	 * Gets a reference to the singleton. 
     * @exception IllegalStateException if the resolver has not been
     *            initialized via a call to {@link #initResolver}.
	 */
	public static KeyResolver getResolver() {
		if (s_resolver == null) {
			throw new IllegalStateException("Key resolver not yet initialized");
		}
		return s_resolver;
	}

	/**
	 * Initializes the key resolver singleton.
	 * 
	 * @param getter
	 *            The interface used to get name assertions.
	 * @param ksurl
	 *            The URL of the default key server
	 *            (http://host:port/KeyServer)
	 * @param log
	 *            A logger to log events
	 * @exception MalformedURLException
	 *                if the key server URL is invalid.
	 */
	public static KeyResolver initResolver(GetAssertion getter,
			String ksurl, java.util.logging.Logger log) throws MalformedURLException {
		// Each call builds a new resolver. Keys cached by an earlier instance are not carried
		// over.
		s_resolver = new KeyResolver(getter, ksurl, log);
		return s_resolver;
	}

	/**
	 * Sets the session key to use in key resolution.
	 * 
	 * @param key
	 *            The session key, or null to indicate end of specification.
	 */
	public void setSessionKey(byte[] key) {
		m_sessionKey = key;
	}

	/**
	 * Sets the key expiration window, in seconds. Applicable only if KeyResolver
	 * generates the session key - set during signing.
	 * 
	 * @param window
	 * 		the expiration seconds, or -1 for the default of one hour
	 */
	public void setExpirationTime(int window) throws IllegalArgumentException {
		// Only -1 (one-hour default) and values from 0 up are accepted. The value is converted
		// from seconds to milliseconds as a long, so 3600 gives 3,600,000.
		if (window < -1)
			throw new IllegalArgumentException("Invalid expiration window");
		if (window == -1)
			m_expireWindow = s_expiration;
		else
			m_expireWindow = window * 1000L;
	}

	/**
	 * Gets a key from the keyserver.
	 * 
	 * @param keyID
	 *            The Key ID to look up; null returns null.
	 * @return The key material, or null.
	 * @exception IOException,
	 *                NAOutsideValidityException,
	 *                NAInvalidSignatureException if there was a failure in
	 *                getting the keys
	 */
	public synchronized byte[] getKey(ASCIIString keyID) throws IOException,
			NAOutsideValidityException, NAInvalidSignatureException,
			MalformedURLException {
		if (keyID == null) {
			return null;
		}
		m_log.log(Level.FINER,"Requesting key {0}", keyID);
		// The reserved name returns whatever setSessionKey last stored, possibly null. This path
		// asks no key server and needs no name assertion.
		if (keyID.equals(SESSION_KEY_NAME)) {
			return m_sessionKey;
		}
		// A miss takes the key server from the text before '?'. An ID without '?' throws
		// IllegalArgumentException. The new KeyInfo stays cached for later lookups of the same ID.
		KeyInfo ki = (KeyInfo) m_mapping.get(keyID);
		if (ki == null) {
			m_log.log(Level.FINER,"Key {0} not found, getting from key server", keyID);
			KeyServer ks = getKeyServer(keyID);
			ki = new KeyInfo(keyID, ks);
			m_mapping.put(keyID, ki);
		}
		// The assertion is fetched first so a changed assertion kills the old session before the
		// key is requested. Material is fetched once per KeyInfo and then returned from it.
		NameAssertion na = getUserAssertion(ki);
		return ki.getKeyMaterial(na);
	}

	/**
	 * Gets a KeyInfo instance named by an email address
	 * 
	 * @param keyFor
	 *            The FROM address of the RS or RM; should not be null
	 * @return
	 * @throws IOException
	 * @throws NAOutsideValidityException
	 * @throws NAInvalidSignatureException
	 */
	public synchronized KeyInfo getKeyFor(String keyFor) throws IOException,
			NAOutsideValidityException, NAInvalidSignatureException {
		// First, look for a key that's valid for the given FROM
		KeyInfo ki = (KeyInfo) m_mapping.get(keyFor);
		// An expired entry is dropped under both its address and its full key name, so neither
		// lookup path can return it. The new key authorizes only this one address.
		if (ki == null || ki.hasExpired()) {
			if (ki != null && ki.hasExpired()) {
				m_mapping.remove(keyFor);
				m_mapping.remove(ki.getFullKeyName());
			}
			ki = createKey(new String[] { keyFor });
			m_mapping.put(keyFor, ki);
		}
		return ki;
	}

	/**
	 * Gets a KeyInfo instance given a list of destination addresses
	 * 
	 * @param keyFor
	 *            The list of addresses for which we want a key
	 * @return a KeyInfo object that has a local cache
	 * @throws IOException
	 * @throws NAOutsideValidityException
	 * @throws NAInvalidSignatureException
	 */
	public synchronized KeyInfo getKeyFor(String[] keyFor) throws IOException,
			NAOutsideValidityException, NAInvalidSignatureException {
		// Cache using the SHA of the concatenation of the destinations
		SHA1 digest = new SHA1();
		// Addresses are hashed in the given order, each followed by a zero byte. The same addresses
		// in another order get a separate key. getBytes uses the
		// platform default charset.
		for (int i = 0; i < keyFor.length; ++i) {
			digest.update(keyFor[i].getBytes());
			digest.update(new byte[] { 0 });
		}
		byte[] hash = digest.doFinal(null);
		String theKey = Base64.encode(hash);
		KeyInfo ki = (KeyInfo) m_mapping.get(theKey);
		if (ki == null || ki.hasExpired()) {
			if (ki != null && ki.hasExpired()) {
				m_mapping.remove(theKey);
				m_mapping.remove(ki.getFullKeyName());
			}
			ki = createKey(keyFor);
			m_mapping.put(theKey, ki);
		}
		return ki;
	}

	/**
	 * The new key always comes from the default key server and uses the current expiration window.
	 */
	private KeyInfo createKey(String[] authorized) throws IOException,
			NAOutsideValidityException, NAInvalidSignatureException {
		m_log.finest("Creating a new key");
		KeyInfo ki = new KeyInfo(m_ks, m_expireWindow);
		NameAssertion na = getUserAssertion(ki);
		ki.generateKey(na, authorized);
		// Registering under the full name lets getKey find this key and its cached material
		// without a second retrieval.
		m_mapping.put(ki.getFullKeyName(), ki);
		m_log.log(Level.FINER,"Created new key {0}", ki.getFullKeyName());
		return ki;
	}

	/**
	 * Synchronized so that reading and replacing m_lastNA happen as one step. The comparison is by
	 * identity, so an equal but distinct assertion object counts as a change. On a null assertion
	 * m_lastNA is left unchanged.
	 */
	private NameAssertion getUserAssertion(KeyInfo ki) throws IOException {
		NameAssertion na;
		synchronized (this) {
			na = m_NAgetter.getAssertion();
			if (na == null) {
				m_log.severe("Unable to get name assertion, see previous log entries");
				throw new IOException("No valid name assertion for key retrieval");
			}
			if (na != m_lastNA) {
				if (m_lastNA != null) {
					m_log.finest("Assertion changed, killing session");
					// The old session is killed through the key server of the KeyInfo passed in.
					ki.killSession(m_lastNA);
				}
				m_lastNA = na;
			}
		}
		return na;
	}

	/**
	 * Keeps one KeyServer per server name and creates it on first use.
	 */
	private KeyServer getKeyServer(ASCIIString keyID)
			throws MalformedURLException {
		ASCIIString ksName = getKeyServerName(keyID);
		KeyServer ks = (KeyServer) m_ksTable.get(ksName);
		if (ks == null) {
			ks = KeyServer.createKeyServer(ksName.toString());
			m_ksTable.put(ksName, ks);
		}
		return ks;
	}

	private KeyResolver(GetAssertion getter,
			String ksurl, java.util.logging.Logger log)
			throws MalformedURLException {
		m_log = log;
		m_NAgetter = getter;
		m_ks = KeyServer.createKeyServer(ksurl);
		m_mapping = new HashMap();
		m_ksTable = new HashMap();
		m_sessionKey = null;
		m_lastNA = null;
		// Runs last so the default window of 3,600,000 ms is in place.
		setExpirationTime(-1);
	}
	
	private KeyServer m_ks;
	/**
	 * One map holds key IDs, sender addresses, Base64 digests of address lists and full key names,
	 * all leading to KeyInfo.
	 */
	private HashMap m_mapping;
	private HashMap m_ksTable;
	private byte[] m_sessionKey;
	private java.util.logging.Logger m_log;
	private GetAssertion m_NAgetter;
	private NameAssertion m_lastNA;
	private long m_expireWindow;

	private static ASCIIString getKeyServerName(ASCIIString keyID) {
		int query = keyID.indexOf('?');
		if (query < 0)
			throw new IllegalArgumentException("missing query part of KeyID");
		return keyID.substring(0, query);
	}

	public static final ASCIIString SESSION_KEY_NAME = new ASCIIString("SessionKey");
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	private static final int s_expiration = 60 * 60 * 1000;

	/**
	 * A container for key information which implements KSResource and knows how
	 * to fetch its own keys
	 * 
	 * 
	 */
	public static class KeyInfo implements KSResource {
		private byte[] m_key;
		private String m_keyId;
		private KeyServer m_ks;
		private HashMap m_attributes;
		private String m_container;
		private byte[] m_sealHash;
		private KSStatus m_status;
		private String[] m_allowed;
		private ASCIIString m_name;
		private long m_expires;
		private long m_expireWindow;
		private HashMap m_prattrs;

		/*
		 * Create a KeyInfo instance intended to retrieve an SSIM key
		 */
		KeyInfo(ASCIIString keyID, KeyServer ks) {
			int 	query = keyID.indexOf('?');
			if (query < 0)
				throw new IllegalArgumentException("missing query part of KeyID");
			m_key = null;
			m_ks = ks;
			m_attributes = new HashMap();
			m_container = null;
			m_sealHash = null;
			m_status = null;
			m_allowed = null;
			m_expires = 0L;
			// Skips the '?' and the three characters of "id=". The text right after '?' is assumed
			// to be "id=" and is not checked. The full name is rebuilt from this key server's URL,
			// not copied from keyID.
			setId(keyID.substring(query + s_idString.length() + 1).toString());
			m_prattrs = new HashMap();
		}

		/*
		 * Called to create a KeyInfo instance to generate an SSIM key
		 */
		KeyInfo(KeyServer ks, long expireWindow) {
			m_key = null;
			m_keyId = null;
			m_ks = ks;
			m_attributes = new HashMap();
			m_container = null;
			m_sealHash = null;
			m_status = null;
			m_allowed = null;
			m_name = null;
			m_expires = 0L;
			setAttribute("key-bits-size", s_minKeySize);
			m_expireWindow = expireWindow;
			// With a zero window no "expires" attribute is sent, but generateKey still sets a
			// one-hour local expiry. The value sent is in milliseconds.
			if (expireWindow > 0)
				setAttribute("expires", String.valueOf(expireWindow));
			m_prattrs = new HashMap();
		}

		/**
		 * Kills the key server session for the given assertion.
		 * 
		 * @param na
		 *            The assertion under which the session was failed.
		 */
		public void killSession(NameAssertion na) {
			m_ks.killSession(na);
		}

		/**
		 * Gets the full key name for this key - i.e. the URL that uniquely
		 * identifies this key.
		 */
		public ASCIIString getFullKeyName() {
			return m_name;
		}

		/**
		 * Method setId.
		 * 
		 * @param keyId
		 */
		public void setId(String keyId) {
			m_keyId = keyId;
			m_name = new ASCIIString(m_ks.getKeyServerURL());
			m_name.append(63).append(s_idString).append(m_keyId);
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getId()
		 */
		public String getId() {
			return m_keyId;
		}

		/**
		 * Retrieved keys keep m_expires at 0 and never expire. Generated keys count as expired
		 * s_expiration / 30 = 120,000 ms early. With the default window, a key made at T expires
		 * from T + 3,480,000 ms.
		 */
		public boolean hasExpired() {
			// TODO do I care if this is cached but not used?
			if (m_expires > 0)
				return m_expires - s_expiration / 30 <= System.currentTimeMillis();
			return false;
		}

		/**
		 * Get the key material from the keyserver. Fails immediately if the key
		 * fails to generate as specified, unless it's a 00100 error from the
		 * keyserver indicating the user session or assertion is invalid or out
		 * of date.
		 * 
		 * @param user
		 *            The user assertion being used.
		 * @return the key material (or null).
		 * @exception IOException :
		 *                the usual.
		 * @exception NAInvalidSignatureException :
		 *                computed SIG using name assertion is invalid
		 * @exception NAOutsideValidityException :
		 *                name assertion is outside of time validity window
		 */
		byte[] getKeyMaterial(NameAssertion user) throws IOException,
				NAInvalidSignatureException, NAOutsideValidityException {
			if (m_key == null) {
				String owner = new StringBuffer().append(user.getString(
						"name")).append("@").append(
						user.getString("realm")).toString();
				int tries = 0;
				// Success sets tries to 99 to leave the loop. Each "00100" kills the session and
				// retries once more. Two in a row leave tries at 2.
				while (tries < 2) {
					try {
						m_ks.getKey(this, user, new String[] { owner });
						tries = 99;
					} catch (KSException ex) {
						if (ex.getCode().equals("00100")) {
						// Retry case
							killSession(user);
							tries++;
						} else {
							throw new IOException(
									"Internal key server error (get): "
											+ ex.getMessage());
						}
					}
				}
				if (tries == 2) {
					throw new IOException("Got consecutive 00100 from key server for "
							+ owner);
				}
				// m_status is whatever the key server last passed to addStatus during the call.
				if (!m_status.isSuccess()) {
					throw new IOException("Unable to get key " + m_keyId + ": "
							+ m_status.toString());
				}
			}
			return m_key;
		}

		/**
		 * Generates a new key on the server, retrieving it for the user.
		 * 
		 * @param user
		 *            The user assertion
		 * @param authorized
		 *            The list of valid users
		 * @exception IOException :
		 *                the usual
		 * @exception NAInvalidSignatureException :
		 *                computed SIG using name assertion is invalid
		 * @exception NAOutsideValidityException :
		 *                name assertion is outside of time validity window
		 */
		void generateKey(NameAssertion user, String[] authorized)
				throws IOException, NAOutsideValidityException,
				NAInvalidSignatureException {
			String owner = new StringBuffer().append(user.getString(
					"name")).append("@").append(
					user.getString("realm")).toString();
			// Expiry is measured from the request, before the server call.
			m_allowed = authorized;
			if (m_expireWindow > 0)
				m_expires = System.currentTimeMillis() + m_expireWindow;
			else
				m_expires = System.currentTimeMillis() + s_expiration;
			int tries = 0;
			while (tries < 2) {
				try {
					m_ks.generateKey(this, user, owner);
					tries = 99;
				} catch (KSException ex) {
					if (ex.getCode().equals("00100")) {
						// Retry case
						killSession(user);
						tries++;
					} else {
						throw new IOException(
								"Internal key server error (gen): "
										+ ex.getMessage());
					}
				}
			}
			if (tries == 2) {
				throw new IOException("Got consecutive 00100 from key server for "
						+ owner);
			}
			if (!m_status.isSuccess()) {
				throw new IOException("Key generation was not successful: "
						+ m_status.toString());
			}
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getType()
		 */
		public String getType() {
			return "SSIM";
		}

		/**
		 * Method setContainerId.
		 * 
		 * @param id
		 */
		public void setContainerId(String id) {
			m_container = id;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getContainerId()
		 */
		public String getContainerId() {
			return m_container;
		}

		/**
		 * Method setKey.
		 * 
		 * @param key
		 */
		public void setKey(byte[] key) {
			m_key = key;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getKey()
		 */
		public byte[] getKey() {
			return m_key;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getAttribute(String)
		 */
		public String getAttribute(String name) {
			return (String) m_attributes.get(name);
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setAttribute(String, String)
		 */
		public void setAttribute(String name, String value) {
			m_attributes.put(name, value);
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setAttribute(String, String, String)
		 */
		public void setAttribute(String principal, String name, String value) {
			// The per-principal map is created on the first attribute. getAttributes returns null
			// for a principal with none.
			Map pmap = (Map) m_prattrs.get(principal);
			if (pmap == null) {
				pmap = new HashMap();
				m_prattrs.put(principal, pmap);
			}
			pmap.put(name, value);
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getAttributes(String)
		 */
		public Map getAttributes(String principal) {
			return (Map) m_prattrs.get(principal);
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getAllowedPrincipals()
		 */
		public String[] getAllowedPrincipals() {
			return m_allowed;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getDisallowedPrincipals()
		 */
		public String[] getDisallowedPrincipals() {
			return null;
		}

		/**
		 * Method setTimestamp.
		 * 
		 * @param time
		 */
		public void setTimestamp(String time) {
		}

		/**
		 * Method setSealHash.
		 * 
		 * @param sealHash
		 */
		public void setSealHash(byte[] sealHash) {
			m_sealHash = sealHash;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getSealHash()
		 */
		public byte[] getSealHash() {
			return m_sealHash;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setReturnReceipt(boolean)
		 */
		public void setReturnReceipt(boolean returnReceipt) {
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getReturnReceipt()
		 */
		public boolean getReturnReceipt() {
			return false;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setReturnReceiptTimeout(long)
		 */
		public void setReturnReceiptTimeout(long timeout) {
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getReturnReceiptTimeout()
		 */
		public long getReturnReceiptTimeout() {
			return 0;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setKeyCacheable(boolean)
		 */
		public boolean getKeyCacheable() {
			return false;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setKeyCacheable(boolean)
		 */
		public void setKeyCacheable(boolean keyCacheable) {
		}

		/**
		 * @see landavio.keyserver.client.KSResource#setCreator(String)
		 */
		public void setCreator(String creator) {
		}

		/**
		 * @see landavio.keyserver.client.KSResource#getCreator()
		 */
		public String getCreator() {
			return null;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#toString()
		 */
		public String toString() {
			return null;
		}

		/**
		 * @see landavio.keyserver.client.KSResource#addStatus(KSStatus)
		 */
		public void addStatus(KSStatus status) {
			// Only the latest status is kept; earlier ones are overwritten.
			m_status = status;
		}

		private static final ASCIIString s_idString = new ASCIIString("id=");
		private static final String s_minKeySize = "256";
	}
}
