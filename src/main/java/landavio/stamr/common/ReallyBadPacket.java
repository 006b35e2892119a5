package landavio.stamr.common;

/** ReallyBadPacket
  * Extends BadPacket and is specifically set up for handling
  * mis-behaving clients.
  */
public class ReallyBadPacket
extends BadPacket
{
	/** ReallyBadPacket constructor
	  * Requires a chained Exception, such as a derivative
	  * of IOException
	  */
	public ReallyBadPacket(Exception e)
	{
		// The cause is passed to BadPacket unchanged.
		super(e);
	}
}
