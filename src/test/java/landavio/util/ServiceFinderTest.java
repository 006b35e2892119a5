package landavio.util;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;

import landavio.net.HostPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Service discovery through the finder and advertiser constructors' own group and port: an
 * interface-local IPv6 group (ff01::), whose packets never leave this host, on a free port.
**/
public class ServiceFinderTest
{
    private static final String GROUP = "ff01::7042";

    @Before
    public void advertise() throws Exception
    {
        DatagramSocket probe = new DatagramSocket(0);
        m_port = probe.getLocalPort();
        probe.close();
        ServiceRecord rec = new ServiceRecord("MyApp", "host1", new HostPort("host1", 4242), "2");
        m_adv = new ServiceAdvertiser(GROUP, m_port, rec);
        m_adv.startAsync();
    }

    @After
    public void stop()
    {
        m_adv.stopAdvertising();
    }

    @Test
    public void findsAdvertisedServiceByType() throws Exception
    {
        ServiceRecord[] any = ServiceFinder.findServices(ServiceProtocol.ANY_SERVICE, 500, GROUP, m_port);
        assertEquals(1, any.length);
        assertEquals("Application: MyApp InstanceName: host1, AdminHostPort: host1:4242 Version: 2", any[0].toString());
        // service types match ignoring case; other types are left out
        assertEquals(1, ServiceFinder.findServices("myapp", 500, GROUP, m_port).length);
        assertEquals(0, ServiceFinder.findServices("OtherApp", 500, GROUP, m_port).length);
    }

    private int m_port;
    private ServiceAdvertiser m_adv;
}
