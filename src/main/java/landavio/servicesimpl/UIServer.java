/*
 * Runs a TCP server that lets remote clients send configuration commands to this process. The
 * constructor registers its settings (the listen port, the allowed client IPs and whether to
 * enforce them) under a configuration element, and it creates the UIManager that runs the
 * commands. processConnections then accepts connections forever and filters them by IP when
 * enabled. It hands each accepted socket to its own UISocketListener thread, which reads one
 * length-prefixed XML command, passes it to the shared UIManager and writes back a length-prefixed
 * XML reply.
 */
package landavio.servicesimpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import landavio.BooleanElement;
import landavio.ContainerElement;
import landavio.Element;
import landavio.IntegerElement;
import landavio.ListElement;
import landavio.Log;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;

public class UIServer {
	private IntegerElement m_port;
	private ListElement m_aclElement;
	private BooleanElement m_useAclElement; 
	protected Log m_log;
	private UIManager m_manager;

	public UIServer() {
		// Hangs the server's settings under the first root held by the configuration manager.
		this(LandavioServices.getLandavioServices().getConfigurationManager().getRoot(0),"UIServer");
	}

	public UIServer(Element parentElement,String suggestedName) {
		ContainerElement container = new ContainerElement(suggestedName,"The UIServer alowing remote configuration of this process");
		m_port = new IntegerElement(container,"Port","Port on which the server listens",4242);
		m_aclElement = new ListElement(container,"AllowableIPs","Allowable IP Addresses","IPAddress");
		try {
			// Seeds the list with this host's own address; if resolving the local host fails, the
			// list starts empty.
			m_aclElement.addString(InetAddress.getLocalHost().getHostAddress());
		}
		catch (Exception e) {
			// no worries
		}
		m_useAclElement = new BooleanElement(container,"UseACL","Use ACL",true);
		// The settings only become part of the configuration tree once attached to the parent.
		parentElement.addChild(container);
		m_log = LandavioServices.getLandavioServices().getLog(getClass().getName());
		m_manager = new UIManager(container,"UIManager");
		m_log.debug("Initialized");
	}

	public void processConnections() {
		// The port is read once, so a changed Port value takes effect only on the next call.
		int port = m_port.getValue();
		m_log.info("UIManager listening on port: "+port);
		try {
			// If the socket cannot be opened, for example because the port is busy, the outer
			// catch logs an error and the method returns.
			ServerSocket ss = new ServerSocket(port);
			while (true) {
				try {
					Socket s = ss.accept();
					// UseACL is re-read for every connection, so toggling it affects the next
					// client without a restart.
					if (m_useAclElement.getValue()) {
						String ip = s.getInetAddress().getHostAddress();
						if(!checkACL(ip)) {
							m_log.info("Connection rejected from: "+ip+" based on ACL");
							s.close();
							continue;
						}
						else {
							m_log.info("Connection ok'd from: "+ip+" based on ACL");
						}
					}
					UISocketListener ui = new UISocketListener(this,s,m_manager);
					ui.start();
				}
				catch (Exception e) {
					// A failure while accepting or screening one client is logged as a warning and
					// the loop keeps serving.
					m_log.warning(new UnexpectedJavaException(e));
				}
			}
		}
		catch (Exception e) {
			m_log.error(new UnexpectedJavaException(e));
		}
	}

	private boolean checkACL(String ip) {
		String[] allowables = m_aclElement.getStrings();
		for (int i = 0;i < allowables.length;i ++) {
			if (ip.equals(allowables[i].trim())) return true;
		}
		return false;
	}

	/**
	 * Serves exactly one request per connection and then closes the socket.
	 */
	static class UISocketListener extends Thread {
		private UIManager m_manager;
		private Socket m_socket;
		
		public UISocketListener(UIServer server,Socket socket,UIManager manager) {
			this.server = server; 
			m_socket = socket;
			m_manager = manager;
		}
		
		private final UIServer server;
		
		public void run() {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
				StringBuffer buf = new StringBuffer();
				String line = br.readLine();
				// The first line holds the request length in characters, read with read() rather
				// than as bytes; an early end of stream just truncates the XML.
				int count = Integer.parseInt(line.trim());
				for (int i = 0;i < count;i ++) {
					int c = br.read();
					if (c == -1) break;
					buf.append((char)c);
				}
				XMLMessage xmls = XMLMessage.parse(buf.toString());
				XMLElement command_xmle = xmls.getDocumentRoot();
				XMLElement payload = null;
				XMLElement credentials = null;
				// The root element's name is the command. With two or more children, a child named
				// Creds is taken as the credentials and the other of the first two as the payload.
				// For example, children [Port, Creds] give payload Port and credentials Creds.
				if (command_xmle.getNumChildren() > 1) {
					payload = command_xmle.getChild(0);
					if (payload.getElementName().equals("Creds")) {
						credentials = payload;
						payload = command_xmle.getChild(1);
					}
					else {
						credentials = command_xmle.getChild(1);
					}
				}
				else {
					// A single child is treated as credentials, and the payload stays null.
					credentials = command_xmle.getChild(0);
				}
				String command = command_xmle.getElementName();
				Element response = m_manager.processCommand(command,payload,credentials);
				PrintWriter socpr = new PrintWriter(m_socket.getOutputStream());
				String resp = response.toXMLString();
				// The reply mirrors the request framing: a line with the character count, then the
				// XML itself.
				socpr.println(resp.length());
				socpr.print(resp);
				socpr.close();
				br.close();
			}
			catch (Exception e) {
				server.m_log.error(new UnexpectedJavaException(e));
			}
			finally {
				try { if (br != null) br.close(); } catch (Exception e) { }
				try { m_socket.close(); } catch (Exception e) { }
			}
		}
		
	}

}
