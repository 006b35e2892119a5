package landavio.stamr.client;

import java.util.logging.Level;

import landavio.stamr.common.Logger;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.stamr.services.scp.SCPConnectEvent;
import landavio.stamr.services.scp.SCPDisconnectEvent;
import landavio.util.ASCIIString;

/** A convenience handler for SCP services.  Subclasses can
  * override the various 'handle' methods to take action on their
  * respective SCP events.
  */
public class SCPHandler extends ServiceHandler
{
	private static final ASCIIString s_name = new ASCIIString("SCP");
	public static final ASCIIString CONNECT_EVENT = new ASCIIString("stamr.connect");
	public static final ASCIIString DISCONNECT_EVENT = new ASCIIString("stamr.disconnect");
	private Logger m_log;

	/**
	  * A new SCPHandler.
	  */
	public SCPHandler(Logger log)
	{
		m_log = log;
		// Add handlers for the connect/disconnect events
		addMethod(SCPConnectEvent.SCP_CONNECT,new HandleConnect());
		addMethod(SCPDisconnectEvent.SCP_DISCONNECT,new HandleDisconnect());
	}

	public ASCIIString getName() { return s_name; }

	public void handleResponse(SMRPPacket msg)
	{
		// Any responses in here are unexpected by this handler.
		m_log.log(Level.WARNING,"received an unexpected SCP response to message {0} from {1}",new Object[] {msg.getHeader(SMRP.SEQ_H),msg.getSender()});
	}

	public void  handleUnknownMethod(SMRPPacket msg)
	{
		m_log.log(Level.WARNING,"Received unexpected SCP method {0} from {1}",new Object[] {msg.getHeader(SMRP.METHOD_H),msg.getSender()});
	}

	/**
	 * Only logged; nothing is rethrown or passed on.
	 */
	public void  handleTransportError(SMRPError msg)
	{
		m_log.log(Level.WARNING,"Received SMRP error while handling SCP {0}: {1}",
			new Object[] {msg.getCode(),msg.getMessages()});
	}

	/**
	 * Pulls the resource ID and full name out of the event and hands them to handleConnect.
	 */
	private class HandleConnect implements Handler
	{
		public void dispatch(SMRPPacket evt){
			ASCIIString conRes = SCPConnectEvent.getResourceID(evt);
			ASCIIString fullName = SCPConnectEvent.getFullName(evt);
			handleConnect(conRes,fullName);
		}
	}

	private class HandleDisconnect implements Handler
	{
		public void dispatch(SMRPPacket evt){
			ASCIIString conRes = SCPDisconnectEvent.getResourceID(evt);
			handleDisconnect(conRes);
		}
	}

	/** Invoked when a connect event is received.  @param conRes
	  * This is the fingerprint of the connecting resource, @param
	  * fullName the full name of the connecting resource
	  */
	protected void handleConnect(ASCIIString conRes, ASCIIString fullName)
	{
	}

	/** Invoked when a disconnect event is received.  @param conRes
	  * This is the fingerprint of the disconnecting resource.
	  */
	protected void handleDisconnect(ASCIIString conRes)
	{
	}
}
