/*
 * Checks that the install-time helpers in ConfigHelper write server configuration that reads back
 * through the config classes. setUp points the system preference node
 * SSIMConfigTests.DEFAULT_INSTALLNODE at a fresh temporary install directory with an admin
 * subdirectory, so the xml files and the accounts store land there. tearDown removes that node and
 * the presence, IM and user talk preference nodes, so no test sees values left by another. All
 * tests share the trust point text m_tp, and the tests that touch system preferences rely on the
 * .systemPrefs directory created once before the class runs.
 */
package landavio.ssim.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.TrustPoint;

/**
 * Server configuration as the install-time helpers write it: xml files under the install
 * directory, preferences for the presence and IM services, and the service accounts store.
 */
public class SSIMConfigTest
{
	/**
	 * Gives each test its own directory, which JUnit deletes afterwards, so the install directory
	 * never carries files from one test to the next.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private File m_installDir;
	/**
	 * Trust point XML named TRUSTPOINT.EXAMPLE, as the assertions below expect; the preference
	 * test derives a second trust point from it by renaming that name.
	 */
	private String m_tp = new SSIMConfigTests().testTrustPoint;

	@BeforeClass
	public static void systemPrefsDir()
	{
		// without <systemRoot>/.systemPrefs, java.util.prefs moves the system root to java.home
		new File(System.getProperty("java.util.prefs.systemRoot", "/etc/.java"), ".systemPrefs").mkdirs();
	}

	@Before
	public void setUp() throws Exception
	{
		m_installDir = m_tmp.newFolder("ssim");
		// The helpers save findtalk.xml, stamr_boot.xml and the accounts store under
		// <install>/admin; the password test deletes this directory to make saving fail.
		new File(m_installDir, "admin").mkdir();
		// The config classes locate the install directory through this preference, so it must be
		// set before any helper or config class runs.
		Preferences.systemRoot().node(SSIMConfigTests.DEFAULT_INSTALLNODE)
			.put(SSIMConfigTests.DEFAULT_INSTALLDIR, m_installDir.getPath());
	}

	@After
	public void tearDown() throws Exception
	{
		// removeNode drops each node with all its children, so no key or trust point child
		// survives into the next test.
		Preferences.systemRoot().node(SSIMConfigTests.DEFAULT_INSTALLNODE).removeNode();
		Preferences.systemRoot().node(SSIMConfig.getPresencePrefsNode()).removeNode();
		Preferences.systemRoot().node(SSIMConfig.getIMPrefsNode()).removeNode();
		Preferences.userRoot().node("landavio/talk").removeNode();
	}

	@Test
	public void configuresServersAndReadsThemBack() throws Exception
	{
		// Each helper writes to its own store: the findtalk and router files go under admin, and
		// the presence and IM settings go to system preferences, as the reads below show.
		ConfigHelper.createFindTalkConfig("example.com", "8506", m_tp);
		ConfigHelper.createSTAMRConfig("stamr-pw", "example.com", "8506", "127.0.0.1", true, m_tp);
		ConfigHelper.configurePresence("127.0.0.1", "8506", true, "127.0.0.1", "admin@example.com",
			"presence-pw", false, null, null, null, "example.com", m_tp);
		ConfigHelper.configureIM("127.0.0.1", "8506", "example.com", "127.0.0.1", "im-pw", true,
			"Ops", "ops@example.com", "v", null, m_tp);

		String admin = new File(m_installDir, "admin").getPath();
		FindTalkConfig ft = new FindTalkConfig();
		XMLConfigDb.loadXMLFile(ft, admin + "/findtalk.xml");
		assertEquals("8506", ft.getPort());
		// createFindTalkConfig stores the trust point it is given as the first entry of the
		// findtalk trust point list.
		assertEquals("TRUSTPOINT.EXAMPLE", ft.getTrustpoints()[0].getTrustpointName());

		STAMRBootConfig boot = new STAMRBootConfig();
		XMLConfigDb.loadXMLFile(boot, admin + "/stamr_boot.xml");
		// The router boot file records the trust point's name as its authentication realm.
		assertEquals("TRUSTPOINT.EXAMPLE", boot.getAuthRealm());
		// getPass reads the password from the accounts store under admin, which the last test
		// shows by breaking that file.
		assertEquals("stamr-pw", boot.getPass());

		SSIMPresenceServiceConfig presence = SSIMConfig.getSSIMPresenceServiceConfig();
		AuthInfo au = presence.getAuthInfo();
		assertEquals("landavio.presence", au.getUsername());
		assertEquals("presence-pw", au.getPass());
		assertEquals("TRUSTPOINT.EXAMPLE", au.getTrustPoint().getTrustpointName());
		assertEquals("8506", presence.getFindTalkPort());

		SSIMIMServerConfig im = new SSIMIMServerConfig();
		PrefsConfigDb.loadPrefs(im, Preferences.systemRoot().node(SSIMConfig.getIMPrefsNode()));
		assertEquals("im-pw", im.getAuthinfo().getPass());
		assertEquals("\"Ops\"<ops@example.com>", im.getMailerFrom());

		assertNotNull(SSIMConfig.getServiceManangerConfig().searchElement("default/policy"));
	}

	@Test
	public void preferencesKeepEveryTrustPoint() throws Exception
	{
		FindTalkConfig ft = new FindTalkConfig();
		// Two trust points check that the preference form keeps the whole list in its order, not
		// only the last entry.
		ft.addTrustpoint(new TrustPoint(XMLConfigDb.elementFromString(m_tp)));
		ft.addTrustpoint(new TrustPoint(XMLConfigDb.elementFromString(
			m_tp.replaceFirst("TRUSTPOINT.EXAMPLE", "SECOND.EXAMPLE"))));
		// A user node, so this test needs no system preferences; tearDown removes landavio/talk
		// afterwards.
		PrefsConfigDb.savePrefs(ft, Preferences.userRoot().node("landavio/talk"));

		FindTalkConfig read = new FindTalkConfig();
		PrefsConfigDb.loadPrefs(read, Preferences.userRoot().node("landavio/talk"));
		TrustPoint[] tps = read.getTrustpoints();
		assertEquals(2, tps.length);
		assertEquals("TRUSTPOINT.EXAMPLE", tps[0].getTrustpointName());
		assertEquals("SECOND.EXAMPLE", tps[1].getTrustpointName());
	}

	@Test
	public void manualTestsMainSavesTalkClientConfig() throws Exception
	{
		// SSIMConfigTests.main writes its client file at this path; the finally block deletes it
		// whether the assertions pass or fail.
		File written = new File("c:\\temp\\talkclient.xml");
		try {
			// Besides the xml file, main saves a TalkClientConfig to the user node landavio/talk,
			// which is read back below.
			SSIMConfigTests.main(new String[0]);
			assertTrue(written.exists());

			TalkClientConfig config = new TalkClientConfig();
			PrefsConfigDb.loadPrefs(config, Preferences.userRoot().node("landavio/talk"));
			assertEquals("talk.example", config.getFindTalkHost());
			assertEquals("TRUSTPOINT.EXAMPLE", config.getTrustPoint().getTrustpointName());
		} finally {
			written.delete();
		}
	}

	@Test
	public void passwordStoreFailuresAreLoggedNotThrown() throws Exception
	{
		// Holds the message text of each log record, in order, so index 0 and index 1 match the
		// two failures below.
		final ArrayList messages = new ArrayList();
		Handler h = new Handler() {
			public void publish(LogRecord r) { messages.add(r.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// held here: java.util.logging keeps a logger without strong references only weakly
		Logger log = SSIMConfig.getDefaultLogger();
		// Removed in the finally block, so later tests do not publish into this list.
		log.addHandler(h);
		try {
			// no admin directory to save the accounts into
			new File(m_installDir, "admin").delete();
			// With no admin directory the accounts file cannot be saved: setPass logs a message
			// beginning with the err_setpwd text and returns normally instead of throwing.
			new STAMRBootConfig().setPass("pw");
			assertTrue(((String)messages.get(0)).startsWith(SSIMConfig.getMessages().getString("err_setpwd")));

			new File(m_installDir, "admin").mkdir();
			// A truncated accounts document that cannot be parsed: getPass returns null and logs
			// err_getpwd rather than failing.
			FileWriter w = new FileWriter(new File(m_installDir, "admin/" + SSIMConfig.ACCOUNTS_FILE));
			w.write("<accounts><item>");
			w.close();
			assertNull(new STAMRBootConfig().getPass());
			assertTrue(((String)messages.get(1)).startsWith(SSIMConfig.getMessages().getString("err_getpwd")));
		} finally {
			log.removeHandler(h);
		}
	}
}
