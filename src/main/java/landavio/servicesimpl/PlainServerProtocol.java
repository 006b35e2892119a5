/*
 * Client side of a line-framed request and reply exchange. Each doCommand opens a new socket to
 * the address resolved in init and sends a command wrapped in an XML envelope with the username
 * and password digest. It then reads a length-counted reply and closes the socket. parseResult
 * turns a reply whose root matches UIResponseElement into either a value or one of several
 * exceptions chosen by its disposition. init must run before doCommand, since it sets the address
 * and credentials.
 */
package landavio.servicesimpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;

import landavio.AuthenticationFailedException;
import landavio.BadElementException;
import landavio.BadValueException;
import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

public class PlainServerProtocol implements ServerProtocol
{
	private String m_realm;
	private String m_session;
	private String m_auth;
	private String m_dsaVal;
	private String m_host;
	private String m_username;
	private String m_password;
	private InetAddress m_hostInet;
	
	private int m_port;
	public PlainServerProtocol() 
	{
	}
	
	/**
	 * Resolves the host here, so an unknown host fails at init rather than on the first command;
	 * the password is kept only as its Base64-encoded MD5 digest.
	 */
	public void init(String host, String username, String password, int port,
			   String authServer, String realm, String dsaValue) throws Exception {
		
		m_host = host;
		m_username = username;
		m_password = hash(new String(password));
		m_port = port;
		m_auth = authServer;
		m_realm = realm;
		m_dsaVal = dsaValue;
		
		try
		{
			m_hostInet = InetAddress.getByName(host);
		}
		catch(Exception e)
		{
			throw e;
		}
		
	}
	/**
	 * Digests the input's bytes in the platform default charset; on any failure it prints the
	 * stack trace and returns an empty string.
	 */
	private String hash(String input)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
			byte[] bytes = input.getBytes();
			byte[] output = md.digest(bytes);
			return new String(Base64.encode(output,0));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	public String doCommand(String command, String message) throws Exception {
		Socket socket = new Socket(m_hostInet, m_port);
		try
		{
		PrintWriter pr = new PrintWriter( 
				socket.getOutputStream() );
		BufferedReader br = new BufferedReader(
		         new InputStreamReader( 
				socket.getInputStream() ) );
		
		//<command><Creds><UID></UID><PWD></PWD></Creds><Version /></command>
		StringBuffer wrapped_message = new StringBuffer();
		// Builds <command><Creds><UID>user</UID><PWD>digest</PWD></Creds>message</command> with
		// values inserted as given, e.g. command "Get" and message "<x/>" give
		// "<Get><Creds><UID>u</UID><PWD>d</PWD></Creds><x/></Get>".
		wrapped_message.append('<');
		wrapped_message.append(command);
		wrapped_message.append('>');
		wrapped_message.append('<');
		wrapped_message.append("Creds");
		wrapped_message.append('>');
		wrapped_message.append('<');
		wrapped_message.append("UID");
		wrapped_message.append('>');
		wrapped_message.append(m_username);
		wrapped_message.append("</");
		wrapped_message.append("UID");
		wrapped_message.append('>');
		
		wrapped_message.append('<');
		wrapped_message.append("PWD");
		wrapped_message.append('>');
		wrapped_message.append(m_password);
		wrapped_message.append("</");
		wrapped_message.append("PWD");
		wrapped_message.append('>');
		wrapped_message.append("</");
		wrapped_message.append("Creds");
		wrapped_message.append('>');
		wrapped_message.append(message);
		wrapped_message.append("</");
		wrapped_message.append(command);
		wrapped_message.append('>');
		
			
		// Sends the envelope's character count on its own line, then the envelope; the reply
		// mirrors this with a count line followed by that many characters, read one at a time.
		pr.println(wrapped_message.length());
		pr.println(wrapped_message.toString() );
		pr.flush();
		StringBuffer buf = new StringBuffer();
		String line = br.readLine();
		if (line == null)
			throw new IOException("Connection closed before reply");
		// A count line that is not an integer makes parseInt throw NumberFormatException to the
		// caller.
		int count = Integer.parseInt(line.trim());
		for(int i = 0; i < count; i++)
		{
			buf.append((char)br.read());
		}
		br.close();
		pr.close();
		return buf.toString();
		}
		finally
		{
			// Closing in finally releases the socket on every path, including a failed read or
			// parse.
			socket.close();
		}
	}

	/**
	 * Fixed values that hold no state from earlier commands.
	 */
	public int getErrorCode()
	{
		return 0;
	}
	public String getErrorMessage()
	{
		return "";
	}
	
	public String parseResult(String resultXML) throws BadValueException,
			BadElementException, IOException, AuthenticationFailedException,
			BadElementException, XMLSyntaxException, Exception
		{
			// Starting from the raw reply means a document whose root is not the response element
			// is returned unchanged.
			String result = resultXML;
			UIResponseElement resultElement = new UIResponseElement();
			XMLMessage xmls = null;
			
				xmls = XMLMessage.parse(resultXML);
			
			XMLElement doc = xmls.getDocumentRoot();
			if (doc.getElementName().equals(resultElement.getName()))
			{
				XMLConfigurationManager.processElement(doc, resultElement, false, false);
				result = resultElement.getResponseDisposition();
				
				// Each error disposition becomes an exception carrying the response name and/or
				// value; a disposition not listed here is returned as the result text.
				if(result.equals("bad_value"))
				{
					throw new BadValueException(resultElement.getResponseName(), resultElement.getResponseValue());
				}
				else if (result.equals("bad_element"))
				{
					throw new BadElementException(resultElement.getResponseName());
				}
				else if (result.equals("AUTH_FAILED"))
				{
					throw new AuthenticationFailedException(resultElement.getResponseValue());
				}
				else if (result.equals("bad_unknown"))
				{
					throw new Exception(resultElement.getResponseValue());
				}
				else if (result.equals("ok"))
				{
					result = resultElement.getResponseValue();
					// When an "ok" reply has a blank value, the first child of element_value is
					// serialized as the result; if that fails, the blank value is returned.
					if (result == null || result.trim().length() == 0)
					{
						// try to extract a valid element...
						XMLElement valEl = doc.getChild("element_value");
						try { if (valEl != null && valEl.getNumChildren() > 0)
								result = valEl.getChild(0).toXMLString();
						} catch (Exception ignored) {}
					}
				}
			}
			return result;
		}

	/**
	 * Always reports no reconnection; each doCommand connects afresh anyway.
	 */
	public boolean reconnect()
	{
		return false;
	}
	public String getUserName()
	{
		return m_username;
	}
}
