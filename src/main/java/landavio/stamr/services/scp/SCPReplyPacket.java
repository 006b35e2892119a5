package landavio.stamr.services.scp;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.ISTAMR;
import landavio.util.ASCIIString;

/**
 *
 *	SCP REPLY method implementation
 *
 */
public class SCPReplyPacket extends SCPPacket
{
	static final ASCIIString SCP_REPLY = new ASCIIString("REPLY");

	/**
	 *	Create a new SCP packet, and set the reponse code to SMRPCode OK
	 *	@see SMRPCode
	 */
	SCPReplyPacket()
	{	super(SCP_REPLY);
		// Replies default to OK; handlers overwrite the code only on error.
		setResponseCode(SMRPCode.OK);
	}

	/**
	 * Set the response code of this reply message to report a certain error
	 * condition.
	 *
	 * @param code The SMRP return code
	 * @see SMRPCode 
	 */
	public void setResponseCode(SMRPCode code)
	{	setHeader(SMRP.STATUS_H, ASCIIString.valueOf(code.getCodeValue()));
	}

	/**
	 * Inquire what response code was set on this reply packet
	 */
	public SMRPCode getResponseCode()
	{	return SMRPCode.toCode(getHeader(SMRP.STATUS_H));
	}

	/**
	 * Not executable by definition.
	 */
	SCPReplyPacket executeRequest(ISTAMR s)
	{	return null;
	}

	/**
	 * For a REPLY message these all differ from the those which appear on
	 * a SEND packet.
	 */
	public void copyHeadersFrom(SMRPPacket req)
	{
		// The sequence number is kept so the reply matches its request. To and From are swapped:
		// the reply goes to the request's sender and comes from the request's recipient.
		setHeader(SMRP.SEQ_H, req.getHeader(SMRP.SEQ_H));
		setHeader(SMRP.TO_H, req.getHeader(SMRP.SENDER_H));
		setHeader(SMRP.FROM_H, req.getHeader(SMRP.TO_H));
	}
}
