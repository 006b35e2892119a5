/*
 * Runs the client side of a key server session. The first exchange performs an ESRP handshake that
 * yields a session key. Every later exchange carries a continuation ticket and is encrypted under
 * that key. Callers build each request with getSessionParameters and encryptBatch, then pass the
 * reply to parseResponse. parseResponse checks the status, feeds the ESRP step through
 * processReturn and moves m_state from INIT_STATE to AUTH_CLIENT_STATE to STEADY_STATE, so
 * requests and responses must alternate.
 */
package landavio.keyserver.client;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;

import landavio.fast.ESRPprotocol;
import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.fast.NAUnknownSignatureException;
import landavio.fast.NameAssertion;
import landavio.security.Cipher;
import landavio.security.DHPublicKey;
import landavio.security.ESRP;
import landavio.security.SHA1;
import landavio.security.SecureXMLMessage;
import landavio.util.Base64;
import landavio.util.TextTemplate;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

// ***************************************************************************
// Package-Private class
// ***************************************************************************
class KeyServerSession {

	private NameAssertion		  m_requestor;
	/**
	 * Serialized continuation-ticket element from the latest reply; it is null until the first
	 * reply is processed and is echoed back in every later parameters element.
	 */
	private String				  m_continuation;
	private int 				  m_state;
	private Random				  m_random;
	private TextTemplate		  m_p;
	/**
	 * Session key taken from the ESRP engine once the first reply is accepted; it is used both to
	 * encrypt batches and to decrypt replies.
	 */
	private byte[] 				  m_sessionKey;
	/**
	 * SHA-1 of the trimmed text of the latest continuation ticket; it is sent base64-encoded as
	 * ticket-hash and compared with the hash the server returns.
	 */
	private byte[] 				  m_contHash;
	private Cipher				  m_cipher;
	private ESRP				  m_esrp;
	private ESRPprotocol 		  m_proto;

	private KeyServer  			  m_ks;
    /**
     * Optional server-options element, captured only from the first reply.
     */
    private XMLElement            m_serverOptionsEl;
    /**
     * Name-to-value map built lazily from m_serverOptionsEl on the first lookup.
     */
    private Hashtable             m_serverOptions;

	private static final int	INIT_STATE		  = 1;
	private static final int	AUTH_CLIENT_STATE = 3;
	private static final int	STEADY_STATE	  = 5;

	private static final String s_batch =
		"<batch-operation ticket-hash=\"{1}\">{2}</batch-operation>";

	private static final String s_encrypted =
		"<encrypted cipher='{1}'>{2}</encrypted>";

	private static final String s_parameters  =
		"<parameters>{1}{2}</parameters>";

	// ***********************************************************************
	// Constructor for class KeyServerSession
	// ***********************************************************************
	KeyServerSession ( KeyServer ks, NameAssertion na, Random random ) {
		m_ks 		= ks;
		m_requestor = na;
		m_random 	= random;
		m_state		= INIT_STATE;

		m_p			= new TextTemplate ( s_parameters );
		m_cipher 	= Cipher.getInstance ( m_random );
		// The requestor's "publickey" entry must be a DHPublicKey or the cast fails; the same ESRP
		// object is wrapped by m_proto, so the session key read later reflects the protocol
		// exchange.
		m_esrp   	= new ESRP ( (DHPublicKey) m_requestor.get ( "publickey" ), true, m_random );
		m_proto  	= new ESRPprotocol ( m_esrp, m_requestor );
	}

	// ***********************************************************************
	// build the <parameters> element for the current session state
	// ***********************************************************************
	String getSessionParameters () {
		
		// The initial request carries only the first ESRP message, the second carries the ticket
		// plus the next ESRP message, and steady requests send the ticket alone.
		switch ( m_state ) {
			case INIT_STATE :
				m_p.setParameter (1, m_proto.getXml(1));
				m_p.setParameter (2, "");
				break;

			case AUTH_CLIENT_STATE :
				m_p.setParameter (1, m_continuation );
				m_p.setParameter (2, m_proto.getXml(1));
				break;

			case STEADY_STATE :
				m_p.setParameter (1, m_continuation );
				m_p.setParameter (2, "");
				break;

			default:
				throw new RuntimeException ();
		}
		
		return m_p.format ();	
	}

	// *************************************************************************
	// parse the <return-parameters> element from a Key Server session message
	// @param e the <return-parameters> element from the server message
	// *************************************************************************
	private void processReturn ( XMLElement e )
		throws IllegalStateException, IllegalArgumentException,
			   KSException, NAInvalidSignatureException,
			   NAOutsideValidityException  {

		// Any other element is rejected; the name is matched case-insensitively.
		if ( !e.getElementName ().equalsIgnoreCase ( "return-parameters" ) )
			throw new IllegalArgumentException ( "element not <return-parameters>" );
		
		try {
			switch ( m_state ) {
				case INIT_STATE : {
					XMLElement r = e.getChild ( "ESRP" );
					try {
						// A false update means the server's ESRP message was rejected, and the
						// protocol's error text is reported under KSC05.
						if ( !m_proto.update ( r ) )
							throw new KSException ( "KSC05", m_proto.getErrorMessage (), m_ks.getKeyServerURL () );
					}
					catch ( NAUnknownSignatureException nausx ) {
						// An unverifiable signature is reported together with the issuer named in
						// the server's NameAssertion, so the caller can see which realm was not
						// recognised.
						throw new KSCUnknownRealmException ( "KSC70",
							"Unable to verify or refute signature on Key Server NameAssertion",
							e.getChild ( "ESRP" ).getChild ( "NameAssertion" ).getChild ( "Issuer" ).getTrimmedData (), m_ks.getKeyServerURL () );
					}
					// The key is read only after a successful update and before the state moves
					// on, so the next parseResponse can decrypt with it.
					m_sessionKey  = m_esrp.getLongSessionKey ();
					m_state 	  = AUTH_CLIENT_STATE;
					m_serverOptionsEl = e.getOptChild ( "server-options" );
				} break;

				case AUTH_CLIENT_STATE : {
					XMLElement r = e.getChild ( "ESRP" );
					if ( !m_proto.update ( r ) )
						throw new KSException ( "KSC05", m_proto.getErrorMessage (), m_ks.getKeyServerURL () );
					m_state = STEADY_STATE;
				} break;

				// Steady replies carry no ESRP step; only the continuation ticket below is
				// refreshed.
				case STEADY_STATE : {
				} break;

				default : throw new KSException ( "KSC99", "invalid session state: " + m_state, m_ks.getKeyServerURL () );
			}
			
			// Every state requires a continuation-ticket; a missing one raises
			// NoSuchElementException, which is converted below to KSC99.
			XMLElement c = e.getChild ( "continuation-ticket" );
			m_contHash = SHA1.hash ( c.getTrimmedData ().getBytes () );
			m_continuation = c.toXMLString ();
		}
		catch ( NoSuchElementException nsex ) {
			throw new KSException ( "KSC99", "internal error: " + nsex.toString (), m_ks.getKeyServerURL () );
		}

	}

	byte[] getSessionKey () {
		return m_sessionKey;
	}

	// @returns the document root of the server response
	XMLElement parseResponse ( String xml )
		throws NoSuchElementException, KSException, XMLSyntaxException,
			   NAInvalidSignatureException, NAOutsideValidityException {

		XMLElement r = null;

		switch ( m_state ) {
			case INIT_STATE : {
				// The first reply is parsed without a cipher because no session key exists yet.
				r = SecureXMLMessage.secureParse ( xml ).getDocumentRoot ();
				checkForStatus ( r );
				processReturn ( r.getChild ( "return-parameters" ) );
			} break;

			case AUTH_CLIENT_STATE :
			case STEADY_STATE : {
				byte[] contHash;
				// encryptBatch initialises the same cipher with mode 0, so mode 1 is set again
				// here before each parse.
				m_cipher.init ( 1, m_sessionKey );
				r = SecureXMLMessage.secureParse ( xml, m_cipher ).getDocumentRoot ();

				checkForStatus ( r );

				// processReturn replaces m_contHash with the hash of the new ticket before the
				// check below, so the batch-response ticket-hash must match the ticket in this
				// same reply.
				processReturn ( r.getChild ( "return-parameters" ) );

				contHash = Base64.decode ( r.getChild ( "batch-response" ).getAttribute ( "ticket-hash" ) );

				// Example: if the new ticket text hashes to bytes B, ticket-hash must decode to
				// exactly B; any difference in length or in a single byte raises KSC08.
				if ( !compareHash ( contHash, m_contHash ) )
					throw new KSException ( "KSC08", "result corrupted in transit", m_ks.getKeyServerURL () );
			} break;

			default : throw new KSException ( "KSC99", "invalid session state: " + m_state, m_ks.getKeyServerURL () );
		}

		return r;
	}

	String encryptBatch ( String batchXML ) {
		String result;
		TextTemplate t = new TextTemplate ( s_batch );

		t.setParameter ( 2, batchXML );
		// Before the handshake there is no key or ticket, so the batch is sent unencrypted with an
		// empty ticket-hash.
		if ( m_state == INIT_STATE ) {
			t.setParameter ( 1, "" );
			result = t.format ();
		}
		else {
			// The ticket hash goes inside the encrypted payload; the whole batch element is then
			// wrapped in an encrypted element that names the cipher algorithm.
			t.setParameter ( 1, Base64.encode ( m_contHash ) );
			m_cipher.init ( 0, m_sessionKey );
			String encBatch = Base64.encode ( m_cipher.transform ( t.format ().getBytes () ) );
			TextTemplate et = new TextTemplate ( s_encrypted );

			et.setParameter ( 1, m_cipher.getAlgorithm () );
			et.setParameter ( 2, encBatch );
			result = et.format ();
		}
		return result;
	}

    synchronized String getServerOption(String name) {
        // The map is built once, under the lock; if no options were received, the answer is null
        // for every name.
        if (m_serverOptions==null) {
            if (m_serverOptionsEl==null) {
                return null;
            } else {
                try {
                    Hashtable ht = new Hashtable();
                    XPath xpath = new XPath(m_serverOptionsEl);
                    Enumeration en = xpath.enumerate("/server-options/option");
                    while (en.hasMoreElements()) {
                        XPath option = (XPath)en.nextElement();
                        ht.put(option.getStringValue("@name"),option.getStringValue("../@value"));
                    }
                    m_serverOptions = ht;
                } catch (Exception ex) {
                    // On any exception m_serverOptions stays null, so the next call parses again.
                    throw new IllegalArgumentException("Invalid server options: " + ex);
                }
            }
        }
        return (String)m_serverOptions.get(name);
    }
    
	// **************************************************************
	// Everything below this point is private.
	// **************************************************************

	// ***********************************************************************
	// compare two hash values
	// ***********************************************************************
	private static boolean compareHash ( byte[] h1, byte[] h2 ) {
		
		// Arrays of unequal length never match, and the length check comes before any bytes are
		// compared.
		if ( h1.length != h2.length ) return false;

		for ( int i = 0; i < h1.length; i++ )
			if ( h1[i] != h2[i] ) return false;

		return true;
	}

	// ***********************************************************************
	// check for the <status> tag and throw if it reports an error
	// ***********************************************************************
	private void checkForStatus ( XMLElement e ) throws KSException {
		// A reply with no status element is treated as success, and so is the code "00000".
		XMLElement sel = e.getOptChild ( "status" );
		if ( sel != null ) {
			String code = sel.getAttribute ( "code" );
			if ( !code.equals ( "00000" ) ) {
				String msg = sel.getChild ( "message" ).getTrimmedData ();
				// For this code the server lists known realm names under KnownRealms; they are
				// passed on in a KSUnknownRealmException.
				if ( code.equals ( "KS054" ) ) {
					ArrayList names = null;
					try {
						XMLElement realms = sel.getChild ( "KnownRealms" );
						int n = realms.getNumChildren();
						names = new ArrayList(n);
						for ( int i = 0; i < n; i++ ) {
							XMLElement realm = realms.getChild ( i );
							names.add ( realm.getAttribute ( "name" ) );
						}
					} catch ( Exception ex ) {
						// If the realm list is missing or malformed, a plain KSException with the
						// same code and message is thrown instead.
						throw new KSException ( code, msg, m_ks.getKeyServerURL () );	
					}
					throw new KSUnknownRealmException ( code, msg,
						(String[]) names.toArray(new String[names.size()]), m_ks.getKeyServerURL() );
				} else {
					throw new KSException ( code, msg, m_ks.getKeyServerURL () );	
				}
			}
		}
	}

}
