/*
 * Handles inbound IM/CLIENT requests by routing each protocol method to an inner handler
 * registered in the constructor. Most handlers wrap the packet in an IMPacket and look up its
 * MessageContainer by call id through ContainerManager. Handlers whose content is needed decrypt
 * the body, then hand the event to the container; unknown calls and decrypt failures are logged
 * and dropped. OPEN creates or reuses a container and binds it to the call, NOTE passes a sticky
 * note to the client's service handler, and TURN acknowledges with a one-way ACK before
 * delivering. Responses arriving on this service are only logged.
 */
package landavio.im;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import landavio.im.common.IMPacket;
import landavio.im.common.NotDecryptedException;
import landavio.im.common.Protocol;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.util.ASCIIString;

class IMClientHandler extends ServiceHandler
{
    private SigIMClient m_client;
    private ContainerManager m_cm;
    private RequestManager m_rm;


    IMClientHandler (SigIMClient client)
    {
        m_client = client;
        // Both managers are read from the client here, so the client must have built them before
        // constructing this handler.
        m_cm = client.getContainerManager();
        m_rm = client.getRequestManager();

        addMethod(Protocol.NOTE_METHOD, new NoteHandler());
        addMethod(Protocol.OPEN_METHOD, new OpenHandler());
        addMethod(Protocol.ADD_METHOD, new AddHandler());
        addMethod(Protocol.DROP_METHOD, new DropHandler());
        addMethod(Protocol.TURN_METHOD, new TurnHandler());
        addMethod(Protocol.PICKUP_METHOD, new PickupHandler());
        addMethod(Protocol.EVENT_METHOD, new EventHandler());
        addMethod(Protocol.SESSION_METHOD, new SessionHandler());
    }


    public ASCIIString getName ()
    {
        return Protocol.IM_CLIENT;
    }


    public void handleResponse (SMRPPacket pkt)
    {
        // This service only expects requests; a response is logged as a warning and discarded.
        m_client.getLogger().log(Level.WARNING, "unexpected IM/CLIENT response");
    }


    public void handleUnknownMethod (SMRPPacket pkt)
    {
        m_client.getLogger().log(Level.WARNING, "unknown method {0}",
            pkt.getHeader(Protocol.METHOD_H).toString());
    }


    public void handleTransportError (SMRPError pkt)
    {
        m_client.getLogger().log(Level.FINER, "transport error IM/CLIENT {0}",
            pkt.getHeader(Protocol.STATUS_H));
    }


    class NoteHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            try {
                // A note is not tied to a call, so it is decrypted without any container lookup.
                impkt.decrypt(m_client.getKeyResolver());
            }
            catch (NotDecryptedException e) {
                m_client.getLogger().log(Level.WARNING, "inbound turn", e);
                return;
            }

            Note n = new Note(m_client, impkt);
            n.extractContent(impkt);
            m_client.getServiceHandler().newStickyNote(n);
        }
    }


    class OpenHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            try {
                impkt.decrypt(m_client.getKeyResolver());
            }
            catch (NotDecryptedException e) {
                m_client.getLogger().log(Level.WARNING, "inbound open", e);
                return;
            }

            // The body holds the participant pids; collecting them in a set removes duplicates.
            Set pids = new HashSet(impkt.parseBodyList());

            // lock and get container
            synchronized (m_cm) {
                // Holding the manager lock across lookup, creation and binding stops two opens for
                // the same roster from both claiming one unbound container; the manager's own
                // synchronized methods re-enter this lock.
                MessageContainer mc;
                // Rosters of more than two always get a fresh container; e.g. three pids skip the
                // lookup, while one or two pids may reuse an unbound container.
                if (pids.size() > 2) {
                    mc = null;
                }
                else {
                    mc = m_cm.findContainerByRoster(pids);
                }
                // findContainerByRoster falls back to a bound container when no unbound one
                // exists, and that case still needs a new one.
                if ((mc == null) || mc.isBound()) {
                    mc = m_cm.newContainer(pids);
                }

                mc.bindCall(impkt.getSender(), impkt.getCallId(), impkt.getTimestamp());
            }
        }
    }


    class AddHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            // The lookup runs before decryption, so packets for unknown calls are dropped without
            // decrypting.
            MessageContainer mc = findCall(impkt);
            if (mc == null) return;

            try {
                impkt.decrypt(m_client.getKeyResolver());
            }
            catch (NotDecryptedException e) {
                m_client.getLogger().log(Level.WARNING, "inbound add", e);
                return;
            }

            mc.deliverInvite(impkt.parseBodyList(), impkt.getTimestamp());
        }
    }


    class DropHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            MessageContainer mc = findCall(impkt);
            if (mc == null) return;

            // A hangup is delivered without decryption, using the packet's from, timestamp and
            // reason.
            mc.deliverHangup(impkt.getFrom(), impkt.getTimestamp(), impkt.getReason());
        }
    }


    class TurnHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            MessageContainer mc = findCall(impkt);
            if (mc == null) return;

            try {
                impkt.decrypt(m_client.getKeyResolver());
            }
            catch (NotDecryptedException e) {
                m_client.getLogger().log(Level.WARNING, "inbound turn", e);
                return;
            }

            // send response
            OneWay req = m_rm.newOneWay(impkt.getSender(), Protocol.ACK_METHOD);
            // The ACK returns the inbound call and turn ids to the sender, and it goes out before
            // the turn reaches the container.
            req.setCallId(impkt.getCallId());
            req.setTurnId(impkt.getTurnId());
            req.send();

            // The Turn is built only after successful decryption, from the decrypted packet.
            Turn t = new Turn(m_client, impkt.getSender());
            t.extractContent(impkt);
            mc.deliverTurn(t);
        }
    }


    class PickupHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            MessageContainer mc = findCall(impkt);
            if (mc == null) return;

            // Nothing from the pickup packet is read beyond its call id.
            mc.deliverPickup();
        }
    }


    class EventHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            IMPacket impkt = new IMPacket(pkt);
            MessageContainer mc = findCall(impkt);
            if (mc == null) return;

            // Like a drop, activity is delivered without decryption.
            mc.deliverActivity(impkt.getFrom(), impkt.getTimestamp(), impkt.getReason());
        }
    }


    class SessionHandler implements Handler
    {
        public void dispatch (SMRPPacket pkt)
        {
            // Session requests are only logged at FINE with their reason header; no container is
            // touched.
            m_client.getLogger().log(Level.FINE, "inbound SESSION/{0} request",
                pkt.getHeader(Protocol.IM_REASON_H));
        }
    }

    /**
     * Shared by call-scoped handlers; null means the call id is not in the bound table, which is
     * logged at FINE.
     */
    private MessageContainer findCall (IMPacket impkt)
    {
        ASCIIString callid = impkt.getCallId();
        MessageContainer mc = m_cm.findContainerByCallId(callid);
        if (mc == null) {
            m_client.getLogger().log(Level.FINE, "unknown call {0}", callid);
        }
        return mc;
    }
}
