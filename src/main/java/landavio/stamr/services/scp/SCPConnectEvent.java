package landavio.stamr.services.scp;

import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.ISTAMR;
import landavio.util.ASCIIString;

/**
 *
 *	SCP CONNECT method implementation
 *
 */
public class SCPConnectEvent extends SCPPacket
{
	public static final ASCIIString SCP_CONNECT = new ASCIIString("CONNECT");
	
	public SCPConnectEvent()
	{
		super(SCP_CONNECT);
	}

	/**
	 * Specify the resource full name
	 */
	public void setFullName(ASCIIString name)
	{
		setHeader(FULL_NAME_H, name);
	}

	/**
	 * Return the principal connected
	 */
	public ASCIIString getResourceID()
	{
		// The resource id travels in the SCP-Value header, the same header getTarget reads.
		return getTarget();
	}

	/**
	 * Return the principal connected
	 */
	public static ASCIIString getResourceID(SMRPPacket pkt)
	{
		// Reads the same header from any SMRPPacket, without parsing it into an SCPPacket first.
		return pkt.getHeader(SCP_VALUE_H);
	}

	/**
	 * Return the full name of the resource connected
	 */
	public ASCIIString getFullName()
	{	return getHeader(FULL_NAME_H);
	}

	/**
	 * Return the full name of the resource connected
	 */
	public static ASCIIString getFullName(SMRPPacket pkt)
	{	return pkt.getHeader(FULL_NAME_H);
	}

	/**
	 * Process an incoming CONNECT
	 */
	public SCPReplyPacket executeRequest(ISTAMR s)
	{
		// Only acknowledges: always an OK reply, and nothing on s is called.
		return new SCPReplyPacket();
	}

	private final static ASCIIString FULL_NAME_H = new ASCIIString("SCP-FullName");

}
