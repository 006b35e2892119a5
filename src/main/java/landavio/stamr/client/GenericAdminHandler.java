package landavio.stamr.client;

import java.util.TimerTask;
import java.util.logging.Level;

import landavio.stamr.common.Logger;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPSend;
import landavio.stamr.common.ServiceHandler;
import landavio.stamr.common.Utilities;
import landavio.util.ASCIIString;

/** 
<pre>
ADMIN protocol handler.

Administrative commands to remote processes.

METHODS: STATS    - Logs a runtime statistics report; an Admin-Rate
                    header changes the periodic report rate (msecs).
         DUMP     - Logs a dump request.
         SHUTDOWN - Shuts down the client.
         LOGGER   - Changes the logging level given in Admin-Level.
         PING     - Answers with status OK.

Only requests from the authorized PID are processed.
</pre>
 **/ //------------------------------------------------
public
class GenericAdminHandler
  extends ServiceHandler
{
  /** The service name **/
  public static final ASCIIString SERVICE_NAME  = new ASCIIString("ADMIN");

  public static final ASCIIString STATS_METHOD    = new ASCIIString("STATS");

  public static final ASCIIString DUMP_METHOD     = new ASCIIString("DUMP"); 

  public static final ASCIIString SHUTDOWN_METHOD = new ASCIIString("SHUTDOWN");

  public static final ASCIIString LOGGER_METHOD   = new ASCIIString("LOGGER"); 

  public static final ASCIIString PING_METHOD     = new ASCIIString("PING");

  /** Statistics report rate field **/
  public static final ASCIIString ADMIN_RATE_H    = new ASCIIString("Admin-Rate");

  /** Logger admin field **/
  public static final ASCIIString ADMIN_LEVEL_H   = new ASCIIString("Admin-Level");

  //------------------------------------------------
  /** Constructor 
  @param owner   the client responsible for the service
  @param authPid the PID authorized to access admin service
  **/ //------------------------------------------------
  public GenericAdminHandler(GenericClient owner,
                      ASCIIString  authPid)
  {
    // Save the client.
    m_client = owner;
    // Only requests whose sender principal equals authPid are acted on; see isAuthorized.
    m_authPid = authPid;
    // Register the methods processed by the admin service.
    addMethod(STATS_METHOD, new StatsHandler());
    addMethod(DUMP_METHOD, new DumpHandler());
    addMethod(SHUTDOWN_METHOD, new ShutdownHandler());
    addMethod(LOGGER_METHOD, new LoggerHandler());
    addMethod(PING_METHOD, new PingHandler());

	// register statistics report
	m_statsTask = new StatisticsTask();
    // The first report comes after 60000 ms (1 minute), then every 5 * 60000 = 300000 ms (5
    // minutes). This lasts until a STATS request with Admin-Rate replaces the task.
    m_client.getTimer().schedule(m_statsTask, 60000, 5 * 60000);
  } // end constructor

  //------------------------------------------------
  /** Returns this service's name. 
   */ //------------------------------------------------
  public
  ASCIIString
  getName()
  {
    return SERVICE_NAME;
  } // end getName

  //------------------------------------------------
  /** This provides the handler for responses
   */ //------------------------------------------------
  public
  void
  handleResponse(SMRPPacket pkt)
  {
    // The admin service only serves requests; any response is logged and otherwise ignored.
    m_client.getLogger().log(Level.WARNING, 
      "ADMIN protocol response from {0}",
      pkt.getSender());
  } // end handleResponse

  //------------------------------------------------
  /** This provides the handler for the unknown methods
   */ //------------------------------------------------
  public
  void
  handleUnknownMethod(SMRPPacket pkt)
  {
    m_client.getLogger().log(Level.WARNING, 
      "ADMIN protocol unknown method {0} from {1}",
      new Object[] { pkt.getHeader(SMRP.METHOD_H), pkt.getSender() } );
  } // end handleUnknownMethod

  //------------------------------------------------
  /** This provides the handler for the transport errors
   */ //------------------------------------------------
  public
  void
  handleTransportError(SMRPError pkt)
  {
    m_client.getLogger().log(Level.WARNING, 
      "ADMIN transport error {0}: {1}",
      new Object[] { pkt.getCode(), pkt.getMessages() } );
  } // end handleTransportError

  //------------------------------------------------------------------
  /* Statistics task
  */
  //------------------------------------------------------------------
  private class StatisticsTask extends TimerTask
  {
	public void run()
	{
	  try
	  {
		// Exceptions are caught so a failing report does not end the shared client Timer thread.
		doStats();
	  }
	  catch (Exception e)
	  {
		m_client.getLogger().log(Level.WARNING, "exception in stats task", e);
	  }
	} // end run
  } // end class StatisticsTask

  //------------------------------------------------------------------
  //private class handlers.

  //------------------------------------------------------------------
  // Handles the STATS method
  private class StatsHandler
	implements ServiceHandler.Handler
  {
	public void dispatch(SMRPPacket pkt)
	{
      if (isAuthorized(pkt))
      {
        doStats();
		// A report is logged at once, whether or not the rate changes.
		ASCIIString ratestr = pkt.getHeader(ADMIN_RATE_H);
		if (ratestr != null)
		{
		  // Admin-Rate is in milliseconds and is used as both the delay and the period; "600000"
		  // gives a report every 10 minutes. A non-numeric value throws NumberFormatException
		  // here, before the old task is cancelled, so the old schedule stays.
		  long rate = Long.parseLong(ratestr.toString());
		  // A cancelled TimerTask cannot be scheduled again, so a fresh one is made.
		  TimerTask task = new StatisticsTask();
		  m_client.getTimer().schedule(task, rate, rate);
		  m_statsTask.cancel();
		  m_statsTask = task;
		}
      }
      else
      {
        m_client.getLogger().log(
          Level.WARNING, "unauthorized admin request from {0}", pkt.getSender());
      }
	}
  } // end class StatsHandler

  //------------------------------------------------------------------
  // Handles the DUMP method.
  private class DumpHandler
	implements ServiceHandler.Handler
  {
	public void dispatch(SMRPPacket pkt)
	{
      if (isAuthorized(pkt))
      {
        doDump();
      }
      else
      {
        m_client.getLogger().log(
          Level.WARNING, "unauthorized admin request from {0}", pkt.getSender());
      }
	}
  } // end class DumpHandler

  //------------------------------------------------------------------
  // Handles the SHUTDOWN method.
  private class ShutdownHandler
	implements ServiceHandler.Handler
  {
	public void dispatch(SMRPPacket pkt)
	{
      if (isAuthorized(pkt))
      {
        doShutdown();
      }
      else
      {
        m_client.getLogger().log(
          Level.WARNING, "unauthorized admin request from {0}", pkt.getSender());
      }
	}
  } // end class ShutdownHandler


  //------------------------------------------------------------------
  // Handles the LOGGER method.
  private class LoggerHandler
	implements ServiceHandler.Handler
  {
	public void dispatch(SMRPPacket pkt)
	{
      if (isAuthorized(pkt))
      {
        ASCIIString levelstr = pkt.getHeader(ADMIN_LEVEL_H);
        // ignore requests without a level
        if (levelstr != null)
        {
          doLogger(levelstr.toString());
        }
      }
      else
      {
        m_client.getLogger().log(
          Level.WARNING, "unauthorized admin request from {0}", pkt.getSender());
      }
	}
  } // end class LoggerHandler

  //------------------------------------------------------------------
  // Handles the PING method.
  private class PingHandler
    implements ServiceHandler.Handler
  {
    public void dispatch(SMRPPacket pkt)
    {
      if (isAuthorized(pkt))
      {
        doPing(new SMRPSend(), pkt);
      }
      else
      {
        m_client.getLogger().log(
          Level.WARNING, "unauthorized admin request from {0}", pkt.getSender());
      }
    }
  } // end class PingHandler

  //------------------------------------------------------------------
  //------------------------------------------------------------------
  protected boolean isAuthorized(SMRPPacket pkt)
  {
    // Each handler calls this itself; unauthorized requests are logged and get no reply.
    ASCIIString sender = pkt.getSender();
    ASCIIString pid = Utilities.extractPrincipal(sender);
    return pid.equals(m_authPid);
  }

  //------------------------------------------------------------------
  //------------------------------------------------------------------
  /** Does the statistics report.
   **/
  public void
  doStats()
  {
	Runtime rt = Runtime.getRuntime();
	Logger logger = m_client.getLogger();
    logger.log(Level.INFO, "== Runtime Statistics");
    // Values are in bytes, as returned by Runtime.
    logger.log(Level.INFO, "max memory   = {0}", new Long(rt.maxMemory()));
    logger.log(Level.INFO, "free memory  = {0}", new Long(rt.freeMemory()));
    logger.log(Level.INFO, "total memory = {0}", new Long(rt.totalMemory()));
	logger.log(Level.INFO, "== End Runtime Statistics");
  } // end doStats

  //------------------------------------------------------------------
  /** Does the dump request.
   **/
  public void
  doDump()
  {
	m_client.getLogger().log(Level.INFO, "dump requested");
  } // end doDump


  //------------------------------------------------------------------
  /** Shutdown the process.
   **/
  public void
  doShutdown()
  {
    // Ask the client to shut down.
    m_client.shutdown(null);
  } // end method doShutdown


  //------------------------------------------------------------------
  /** Does the logging change
   **/
  public void
  doLogger(String level)
  {
	// Level.parse takes names such as "FINE" or integer values such as "500". Anything else throws
	// IllegalArgumentException before the level changes.
	m_client.getLogger().setLevel(Level.parse(level));
	// Logged at the new level so the message passes the new threshold.
	m_client.getLogger().log(Level.parse(level), "logger level set to {0}", level);
  } // end doLogger

  //------------------------------------------------------------------
  /** Does a ping with status OK
   **/
  public void doPing(SMRPPacket out,
                     SMRPPacket pkt)
  {
	// The reply is addressed to the requester and carries status OK and the ADMIN service name.
	out.addHeader(SMRP.TO_H, pkt.getSender());
    out.addHeader(SMRP.STATUS_H, ASCIIString.valueOf(SMRPCode.OK.getCodeValue()));
    out.addHeader(SMRP.SERVICE_H, SERVICE_NAME);

    try
    {
      // Any send failure is discarded without logging, so the requester just gets no reply.
      m_client.getSTAMR().send(out);
    }
    catch (Exception e) { }
  }

  //------------------------------------------------------------------
  // private data
  //------------------------------------------------------------------
  protected GenericClient m_client;
  protected ASCIIString m_authPid;
  /**
   * Replaced whenever Admin-Rate changes the report rate.
   */
  protected TimerTask   m_statsTask;
} // end class GenericAdminHandler
