package landavio.stamr.services.scp;

import landavio.fast.NameAssertion;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;

/**
 *
 *	SCP SET method implementation
 *
 */
public class SCPSetRequest extends SCPPacket
{
	public static final ASCIIString s_ALLOW_SERVICE = new ASCIIString("ALLOW-SERVICE-THRU");
	public static final ASCIIString s_DISALLOW_SERVICE = new ASCIIString("DISALLOW-SERVICE-THRU");
	
	static final ASCIIString SCP_SET = new ASCIIString("SET");

	/**
	 *	Create an SCPSetRequest
	 */
	public SCPSetRequest()
	{	super(SCP_SET);
	}

	/**
	 * Sets the new state for the SCP parameter specified by "parm".
	 * @param parm Name of parameter to set
	 * @param val Value for the parameter
	 */
	public void set(ASCIIString parm, ASCIIString val)
	{	setTarget(parm);
		// The parameter name goes in SCP-Value and its value in the body.
		setBody(val);
	}

	/**
	 * Process an incoming SET request
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		ASCIIString target = getTarget();
		// The body names the service to allow or disallow.
		ASCIIString val = getASCIIBody();

		SCPReplyPacket reply = new SCPReplyPacket();
		if (target.equalsIgnoreCase(s_ALLOW_SERVICE) == true)
		{
			ServerResource res = s.getResource(getSender());
			// If the sender has no resource, nothing changes, yet the reply is still OK.
			if (res != null)
			{
				NameAssertion na = res.getAssertion();
				// The permission is recorded against the sender's name assertion.
				s.setAllowedService(val, na);
			}
		}
		else if (target.equalsIgnoreCase(s_DISALLOW_SERVICE) == true)
		{
			ServerResource res = s.getResource(getSender());
			if (res != null)
			{
				NameAssertion na = res.getAssertion();
				s.setDisallowedService(val, na);
			}
		}
		else
		{
			// Unknown targets get NOT_IMPLEMENTED, with the target named in the error header.
			reply.setResponseCode(SMRPCode.NOT_IMPLEMENTED);
			Object[] args = { "The SET target \"", target, "\" is not implemented" };
			reply.addHeader(SMRP.ERROR_MESSAGE_H, ASCIIString.merge(args, " "));
		}

		return reply;
	}
}
