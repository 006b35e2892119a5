package landavio.stamr.services.scp;

import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.ISTAMR;
import landavio.util.ASCIIString;

/**
 *
 *	SCP DISCONNECT method implementation
 *
 */
public class SCPDisconnectEvent extends SCPPacket
{
	public static final ASCIIString SCP_DISCONNECT = new ASCIIString("DISCONNECT");

	public SCPDisconnectEvent()
	{
		super(SCP_DISCONNECT);
	}

	/**
	 * Return the principal connected
	 */
	public ASCIIString getResourceID()
	{
		// The disconnected resource id is carried in the SCP-Value header.
		return getTarget();
	}

	/**
	 * Return the principal connected
	 */
	public static ASCIIString getResourceID(SMRPPacket pkt)
	{
		// Static form reads a raw SMRPPacket without parsing it into an SCPPacket.
		return pkt.getHeader(SCP_VALUE_H);
	}

	/**
	 * Process an incoming DISCONNECT
	 */
	public SCPReplyPacket executeRequest(ISTAMR s)
	{	return new SCPReplyPacket();
	}
}
