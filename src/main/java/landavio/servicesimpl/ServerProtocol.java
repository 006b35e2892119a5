/*
 * Contract that UIClient delegates to: init opens a session, doCommand sends a named command with
 * an XML payload and returns the raw reply, and parseResult turns that reply into data or an
 * exception.
 */
package landavio.servicesimpl;

import java.io.IOException;

import landavio.AuthenticationFailedException;
import landavio.BadElementException;
import landavio.BadValueException;
import landavio.xml.XMLSyntaxException;

/**
 * Implemented by classes that talk to the server using some
 * protocol.
 */
public interface ServerProtocol {
 	public String doCommand( String command, String XML ) throws Exception;
 	public String parseResult( String result ) 
		throws BadValueException,BadElementException, java.io.IOException, 
		AuthenticationFailedException, BadElementException, 
		XMLSyntaxException,
		Exception;
	public void init(String serverName, String userName, String userPassword, 
		int port, String authServer, String realm, String dsaval) throws Exception;
 	public int getErrorCode();
 	public String getErrorMessage();
 	public String getUserName();
 	/**
 	 * Returns whether a new session was made; UIClient resends a command once only when this is
 	 * true.
 	 */
 	public boolean reconnect();
}
