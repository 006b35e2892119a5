/*
 * A CLOSE packet that names its sender in From and its kind in Type. The three predicates compare
 * Type, ignoring case, against the ReAuth, Shutdown and ReAuthWarn constants.
 */
package landavio.stamr.common;

import landavio.util.ASCIIString;

public class SMRPClose extends SMRPPacket
{
	public SMRPClose(ASCIIString fromId, ASCIIString type)
	{
		super(SMRPType.CLOSE);
		setHeader(SMRP.FROM_H, fromId);
		setHeader(TYPE_H, type);
	}

	/**
	 * This relies on a Type header being set, which the package-private no-arg constructor does
	 * not do.
	 */
	public boolean isForcedShutdown()
	{
		return (getHeader(TYPE_H).equalsIgnoreCase(SHUTDOWN));
	}

	public boolean isReAuthentication()
	{
		return (getHeader(TYPE_H).equalsIgnoreCase(RE_AUTH));
	}

	public boolean isReAuthWarning()
	{
		return (getHeader(TYPE_H).equalsIgnoreCase(RE_AUTH_WARN));
	}

	SMRPClose()
	{
		super(SMRPType.CLOSE);
	}

	private final static ASCIIString TYPE_H=new ASCIIString("Type");

	public final static ASCIIString RE_AUTH=new ASCIIString("ReAuth");
	public final static ASCIIString SHUTDOWN=new ASCIIString("Shutdown");
	public final static ASCIIString RE_AUTH_WARN=
			  new ASCIIString("ReAuthWarn");
}
