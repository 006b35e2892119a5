/*
 * Handles responses and transport errors for requests this client sent to the IM server. Each
 * packet is matched to its pending Request through RequestManager by the SEQ header, and unmatched
 * packets are logged at FINER and dropped. A NOT_FOUND transport error is reported to the request
 * as Protocol.SERVICE_UNAVAILABLE, while any other error passes its status header through
 * unchanged.
 */
package landavio.im;

import java.util.logging.Level;

import landavio.im.common.Protocol;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.util.ASCIIString;

class IMServerResponseHandler extends ServiceHandler
{
    private SigIMClient m_client;
    private ContainerManager m_cm;
    private RequestManager m_rm;


    IMServerResponseHandler (SigIMClient client)
    {
        m_client = client;
        m_cm = client.getContainerManager();
        m_rm = client.getRequestManager();
    }


    public ASCIIString getName ()
    {
        return Protocol.IM_SERVER;
    }


    public void handleResponse (SMRPPacket pkt)
    {
        // The SEQ header links a response back to the request that produced it.
        ASCIIString seq = pkt.getHeader(Protocol.SEQ_H);
        Request req = m_rm.findRequest(seq);
        if (req != null) {
            req.deliverResponse(pkt);
        }
        else {
            m_client.getLogger().log(Level.FINER, "no request for seq {0}", seq);
        }
    }


    public void handleUnknownMethod (SMRPPacket pkt)
    {
        // Only responses are routed here; an inbound method on IM/SERVER is logged as a warning.
        m_client.getLogger().log(Level.WARNING, "unknown method for IM/SERVER {0}",
            pkt.getHeader(Protocol.METHOD_H).toString());
    }


    public void handleTransportError (SMRPError pkt)
    {
        SMRPCode code = SMRPCode.toCode(pkt.getHeader(Protocol.STATUS_H));
        ASCIIString seq = pkt.getHeader(Protocol.SEQ_H);
        Request req = m_rm.findRequest(seq);
        if (req == null) {
            // With no pending request, the full header block is logged, because no status can be
            // delivered.
            m_client.getLogger().log(Level.FINER, "transport error {0}", pkt.writeHeaders());
        }
        else if (code == SMRPCode.NOT_FOUND) {
            // The transport's NOT_FOUND is replaced by the IM-level service-unavailable status;
            // every other code reaches the request as received.
            req.deliverError(pkt, ASCIIString.valueOf(Protocol.SERVICE_UNAVAILABLE));
        }
        else {
            req.deliverError(pkt, pkt.getHeader(Protocol.STATUS_H));
        }
    }
}
