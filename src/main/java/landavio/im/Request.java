/*
 * Wraps one IM request packet tagged with its sequence header and carries it through send and
 * reply. RequestManager registers it under that sequence when created, and a reply, error, cancel,
 * failed send, interrupt or timeout each drops that entry again. The synchronous sends install a
 * SynchResponseHandler that stores the reply in m_rsp and notifies whichever object the caller
 * waits on.
 */
package landavio.im;

import landavio.im.common.IMPacket;
import landavio.im.common.Protocol;
import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * Represents a request that is sent through SMRP.
 */
class Request extends IMPacket
{
   private SigIMClient m_client;
   private RequestManager m_rm;
   private ASCIIString m_seq;
   private ResponseHandler m_rh;
   private Response m_rsp;

   /**
    * Constructor.
    *
    * @param client
    * @param rm
    * @param seq
    * @param method
    */
   Request(
      SigIMClient client, RequestManager rm, ASCIIString seq,
      ASCIIString method
   )
   {
      super(Protocol.IM_SERVER, method);
      m_client = client;
      m_rm = rm;
      m_seq = seq;

      setHeader(Protocol.SEQ_H, m_seq);
   }

   void sendAsynch(ResponseHandler rh)
      throws CommunicationException
   {
      m_rh = rh;
      try {
         send(m_client.getSTAMR());
      }
      catch (Exception e) {
         // The entry is removed before wrapping the failure, so a late reply with this sequence
         // finds no request.
         m_rm.dropRequest(m_seq);
         throw new CommunicationException("send exception", e);
      }
   }

   void cancelAsynch()
   {
      // Needs m_rh, so only valid after sendAsynch.
      m_rm.dropRequest(m_seq);
      m_rh.cancelled();
   }

   void deliverResponse(SMRPPacket pkt)
   {
      Response rsp = new Response(pkt);
      rsp.setRequest(this);
      m_rm.dropRequest(m_seq);
      m_rh.dispatch(rsp);
   }

   void deliverError(SMRPPacket pkt, ASCIIString status)
   {
      Response rsp = new Response(pkt);
      rsp.setRequest(this);
      // The received packet is reused with its status header overwritten, then reaches the handler
      // like a normal reply.
      rsp.setHeader(Protocol.STATUS_H, status);

      m_rm.dropRequest(m_seq);
      m_rh.dispatch(rsp);
   }

   /**
    * Sends this Request and waits on a reply
    *
    * @return the corresponding reply packet; timeout otherwise
    * @exception CommunicationException
    *
    */
   Response sendSynch(long timeout)
      throws CommunicationException,TimedOutException
   {
      // Waits on this request's own monitor; the handler sets m_rsp under the same lock, and the
      // null check catches a reply that arrived before the wait began.
      sendAsynch(new SynchResponseHandler(this, this));

      try {
         synchronized(this) {
            if (m_rsp == null) {
               wait(timeout);
            }
         }
      }
      catch (InterruptedException e) {
         m_rm.dropRequest(m_seq);
         throw new CommunicationException("interrupted");
      }

      // Null here means the wait ran out or the handler was cancelled.
      if (m_rsp != null) {
         return m_rsp;
      }
      else {
         m_rm.dropRequest(m_seq);
         throw new TimedOutException();
      }
   }

   /**
    * Sends this Request and waits on a reply
    *
    * @param cobj
    * @return the corresponding reply packet; timeout otherwise
    * @exception InterruptedException
    * @exception CommunicationException
    */
   Response sendSynch(CancelObject cobj, long timeout)
      throws CommunicationException, InterruptedException,
      TimedOutException
   {
      // Waits on the caller's cancel object instead, so a cancel seen before or after the wait
      // throws InterruptedException once the entry is dropped.
      sendAsynch(new SynchResponseHandler(this, cobj));

      try {
         synchronized(cobj) {
            if (cobj.isCancelled()) {
               throw new InterruptedException();
            }
            if (m_rsp == null) {
               cobj.wait(timeout);
            }
            if (cobj.isCancelled()) {
               throw new InterruptedException();
            }
         }
      }
      catch (InterruptedException e) {
         m_rm.dropRequest(m_seq);
         throw e;
      }

      if (m_rsp != null) {
         return m_rsp;
      }
      else {
         m_rm.dropRequest(m_seq);
         throw new TimedOutException();
      }
   }

   private static class SynchResponseHandler implements ResponseHandler
   {
      private Request m_req;
      private Object m_cobj;

      SynchResponseHandler(Request req, Object cobj)
      {
         m_req = req;
         m_cobj = cobj;
      }

      public void dispatch(Response rsp)
      {
         synchronized(m_cobj) {
            m_req.m_rsp = rsp;
            m_cobj.notify();
         }
      }

      /**
       * Clearing m_rsp makes the woken waiter treat it as a timeout.
       */
      public void cancelled()
      {
         synchronized(m_cobj) {
            m_req.m_rsp = null;
            m_cobj.notify();
         }
      }
   }
}
