/*
 * Handles an SCP GET by comparing the SCP-Value target, ignoring case, with four known names and
 * replying with the matching server value as the body. Any other target gets NOT_IMPLEMENTED plus
 * an error-message header.
 */
package landavio.stamr.services.scp;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.services.ISTAMR;
import landavio.util.ASCIIString;

/**
 *
 *	SCP GET method implementation
 *
 */
public class SCPGetRequest extends SCPPacket
{
	/**
	 * Compared ignoring case in executeRequest, so "ttl" selects the same branch as "TTL".
	 */
	public static final ASCIIString s_TTL = new ASCIIString("TTL");
	public static final ASCIIString s_MRN = new ASCIIString("MyResourceName");
	public static final ASCIIString s_BANNER = new ASCIIString("STAMRBanner");
	public static final ASCIIString s_CONNECTED = new ASCIIString("ConnectedPrincipals");

	static final ASCIIString SCP_GET = new ASCIIString("GET");

	public SCPGetRequest()
	{	super(SCP_GET);
	}

	/**
	 * Process an incoming GET request
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		ASCIIString target = getTarget();
		SCPReplyPacket r = null;

		// Requires an SCP-Value header; a missing one gets BAD_REQUEST.
		if (target == null)
		{
			r = new SCPReplyPacket();
			r.setResponseCode(SMRPCode.BAD_REQUEST);
		}
		else if (target.equalsIgnoreCase(s_TTL) == true)
		{
			int ttl = s.getTTL();
			ASCIIString ttlRep = ASCIIString.valueOf(ttl);

			r = new SCPReplyPacket();
			r.setBody(ttlRep);
		}
		else if (target.equalsIgnoreCase(s_CONNECTED) == true)
		{
			ASCIIString list = s.getConnectedResources();
			r = new SCPReplyPacket();
			r.setBody(list);
		}
		else if (target.equalsIgnoreCase(s_MRN) == true)
		{
			r = new SCPReplyPacket();
			// Echoes the packet's own sender header instead of asking the server.
			r.setBody(getSender());
		}
		else if (target.equalsIgnoreCase(s_BANNER) == true)
		{
			ASCIIString banner = new ASCIIString(s.getBanner());
			r = new SCPReplyPacket();
			r.setBody(banner);
		}
		else
		{
			// Replies start as OK from the SCPReplyPacket constructor; this branch overrides the
			// status.
			r = new SCPReplyPacket();
			r.setResponseCode(SMRPCode.NOT_IMPLEMENTED);
			Object[] args = { "The GET target \"", target, "\" is not implemented" };
			r.addHeader(SMRP.ERROR_MESSAGE_H, ASCIIString.merge(args, " "));
		}

		return r;
	}
}
