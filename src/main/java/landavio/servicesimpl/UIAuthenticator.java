package landavio.servicesimpl;

import landavio.xml.XMLElement;

/** The operative bit when authenticating external users is
 *  to get/receive a set of credentials. This interface
 *  allows you to access the credentials without defining
 *  how you got them. The expected form is:
 *
 *  <pre>
 *  	&lt;Creds&gt;
 *      &lt;UID&gt;&lt;!-- Some Particular Type of User --&gt;&lt;/UID&gt;
 *      &lt;PWD&gt;&lt;!-- Some Opaque password --&gt;&lt;/PWD&gt;
 *		&lt;/Creds&gt;
 *	</pre>
 */
public interface UIAuthenticator {
	/** Call this before handling a configuration request.
	 * @return false if the credentials are rejected, true if they
	 *               are accepted.
	 * @param credentials The credentials provided by the caller.
	 */
	public boolean acceptCredentials( XMLElement credentials ); 
}
