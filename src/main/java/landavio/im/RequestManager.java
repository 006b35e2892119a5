package landavio.im;

import java.util.HashMap;

import landavio.im.common.Protocol;
import landavio.util.ASCIIString;

/**
 * Manages sequence numbers and participates in message routing.
 *
 * The request manager's job is to issue and track sequence numbers.
 * Every request and one-way packet, and every response it receives,
 * must be correlated at the client's edge with a sequence number.
 *
 * The request manager dispatches requests.  It does not dispatch
 * responses.
 *
 */
class RequestManager
{
   private SigIMClient m_client;
   /**
    * Starts at 1 and is shared by requests and one-ways, so their sequences never collide. It is
    * an int and wraps after 2147483647.
    */
   private int m_seq;
   private HashMap m_table;

   /**
    * Constructor.
    *
    * @param client a SigIMClient
    */
   RequestManager(SigIMClient client)
   {
      m_client = client;
      m_seq = 1;
      m_table = new HashMap();
   }

   private ASCIIString getNextSequence()
   {
      return ASCIIString.valueOf(m_seq++);
   }

   /**
    * Constructs a new Request.  The caller should set the call ID
    * if it is required.  The Request is transmitted using one of the
    * send() variants
    *
    * @param srsrc the SRSRC of the server
    * @param method the method
    * @return a Request
    */
   synchronized Request newRequest(ASCIIString srsrc, ASCIIString method)
   {
      ASCIIString seq = getNextSequence();
      Request req = new Request(m_client, this, seq, method);
      req.setHeader(Protocol.TO_H, srsrc);

      // Only requests are tabled, so incoming responses can be routed by sequence.
      m_table.put(seq, req);
      return req;
   }

   /**
    * Constructs a new OneWay.  The caller should set the call ID
    * if it is required.
    *
    * @param srsrc the SRSRC of the server
    * @param method the method
    * @return a OneWay
    */
   synchronized OneWay newOneWay(ASCIIString srsrc, ASCIIString method)
   {
      ASCIIString seq = getNextSequence();
      OneWay req = new OneWay(m_client, seq, method);
      req.setHeader(Protocol.TO_H, srsrc);

      return req;
   }

   synchronized Request findRequest(ASCIIString seq)
   {
      return (Request) m_table.get(seq);
   }

   synchronized void dropRequest(ASCIIString seq)
   {
      // Removing an unknown sequence does nothing.
      m_table.remove(seq);
   }
}
