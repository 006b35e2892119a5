/*
 * Client side of the configuration exchange: each operation sends one command name (SET, GET,
 * CALL, GET_ROOTS, LIST_ADD or LIST_REMOVE) and an XML payload through the ServerProtocol, then
 * hands the reply to parseResult, which returns data or throws. When parseResult throws
 * BadSessionException, the operation calls reconnect and, if that succeeds, resends the same
 * command once; a second failure propagates. Error codes, messages and the user name are all read
 * from the protocol object.
 */
package landavio.servicesimpl;

import java.io.IOException;

import landavio.AuthenticationFailedException;
import landavio.BadElementException;
import landavio.BadSessionException;
import landavio.BadValueException;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * UIClient is the tool people may use to programatically 
 * talk to the UI-Server.  It abstracts away data 
 * conversions and formatting.
 */
public class UIClient {
	/**
	 * Port used by the no-argument constructor.
	 */
	private static int DEFAULT_PORT = 4242;
	private String m_realm = "CUSTOMERS.EXAMPLE";
	/**
	 * Static, so it is shared by every client, and it is read only when a constructor calls init;
	 * setAuthServer therefore affects only clients built after it.
	 */
	private static String s_auth = null;
	private String m_dsaVal;
	private ServerProtocol m_protocol = null;
	
	public UIClient() throws Exception
	{
		// Connects with anonymous credentials, the same values UIManager uses as the default
		// allowed user and password.
		this( null, DEFAULT_PORT, "anonymous", "anonymous" );
	}

	public UIClient( String server, int port, String user, String pwd ) throws Exception
	{
		// The protocol class is loaded by name, so it must be on the classpath and have a public
		// no-argument constructor; any loading or instantiation failure propagates as an
		// Exception.
		Class sclass = Class.forName("landavio.ssee.SecureServerProtocol");
		m_protocol = (ServerProtocol)sclass.newInstance();
		// Field initializers run before this body, so m_realm already holds its default value
		// here.
		m_protocol.init( server, user, pwd, port, s_auth, m_realm, m_dsaVal );
	}
	
	/**
	 * init is not called here, so the caller must pass a protocol that is already initialized.
	 */
	public UIClient( ServerProtocol protocol )
	{
		m_protocol = protocol;
	}

	public int getErrorCode()
	{
		return m_protocol.getErrorCode();
	}
	
	public String getErrorMessage()
	{
		return m_protocol.getErrorMessage();
	}
	
	public static void setAuthServer( String auth )
	{
		s_auth = auth;
	}
	
	
	/** 
	 * Commit
	 * throws XMLSyntaxException, if there was a problem with the XMLing of your
	 * data.
	 */
	public void set( String XML ) throws 
		java.io.IOException, 
		BadElementException, 
		BadValueException, 
		AuthenticationFailedException, 
		XMLSyntaxException,
		BadSessionException, 
		Exception
	{
		String result = doCommand( "SET", XML );
		try {
			parseResult( result );
		} catch( BadSessionException bse ) {
			// If reconnect fails, the original session error is rethrown; otherwise the second
			// attempt's exceptions reach the caller unchanged.
			if( !reconnect() ) throw bse;
			result = doCommand( "SET", XML );
			parseResult( result );
		}
	}
	

	/** 
	 * Call an RPC Method
	 * throws XMLSyntaxException, if there was a problem with the XMLing of your
	 * data.
	 */
	public String call( String XML ) throws 
		java.io.IOException, 
		BadElementException, 
		BadValueException, 
		BadSessionException,
		AuthenticationFailedException, 
		XMLSyntaxException, 
		Exception
	{
		String result = doCommand( "CALL", XML );
		try {
			return parseResult( result );
		} catch( BadSessionException bse ) {
			// Same single retry as set, but the parsed reply of whichever attempt succeeds is
			// returned.
			if( reconnect() ) {
				result = doCommand( "CALL", XML );
				return parseResult( result );
			} else {
				throw bse;
			}
		}
	}

	public String get( String XML ) throws 
		java.io.IOException,
		BadElementException, 
		BadValueException, 
		AuthenticationFailedException, 
		XMLSyntaxException, 
		BadSessionException, 
		Exception
	{
		String result = doCommand( "GET", XML );
		try {
			return parseResult( result );
		} catch( BadSessionException bse ) {
			if( reconnect() ) {
				result = doCommand( "GET", XML );
				return parseResult( result );
			} else {
				throw bse;
			}
		}
	}
	
	/** Get the names of all configuration roots */
	public String[] getRoots() throws 
		java.io.IOException,
		AuthenticationFailedException, 
		BadSessionException, 
		Exception
	{
		XMLMessage xmls;
		XMLElement xmle;
		String[] names;
		int count;
		int i;
		String result = doCommand( "GET_ROOTS", "" );
		try {
			// Only success or failure matters here; the names are read from the raw reply below.
			parseResult( result );
		} catch( AuthenticationFailedException afe ) {
			throw afe;
		} catch( BadSessionException bse ) {
			if( !reconnect() ) throw bse;
			result = doCommand( "GET_ROOTS", "" );
			parseResult( result );
		} catch( XMLSyntaxException xse ) { }

		// If a reconnect happened, result holds the second reply. Each child of the document root
		// gives one name after trimming, so a root whose two children hold "a" and " b " yields
		// {"a", "b"}.
		xmls = XMLMessage.parse( result );
		xmle = xmls.getDocumentRoot();
		
		count = xmle.getNumChildren();
		names = new String[count];
		for( i = 0; i < count; i++ ) {
			names[i] = xmle.getChild( i ).getTrimmedData();
		}

		return names;
	}

	/** add an element to a ListElement */
	public void add( String XML ) throws 
		java.io.IOException, 
		BadElementException, 
		BadValueException, 
		AuthenticationFailedException, 
		XMLSyntaxException,
		BadSessionException, 
		Exception
	{
		String result = doCommand( "LIST_ADD", XML );
		try {
			parseResult( result );
		} catch( BadSessionException bse ) {
			if( !reconnect() ) throw bse;
			result = doCommand( "LIST_ADD", XML );
			parseResult( result );
		}
	}

	/** remove an element from a ListElement */
	public void remove( String XML ) throws 
		java.io.IOException, 
		BadElementException, 
		BadValueException, 
		AuthenticationFailedException, 
		XMLSyntaxException,
		BadSessionException, 
		Exception
	{
		String result = doCommand( "LIST_REMOVE", XML );
		try {
			parseResult( result );
		} catch( BadSessionException bse ) {
			if( !reconnect() ) throw bse;
			result = doCommand( "LIST_REMOVE", XML );
			parseResult( result );
		}
	}
	
	public String getUserName() {
		return m_protocol.getUserName();
	}
	
	/**
	 * Every command in this class passes through here, so exceptions from the protocol reach the
	 * public methods unchanged.
	 */
	private String doCommand( String command, String XML ) throws Exception
	{
		String ret = null;

		ret = m_protocol.doCommand( command, XML );
		
		return ret;
	}
	
	public String parseResult( String result ) 
		throws BadValueException,BadElementException, java.io.IOException, 
		AuthenticationFailedException, BadSessionException, BadElementException, 
		XMLSyntaxException,
		Exception
	{
		return m_protocol.parseResult( result );
	}

	/** 
	 * Sends a command and returns the raw reply; errors other than
	 * IOException result in null.
	 */
	public String exchangeMessage( String command, String XML ) throws java.io.IOException
	{
		// This path skips parseResult and reconnect, so a reply that carries an error disposition
		// is still returned as a plain string.
		String ret = null;
		
		try
		{
			ret = doCommand( command, XML );
		}
		catch( java.io.IOException ioe )
		{
			throw ioe;
		}
		catch( Exception e ) { }

		return ret;
	}

	public boolean reconnect()
	{
		return m_protocol.reconnect();
	}
}
