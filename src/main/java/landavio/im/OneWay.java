package landavio.im;

import java.util.logging.Level;

import landavio.im.common.IMPacket;
import landavio.im.common.Protocol;
import landavio.util.ASCIIString;

/**
 * Represents a one way message to send through SMRP.
 */
class OneWay extends IMPacket
{
   private SigIMClient m_client;

   /**
    * Constructor.
    *
    * @param client
    * @param seq
    * @param method
    */
   OneWay(SigIMClient client, ASCIIString seq, ASCIIString method)
   {
      // No table entry exists for a one-way, so no response is ever correlated to it.
      super(Protocol.IM_SERVER, method);
      m_client = client;
      setHeader(Protocol.SEQ_H, seq);
   }

   /**
    * Sends the one way.
    *
    * This is not guaranteed to be reliable.  It may silently fail.
    */
   void send()
   {
      // Exceptions are logged at FINE and swallowed, so the caller never learns of a failure.
      try {
         send(m_client.getSTAMR());
      }
      catch (Exception e) {
         m_client.getLogger().log(
            Level.FINE, "exception in one way send", e
         );
      }
   }
}
