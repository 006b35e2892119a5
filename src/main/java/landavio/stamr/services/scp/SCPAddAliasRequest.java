package landavio.stamr.services.scp;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.services.ISTAMR;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;

/**
 *
 *	SCP ADD ALIAS method implementation
 *
 */
public class SCPAddAliasRequest extends SCPPacket
{
	static final ASCIIString SCP_ADD_ALIAS = new ASCIIString("ADD-ALIAS");

	/**
	 * Create the packet headers for an ADD-ALIAS message.
	 */
	public SCPAddAliasRequest()
	{	super(SCP_ADD_ALIAS);
	}

	/**
	 *	Set the alias to be added.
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
	 *	Process an ADD-ALIAS by adding the specified alias to the specified resource id.
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{
		// The alias is bound to the sender's own resource; the request names no other resource.
		ServerResource r = s.getResource(getSender());
		ASCIIString alias = getAlias();

		SCPReplyPacket reply = new SCPReplyPacket();
		// A missing SCP-Value header gives BAD_REQUEST. Otherwise the reply keeps the OK code its
		// constructor sets.
		if (alias == null)
		{
			reply.setResponseCode(SMRPCode.BAD_REQUEST);
		}
		else
		{
			boolean added = s.addAlias(alias, r);
			// A false result is reported as FORBIDDEN with an error message header.
			if (added == false)
			{
				reply.setResponseCode(SMRPCode.FORBIDDEN);
				String m = new StringBuffer().append("Alias ").append(alias)
					.append(" already in use by another resource").toString();
				reply.addHeader(SMRP.ERROR_MESSAGE_H, m);
			}
		}

		return reply;
	}
}
