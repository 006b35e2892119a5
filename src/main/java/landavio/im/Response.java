package landavio.im;

import landavio.im.common.IMPacket;
import landavio.stamr.common.SMRPPacket;

/**
 * Represents a response to a Request.
 */
class Response extends IMPacket
{
   private Request m_req;

   /**
    * Constructor.
    *
    * @param pkt the SMRP packet, which was received from the IM Server
    */
   Response(SMRPPacket pkt)
   {
      super(pkt);
   }

   /**
    * Set by Request before dispatch, linking back to the originating request.
    */
   void setRequest(Request req)
   {
      m_req = req;
   }

   Request getRequest()
   {
      return m_req;
   }
}
