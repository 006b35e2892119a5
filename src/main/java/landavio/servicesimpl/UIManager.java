/*
 * Server-side dispatcher: processCommand first checks the caller's credentials through the current
 * UIAuthenticator, then matches the command name and applies it to the shared
 * ConfigurationManager. Changes (SET, LIST_ADD, LIST_REMOVE) and CALL results come back as a
 * UIResponseElement with a disposition, GET returns the addressed configuration element itself,
 * and GET_ROOTS returns a list of root names. Failures are never thrown to the caller; each
 * exception type is turned into a disposition code in the response. The constructor registers
 * three settings (whether to authenticate, the allowed user name and the password) under the
 * parent element, and this object serves as its own authenticator until setAuthenticator replaces
 * it.
 */
package landavio.servicesimpl;

import java.io.IOException;
import java.util.NoSuchElementException;

import landavio.BadElementException;
import landavio.BadValueException;
import landavio.BooleanElement;
import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Element;
import landavio.ListElement;
import landavio.Log;
import landavio.LandavioServices;
import landavio.StringElement;
import landavio.xml.XMLElement;

/** Dispatches XML configuration commands to the
 *  ConfigurationManager.
 */
public class UIManager implements UIAuthenticator {
	/**
	 * Disposition codes written into UIResponseElement; the empty string is left in place for an
	 * unrecognized command.
	 */
	public static final String OK = "ok";
	public static final String CREDENTIALS_REJECTED = "AUTH_FAILED";
	public static final String BAD_VALUE = "bad_value";
	public static final String BAD_ELEMENT = "bad_element";
	public static final String BAD_ROOT_NAME = "bad_root_name";
	public static final String BAD_CALL = "bad_call";
	public static final String BAD_UNKNOWN = "bad_unknown";
	public static final String BAD_SESSION = "bad_session";
	public static final String RESULT_TAG = "result";
	/**
	 * Command names, matched case-insensitively in processCommand.
	 */
	public static final String COMMAND_GET ="GET";
	public static final String COMMAND_GET_ROOTS = "GET_ROOTS";
	public static final String COMMAND_SET ="SET";
	public static final String COMMAND_CALL = "CALL";
	public static final String COMMAND_LIST_ADD = "LIST_ADD";
	public static final String COMMAND_LIST_REMOVE = "LIST_REMOVE";
	/**
	 * Element names that acceptCredentials expects: a Creds element holding UID and PWD children.
	 */
	public static final String CREDENTIALS = "Creds";
	public static final String USERNAME = "UID";
	public static final String PWD = "PWD";
	public static final String ANON_UID = "anonymous";
	public static final String ANON_PWD = "anonymous";
	
	private ContainerElement container;
	private BooleanElement m_useAuthenticationElement;
	private StringElement m_userName;
	private StringElement m_password;
	/**
	 * Consulted on every processCommand call.
	 */
	private UIAuthenticator m_authenticator;
	private ConfigurationManager config;
	private Log m_log = LandavioServices.getLandavioServices().getLog( getClass().getName() );

	public UIManager(Element parentElement, String suggestedName)
	{
		ContainerElement container = 
			new ContainerElement(suggestedName, "UI Manager configuration");
		// Defaults to false, so with no configuration change acceptCredentials accepts every
		// caller.
		m_useAuthenticationElement =
			new BooleanElement(
				container, 
				"AuthenticateConnections", 
				"Should the UIManager's default UIAuthenticator even try to authenticate", 
				false );
		m_userName =
			new StringElement(
				container, 
				"AllowedUserName", 
				"The name of the user allowed to connect", 
				"anonymous" );
		m_password =
			new StringElement(
				container, 
				"AllowedUserPassword", 
				"The password of the user allowed to connect", 
				"anonymous" );
		parentElement.addChild(container);
		config = LandavioServices.getLandavioServices().getConfigurationManager();
		// This object's own acceptCredentials is the default check.
		m_authenticator = this;
		m_log.debug( "Initialized" );
	}

	public void setAuthenticator( UIAuthenticator authenticator ) {
		m_authenticator = authenticator;
	}
	
	public UIAuthenticator getAuthenticator() 
	{
		return m_authenticator;
	}
	
	public boolean acceptCredentials( XMLElement creds ) {
		// Authentication disabled means the credentials are not inspected at all, so even null is
		// accepted.
		if( !m_useAuthenticationElement.getValue() ) 
			return true;
		if( !creds.getElementName().equals( CREDENTIALS ) ) {
			return false;
		}
		try {
			// A missing UID or PWD child surfaces as NoSuchElementException and is treated as a
			// rejection.
			XMLElement uid = creds.getChild( USERNAME );
			XMLElement pwd = creds.getChild( PWD );
			// Both values are compared exactly, with no trimming or case folding, against the
			// configured settings.
			return (m_userName.getValue()).equals(uid.getData())
				&& (m_password.getValue()).equals( pwd.getData() );
		} catch (NoSuchElementException ex) {
			return false;
		}
	}
	
	/**
	 * Synchronized, so commands on one manager run one at a time against the configuration.
	 */
	public synchronized Element processCommand(
		String command, XMLElement payload, XMLElement creds 
	)
	{
		// The user name is optional and only feeds the log lines; without it the log shows
		// "UNKNOWN".
		XMLElement uid = (creds==null) ? null : creds.getOptChild(USERNAME);

		String user = (uid==null) ? "UNKNOWN" : uid.getData();

		UIResponseElement responseElement = new UIResponseElement();
		//Authenticate with the registered authenticator
		if( !m_authenticator.acceptCredentials( creds ) ) {
			// Rejected credentials get a fresh response carrying only AUTH_FAILED, and no command
			// runs.
			return new UIResponseElement( CREDENTIALS_REJECTED, "" );
		}
		
		//Do a SET
		try {
			if (command.equalsIgnoreCase(COMMAND_SET)) {
			    // The payload's top-level element name selects the configuration root that
			    // receives the data.
			    config.loadData(payload.toXMLString(),config.getRoot(payload.getElementName()));
			    responseElement.setResponseDisposition(UIManager.OK);
				
				// The addressed element is looked up after loading only to build the log path.
				Element target = config.findAddressedElement(payload);
				m_log.info("User " + user + " " + command 
					+ " " + getPathString(payload, target) );

				return responseElement;
			}

			//Do a GET
			else if (command.equalsIgnoreCase(COMMAND_GET)) {
			    Element target = config.findAddressedElement(payload);
				// A null target becomes a BadElementException naming the deepest element of the
				// payload, which the catch below turns into bad_element.
				if (target == null)
				{
					XMLElement term = findXMLTerminatingElement(payload);
					throw new BadElementException (term.getElementName());
				}
				else
				{
				    // The live configuration element is returned instead of a response wrapper.
				    return target;
				}
			}
			
			//do a GET_ROOTS
			else if( command.equalsIgnoreCase( COMMAND_GET_ROOTS ) ) {
				String[] roots = config.getRootNames();
				ListElement list = new ListElement( "roots", "root" );
				for( int i = 0; i < roots.length; i++ ) {
					list.addString( roots[i] );
				}
				return list;
			}
			
			//do a LIST_ADD
			else if (command.equalsIgnoreCase(COMMAND_LIST_ADD)) {
				Element target = config.findAddressedElement(payload);
				// The list value is the data of the deepest first-child element of the payload.
				XMLElement value_element = findXMLTerminatingElement(payload);
				config.addListString(target, value_element.getData());
			    responseElement.setResponseDisposition(UIManager.OK);
				m_log.info("User " + user + " " + command 
					+ " " + getPathString(payload, target) );
				return responseElement;
			}

			//do a LIST_REMOVE
			else if (command.equalsIgnoreCase(COMMAND_LIST_REMOVE)) {
				Element target = config.findAddressedElement(payload);
				XMLElement value_element = findXMLTerminatingElement(payload);
				config.removeListString(target, value_element.getData());
			    responseElement.setResponseDisposition(UIManager.OK);
				m_log.info("User " + user + " " + command 
					+ " " + getPathString(payload, target) );
				return responseElement;
			}

			//do a CALL
			else if (command.equalsIgnoreCase(COMMAND_CALL)) {
				String callReturn = config.callProc(payload);
			    responseElement.setResponseValue(callReturn);
			    responseElement.setResponseDisposition(UIManager.OK);
				// The lookup result is discarded; any exception it throws is still mapped by the
				// catches below.
				config.findAddressedElement(payload);
			}
			// An unrecognized command reaches here with an empty disposition.
			return responseElement;
		}
		catch (BadValueException b) {
			responseElement.setResponseDisposition(UIManager.BAD_VALUE);
			responseElement.setResponseValue(b.getElementValue());
			responseElement.setResponseName(b.getElementName());
			return responseElement;
		}
		catch (BadElementException b) {
			responseElement.setResponseDisposition(UIManager.BAD_ELEMENT);
			responseElement.setResponseName(b.getElementName());
			return responseElement;
		}
		catch (java.io.IOException io) {
			// I/O failures also print their stack trace; the response carries only the exception's
			// text.
			io.printStackTrace();
			responseElement.setResponseDisposition(UIManager.BAD_UNKNOWN);
			responseElement.setResponseValue(io.toString());
			return responseElement;
		}

		catch (Exception e) {
			responseElement.setResponseDisposition(UIManager.BAD_UNKNOWN);
			responseElement.setResponseValue(e.toString());
			return responseElement;
		}
	 }
	
	/**
	 * Builds a log path by following first children below the root, adding each name and a slash,
	 * and stopping after the first element named like the target. For a payload R containing A
	 * containing B, with a target named A, the result is "A/". The root itself is never included.
	 */
	private String getPathString( XMLElement root, Element target )
	{
		XMLElement result= root;
		StringBuffer sb = new StringBuffer();
		while (result.getNumChildren()>0 && result.getChild(0)!=null)
		{
			result = result.getChild(0);
			sb.append( result.getElementName() );
			sb.append( "/" );
			if( result.getElementName().equals( target.getName() ) )
				break;
		}
		return sb.toString();
	}
		
	/**
	 * Same first-child walk over configuration elements, with no stopping name, so it runs down to
	 * the deepest element.
	 */
	private String getPathString( Element root )
	{
		Element result= root;
		StringBuffer sb = new StringBuffer();
		while (result.childCount()>0 && result.getChild(0)!=null)
		{
			result = result.getChild(0);
			sb.append( result.getName() );
			sb.append( "/" );
		}
		return sb.toString();
	}
		
	/**
	 * Follows first children until an element with none, and returns the root itself if it has no
	 * children. For R containing L containing V, it returns V.
	 */
	private XMLElement findXMLTerminatingElement(XMLElement root)
	{
		XMLElement result= root;
				
		while (result.getNumChildren()>0 && result.getChild(0)!=null)
		{
			result = result.getChild(0);
		}
		return result;
	}
}
