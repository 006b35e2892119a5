package landavio.im;

import landavio.im.common.IMPacket;
import landavio.im.common.Protocol;

/**
 * Represents a note.
 */
public class Note extends Turn
{
   private RequestManager m_rm;
   private IMPacket m_impkt;

   /**
    * Constructs a note from a packet.
    *
    * @param client
    * @param pkt
    */
   Note(SigIMClient client, IMPacket pkt)
   {
      super(client, pkt.getSender());
      m_rm = client.getRequestManager();
      m_impkt = pkt;
   }

   /**
    * Mark this note as acknowledged.
    */
   public void acknowledge()
   {
      // Fire-and-forget, addressed by the packet's call and turn IDs; any send failure is only
      // logged by OneWay.send.
      OneWay req = m_rm.newOneWay(m_server, Protocol.ACK_METHOD);
      req.setCallId(m_impkt.getCallId());
      req.setTurnId(m_impkt.getTurnId());
      req.send();
   }
}
