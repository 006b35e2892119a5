/*
 * Tests TalkClientInstaller, which takes a TalkClientConfig xml file passed by the installer host
 * and copies its settings into the user preference node landavio/talk. The host stub m_host always
 * answers RC_INSTALL_CONTINUE and records every message it is asked to display, so a test can
 * check both the return code of install and what the user would have been shown. tearDown removes
 * landavio/talk after each test.
 */
package landavio.ssim.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import landavio.fast.NameAssertion;
import landavio.fast.TrustKernel;
import landavio.install.InstallerHost;
import landavio.ssim.config.TalkClientConfig;
import landavio.ssim.config.XMLConfigDb;
import landavio.ssim.config.elements.TrustPoint;
import landavio.xml.XPath;

/**
 * Install-time configuration of the desktop client: the installer host hands the installer a
 * client configuration file, which ends up in the user preferences node landavio/talk.
 */
public class TalkClientInstallerTest
{
	/**
	 * Trust point named INSTALL.EXAMPLE with a DSA key and an authentication URL; after install
	 * the test checks that its name and URL come back unchanged.
	 */
	private static final String TP = "<TrustPoint name=\"INSTALL.EXAMPLE\"><Authentication><KeyInfo><KeyValue>"
		+ "<DSAKeyValue xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
		+ "<P>AOmstRClilTNQ8sbRHIrhVxcBK6SAYWdlMMIyR6MJKrSiU/qhZcfYTWSGb0ni9MBDsnkdVBsa+/DA6PpjI45YhsCLi/ZExOMbqKSwLx2wp84Hu+s5Sa9XA+yTcA/WgzRTF+hjErU1fSImgyYWd7326zA01D/WMhubYh+XM7nYgKv</P>"
		+ "<Q>ANnezYYG5JOCcSNre+pJztsNA2n9</Q>"
		+ "<G>AKWsWEe8wT1KkMIi+u05wZhODK4U0ZnutBGSY+4LtLl++EW6E5AcEy8dbR9V4HWU32tQUyZwIikvChkfRXnjRP1/kPsNiAXUCU1AqxL6f1YZlW5zztXZCBs8iSLqF3EOzoUXm5Kqx5TfoTmCvZiM2nYxL6Q9hRZKwgJpC3AnzFbu</G>"
		+ "<Y>ALCRWdQ2vKYdXornipD0XUqjYXwpxeFCx7VJB82DHwrFlJkkoqpw9T/9ZhpPPwNE09jD6xm7TBos1XxY1xRD6q7k33a63Su4619u1smcnAChJmUDbEc1o1GE6/GmJVAdsYvKytMP0kYhXNdE4j6nqEsF0GM9ihh37t4xFoo13PGj</Y>"
		+ "</DSAKeyValue></KeyValue></KeyInfo></Authentication><URL>http://127.0.0.1:1/auth</URL></TrustPoint>";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Every message passed to displayMessage, in the order of the calls.
	 */
	private ArrayList m_messages = new ArrayList();

	private InstallerHost m_host = new InstallerHost() {
		public int statusCallback(String m, int step, int rc) { return RC_INSTALL_CONTINUE; }
		public int displayMessage(String m, int type) { m_messages.add(m); return RC_INSTALL_CONTINUE; }
	};

	@After
	public void tearDown() throws Exception
	{
		Preferences.userRoot().node("landavio/talk").removeNode();
	}

	/**
	 * Runs the installer with the temporary folder as install directory and the given file as its
	 * configuration file, all other arguments fixed, and returns the installer's code.
	 */
	private int install(String file)
	{
		return new TalkClientInstaller().install(m_tmp.getRoot().getPath(), "1.0", null, null, "normal",
			1, file, m_host);
	}

	@Test
	public void installsClientConfigurationIntoUserPreferences() throws Exception
	{
		TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(TP));
		TalkClientConfig config = new TalkClientConfig();
		config.setDomain("example.com");
		config.setFindTalkHost("127.0.0.1");
		config.setFindTalkPort("8506");
		config.setAdminRealm("INSTALL.EXAMPLE");
		config.setAdminTrustPoint(tp);
		config.setTrustPoint(tp);
		File file = new File(m_tmp.getRoot(), "talk.xml");
		// The file handed to the installer is the config class's own xml form.
		XMLConfigDb.saveXMLFile(config, file.getPath());

		// A successful install returns RC_INSTALL_CONTINUE.
		assertEquals(InstallerHost.RC_INSTALL_CONTINUE, install(file.getPath()));

		// read as the desktop client reads them (Talk.setDefaultValues, DialogAdvSettings)
		Preferences prefs = Preferences.userRoot().node("landavio/talk");
		assertEquals("example.com", prefs.get("admin.domain", null));
		assertEquals("INSTALL.EXAMPLE", prefs.get("admin.realm", null));
		assertEquals(8506, prefs.getInt("admin.findtalk_port", 0));
		// The trust point is stored twice with the same text: as admin.trustpoint and under the
		// trustpoints child node keyed by its name.
		assertEquals(prefs.get("admin.trustpoint", null), prefs.node("trustpoints").get("INSTALL.EXAMPLE", null));
		TrustKernel tk = NameAssertion.getTrustKernel();
		// Loading the stored text into the trust kernel shows that it is still a usable trust
		// point whose URL survived the round trip.
		tk.addTrustPoint(new XPath(prefs.get("admin.trustpoint", null)));
		assertEquals("http://127.0.0.1:1/auth", tk.getTrustPointURL("INSTALL.EXAMPLE"));
		assertTrue(m_messages.isEmpty());
	}

	@Test
	public void reportsMissingOrUnreadableFileToTheHost() throws Exception
	{
		// A missing file is reported to the host, but install still returns RC_INSTALL_CONTINUE,
		// so setup goes on without a custom configuration.
		assertEquals(InstallerHost.RC_INSTALL_CONTINUE, install(new File(m_tmp.getRoot(), "none.xml").getPath()));
		assertTrue(((String)m_messages.get(0)).startsWith("The custom configuration file could not be opened."));

		File bad = new File(m_tmp.getRoot(), "bad.xml");
		FileWriter w = new FileWriter(bad);
		w.write("<talk><admin.domain>");
		w.close();
		// A file that does not parse makes install return RC_INSTALL_CANCEL after reporting a read
		// error, and nothing is written to preferences.
		assertEquals(InstallerHost.RC_INSTALL_CANCEL, install(bad.getPath()));
		assertTrue(((String)m_messages.get(1)).startsWith("The custom configuration file could not be read."));
		assertNull(Preferences.userRoot().node("landavio/talk").get("admin.domain", null));
	}
}
