/*
 * Handles SUBSCRIBE by registering the sender's server resource for the event named in SCP-Value,
 * replying with a default OK packet.
 */
package landavio.stamr.services.scp;

import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;

/**
 *
 *	SCP SUBSCRIBE method implementation
 *
 */
public class SCPSubscribeRequest extends SCPPacket
{
	static final ASCIIString SCP_SUBSCRIBE = new ASCIIString("SUBSCRIBE");

	/**
	 *	Create an SCPSubscribeRequest
	 */
	public SCPSubscribeRequest()
	{	super(SCP_SUBSCRIBE);
	}

	/**
	 * subscribe
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		// Neither the lookup result nor the target is checked here; both go straight to
		// registerForEvent.
		ServerResource sr = s.getResource(getSender());
		s.registerForEvent(getTarget(), sr);
		return new SCPReplyPacket();
	}
}
