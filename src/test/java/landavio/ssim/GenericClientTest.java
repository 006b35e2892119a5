package landavio.ssim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import landavio.fast.NameAssertion;
import landavio.ssim.config.PrefsConfigDb;
import landavio.ssim.config.SSIMPresenceServiceConfig;
import landavio.ssim.config.XMLConfigDb;
import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.TrustPoint;
import landavio.stamr.client.GenericClient;
import landavio.talk.StandInFixture;

/**
 * A router service booted by GenericClient from the preferences the SSIM config classes write:
 * findtalk, authentication and router logon, then re-authentication on the same session.
 */
public class GenericClientTest
{
	/** the app class: GenericClient reads the system node of its package, /landavio/ssim */
	public static class Service
	{
		static GenericClient s_client;

		public Service(GenericClient client)
		{
			s_client = client;
		}
	}

	private StandInFixture m_f;
	private GenericClient m_client;

	@BeforeClass
	public static void systemPrefsDir()
	{
		// without <systemRoot>/.systemPrefs, java.util.prefs moves the system root to java.home
		new File(System.getProperty("java.util.prefs.systemRoot", "/etc/.java"), ".systemPrefs").mkdirs();
	}

	@After
	public void tearDown() throws Exception
	{
		if (m_client != null)
			m_client.shutdown(null);
		if (m_f != null)
			m_f.stop();
		Preferences.systemNodeForPackage(Service.class).removeNode();
	}

	@Test
	public void bootsServiceAndKeepsItsSession() throws Exception
	{
		// the stand-ins run in a child JVM: only the trust point the service reads lets it log in
		m_f = StandInFixture.start(true);
		Preferences.systemRoot().node("/landavio/ssim/install").put("installdir", m_f.m_dir.getPath());
		TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(m_f.m_trustPoint));
		SSIMPresenceServiceConfig config = new SSIMPresenceServiceConfig();
		config.setDomain("example.com");
		config.setFindTalkHost("127.0.0.1");
		config.setFindTalkPort("" + m_f.m_httpPort);
		LogConfig log = new LogConfig();
		log.setLevel("OFF");
		config.setLogConfig(log);
		AuthInfo au = new AuthInfo();
		au.setRealm("EXAMPLE");
		au.setTrustPoint(tp);
		config.setAuthInfo(au);
		PrefsConfigDb.savePrefs(config, Preferences.systemNodeForPackage(Service.class));

		m_client = GenericClient.start_client(new String[] { Service.class.getName(), "alice@example.com", "wonderland" });
		assertSame(m_client, Service.s_client);
		NameAssertion first = m_client.getNameAssertion();
		assertEquals("alice@example.com", first.getString("name"));

		// the timer runs one task at a time, so the marker runs once the re-authentication is done
		final CountDownLatch done = new CountDownLatch(1);
		m_client.reAuthenticate();
		m_client.getTimer().schedule(new TimerTask() {
			public void run() { done.countDown(); }
		}, 20);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNull(m_client.getShutdownReason());
		assertNotSame(first, m_client.getNameAssertion());
		// the session goes on: the router takes an SCP request on it
		m_client.getSTAMR().addAlias("svc-alias");
	}
}
