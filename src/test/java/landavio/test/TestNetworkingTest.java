package landavio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The networking test rig: TestNetworkingServer -p <port> started as its user starts it, driven
 * over loopback by TestNetworkingClient.
**/
public class TestNetworkingTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Before
    public void startServer() throws Exception
    {
        ServerSocket probe = new ServerSocket(0);
        m_port = probe.getLocalPort();
        probe.close();
        m_server = new ChildJVM(m_tmp.getRoot(), false, new String[] {
            "landavio.test.TestNetworkingServer", "-p", String.valueOf(m_port), "-t", "3"});
        assertTrue(m_server.getOutput(), m_server.waitForOutput("Started", 20000));
    }

    @After
    public void stopServer() throws Exception
    {
        m_server.destroy();
    }

    @Test
    public void clientDrivesServer() throws Exception
    {
        TestNetworkingClient client = connect("c1");
        client.sendBytes(5000, 512, TNConstants.NO_TIME);
        client.receiveBytes(3000);
        client.log("hello rig");
        client.close();

        // the server logs the message through its journal under ./logs
        File log = new File(m_tmp.getRoot(), "logs/landavio0000000000.log");
        long end = System.currentTimeMillis() + 5000;
        while (ChildJVM.read(log).indexOf("[c1] hello rig") < 0 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(ChildJVM.read(log), ChildJVM.read(log).indexOf("[c1] hello rig") >= 0);

        // die: the server acknowledges, then closes the session
        TestNetworkingClient dying = connect("c2");
        dying.die(50);
        assertEquals(-1, dying.m_in.read());

        // hang: the server keeps the socket open and never answers
        TestNetworkingClient hung = connect("c3");
        hung.m_socket.setSoTimeout(300);
        try
        {
            hung.hang();
            fail("hang returned");
        }
        catch (SocketTimeoutException expected)
        {
        }
        hung.m_socket.close();
    }

    private TestNetworkingClient connect(String id) throws Exception
    {
        // "Started" comes just before the server socket is bound
        for (int i = 0; ; i++)
        {
            try
            {
                return new TestNetworkingClient("127.0.0.1", m_port, id);
            }
            catch (IOException ex)
            {
                if (i == 100)
                    throw ex;
                Thread.sleep(50);
            }
        }
    }

    private int m_port;
    private ChildJVM m_server;
}
