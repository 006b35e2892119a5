/*
 * Part of the stand-in servers (not the product's own router): one client connection of the
 * stand-in message router. It reads packets with the repo's SMRPInputStream, logs the client on
 * with ESRP as the server (steps 1 and 3, and again after a step 5 re-authentication), then
 * switches to SMRPS with the session keys derived as ClientResource.enableSecurity derives them,
 * and writes the packets routed to it from its mailbox through the repo's SMRPOutputStream.
 */
package standin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.logging.Level;

import landavio.fast.ESRPprotocol;
import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.security.BigInteger;
import landavio.security.DHPublicKey;
import landavio.security.ESRP;
import landavio.stamr.common.Principal;
import landavio.stamr.common.ResourceState;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPAuthenticate;
import landavio.stamr.common.SMRPClose;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPInput;
import landavio.stamr.common.SMRPInputStream;
import landavio.stamr.common.SMRPOutput;
import landavio.stamr.common.SMRPOutputStream;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPType;
import landavio.stamr.services.ServerResource;
import landavio.util.ASCIIString;
import landavio.xml.XPath;

public class RouterResource implements ServerResource, Runnable
{
    private static final String s_sessKey = "SessionKey";
    private static final String s_hmacKey = "HMACKey";
    private static final AESPRNG s_rng = new AESPRNG();

    private Router m_router;
    private SocketChannel m_channel;
    private SMRPInputStream m_in;
    private SMRPOutputStream m_out;
    private java.util.logging.Logger m_log;
    private LinkedList m_queue;
    private Thread m_writer;
    private ResourceState m_state;
    private boolean m_secured;
    private byte[] m_sessKey;
    private byte[] m_hmacKey;
    private ESRPprotocol m_esrp;
    private NameAssertion m_na;
    private Principal m_principal;
    private ASCIIString m_name;

    RouterResource(Router router, SocketChannel channel, java.util.logging.Logger log)
    {
        m_router = router;
        m_channel = channel;
        m_log = log;
        m_in = SMRPInputStream.makeStream(channel, this, log);
        m_out = SMRPOutputStream.makeStream(channel, this, log);
        m_queue = new LinkedList();
        m_state = ResourceState.NEW;
        m_secured = false;
        m_principal = Principal.UNKNOWN;
        m_name = null;
    }

    /** starts the reading and the writing thread of this connection */
    void start()
    {
        m_writer = new Thread(new Runnable() {
            public void run()
            {
                try {
                    while (true) {
                        sendNextMessage(null);
                    }
                } catch (Exception e) {
                    m_log.log(Level.FINE, "writer of " + m_name + " ends: " + e);
                }
                close();
            }
        }, "router writer " + m_channel.socket().getRemoteSocketAddress());
        m_writer.setDaemon(true);
        m_writer.start();
        Thread reader = new Thread(this, "router reader " + m_channel.socket().getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    /** reads and handles packets until the connection ends */
    public void run()
    {
        try {
            while (m_state != ResourceState.CLOSED) {
                SMRPPacket pkt = m_in.read();
                if (pkt != null) {
                    handle(pkt);
                }
            }
        } catch (Exception e) {
            // a connect-then-close (the client's connection test) ends here too
            m_log.log(Level.FINE, "reader of " + m_name + " ends: " + e);
        }
        close();
    }

    private void handle(SMRPPacket pkt)
        throws IOException, GeneralSecurityException
    {
        SMRPType type = pkt.getType();
        if (type == SMRPType.AUTHENTICATE) {
            authenticate((SMRPAuthenticate)pkt);
        } else if (type == SMRPType.SEND) {
            if (m_state == ResourceState.CONNECTED) {
                m_router.route(this, pkt);
            } else {
                SMRPError err = new SMRPError(SMRPCode.UNAUTHORIZED);
                err.setMessage("not logged on");
                err.setHeader(SMRP.SERVICE_H, pkt.getHeader(SMRP.SERVICE_H));
                err.setHeader(SMRP.SEQ_H, pkt.getHeader(SMRP.SEQ_H));
                m_out.send(err);
            }
        } else if (type == SMRPType.CLOSE) {
            if (((SMRPClose)pkt).isForcedShutdown()) {
                close();
            }
        }
        // OPEN gets no answer (the client takes the next packet as its AUTHENTICATE reply);
        // KEEP-ALIVE and ERROR need none.
    }

    /** the ESRP logon: steps 1 and 3 from the client, 5 to start it again on a connected link */
    private void authenticate(SMRPAuthenticate pkt)
        throws IOException, GeneralSecurityException
    {
        int step = pkt.getStep();
        if (step == 5 && m_state == ResourceState.CONNECTED) {
            synchronized (m_channel) {
                m_out.send(new SMRPClose(m_router.getIdName(), SMRPClose.RE_AUTH));
                setState(ResourceState.OPEN);
            }
            return;
        }
        try {
            if (step == 1 && m_state != ResourceState.CONNECTED) {
                setState(ResourceState.AUTHENTICATING);
                NameAssertion na = m_router.getRealm().issueServerAssertion(Router.PRINCIPAL);
                m_esrp = new ESRPprotocol(new ESRP((DHPublicKey)na.get("publickey"), false, s_rng),
                                          na, na.getXMLElements());
                if (!m_esrp.update(new XPath(pkt.getStringBody()))
                    || m_esrp.getNameAssertion() == null) {
                    refuse("ESRP step 1 failed: " + m_esrp.getErrorMessage());
                    return;
                }
                reply(2, m_esrp.getXml(0));
            } else if (step == 3 && m_esrp != null) {
                if (!m_esrp.update(new XPath(pkt.getStringBody()))) {
                    refuse("ESRP step 3 failed: " + m_esrp.getErrorMessage());
                    return;
                }
                NameAssertion na = m_esrp.getNameAssertion();
                String principal = Principal.computeName(na, null);
                if (m_name != null && !principal.equals(m_principal.getName())) {
                    refuse("re-authentication as another principal");
                    return;
                }
                reply(4, m_esrp.getXml(0));
                enableSecurity(m_esrp);
                m_esrp = null;
                boolean first = (m_name == null);
                if (first) {
                    m_principal = new Principal(principal, Principal.getPrincipalType(na));
                    m_router.register(this);
                }
                synchronized (m_channel) {
                    setState(ResourceState.CONNECTED);
                    m_channel.notifyAll();
                }
                if (first) {
                    m_router.connected(this, true);
                }
            } else {
                refuse("unexpected AUTHENTICATE step " + step + " in state " + m_state);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // an assertion that does not validate, or a malformed ESRP body
            refuse(e.toString());
        }
    }

    private void reply(int step, String body)
        throws IOException, GeneralSecurityException
    {
        SMRPAuthenticate p = new SMRPAuthenticate(step);
        p.setBody(body);
        m_out.send(p);
    }

    /** answers a failed logon with ERROR 401 and drops the connection */
    private void refuse(String reason)
        throws IOException, GeneralSecurityException
    {
        m_log.log(Level.INFO, "logon refused: " + reason);
        SMRPError err = new SMRPError(SMRPCode.UNAUTHORIZED);
        err.setMessage(reason);
        m_out.send(err);
        close();
    }

    /** the session keys, derived from the ESRP long session key as ClientResource does */
    private void enableSecurity(ESRPprotocol esrp)
    {
        m_na = esrp.getNameAssertion();
        byte[] longKey = esrp.getESRP().getLongSessionKey();
        m_sessKey = deriveKey(longKey, s_sessKey);
        m_hmacKey = deriveKey(longKey, s_hmacKey);
        m_secured = true;
    }

    private static byte[] deriveKey(byte[] longKey, String label)
    {
        byte[] t1 = new byte[longKey.length + label.length()];
        System.arraycopy(longKey, 0, t1, 0, longKey.length);
        System.arraycopy(label.getBytes(), 0, t1, longKey.length, label.length());
        return ESRP.shaInterleave(new BigInteger(t1));
    }

    /** the Sender address of this resource, e.g. "stamr:alice@example.com/3"; null before logon */
    public ASCIIString getName()
    {
        return m_name;
    }

    void setName(ASCIIString name)
    {
        m_name = name;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public NameAssertion getAssertion()
    {
        return m_na;
    }

    public SMRPInput getInputStream()
    {
        return m_in;
    }

    public SMRPOutput getOutputStream()
    {
        return m_out;
    }

    public int getTTL()
    {
        return m_router.getTTL();
    }

    public ResourceState getState()
    {
        return m_state;
    }

    public void setState(ResourceState state)
    {
        m_state = state;
        // back to clear framing until the next logon, as on the client
        if (state == ResourceState.OPEN) {
            m_secured = false;
        }
    }

    public byte[] getSessionKey()
    {
        return m_sessKey;
    }

    public byte[] getSessionHMACKey()
    {
        return m_hmacKey;
    }

    public boolean isSecured()
    {
        return m_secured;
    }

    /** blocks until the resource is CONNECTED; the caller holds the channel lock */
    public void waitForAllSystemsGo()
    {
        try {
            while (m_state != ResourceState.CONNECTED) {
                m_channel.wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** puts a packet into this resource's mailbox */
    public void enqueueMessage(SMRPPacket pkt)
    {
        synchronized (m_queue) {
            m_queue.addLast(pkt);
            m_queue.notifyAll();
        }
    }

    /**
     * Takes the next packet from the mailbox, waits until the resource is CONNECTED (so nothing is
     * written during a logon) and writes it. The log is not used; this resource logs to its own.
     */
    public void sendNextMessage(landavio.stamr.common.Logger log)
        throws IOException, GeneralSecurityException
    {
        SMRPPacket pkt;
        try {
            synchronized (m_queue) {
                while (m_queue.isEmpty()) {
                    m_queue.wait();
                }
                pkt = (SMRPPacket)m_queue.removeFirst();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("resource closed");
        }
        synchronized (m_channel) {
            waitForAllSystemsGo();
            if (m_state != ResourceState.CONNECTED) {
                throw new InterruptedIOException("resource closed");
            }
            m_out.send(pkt);
        }
    }

    public void close()
    {
        synchronized (this) {
            if (m_state == ResourceState.CLOSED) {
                return;
            }
            m_state = ResourceState.CLOSED;
        }
        m_in.close();
        m_out.close();
        if (m_writer != null) {
            m_writer.interrupt();
        }
        m_router.closed(this);
    }
}
