/*
 * Routes each incoming SMRP packet to a service handler chosen by the packet's service header,
 * matched case-insensitively because services are stored under upper-cased names. A packet whose
 * service is missing or unregistered is logged and dropped. Otherwise it is classified in a fixed
 * order: error packets go to handleTransportError, packets with a status header go to
 * handleResponse, and the rest are method calls. Method calls are sent to the per-method handler
 * for the method header, or to handleUnknownMethod if none matches. Exceptions are caught and
 * logged, so handleMessage itself never throws an Exception.
 */
package landavio.stamr.client;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.util.ASCIIString;

/**
 * Dispatches incoming SMRP packets to the registered service handlers.
 */
public class ServiceMultiplexer
    implements SMRPPacketHandler
{
    public ServiceMultiplexer (STAMRClient stamr, Logger logger) {
        m_stamr = stamr;
        m_serviceHash = new HashMap ();
        m_logger = logger;
    }
    
    public void registerService (ServiceHandler sh) {
        // The map is updated before the duplicate check, so when the exception is thrown the new
        // handler has already replaced the old one under that name.
        ASCIIString nm = sh.getName().toUpperCase();
        if (m_serviceHash.put (nm, sh) != null) {
            throw new IllegalArgumentException
                ("service already registered");
        }
        m_logger.log (Level.FINEST, "Service {0} registered", sh.getName());
    }
    
    public void unregisterService (ASCIIString name) {
        // Removal upper-cases the name just like registration; removing an unregistered name does
        // nothing.
        m_serviceHash.remove (name.toUpperCase());
    }
    
    public STAMRClient getSTAMR () { return m_stamr; }
    
    public static final ASCIIString SERVICE_H = SMRP.SERVICE_H;
    public static final ASCIIString STATUS_H = SMRP.STATUS_H;
    public static final ASCIIString METHOD_H = SMRP.METHOD_H;

    public void handleMessage (SMRPPacket msg) {
        // discover the service, if possible
        try {

            ASCIIString sname;
            ServiceHandler shandler;
            
            sname = msg.getHeader (SERVICE_H);
            // The handler is assigned inside the condition, so shandler is set only when the
            // header is present and the map holds that name.
            if (sname == null ||
                (shandler =
                 (ServiceHandler) m_serviceHash.get (sname.toUpperCase()))
                == null) { 
                m_logger.log (Level.WARNING,
                              "Missing or unregistered service {0} {1}",
                              new Object[] {
                                  msg.getHeader (SERVICE_H),
                                  msg.getHeader(SMRP.SENDER_H)
                              });
                return;
        }

            // transport error
            if (msg instanceof SMRPError) {
                m_logger.log
                    (Level.FINE,
                     "plexer: service={0} transport error",
                     sname);
            shandler.handleTransportError ((SMRPError) msg);
                return;
            } 

            // response
            if (msg.getHeader (STATUS_H) != null) {
                m_logger.log (Level.FINEST,
                              "plexer: service={0} response",
                              sname);
                shandler.handleResponse (msg);
                return;
            }

            // it's a method call.

            ASCIIString mname;
            ServiceHandler.Handler mhandler;

            mname = msg.getHeader (METHOD_H);

            // The method name is upper-cased before lookup, and a missing method header is handled
            // the same way as an unknown method.
            if (mname == null ||
                (mhandler = shandler.getMethodHandler(mname.toUpperCase()))
                == null) {
                m_logger.log (Level.FINE,
                              "plexer: service={0} method={1} UNKNOWN",
                              new Object[] {
                                  sname, mname
                              });
            shandler.handleUnknownMethod (msg);
                return;
        }

            m_logger.log (Level.FINEST,
                          "plexer: service={0} method={1}",
                          new Object[] {
                              sname, mname
                          });

            mhandler.dispatch (msg);

        } catch (Exception e) {
            // Handler failures end here, logged at WARNING together with the exception.
            m_logger.log(Level.WARNING, "exception caught in multiplexer", e);
        }
    }

    private STAMRClient m_stamr;
    private HashMap m_serviceHash;
    private Logger m_logger;
}
