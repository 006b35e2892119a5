/*
 * Part of the stand-in servers (not the product's own router): stands in for the router's SCP
 * service, which hands each SCP request to the repo's handlers (SCPPacket.executeRequest is
 * package-private, hence this class in their package).
 */
package landavio.stamr.services.scp;

import java.io.IOException;

import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.ISTAMR;

public class SCPDispatcher
{
    /**
     * Runs an SCP request that reached the router and returns the reply, addressed back to the
     * request's Sender; null for a packet that asks for no reply (a REPLY). A packet that is not a
     * valid SCP request throws BadPacket or UnsupportedVersionException.
     */
    public static SCPReplyPacket execute(SMRPPacket request, ISTAMR stamr)
        throws IOException
    {
        SCPPacket req = SCPPacket.parse(request);
        SCPReplyPacket reply = req.executeRequest(stamr);
        if (reply != null) {
            reply.copyHeadersFrom(req);
        }
        return reply;
    }
}
