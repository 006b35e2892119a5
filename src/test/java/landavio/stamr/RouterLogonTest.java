package landavio.stamr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.logging.Logger;

import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.security.BigInteger;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.client.STAMRUtility;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPSend;
import landavio.stamr.common.ServiceHandler;
import landavio.util.ASCIIString;
import landavio.xml.XPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.FindTalk;
import standin.Realm;
import standin.Router;

/**
 * Router logon and routing through the client's own classes: findtalk lookup, open, ESRP logon,
 * SMRPS and SCP GET TTL, against the stand-in router on a free loopback port.
 */
public class RouterLogonTest
{
    private static final String DOMAIN = "example.com";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Before
    public void startServers() throws Exception
    {
        m_realm = new Realm(new File(m_tmp.getRoot(), "realm.key"), "EXAMPLE", "http://127.0.0.1:1/auth");
        m_router = new Router(m_realm, "stamr-1", "127.0.0.1", 0);
        m_router.start();
        m_findtalk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_findtalk.createContext("/findtalk", new FindTalk(DOMAIN, "stamr-1", "EXAMPLE", "127.0.0.1",
                                                           m_router.getPort()));
        m_findtalk.start();
        // as the desktop client does with its admin.trustpoint preference
        NameAssertion.getTrustKernel().addTrustPoint(new XPath(m_realm.getTrustPointXml()));
        STAMRUtility.installClient("landavio.stamr.client.STAMRClientByTCP");
        m_log = Logger.getLogger("RouterLogonTest");
    }

    @After
    public void stopServers()
    {
        m_router.stop();
        m_findtalk.stop(0);
    }

    @Test
    public void sendReachesOtherPrincipalWithSenderStamped() throws Exception
    {
        STAMRClient alice = logon("alice@example.com", null);
        STAMRClient bob = logon("bob@example.com", null);
        Recorder atAlice = new Recorder();
        Recorder atBob = new Recorder();
        alice.getMultiplexer().registerService(atAlice);
        bob.getMultiplexer().registerService(atBob);

        // the principal name matches ignoring case
        alice.send(hello("Bob@Example.COM", "hi bob", 1));
        SMRPPacket got = atBob.next();
        assertEquals("hi bob", got.getStringBody());
        assertTrue(got.getSender().toString(), got.getSender().toString().startsWith("stamr:alice@example.com/"));

        // bob answers to that Sender, which names alice's resource
        bob.send(hello(got.getSender().toString(), "hi alice", 2));
        assertEquals("hi alice", atAlice.next().getStringBody());

        // no receiver: ERROR 404 reaches the sender's handler of the same service, with its Seq
        alice.send(hello("nobody@example.com", "lost", 3));
        SMRPPacket err = atAlice.next();
        assertTrue(err instanceof SMRPError);
        assertEquals(SMRPCode.NOT_FOUND, ((SMRPError)err).getCode());
        assertEquals("3", err.getHeader(SMRP.SEQ_H).toString());

        alice.logoff();
        bob.logoff();
    }

    @Test
    public void wrongProofIsRefused() throws Exception
    {
        try {
            // an assertion whose secret does not belong to its identity token
            logon("mallory@example.com", new BigInteger(128, new AESPRNG()));
            fail("logon with a wrong proof succeeded");
        } catch (GeneralSecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("UNAUTHORIZED") >= 0);
        }
    }

    /** logs a user on with an assertion the realm issued, taken in as the auth client takes it */
    private STAMRClient logon(String name, BigInteger wrongSecret) throws Exception
    {
        AESPRNG rng = new AESPRNG();
        BigInteger secret = new BigInteger(128, rng);
        NameAssertion issued = new NameAssertion(name, m_realm.getName(), null, m_realm.getName(), 0, 0,
                                                 secret, null, m_realm.getSigningKey(), rng);
        NameAssertion na = new NameAssertion(issued.getXml());
        na.setSecret(wrongSecret != null ? wrongSecret : secret);
        STAMRClient c = STAMRUtility.getInstance(DOMAIN, "tcp", "127.0.0.1:" + m_findtalk.getAddress().getPort(),
                                                 m_log);
        c.open();
        c.logon(na);
        return c;
    }

    private static SMRPPacket hello(String to, String body, int seq)
    {
        SMRPSend p = new SMRPSend();
        p.setHeader(SMRP.SERVICE_H, "TEST");
        p.setHeader(SMRP.METHOD_H, "HELLO");
        p.setHeader(SMRP.TO_H, to);
        p.setHeader(SMRP.SEQ_H, Integer.toString(seq));
        p.setBody(body);
        return p;
    }

    /** the client's handler of service TEST: keeps HELLO requests and transport errors */
    private static class Recorder extends ServiceHandler
    {
        Recorder()
        {
            addMethod(new ASCIIString("HELLO"), new Handler() {
                public void dispatch(SMRPPacket pkt)
                {
                    add(pkt);
                }
            });
        }

        public ASCIIString getName()
        {
            return new ASCIIString("TEST");
        }

        public void handleResponse(SMRPPacket pkt)
        {
            add(pkt);
        }

        public void handleUnknownMethod(SMRPPacket pkt)
        {
            add(pkt);
        }

        public void handleTransportError(SMRPError err)
        {
            add(err);
        }

        synchronized void add(SMRPPacket pkt)
        {
            m_got.addLast(pkt);
            notifyAll();
        }

        synchronized SMRPPacket next() throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10000;
            while (m_got.isEmpty() && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            assertTrue("no packet arrived", !m_got.isEmpty());
            return (SMRPPacket)m_got.removeFirst();
        }

        private LinkedList m_got = new LinkedList();
    }

    private Realm m_realm;
    private Router m_router;
    private HttpServer m_findtalk;
    private Logger m_log;
}
