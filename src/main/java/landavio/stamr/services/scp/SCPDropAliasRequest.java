package landavio.stamr.services.scp;

import landavio.stamr.common.SMRPCode;
import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;

/**
 *
 *	SCP DROP ALIAS method implementation
 *
 */
public class SCPDropAliasRequest extends SCPPacket
{
	static final ASCIIString SCP_DROP_ALIAS = new ASCIIString("DROP-ALIAS");

	/**
	 * Create the packet headers for a DROP-ALIAS message.
	 */
	public SCPDropAliasRequest()
	{	super(SCP_DROP_ALIAS);
	}

	/**
	 *	Set the alias to be removed.
	 */
	public void setAlias(ASCIIString alias)
	{	setTarget(alias);
	}

	/**
	 *	Return the alias to be added or removed.
	 */
	public ASCIIString getAlias()
	{
		return getTarget();
	}

	/**
	 *	Process a DROP-ALIAS by dropping the specified alias from the specified resource id.
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		// The alias is dropped from the sender's own resource.
		ServerResource r = s.getResource(getSender());
		ASCIIString alias = getAlias();

		SCPReplyPacket reply = new SCPReplyPacket();
		if (alias != null)
		{
			 // The result is not inspected, so the reply stays OK whether or not anything was
			 // removed.
			 s.removeAlias(alias, r);
		}
		else
		{	reply.setResponseCode(SMRPCode.BAD_REQUEST);
		}

		return reply;
	}
}
