/*
 * Handles UNSUBSCRIBE by removing the sender's server resource from the event named in SCP-Value,
 * replying with a default OK packet.
 */
package landavio.stamr.services.scp;

import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;

/**
 *
 *	SCP Unsubscribe method implementation
 *
 */
public class SCPUnsubscribeRequest extends SCPPacket
{
	static final ASCIIString SCP_UNSUBSCRIBE = new ASCIIString("UNSUBSCRIBE");

	/**
	 *	Create an SCPUnsubscribeRequest
	 */
	public SCPUnsubscribeRequest()
	{	super(SCP_UNSUBSCRIBE);
	}

	/**
	 * unsubscribe
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		// Neither the lookup result nor the target is checked here; both go straight to
		// unregisterForEvent.
		ServerResource sr = s.getResource(getSender());
		s.unregisterForEvent(getTarget(), sr);
		return new SCPReplyPacket();
	}
}
