/*
 * An OPEN packet; its constructor sets only the packet type.
 */
package landavio.stamr.common;

public class SMRPOpen extends SMRPPacket
{
	public SMRPOpen()
	{
		super(SMRPType.OPEN);
	}
}
