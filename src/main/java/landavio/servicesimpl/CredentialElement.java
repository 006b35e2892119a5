/*
 * Stores one user's login record as a configuration container with three string children, keyed
 * name, password and salt, each starting empty; the accessors read and write those children.
 */
package landavio.servicesimpl;

import landavio.ContainerElement;
import landavio.StringElement;

public class CredentialElement extends ContainerElement {
	protected StringElement m_user = null;
	protected StringElement m_password = null;
	protected StringElement m_salt = null;
	
	public CredentialElement (String user) {
		super (user, "User name and password");
		m_user = new StringElement(this, "name", "User Name", "");
		m_password = new StringElement(this, "password", "Password", "");
		m_salt = new StringElement(this, "salt", "Salt", "");
	}

	/**
	 * The user value names the container and also fills the name child, which is what lookups
	 * compare.
	 */
	public CredentialElement (String user, String salt, String password) {
		this (user);
		setUserName(user);
		setSalt(salt);
		setPassword(password);
	}
	
	public void setSalt(String salt) {
		m_salt.setString(salt);
	}
	
	public String getSalt() {
		return m_salt.getString();
	}
	
	public void setUserName(String name) {
		m_user.setString(name);
	}

	public String getUserName() {
		return m_user.getString();
	}

	public void setPassword(String pwd) {
		m_password.setString(pwd);
	}

	public String getPassword() {
		return m_password.getString();
	}
	
}
