/*
 * An AUTHENTICATE packet that carries its step number in a Step header. getStep reads it back and
 * gives -1 when the header is absent.
 */
package landavio.stamr.common;

import landavio.util.ASCIIString;

public class SMRPAuthenticate extends SMRPPacket
{
	public SMRPAuthenticate(int step)
	{
		super(SMRPType.AUTHENTICATE);
		setHeader(STEP_H, ASCIIString.valueOf(step));
	}

	SMRPAuthenticate()
	{
		super(SMRPType.AUTHENTICATE);
	}

	public int getStep()
	{
		ASCIIString hv=getHeader(STEP_H);
		if(hv != null)
		{
			return hv.toInteger();
		}
		else return -1;
	}

	private final static ASCIIString STEP_H=new ASCIIString("Step");

}
