/*
 * Base of all SCP messages, which travel as SMRP SEND packets. The constructors stamp the service,
 * version and method headers; parse checks those headers on a generic SMRPPacket, builds the
 * subclass matching the method, and moves the incoming headers and body into it. Each subclass's
 * executeRequest then turns the request into an SCPReplyPacket.
 */
package landavio.stamr.services.scp;

import landavio.stamr.common.BadPacket;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPType;
import landavio.stamr.common.UnsupportedVersionException;
import landavio.stamr.services.ISTAMR;
import landavio.util.ASCIIString;

/**
 *
 *	SCP Packet base class
 *
 */
public abstract class SCPPacket extends SMRPPacket
{
	/**
	 * Matched exactly with equals in parse, unlike method names, which are compared ignoring case.
	 */
	protected static final ASCIIString SCP_VERSION = new ASCIIString("1.1");

	static final ASCIIString s_type = new ASCIIString("scp");

	public static final ASCIIString SCP_VERSION_H = new ASCIIString("SCP-Version");
	public static final ASCIIString SCP_VALUE_H = new ASCIIString("SCP-Value");

	/**
	 * Parse a string into an SCP packet
	 */
	public static SCPPacket parse(SMRPPacket inPkt) throws BadPacket, UnsupportedVersionException
	{
		// The version is checked before the method, so a packet lacking both reports the missing
		// version; a mismatched version throws UnsupportedVersionException rather than BadPacket.
		ASCIIString vsn = inPkt.getHeader(SCP_VERSION_H);
		if (vsn == null)
		{	throw new BadPacket("missing SCP VERSION header in SCP packet");
		}
		else if (vsn.equals(SCP_VERSION) == false)
		{	throw new UnsupportedVersionException(new StringBuffer().append("expecting version ").append(SCP_VERSION).toString());
		}

		ASCIIString mthd = inPkt.getHeader(SMRP.METHOD_H);
		if (mthd == null)
		{	throw new BadPacket("missing Method header in SCP packet");
		}

		SCPPacket p = null;
		// "get" also selects SCPGetRequest; REPLY is accepted too, although its executeRequest
		// returns null.
		if (mthd.equalsIgnoreCase(SCPReplyPacket.SCP_REPLY))
		{	p = new SCPReplyPacket();
		}
		else if (mthd.equalsIgnoreCase(SCPGetRequest.SCP_GET))
		{	p = new SCPGetRequest();
		}
		else if (mthd.equalsIgnoreCase(SCPConnectEvent.SCP_CONNECT))
		{	p = new SCPConnectEvent();
		}
		else if (mthd.equalsIgnoreCase(SCPDisconnectEvent.SCP_DISCONNECT))
		{	p = new SCPDisconnectEvent();
		}
		else if (mthd.equalsIgnoreCase(SCPSubscribeRequest.SCP_SUBSCRIBE))
		{	p = new SCPSubscribeRequest();
		}
		else if (mthd.equalsIgnoreCase(SCPUnsubscribeRequest.SCP_UNSUBSCRIBE))
		{	p = new SCPUnsubscribeRequest();
		}
		else if (mthd.equalsIgnoreCase(SCPAddAliasRequest.SCP_ADD_ALIAS))
		{	p = new SCPAddAliasRequest();
		}
		else if (mthd.equalsIgnoreCase(SCPDropAliasRequest.SCP_DROP_ALIAS))
		{	p = new SCPDropAliasRequest();
		}
		else if (mthd.equalsIgnoreCase(SCPSetRequest.SCP_SET))
		{	p = new SCPSetRequest();
		}
		else
		{
			throw new BadPacket(new StringBuffer().append("unrecognized SCP method: ").append(mthd).toString());
		}

		// Transfers the wire headers and body into the new object, so getters such as getTarget
		// read the received values.
		inPkt.assignHeaders(p);
		p.initBody(inPkt.getBody());
		return p;
	}

	/**
	 * Return the SCP method of this packet
	 */
	public ASCIIString getMethod()
	{	return getHeader(SMRP.METHOD_H);
	}

	/**
	 * Return the SCP Target of this packet
	 */
	public ASCIIString getTarget()
	{	return getHeader(SCP_VALUE_H);
	}

	/**
	 * Set the SCP Target of this packet
	 */
	public void setTarget(ASCIIString target)
	{	setHeader(SCP_VALUE_H, target);
	}

	/**
	 * Process the headers and body of an incoming request
	 */
	abstract SCPReplyPacket executeRequest(ISTAMR s);

	/**
	 * Create the SCP headers on this packet.
	 * @see SMRPPacket
	 */
	protected SCPPacket()
	{	super(SMRPType.SEND);
		// Every SCP packet carries service "scp" and the version header.
		setHeader(SMRP.SERVICE_H, s_type);
		setHeader(SCP_VERSION_H, SCP_VERSION);
	}

	protected SCPPacket(ASCIIString method)
	{
		// Chains to the no-argument constructor so method-specific packets also get the service
		// and version headers.
		this();
		setHeader(SMRP.METHOD_H, method);
	}
}
