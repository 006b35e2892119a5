/*
 * Wraps a configuration element named "authinfo" and exposes its lifetime, username, password and
 * realm as string values, each stored under a fixed child key, plus an optional nested trust
 * point. Every getter and setter passes its key constant to the wrapped element, so a change made
 * here goes straight into the element this object was built around.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class AuthInfo extends BaseElement {
	public static final String KEYNAME = "authinfo";
	public static final String KEY_LIFETIME = "lifetime";
	public static final String KEY_UNAME = "username";
	public static final String KEY_PWD = "password";
	public static final String KEY_REALM = "realm";

	public AuthInfo() {
		super( KEYNAME, new ConfigDb( KEYNAME ) );
		}
	
	public AuthInfo( ConfigElement e ) {
		super( KEYNAME, e );
		}
	

	public String getLifetime() {
		return m_element.getElementValue( KEY_LIFETIME );
		}
		
	public void setLifetime(String lifetime) {
		m_element.setElementValue( KEY_LIFETIME, lifetime );
	}
	
	public String getUsername() {
		return m_element.getElementValue( KEY_UNAME );
		}
		
	public void setUsername(String username) {
		m_element.setElementValue( KEY_UNAME, username );
	}
	
	public String getPass() {
		return m_element.getElementValue( KEY_PWD );
		}
		
	public void setPass(String pass) {
		m_element.setElementValue( KEY_PWD, pass );
	}

	public String getRealm() {
		return m_element.getElementValue( KEY_REALM );
		}
		
	public void setRealm(String realm) {
		m_element.setElementValue( KEY_REALM, realm );
	}
	
	public TrustPoint getTrustPoint() {
		// searchElement is asked for TrustPoint.KEYNAME; a new TrustPoint wrapper around that same
		// element is built on each call, and null comes back when no match is found.
		ConfigElement e = m_element.searchElement( TrustPoint.KEYNAME );
		
		if( e != null )
			return new TrustPoint( e );
		else
			return null;
		}
		
	public void setTrustPoint(TrustPoint tp) {
		// tp must not be null, since getElement is called on it before anything else.
		m_element.findAndReplaceOrAdd( tp.getElement() );
		}

	}
