/*
 * A KEEP_ALIVE packet; its constructor adds nothing beyond the type.
 */
package landavio.stamr.common;

public class SMRPKeepAlive extends SMRPPacket
{
	public SMRPKeepAlive()
	{
		super(SMRPType.KEEP_ALIVE);
	}
}
