/*
 * Connects to a router over a blocking TCP socket channel, wraps the channel in a ClientResource,
 * and moves the resource state from OPEN to CONNECTED. init must supply the descriptor, then
 * open() sends an OPEN packet, and then logon() runs a two-round ESRP exchange. Each round sends
 * an AUTHENTICATE packet and waits up to 60 seconds for the reply on a short-lived reader thread.
 * Only after both rounds succeed does logon enable security, start the long-lived listener thread
 * that feeds a ServiceMultiplexer, and mark the resource CONNECTED. State changes that other
 * threads may be waiting on are made while holding the channel's monitor and followed by
 * notifyAll.
 */
package landavio.stamr.client;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import landavio.fast.ESRPprotocol;
import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.fast.NAUnknownSignatureException;
import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.security.DHPublicKey;
import landavio.security.ESRP;
import landavio.stamr.common.Principal;
import landavio.stamr.common.Resource;
import landavio.stamr.common.ResourceState;
import landavio.stamr.common.SMRPAuthenticate;
import landavio.stamr.common.SMRPClose;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPOpen;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPType;
import landavio.stamr.common.STAMRDescriptor;
import landavio.stamr.services.GeneralServiceException;
import landavio.util.ASCIIString;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

/**
 * A generic class for connecting to LANDAVIO Transport
 * Agent Routers (STAMRs).
 * This implementation functions over TCP.
 */
public class STAMRClientByTCP
    implements STAMRClient
{
    /**
     * Passes the packet straight to the resource's output stream without checking the state; the
     * state is only logged at FINEST.
     */
    public void send(SMRPPacket msg)
        throws IOException, GeneralSecurityException {
        m_log.log(Level.FINEST,
                  "Sending while in state {0}",
                  m_resource.getState());
            m_resource.getOutputStream().send(msg);
    }

    public void logon(NameAssertion na)
        throws IOException, GeneralSecurityException {
        ResourceState state = m_resource.getState();

        // Precondition: open() must have moved the resource to OPEN, or it must already be
        // CONNECTED; a NEW, CLOSED or DISCONNECTED resource is rejected with IllegalStateException
        // before anything is sent.
        if (state == ResourceState.NEW ||
            state == ResourceState.CLOSED ||
            state == ResourceState.DISCONNECTED) {
            m_log.log(Level.SEVERE, "in wrong state to logon");
            throw new IllegalStateException("in wrong state to logon");
        }

        // if reconnecting, force a re-authentication
        // and wait for the listener thread to finish
        if (state == ResourceState.CONNECTED) {
            m_log.log(Level.FINER,
                      "request to re-authenticate");
            // While holding the channel monitor, the re-authenticate packet is sent and join then
            // blocks until the listener thread ends; an interrupt during the join is ignored, so
            // the state is still reset to OPEN and waiters on the channel are woken.
            SMRPAuthenticate reAuthMsg =
                new SMRPAuthenticate(5);
            synchronized (m_channel) {
                m_resource.getOutputStream().send(reAuthMsg);
                try {
                    m_listenerThread.join();
                } catch (InterruptedException ex) { }

                m_resource.setState(ResourceState.OPEN);
                m_channel.notifyAll();
            }
        }

        // Set before authentication starts, so getPrincipalId returns this name even if a later
        // step fails.
        m_principalName = Principal.computeName(na, m_domainName);
        m_log.log(Level.FINER, "about to esrp");
        // The ESRP engine is built from the "publickey" entry of the name assertion and shares the
        // client's single PRNG; m_esrp keeps the protocol state across both rounds, each of which
        // sends getXml(0) and then feeds the reply to update.
        ESRP esrp = new ESRP((DHPublicKey) na.get("publickey"),
                             true, m_random);
        m_esrp = new ESRPprotocol(esrp, na);

        SMRPAuthenticate logonMsg =
            new SMRPAuthenticate(1);
        logonMsg.setBody(m_esrp.getXml(0));
        m_resource.getOutputStream().send(logonMsg);

        /* wait for STAMR authentication reply (could block TIME_OUT_PERIOD) */
        SMRPPacket reply = getResponse(TIME_OUT_PERIOD);

        // A null reply means the timeout elapsed, the reader thread's read failed, or the caller
        // was interrupted while waiting.
        if (reply == null) {
            m_log.log(Level.SEVERE, "ESRP step 1 request timed out");
            throw new IOException("Authentication to router timed out");
        }

        // Error replies close the resource; UNAUTHORIZED becomes GeneralSecurityException and
        // every other code becomes IOException, so a caller can tell a rejected login from a
        // transport fault.
        if (reply.getType() == SMRPType.ERROR) {
            SMRPError err = (SMRPError) reply;
            logError(err, "authenticating (step 1)");
            m_resource.close();
            String rsn =
                new StringBuffer()
                .append("on AUTHENTICATE, error code: ")
                .append(err.getCode().toString())
                .toString();
            if (err.getCode() == SMRPCode.UNAUTHORIZED) {
                throw new GeneralSecurityException(rsn);
            } else {
                throw new IOException(rsn);
            }
        } else if (reply.getType() != SMRPType.AUTHENTICATE) {
            m_log.log(Level.SEVERE,
                      "unexpected packet type: {0} during authenticate",
                      reply.getType().toString());
            m_resource.close();
            throw new ProtocolException
                ("Authentication negotiation failed (step 1)");
        }

        // The reply body is parsed as XML and fed to the ESRP state; update returning false means
        // the router's response did not satisfy the protocol.
        String rbody = ((SMRPAuthenticate) reply).getStringBody();
        m_log.log(Level.FINER, "about to get esrp 2 body");

        try {
            XPath request = new XPath(rbody);

            if (m_esrp.update(request) == false) {
                Object[] args = {
                    "ESRP failed in client phase 1 (response):",
                    m_esrp.getErrorMessage()
                };
                m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
                m_resource.close();
                // The exception text is the two array items joined by one space, for example "ESRP
                // failed in client phase 1 (response): " followed by the error message.
                String err = ASCIIString.merge(args, " ").toString();
                throw new GeneralSecurityException(err);
            }
        }
        catch (XMLSyntaxException ex) {
            Object[] args = { "malformed ESRP response:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            throw new IOException(ASCIIString.merge(args, " ").toString());
        }
        catch (NAOutsideValidityException ex) {
            Object[] args = { "STAMR's assertion not valid:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            String err = ASCIIString.merge(args, " ").toString();
            throw new GeneralSecurityException(err);
        }
        catch (NAUnknownSignatureException ex) {
            Object[] args = {"Unknown signature from STAMR:", ex.getMessage()};
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            String err = ASCIIString.merge(args, " ").toString();
            throw new GeneralSecurityException(err);
        }
        catch (NAInvalidSignatureException ex) {
            Object[] args = { "Invalid signature from STAMR:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            String err = ASCIIString.merge(args, " ").toString();
            throw new GeneralSecurityException(err);
        }

        // Second round: the same send, wait and check sequence as the first, with a message built
        // from the ESRP state as updated by the first reply.
        SMRPAuthenticate proveMsg =
            new SMRPAuthenticate(3);
        proveMsg.setBody(m_esrp.getXml(0));
        m_resource.getOutputStream().send(proveMsg);

        /* wait for STAMR authentication reply (could block TIME_OUT_PERIOD) */
        SMRPPacket preply = getResponse(TIME_OUT_PERIOD);

        // Timeout handling is the same as in round one: IOException without an ERROR packet to
        // log.
        if (preply == null) {
            m_log.log(Level.SEVERE, "ESRP step 3 request timed out");
            throw new IOException("Authentication to router timed out");
        }

        if (preply.getType() == SMRPType.ERROR) {
            SMRPError err = (SMRPError) preply;
            logError(err, "authenticating (step 3)");
            m_resource.close();
            String rsn =
                new StringBuffer()
                .append("on PROVE, error code: ")
                .append(err.getCode().toString())
                .toString();
            if (err.getCode() == SMRPCode.UNAUTHORIZED) {
                throw new GeneralSecurityException(rsn);
            } else {
                throw new IOException(rsn);
            }
        } else if (preply.getType() != SMRPType.AUTHENTICATE) {
            m_log.log(Level.SEVERE,
                      "unexpected packet type: {0} during authenticate",
                      preply.getType().toString());
            m_resource.close();
            throw new ProtocolException
                ("Authentication negotiation failed (step 3)");
        }

        rbody = ((SMRPAuthenticate) preply).getStringBody();

        try {
            XPath request = new XPath(rbody);

            // A false result here rejects the router's second response, and logon stops before
            // security is enabled.
            if (m_esrp.update(request) == false) {
                Object[] args = {
                    "ESRP failed in client phase 2 (response):",
                    m_esrp.getErrorMessage()
                };
                m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
                m_resource.close();
                String err = ASCIIString.merge(args, " ").toString();
                throw new GeneralSecurityException(err);
            }

        } catch (XMLSyntaxException ex) {
            Object[] args = { "malformed ESRP response:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            throw new IOException(ASCIIString.merge(args, " ").toString());
        } catch (NAOutsideValidityException ex) {
            Object[] args = { "STAMR's assertion not valid:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            String err = ASCIIString.merge(args, " ").toString();
            throw new GeneralSecurityException(err);
        } catch (NAInvalidSignatureException ex) {
            Object[] args = { "Invalid signature from STAMR:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            m_resource.close();
            String err = ASCIIString.merge(args, " ").toString();
            throw new GeneralSecurityException(err);
        }

        // Security is enabled only with the ESRP state that has completed both rounds.
        m_resource.enableSecurity(m_esrp);

        // The listener starts only now because until this point the ResponseThread reads replies
        // from the same input stream; starting it earlier would let two threads compete for the
        // AUTHENTICATE replies.
        m_listenerThread = new Thread(m_listener);
        m_listenerThread.start();

        // finish setting up connection to the stamr
        synchronized (m_channel) { // in case we're waiting for data
            // CONNECTED is set under the channel monitor so that threads waiting on the channel
            // see the new state when notifyAll wakes them.
            m_resource.setState(ResourceState.CONNECTED);    
            m_channel.notifyAll();
        }
        // Keep-alive starts last, once the connection is secured and CONNECTED.
        m_resource.startKeepAlive();
    }

    public void logoff() {
        try {
            // CLOSE is sent only on an open channel in the CONNECTED state; otherwise logoff goes
            // straight to teardown.
            if (m_channel.isOpen() &&
                m_resource.getState() == ResourceState.CONNECTED) {
                SMRPClose closeMsg = new SMRPClose
                    (new ASCIIString(getPrincipalId()),
                     SMRPClose.SHUTDOWN);
                m_resource.getOutputStream().send(closeMsg);
            }
            // The listener thread is null until a logon has succeeded.
            if (m_listenerThread != null) {
                m_listenerThread.interrupt();
            }
            m_resource.close();
            m_log.log(Level.INFO,
                      new StringBuffer()
                          .append("Closed connection to ")
                          .append(m_resource.getName())
                          .toString());
        } catch (Throwable ex) {
            Object[] args =
                { "exception while disconnecting:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
        }
    }

    public void addAlias(String alias)
        throws IOException, GeneralServiceException {
        // Alias changes are delegated to SCP with this client as the connection to use.
        SCP.addAlias(new ASCIIString(alias), this, m_log);
    }

    public void dropAlias(String alias)
        throws IOException, GeneralServiceException {
        SCP.dropAlias(new ASCIIString(alias), this, m_log);
    }

    public STAMRDescriptor getDescriptor() {
        return m_desc;
    }

    public String getDomainName() {
        return m_domainName;
    }

    public String getProtocol() {
        return m_protocol;
    }

    public Resource getResource() {
        return m_resource;
    }

    //! Initializes this STAMR Client.
    public void init(String domainName, STAMRDescriptor desc, Logger log) {
        m_domainName = domainName;
        m_desc = desc;
        m_log = log;
    }

    /**
     * The handler is kept so that a listener created later by open() receives it, and it is passed
     * on at once if a listener already exists.
     */
    public void setNoticeHandler(NoticeHandler handler) {
        m_noticesTo = handler;
        if (m_listener != null) {
            m_listener.setNoticeHandler(handler);
        }
    }

    public void open()
        throws IOException {
        // Tracks the channel for cleanup; it stays null if SocketChannel.open fails, and
        // closeChannel then does nothing.
        SocketChannel opened = null;
        try {
            m_log.log(Level.FINER,
                      new StringBuffer()
                          .append("stamr addr = ")
                          .append(m_desc.getAddress())
                          .toString());

            // SocketChannel.open(address) connects before returning and throws IOException if the
            // router cannot be reached.
            m_channel = SocketChannel.open(m_desc.getAddress());
            opened = m_channel;

            m_channel.configureBlocking(true);

            m_resource =
                new ClientResource(m_channel, m_channel, m_log, this);
            m_resource.setName(m_desc.getSTAMRId());
            // The listener is only created here; its thread is started by logon after
            // authentication.
            m_listener = new ClientListener(m_resource, m_log, m_noticesTo);
            // The multiplexer becomes the listener's packet handler, and getMultiplexer casts it
            // back to that type.
            m_listener.registerHandler(new ServiceMultiplexer(this, m_log));

            m_log.log(Level.FINER, "opened channel and started listener");

            SMRPOpen op = new SMRPOpen();
            m_resource.getOutputStream().send(op);

            // OPEN is set only after the OPEN packet has been sent, which satisfies logon's state
            // precondition.
            m_resource.setState(ResourceState.OPEN);

            Object[] args =
                { "Opened connection to", m_desc.getSTAMRId() };
            m_log.log(Level.INFO, landavio.stamr.common.Logger.arrayToString(args));
        }
        catch (GeneralSecurityException ex) {
            Object[] args = { "security error during OPEN:", ex.getMessage() };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            closeChannel(opened);
            throw new IOException(ex.getMessage());
        }
        catch (IOException ex) {
            Object[] args = {
                "unable to open a connection to STAMR:",
                ex.getMessage()
            };
            m_log.log(Level.SEVERE, landavio.stamr.common.Logger.arrayToString(args));
            closeChannel(opened);
            throw ex;
        }
    }

    /**
     * Probes with a separate throwaway channel and never touches this client's fields, so it can
     * run before init; a null descriptor or any IOException gives false.
     */
    public boolean testConnection(STAMRDescriptor desc) {
        if (desc == null)
            return false;

        boolean connected = false;

        try {
            SocketChannel channel = SocketChannel.open();
            channel.configureBlocking(true);
            channel.connect(desc.getAddress());
            connected = channel.isConnected();
            channel.close();
        }
        catch (IOException ex) {
            connected = false;
        }

        return connected;
    }

    public String getPrincipalId() {
        return m_principalName;
    }

    STAMRClientByTCP() {
        m_desc = null;
        m_channel = null;
        m_listener = null;
        // One AESPRNG is created per client and reused by every ESRP engine that logon builds.
        m_random = new AESPRNG();
        m_esrp = null;
        m_principalName = null;
        m_noticesTo = null;
    }

    public ServiceMultiplexer getMultiplexer() {
        // Requires open() to have run: before that m_listener is null, and only open() registers
        // the multiplexer this cast expects.
        return (ServiceMultiplexer) m_listener.getSMRPPacketHandler();
    }

    public void notifyAboutError(ASCIIString msg) {
        // Transport errors are dropped when no notice handler has been set.
        if (m_noticesTo != null) {
            m_noticesTo.transportError(msg.toString());
        }
    }

    public String getID() {
        // Requires init to have supplied the descriptor.
        return m_desc.getSTAMRId();
    }

    // PRIVATE CLASSES AND METHODS

    private void logError(SMRPError pkt, String during) {
        SMRPCode code = pkt.getCode();
        // Logs the step name, the error code and the packet's messages as one SEVERE record.
        m_log.log(Level.SEVERE,
                  "While {0}, received error code {1}: {2}",
                  new Object[] {
                      during, code.toString(), pkt.getMessages()
                  });
    }

    /**
     * Null-tolerant and ignores close failures, so the exception that caused the cleanup is the
     * one the caller sees.
     */
    private static void closeChannel(SocketChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException ignored) { }
    }

    //! Returns the next reply from the server or null if the timeout elapses.
    /*!
      This method blocks until the next message arrives from the server
      or the timeout period has elapsed. If the timeout period expires
      then null is returned.
     */
    private SMRPPacket getResponse(long timeOut)
        throws IOException {
        try {
            // A new reader thread is started for each call; join returns after the reply arrives
            // or after timeOut milliseconds, whichever comes first, and getReply is still null if
            // the read has not finished.
            ResponseThread rt = new ResponseThread(m_resource, m_log);
            rt.start();
            rt.join(timeOut);
            return rt.getReply();
        }
        catch (InterruptedException ex) {
            return null;
        }
    }

    /**
     * Performs a single read from the resource's input stream; m_reply stays null if that read
     * throws.
     */
    private static class ResponseThread
        extends Thread {

        ResponseThread (ClientResource r, Logger log) {
            m_resource = r;
            m_log = log;
        }

        public void run () {
            try {
                m_reply = m_resource.getInputStream().read();
            }
            // this can be an IOException when we are waiting for an 
            // AUTHENTICATE response
            catch (Exception ex) {
                m_log.log(Level.SEVERE,
                          "Error while waiting for a response: {0}",
                          ex.getMessage());
            }
        }

        SMRPPacket getReply () { return m_reply; }

        /**
         * Written by the reader thread and read by getResponse after join.
         */
        SMRPPacket m_reply = null;
        ClientResource m_resource;
        Logger m_log;
    }

    // protocol to use, generally tcp
    private String          m_protocol = NETWORK_PROTOCOL;

    // STAMR descriptor
    private STAMRDescriptor m_desc;

    // the domain in which we are operating
    private String          m_domainName = null;

    // logging stuff
    private Logger        m_log;

    // the socket we're using to talk to the STAMR
    private SocketChannel   m_channel;

    // our interface to resource
    private ClientResource  m_resource;

    // the service which listens for messages from the STAMR
    private ClientListener  m_listener;

    // random number generator
    private Random          m_random;

    // our esrp protocol
    private ESRPprotocol    m_esrp;

    // the name of the principal
    private String          m_principalName;

    // who wants to know about transport notices?
    private NoticeHandler   m_noticesTo;

    // the listener-thread
    private Thread          m_listenerThread;

    /**
     * STAMRUtility.installClient reads this public static field by name through reflection to
     * register this class under the protocol "tcp".
     */
    public static String
        NETWORK_PROTOCOL = "tcp";

    //! timeout period for AUTHENTICATE messages. 60 seconds.
    private final static long
        TIME_OUT_PERIOD = 60000;
}
