package landavio.stamr.client;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import landavio.fast.ESRPprotocol;
import landavio.fast.NameAssertion;
import landavio.security.BigInteger;
import landavio.security.ESRP;
import landavio.stamr.common.Principal;
import landavio.stamr.common.Resource;
import landavio.stamr.common.ResourceState;
import landavio.stamr.common.SMRPInput;
import landavio.stamr.common.SMRPInputStream;
import landavio.stamr.common.SMRPKeepAlive;
import landavio.stamr.common.SMRPOutput;
import landavio.stamr.common.SMRPOutputStream;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.services.GeneralServiceException;
import landavio.util.ASCIIString;

//-----------------------------------------------------------
/** A resource representing the client connection to the STAMR.
 **/ //-----------------------------------------------------------
public
class ClientResource
  extends TimerTask
  implements Resource
{
  //---------------------------------------------------------
  /** Constructor.  Creates a resource out of a client connection.
   *
   *  @param  rchannel    the channel read from the STAMR
   *  @param  wchannel    the channel written to the STAMR
   *  @param  L           the logger
   *  @param  stamr       the client owning this resource
   **/
  //---------------------------------------------------------
  ClientResource(ReadableByteChannel rchannel,
				 WritableByteChannel wchannel,
				 Logger L,
				 STAMRClient stamr)
  {
    m_log = L;
	m_stamr = stamr;
    m_principal = new Principal("TODO:stamr name", Principal.STAMR);
    m_in = SMRPInputStream.makeStream(rchannel, this, L);
    m_out = SMRPOutputStream.makeStream(wchannel, this, L);
    m_name = new ASCIIString("Unknown");
	m_sessKey = null;
	m_hmacKey = null;
    // A daemon timer, so a pending keep-alive never keeps the JVM running.
    m_timerThread = new Timer(true);
    m_alivePkt = null;
    m_state = ResourceState.NEW;
    m_channelSecured = false;
    m_na = null;
  } // end constructor

  //---------------------------------------------------------
  /** Returns the session key.
   **/
  //---------------------------------------------------------
  public
  byte[]
  getSessionKey()
  { return m_sessKey; }



 //---------------------------------------------------------
  /** Returns the session HMAC key.
   **/
  //---------------------------------------------------------
  public
  byte[]
  getSessionHMACKey()
  { return m_hmacKey; }

  //----------------------------------------------------------
  /** Returns true if we are encrypting and decrypting this
   *  channel.
   **/
  //----------------------------------------------------------
  public
  boolean
  isSecured()
  { return m_channelSecured; }

  //------------------------------------------------------
  /** This enables encryption of this channel.
   *
   *  @param  esrp   the protocol providing the session keys
   **/
  //------------------------------------------------------
  void
  enableSecurity(ESRPprotocol esrp)
  {
	// Each session key is shaInterleave of the long session key with an ASCII label appended, so
	// the two keys differ only by label. With a 32-byte long key, t1 is 42 bytes for "SessionKey"
	// and 39 bytes for "HMACKey".
	m_na = esrp.getNameAssertion();
	byte[] longKey = esrp.getESRP().getLongSessionKey();

	// derive the session key from the long key and a label
	byte[] t1 = new byte[longKey.length + s_sessKey.length()];
	System.arraycopy(longKey, 0, t1, 0, longKey.length);
	// The label's char count sizes the copy, which matches its byte count only while the label
	// stays ASCII.
	System.arraycopy(s_sessKey.getBytes(), 0,
					 t1, longKey.length, s_sessKey.length());
	m_sessKey = ESRP.shaInterleave(new BigInteger(t1));

	t1 = new byte[longKey.length + s_hmacKey.length()];
	System.arraycopy(longKey, 0, t1, 0, longKey.length);
	System.arraycopy(s_hmacKey.getBytes(), 0,
					 t1, longKey.length, s_hmacKey.length());
	m_hmacKey = ESRP.shaInterleave(new BigInteger(t1));
    // The flag is set last, after both keys are assigned.
    m_channelSecured = true;
    m_log.log(landavio.stamr.common.Logger.INFO, "Enabling encrypted channels");
  } // end method enableSecurity

  //----------------------------------------------------------------
  /** Sets the name of this client.
   *
   *  @param  name   the name to use
   **/
  //----------------------------------------------------------------
  void
  setName(String name)
  { m_name = new ASCIIString(name); }


  public
  NameAssertion
  getAssertion()
  {
    return m_na;
  }

  //----------------------------------------------------------------
  /** Sets the state of this resource.
   *
   *  @param  newState   the new state
   **/
  //----------------------------------------------------------------
  public
  void
  setState(ResourceState newState)
  {
    m_state = newState;
    // Reaching OPEN clears the secured flag, so encryption must be enabled again with
    // enableSecurity. The stored keys and name assertion are kept.
    if (m_state == ResourceState.OPEN)
    {
      m_channelSecured = false;
    }
  }

  //----------------------------------------------------------------
  /** Retrieves the resource state
   **/
  //----------------------------------------------------------------
  public
  ResourceState
  getState()
  { return m_state; }

  //----------------------------------------------------------------
  /**
   * Retrieves the Principal object from this resource.
   *
   * @return Principal
   **/
  //----------------------------------------------------------------
  public
  Principal
  getPrincipal()
  {
   return m_principal;
  }

  //----------------------------------------------------------------
  /** returns the input stream for the resource
   **/
  //----------------------------------------------------------------
  public
  SMRPInput
  getInputStream()
  {
	return m_in;
  }

  //----------------------------------------------------------------
  /** returns the output stream for the resource
   **/
  //----------------------------------------------------------------
  public
  SMRPOutput
  getOutputStream()
  {
	return m_out;
  }

  //----------------------------------------------------------------
  /** Closes the resource
   **/
  //----------------------------------------------------------------
  public
  void
  close()
  {
    m_log.log(landavio.stamr.common.Logger.DEBUG, "closing connection to STAMR");
    // Streams close before the keep-alive stops. The state becomes CLOSED even if the timer was
    // never started.
    m_in.close();
    m_out.close();
    cancelKeepAlive();
    m_state = ResourceState.CLOSED;
  }

  //--------------------------------------------------------------
  /** Returns the name identifying this resource.
   *
   *  @return  the name
   **/
  //--------------------------------------------------------------
  public
  ASCIIString
  getName()
  {
	return m_name;
  } // end getName

  //--------------------------------------------------------------
  /** Called before a packet is sent out.
   **/
  //--------------------------------------------------------------
  public
  void
  waitForAllSystemsGo()
  {
    // No sync is required here yet.
  } // end
  //
  //----------------------------------------------------
  void
  startKeepAlive()
    throws IOException
  {
    // A TimerTask can be scheduled only once, and this object is the task; a second schedule would
    // throw IllegalStateException. m_alivePkt is never reset, so after cancelKeepAlive this also
    // returns early.
    if (m_alivePkt != null)
    {
      // keep alive already setup
      return;
    }
    try
    {
      // SCP reports the interval in seconds; 598 seconds becomes a period of 598 * 1000 = 598000
      // ms. The first packet goes out at once. A result of 0 or less makes schedule throw
      // IllegalArgumentException, which this method does not catch.
      int interval = SCP.getTTL(m_stamr, m_log);
      Object[] args = {
        "KEEP ALIVE interval set to",
        new Integer(interval),
        "seconds"
      };
      m_log.log(landavio.stamr.common.Logger.INFO, landavio.stamr.common.Logger.arrayToString(args));

      m_alivePkt = new SMRPKeepAlive();
      m_timerThread.schedule(this, 0, interval * 1000);
    }
    catch (GeneralServiceException ex)
    {
      // Without a TTL the connection runs without keep-alives. m_alivePkt stays null, so a later
      // call retries.
      Object[] args = {
        "problem while performing SCP GET TTL:",
        ex.getMessage(),
        ", keep alive not started"
      };
      m_log.log(landavio.stamr.common.Logger.ERROR, landavio.stamr.common.Logger.arrayToString(args));
    }
    catch (java.net.SocketTimeoutException ex)
    {
      // A TTL reply that never came: the connection likewise runs without keep-alives.
      Object[] args = {
        "SCP GET TTL timed out",
        ", keep alive not started"
      };
      m_log.log(landavio.stamr.common.Logger.ERROR, landavio.stamr.common.Logger.arrayToString(args));
    }
  } // end method startKeepAlive

  //----------------------------------------------------
  void
  cancelKeepAlive()
  {
    m_log.log(landavio.stamr.common.Logger.DEBUG, "keep alive timer cancelled");
    // Cancels both the task and the timer thread; a cancelled Timer accepts no further tasks.
    this.cancel();
    m_timerThread.cancel();
  } // end cancelKeepAlive

  //---------------------------------------------------------------
  /** Invoked to actually send out a keep-alive packet.
   **/
  //---------------------------------------------------------------
  public
  void
  run()
  {
    // Every exception is caught, because one escaping run would end the Timer thread and all later
    // keep-alives.
    try
    {
      m_log.log(landavio.stamr.common.Logger.DEBUG, "sending KEEP-ALIVE packet");
      getOutputStream().send(m_alivePkt);
    }
    catch (Exception ex)
    {
      m_log.log(landavio.stamr.common.Logger.ERROR, "exception while trying to KEEP-ALIVE: " + ex.toString());
    }
  } // end method run


  //----------------------------------------------------------
  //----------------------------------------------------------
  public int getTTL() { return 0; }

  //----------------------------------------------------------
  //----------------------------------------------------------
  public void enqueueMessage(SMRPPacket msg)
  { /* do nothing */ }

  //----------------------------------------------------------
  //----------------------------------------------------------
  public void sendNextMessage(landavio.stamr.common.Logger log)
    throws IOException, GeneralSecurityException
  { log.severe("ClientResource.sendNextMessage() called unexpectedly"); }


  //----------------------------------------------------------
  //----------------------------------------------------------
  // private data
  private Principal         m_principal;
  private SMRPInputStream   m_in;
  private SMRPOutputStream  m_out;
  private ASCIIString       m_name;
  private Logger            m_log;
  private Timer             m_timerThread;
  private SMRPKeepAlive     m_alivePkt;
  private ResourceState     m_state;
  private boolean           m_channelSecured;
  private byte[]            m_sessKey;
  private byte[]           m_hmacKey;
  private NameAssertion     m_na;
  private STAMRClient       m_stamr;
  // private constants
  private static final String s_sessKey = "SessionKey";
  private static final String s_hmacKey = "HMACKey";

} // end class ClientResource
