package landavio.stamr.client;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPClose;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPType;
import landavio.util.ASCIIString;

//-----------------------------------------------------
/**
 *  Thread that listens to the client stream.
 **/ //-----------------------------------------------------
class ClientListener
  implements Runnable
{
  //---------------------------------------------------
  /** Constructor.  Builds a new listener pointing to the
   *  connection that this forwards to.
   *
   *  @param  res     the resource for the listener.
   *  @param  L       the logger for reporting
   *  @param  nh      the handler notified about closes and failures
   **/
  //---------------------------------------------------
  ClientListener(ClientResource res, Logger L, NoticeHandler nh)
  {
	m_noticeTo = nh;
    m_resource = res;
    // the logger
    m_log = L;
    // Initialize whether the thread is done or not(not done yet).
    m_done = false;
	// The message handler
	m_messageHandler = null;
	m_senderThreads = new HashMap();
  } // end constructor

  void setNoticeHandler(NoticeHandler nh)
  { m_noticeTo = nh; }

  /**
   * Reads packets until a CLOSE, a security failure or an I/O failure ends the loop. Packets other
   * than CLOSE are passed to a per-sender handler thread, so this loop never waits on message
   * handling.
   */
  public
  void
  run()
  {
    m_log.log(landavio.stamr.common.Logger.DEBUG, "starting client listener");
    m_done = false;
    boolean reAuth = false;

    while (!m_done)
    {
      try
      {
        m_log.log(landavio.stamr.common.Logger.DEBUG, "about to read from input");
        // read a packet from our connection to stamr
        SMRPPacket pkt = m_resource.getInputStream().read();
		// A null read carries no packet; the loop just reads again.
		if (pkt != null)
		{
		  m_log.log(landavio.stamr.common.Logger.DEBUG,
					"received packet=\n" + pkt.toString());
		  if (pkt.getType() == SMRPType.CLOSE)
		  {
			m_log.log(landavio.stamr.common.Logger.INFO, "Received CLOSE command from STAMR");
            // Set before the subtype checks; only a re-authentication warning clears it again,
            // which keeps the connection open.
            m_done = true;
            if (((SMRPClose)pkt).isReAuthentication())
            {
              m_log.log(landavio.stamr.common.Logger.DEBUG, "Re-Authentication indication");
              // On re-authentication the resource is left open after the loop ends, so the caller
              // can reuse it.
              reAuth = true;
            }
            else if (((SMRPClose)pkt).isReAuthWarning())
            {
              m_log.log(landavio.stamr.common.Logger.FINER, "Received re-authentication warning.");
              m_done = false;
              if (m_noticeTo != null)
              {
                // Without a body the handler is told 0 seconds.
                int seconds = 0;
                if (pkt.hasBody())
                {
                  seconds = pkt.getASCIIBody().toInteger();
                }
                m_noticeTo.sessionTimeOut(seconds);
              }
            }
            else
            {
              if (m_noticeTo != null)
              {
                String body = null;
                if (pkt.hasBody())
                {
                  body = pkt.getASCIIBody().toString();
                }
                m_noticeTo.forcedClose(body);
              }
            }
			// drop out of loop on a CLOSE unless it was a re-authentication warning
		  }
          else
			processMessage(pkt);

		} // end if there was data on the connection
      } // end try to read data from server
      catch (GeneralSecurityException ex)
      {
        m_log.log(landavio.stamr.common.Logger.ERROR, "security exception while reading: {0}", ex.getMessage());
        if (m_noticeTo != null)
        {
          m_noticeTo.listenerFailBySecurity(ex.getMessage());
        }
        m_done = true;
      }
      // catch an interruption and cause ourself to exit
      catch (ClosedByInterruptException ex)
      {
		// This catch must stay ahead of the IOException catch. ClosedByInterruptException is a
		// subclass and would otherwise be caught there, which would report an interrupt as a
		// network failure.
		m_log.log(landavio.stamr.common.Logger.WARNING, "received interrupt");
        m_done = true;
      }
	  catch (IOException ex)
      {
		Object[] args = { "I/O exception while reading:", ex.getMessage() };
		m_log.log(landavio.stamr.common.Logger.ERROR,
				  landavio.stamr.common.Logger.arrayToString(args));
		// Call the callback function to notify about network failure.
		if (m_noticeTo != null)
		  m_noticeTo.listenerFailByNetwork(ex.getMessage());
        m_done = true;
      }

    } // end while we are not done
    // Every ending except re-authentication closes the resource, which also stops the keep-alive.
    if (!reAuth)
    {
      m_resource.close();
    }
    m_log.log(landavio.stamr.common.Logger.WARNING, "Client listener thread exits");
  } // end method run

  //-------------------------------------------------
  /** Sets the application handler for messages received
   *  from the STAMR.
   *
   *  @param  handler  the handler to use for incoming messages
   **/
  //-------------------------------------------------
  void
  registerHandler(SMRPPacketHandler handler)
  {
	// Each handler thread reads this once per message, so a handler registered after start-up
	// applies to messages not yet taken from a queue.
	m_messageHandler = handler;
  } // end method registerHandler

  //-------------------------------------------------
  /** Retrieves the message handler
   *
   */
  //-------------------------------------------------
  SMRPPacketHandler
  getSMRPPacketHandler()
  { return m_messageHandler; }


  //-------------------------------------------------
  /** Processes a message received by the STAMR.
   *
   *  @param  pkt  the received message
   **/
  //-------------------------------------------------
  private
  void
  processMessage(SMRPPacket pkt)
    throws IOException
  {
	ASCIIString sender = pkt.getSender();
	// The sender falls back to the FROM header, then to a shared "Unknown" name. All unnamed
	// messages therefore go through one thread in arrival order.
	if (sender == null)
	{
	  sender = pkt.getHeader(SMRP.FROM_H);
	  if (sender == null)
	  {
		Object[] args = { "missing SENDER and FROM headers" };
		m_log.log(landavio.stamr.common.Logger.WARNING,
				  landavio.stamr.common.Logger.arrayToString(args));
		sender = s_unknownSender;
	  }
	}

	// Lookup, creation and queueing all happen under the map lock. A retiring thread checks its
	// queue and removes itself under the same lock. A message is therefore either queued before
	// that check, which keeps the thread alive, or finds no entry and gets a new thread.
	synchronized (m_senderThreads)
	{
	  m_log.log(landavio.stamr.common.Logger.FINEST,
				"Finding thread for message from {0}", sender);
	  MessageHandlerThread thd = (MessageHandlerThread)m_senderThreads.get(sender);
	  if (thd == null)
	  {
		m_log.log(landavio.stamr.common.Logger.FINEST,
				  "Creating a new thread for sender {0}", sender);
		thd = new MessageHandlerThread(sender);
		m_senderThreads.put(sender, thd);
	  } // end if one doesn't exist

	  thd.queueMessage(pkt);
	} // end synchronize with the list
  } // end method processMessage


  //--------------------------------------------------
  /** Handles an exception found during the I/O operation.
   **/
  //--------------------------------------------------
  private
  void
  handlerException(Exception ex)
  {
	Object[] args = { "I/O exception while reading:", ex.getMessage() };
	m_log.log(landavio.stamr.common.Logger.ERROR,
			  landavio.stamr.common.Logger.arrayToString(args));
	// Call the callback function to notify about network failure.
	if (m_noticeTo != null)
	  m_noticeTo.listenerFailByNetwork(ex.getMessage());
    m_done = true;
  } // end method handlerException


  //------------------------------------------------
  /** Delivers the queued messages of one sender in order.
   **/
  //------------------------------------------------
  private
  class MessageHandlerThread
	extends Thread
  {
	//----------------------------------------------
	/** Constructor.
	 **/
	//----------------------------------------------
	MessageHandlerThread(ASCIIString sender)
	{
	  super("MessageHandlerThread for " + sender.toString());
	  m_sender = sender;
	  m_queue = new LinkedList();
	  m_exit = false;
	  // Fields are set before start() so the new thread sees them. It then waits on its empty
	  // queue until queueMessage adds the first packet.
	  this.start();
	  m_log.log(landavio.stamr.common.Logger.FINEST, "Thread {0} started", getName());
	} // end constructor

	//-----------------------------------------------
	/** Queues a message.
	 **/
	//-----------------------------------------------
	void
	queueMessage(SMRPPacket msg)
	{
	  synchronized(m_queue)
	  {
		m_queue.addLast(msg);
		m_queue.notifyAll();
		m_log.finest("Message was queued.");
	  }
	} // end queueMessage

	//-----------------------------------------------
	/** Main body of the thread.
	 **/
	//-----------------------------------------------
	public
	void
	run()
	{
	  try
	  {
		while (true)
		{
		  SMRPPacket msg;

		  // wait for a message
		  synchronized(m_queue)
		  {
			// The loop guards against spurious wakeups.
			while (m_queue.isEmpty())
			  m_queue.wait();

			msg = (SMRPPacket)
			  m_queue.removeFirst();
		  } // end sync

		  // process the message
		  if (m_messageHandler != null)
		  {
			m_messageHandler.handleMessage(msg);
			m_log.finest("Message was handled");
		  }
		  else
		  {
			// With no handler registered, the message is logged and dropped.
			Object[] args = {
			  "Message from",
			  m_sender,
			  "id",
			  msg.getHeader(SMRP.MESSAGEID_H),
			  "not handled"
			};
			m_log.log(landavio.stamr.common.Logger.ERROR, landavio.stamr.common.Logger.arrayToString(args));
		  } // end

		  // Handle thread retirement here.
		  synchronized (m_senderThreads)
		  {
			// The lock order is map then queue, the same as processMessage calling queueMessage;
			// reversing it here could deadlock with the listener.
			synchronized (m_queue)
			{
			  m_exit = m_queue.isEmpty();
			} // sync m_queue
			if (m_exit)
			{
			  m_log.log(landavio.stamr.common.Logger.FINEST, "Queue for {0} is empty, removing", m_sender);
			  m_senderThreads.remove(m_sender);
			}
			else
			{
			  m_log.log(landavio.stamr.common.Logger.FINEST, "Queue for {0} not empty", m_sender);
			}
		  } // end synch thread map

		  if (m_exit)
		  {
			break;
		  }
		} // end while not done
	  } // end try
	  catch (IOException ex)
	  {
		// handlerException sets m_done, which the listener checks once its current read returns.
		handlerException(ex);
	  } // end catch
	  catch (InterruptedException ex)
	  {
		m_log.log(landavio.stamr.common.Logger.WARNING,
                  "thread " + getName() + "interrupted");
	  }
	  synchronized (m_senderThreads)
	  {
		if (m_senderThreads.get(m_sender) == this)
		  m_senderThreads.remove(m_sender);
	  }
	  m_log.log(landavio.stamr.common.Logger.FINEST, "Message handler for {0} exits", m_sender);
	} // end method run

	//------------------------------------------------
	// private member
	private LinkedList   m_queue;
	private ASCIIString  m_sender;
	private boolean      m_exit;
	//------------------------------------------------
  } // end class MessageHandlerThread

  private static final ASCIIString s_unknownSender = new ASCIIString("Unknown");

  //------------------------------------------------
  //------------------------------------------------
  private ClientResource   m_resource;
  private boolean          m_done;   // report exit status
  private Logger           m_log;  // log object for debugging
  private SMRPPacketHandler m_messageHandler; // message handler
  private HashMap           m_senderThreads; // per-sender handler threads
  private NoticeHandler    m_noticeTo;
  //------------------------------------------------
} // end class ClientListener
