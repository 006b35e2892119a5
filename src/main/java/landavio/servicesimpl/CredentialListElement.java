/*
 * Keeps a list of credential records and checks logins against it: credentialForName scans
 * children in order for the first whose name child matches, and checkCredentials compares that
 * record's password.
 */
package landavio.servicesimpl;

import java.util.Iterator;

import landavio.Element;
import landavio.ObjectListElement;

public class CredentialListElement extends ObjectListElement {
	public CredentialListElement(String name) {
		this(null, name, "");
	}
	
	public CredentialListElement(String name, String comment) {
		this(null, name, comment);
	}
	
	public CredentialListElement(Element parent, String name, String comment) {
		super (parent, name, comment);
		setExternalizationPolicy(2);
	}
	
	public String getType() {
		return("credential_list");
	}
	
	protected Element createChildElement(String name) {
		CredentialElement cred = new CredentialElement(name);
		return(cred);
	}

	public CredentialElement credentialForName (String name) {
		Iterator it = getChildIterator();
		while (it.hasNext()) {
			CredentialElement cred = (CredentialElement)it.next();
			if (cred.getUserName().equals(name)) {
				return(cred);
			}
		}
		return(null);
	}
	
	/**
	 * Both user and pwd must be non-null; names and passwords are trimmed before comparing, so "
	 * bob " matches "bob".
	 */
	public boolean checkCredentials(String user, String pwd) {
		CredentialElement cred = credentialForName(user.trim());
		if ((cred!=null)&&(cred.getUserName().equals(user.trim()))&&(constantTimeEquals(cred.getPassword().trim(), pwd.trim()))) return(true);
		return(false);
	}

	/**
	 * Length difference seeds diff and the shorter string is padded with 0, so "ab" against "abc"
	 * gives diff 2^3=1 and false.
	 */
	private static boolean constantTimeEquals(String a, String b) {
		int len = Math.max(a.length(), b.length());
		int diff = a.length() ^ b.length();
		for (int i = 0; i < len; i++) {
			char ca = (i < a.length()) ? a.charAt(i) : 0;
			char cb = (i < b.length()) ? b.charAt(i) : 0;
			diff |= ca ^ cb;
		}
		return(diff == 0);
	}
	
}
