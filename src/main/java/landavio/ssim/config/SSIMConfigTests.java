/*
 * Manual test harness that fills configuration objects with sample values and writes them to XML
 * files in a temp directory or to Java preferences nodes, or loads them back and prints what it
 * finds. Each Test method stands alone; main picks which to run, and it calls only
 * TestTalkClientConfig. Several tests parse the shared testTrustPoint XML string into a
 * TrustPoint, so the same trust point element appears in each file they save. Most tests catch
 * every Exception and print it, so a failure shows up only on standard output. The nested FindTalk
 * class settles on a base directory, falling back to the install directory that
 * getDefaultInstallDir reads from system preferences, before loadConfig reads findtalk.xml from
 * its admin subdirectory.
 */
package landavio.ssim.config;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.xml.sax.SAXException;

import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.Database;
import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.Pool;
import landavio.ssim.config.elements.Service;
import landavio.ssim.config.elements.TrustPoint;
import landavio.ssim.config.elements.TrustPoints;
import landavio.stamr.common.Configuration;
import landavio.xml.XMLSyntaxException;

/**
 * Manual tests for the SSIM configuration classes.  Each test
 * builds or loads a configuration object and writes it out as
 * an xml file and/or preferences.
 */
public class SSIMConfigTests
{
	/**
	 * Root node for SSIM configuration information
	 */

	public static final String DEFAULT_INSTALLNODE = "/landavio/ssim/install";
	/**
	 * Key under DEFAULT_INSTALLNODE whose value getDefaultInstallDir returns.
	 */
	public static final String DEFAULT_INSTALLDIR = "installdir";
	
	
	/**
	 * Subdirectory of the base directory that FindTalk.loadConfig passes to Configuration.
	 */
	public static final String DEFAULT_SUBDIR = "admin";
	public static final String ALT_SUBDIR = "..";

	/**
	 * Reads the install directory from the system preferences.
	 * @return the install directory, or null if it is not set
	 * @throws RuntimeException if the preferences store cannot be read
	 */

	public static String getDefaultInstallDir()
		throws RuntimeException
	{
		// Stays null when either the install node or its key is missing, so callers must be ready
		// for a null result.
		String	installdir = null;
		Preferences prefs = Preferences.systemRoot();
		try {
			// nodeExists is checked first because Preferences.node creates a node that is absent;
			// this call can throw BackingStoreException.
			if ( prefs.nodeExists(DEFAULT_INSTALLNODE) ) {
				Preferences pInstall = prefs.node(DEFAULT_INSTALLNODE);
				installdir = pInstall.get(DEFAULT_INSTALLDIR,null);
			}
		} catch ( BackingStoreException e){
			// A store failure is rethrown unchecked, so the caller sees a RuntimeException rather
			// than a null result.
			throw new RuntimeException(e);
		}
		return installdir;
	}

	/**
	 * local runtime exception
	 */

	static class ConfigException
		extends RuntimeException
	{
		public ConfigException(String s)
		{
			super(s);
		}
	}

	/**
	 * Find-Talk configuration and access
	 */

	static class FindTalk
	{
		public static final String FILENAME = "findtalk.xml";
		public static final String ROOT_NODE_NAME = "findtalk-config";

		/**
		 * Configuration parsed from findtalk.xml; each loadConfig call replaces it.
		 */
		protected Configuration m_config;
		protected String m_basedir;
		public FindTalk(String basedir)
		{
			// A null base directory falls back to the install directory stored in preferences,
			// which may itself be null.
			if ( basedir == null )
			{
				basedir = SSIMConfigTests.getDefaultInstallDir();
			}

			m_basedir = basedir;
		}

		public void loadConfig()
			throws IOException, XMLSyntaxException
				
		{
			if ( m_config != null )
			{
				m_config = null;
			}

			// The file location is built from the base directory, the admin subdirectory and
			// findtalk.xml.
			m_config = new Configuration(m_basedir,SSIMConfigTests.DEFAULT_SUBDIR,FILENAME);
			// A file whose root is not findtalk-config is rejected with ConfigException, although
			// m_config has already been set to that loaded Configuration.
			if ( !m_config.verifyRoot(ROOT_NODE_NAME) )
			{
				throw new ConfigException("Unexpected root node in configuration file.");
			}
		}
	}

	/**
	 * XML for one TrustPoint element holding a DSA key value, a URL and a description; tests parse
	 * it with XMLConfigDb.elementFromString to build TrustPoint objects.
	 */
	String testTrustPoint = "<TrustPoint name=\"TRUSTPOINT.EXAMPLE\"><Authentication>  <KeyInfo>    <KeyValue>      <DSAKeyValue xmlns=\"http://www.w3.org/2000/09/xmldsig#\">        <P>AOmstRClilTNQ8sbRHIrhVxcBK6SAYWdlMMIyR6MJKrSiU/qhZcfYTWSGb0ni9MBDsnkdVBsa+/DA6PpjI45YhsCLi/ZExOMbqKSwLx2wp84Hu+s5Sa9XA+yTcA/WgzRTF+hjErU1fSImgyYWd7326zA01D/WMhubYh+XM7nYgKv</P>        <Q>ANnezYYG5JOCcSNre+pJztsNA2n9</Q>        <G>AKWsWEe8wT1KkMIi+u05wZhODK4U0ZnutBGSY+4LtLl++EW6E5AcEy8dbR9V4HWU32tQUyZwIikvChkfRXnjRP1/kPsNiAXUCU1AqxL6f1YZlW5zztXZCBs8iSLqF3EOzoUXm5Kqx5TfoTmCvZiM2nYxL6Q9hRZKwgJpC3AnzFbu</G>        <Y>ALCRWdQ2vKYdXornipD0XUqjYXwpxeFCx7VJB82DHwrFlJkkoqpw9T/9ZhpPPwNE09jD6xm7TBos1XxY1xRD6q7k33a63Su4619u1smcnAChJmUDbEc1o1GE6/GmJVAdsYvKytMP0kYhXNdE4j6nqEsF0GM9ihh37t4xFoo13PGj</Y>      </DSAKeyValue>    </KeyValue>  </KeyInfo></Authentication><URL>http://trustpoint.example/auth/auth</URL><Description>Trustpoint</Description></TrustPoint>";

	/**
	 * Create an xml configfile from a findtalk config object
	 */

	void TestFindTalkConfig1()
	{
		FindTalkConfig config = new FindTalkConfig();

		config.setDomain("findtalk.test.com");
		config.setTTL("100");
		config.setPort("506");

		LogConfig	log = new LogConfig();
		log.setLevel("FINEST");
		log.setLogFormat("simple-brief");
		log.setMaxLogFileCount("4");
		log.setMaxLogFileSize("10000000");

		// The log element is added with addElement rather than replaced, so it becomes a child
		// next to the domain, TTL and port values.
		config.addElement(log.getElement());

		// A plain ConfigDb named TrustPoints acts as a container; the parsed trust point element
		// goes inside it before the container joins the config.
		ConfigElement trustpoints = new ConfigDb("TrustPoints");
		try {
			ConfigElement	xmlTp2 = XMLConfigDb.elementFromString(testTrustPoint);

			trustpoints.addElement(xmlTp2);

			config.addElement(trustpoints);


			// Writes the same file that TestFindTalkConfig2 loads, so this test has to run first.
			XMLConfigDb.saveXMLFile(config,"c:\\temp\\findtalk-test.xml");
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	public void TestFindTalkConfig2()
	{
		FindTalkConfig config = new FindTalkConfig();
		try {
			// Only IOException and SAXException are caught here, so any other exception propagates
			// to the caller.
			XMLConfigDb.loadXMLFile(config,"c:\\temp\\findtalk-test.xml");

			// Each trust point name read back from the TrustPoints container is printed on its own
			// line.
			TrustPoint tp[] = config.getTrustpoints();

			for ( int i=0; i < tp.length; i++ )
			{
				System.out.println(tp[i].getTrustpointName());
			}
		}
		catch ( IOException e )
		{
			System.out.println(e);
		}
		catch ( SAXException e )
		{
			System.out.println(e);
		}
	}

	public void TestSTAMRBoot1()
	{
		STAMRBootConfig config = new STAMRBootConfig();

		try
		{
			config.setDomain("test.domain.com");
			config.setAuthRealm("test.auth.realm");
			config.setFindTalkHost("findtalk.host.name");
			config.setFindTalkPort("999999");
			config.setUserName("stamr.username");
			config.setPass("stamr.password");

			LogConfig	log = new LogConfig();
			log.setLevel("LOGLEVEL");
			log.setLogFileNamePattern("stamr.pattenr");
			log.setLogFormat("log-format");
			log.setLogPrefix("log.prefix");
			log.setMaxLogFileCount("10");
			log.setMaxLogFileSize("1000000");

			config.setLogConfig(log);

			// The TrustPoint wraps the element parsed from testTrustPoint and is stored directly
			// on the boot config.
			TrustPoint	tp = new TrustPoint(XMLConfigDb.elementFromString(testTrustPoint));
			config.setTrustPoint(tp);

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\stamr-boot-test.xml");
		}

		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	public void TestSTAMRBoot2()
	{
		STAMRBootConfig config = new STAMRBootConfig();

		try
		{
			XMLConfigDb.loadXMLFile(config,"c:\\temp\\stamr_boot.xml");

			// Every field is read, but only the scalar strings are printed; lc and tp are fetched
			// and not shown.
			String bootOption = config.getBootOption();
			String authRealm = config.getAuthRealm();
			String uname = config.getUserName();
			String pass = config.getPass();
			LogConfig lc = config.getLogConfig();
			String domain = config.getDomain();
			String ftHost = config.getFindTalkHost();
			String ftPort = config.getFindTalkPort();
			TrustPoint tp = config.getTrustPoint();

			System.out.println(
				bootOption + "\n"
				+ authRealm + "\n"
				+ uname + "\n"
				+ pass + "\n"
				+ domain + "\n"
				+ ftHost + "\n"
				+ ftPort + "\n"
			);
		}

		catch(IOException e)
		{
			System.out.println(e);
		}
		catch(SAXException e)
		{
			System.out.println(e);
		}
		catch(Exception e)
		{
			// This general handler has to follow the IOException and SAXException handlers,
			// because Java rejects a subclass catch that is placed after its superclass.
			System.out.println(e);
		}
	}

	void TestSTAMRBase1()
	{
		try
		{
			STAMRBaseConfig config = new STAMRBaseConfig();
	
			config.setConnTTC("100");
			config.setDomain("stamr.base.domain");
			config.setFindTalkHost("findtalk.host.name");
			config.setFindTalkPort("43434");
			config.setKeepAliveResolution("90");
			config.setPreferredConnectRealm("PreferredConnection.realm");
			config.setRealm("stamr.base.realm");

			// One Pool object is passed to all three pool setters, so the saved file shows the
			// same backlog, sizes and limits for connections, processors and writers.
			Pool conpool = new Pool();

			conpool.setBackLog("1");
			conpool.setInitSize("10");
			conpool.setMax("2");
			conpool.setMin("20");

			config.setConnectionsPool(conpool);
			config.setProcessorsPool(conpool);
			config.setWritersPool(conpool);

			TrustPoints trustPoints = new TrustPoints();

			TrustPoint	tp = new TrustPoint(XMLConfigDb.elementFromString(testTrustPoint));
			trustPoints.addTrustPoint(tp);
			// The same TrustPoint is added twice, so the saved TrustPoints list holds two
			// identical entries.
			trustPoints.addTrustPoint(tp);

			config.setTrustPoints(trustPoints);

			config.setTrustedAuthRealms(new String[]{"trust.realm.1", "trust.realm.2"});
			// This second call sets the preferred connect realm again, so A.special.realm is the
			// value that gets saved, not PreferredConnection.realm.
			config.setPreferredConnectRealm("A.special.realm");

			Service service = new Service();

			service.setClassName("service.class.name");
			service.setDownloadProto("classpath");
			service.setServiceName("specialservice");

			// Services are passed as an array; here it holds the one service built above.
			config.setServices(new Service[]{service});

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\stamr-base-test.xml");
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}

	void TestSTAMRBase2()
	{
		try
		{
			STAMRBaseConfig config = new STAMRBaseConfig();

			// Printing before and after loadXMLFile shows what loading the file that
			// TestSTAMRBase1 writes adds to an empty STAMRBaseConfig.
			System.out.println(config);

			XMLConfigDb.loadXMLFile(config,"c:\\temp\\stamr-base-test.xml");

			System.out.println(config);			
		} catch ( Exception e)
		{
			System.out.println(e);
		}
	}

	void TestPresence1()
	{
		try
		{
			SSIMPresenceConfig config = new SSIMPresenceConfig();

			config.setEmailHost("smtp.mail.com");
			config.setEmailHtmlTemplate("../test.file");
			config.setEmailPlainTemplate("../plain.txt");
			config.setEmailReplyTo("replyto@my.address");
			config.setEmailSubject("This is the email subject");
			config.setIdleCheckInterval("199");
			config.setTTI("1001");

			Database db = new Database();

			db.setFileCheckpoint("999111");
			db.setFlatClass("flat.class.name");
			db.setFsRoot("/file/path/dir/root");
			db.setSqlClass("sql.database.persistence.class");
			db.setSqlConnectURL("jdbc://connect/url");
			db.setSqlDriver("sql.driver.class.name");
			db.setSqlPass("sqlpassword");
			db.setSqlUser("sql.usernamke");
			db.setSqlVender("sql.db.vendor");
			db.setType("flattype");

			// The Database wrapper carries both flat-file and SQL settings; this test fills all of
			// them in one element.
			config.setDatabase(db);

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\presence-test.xml");
		}

		catch (Exception e) {
			System.out.println(e);

			// This is the one test that also prints a stack trace.
			e.printStackTrace();
		}
	}

	public void TestPresenceService1()
	{
		try
		{
			SSIMPresenceServiceConfig config = new SSIMPresenceServiceConfig();

			config.setDirectoryDriver("directory.driver.class");
			config.setDirectoryType("none!");
			config.setDomain("the.domain.name");
			config.setFindTalkHost("findtalk.host.name");
			config.setFindTalkPort("999222");

			AuthInfo au = new AuthInfo();
			au.setLifetime("4403");
			au.setPass("secretpassword");
			au.setUsername("sn.username");
			au.setRealm("authnet.realm.example");

			TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(testTrustPoint));
			// Here the trust point travels inside AuthInfo rather than being set on the config
			// directly.
			au.setTrustPoint(tp);

			config.setAuthInfo(au);

			LogConfig log = new LogConfig();

			log.setLevel("DUMBER");
			log.setLogFileNamePattern("pattern");
			log.setLogFormat("really simple");
			log.setLogPrefix("starts with");
			log.setMaxLogFileCount("99");
			log.setMaxLogFileSize("1000");

			config.setLogConfig(log);

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\presence-service.xml");

			// save it as prefs

			Preferences sysPref = Preferences.systemRoot();

			// This test node differs from the "landavio/presence/service" node read by
			// TestPresenceService2, so that test does not see what is saved here.
			Preferences testPref = sysPref.node("landavio/presence-test/service");

			// The same values are then written under the test node in the system preferences tree.
			PrefsConfigDb.savePrefs(config,testPref);
		}

		catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Load the presence service config from prefs and save it as xml
	 */

	public void TestPresenceService2()
	{
		SSIMPresenceServiceConfig config = new SSIMPresenceServiceConfig();

		try
		{
			Preferences sysPrefs = Preferences.systemRoot();
			// Loads from the service node itself rather than a test node, then writes what was
			// loaded out as XML for inspection.
			Preferences prefs = sysPrefs.node("landavio/presence/service");
			PrefsConfigDb.loadPrefs(config,prefs);

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\presence-service-prefs.xml");
		}
		catch ( Exception e )
		{
			System.out.println(e);
		}
	}

	public void TestPresenceService3()
	{
		
	}

	public void TestIMConfig1()
	{
		try
		{		
			SSIMIMServerConfig config = new SSIMIMServerConfig();

			// Server
			config.setAttachmentOption("yes");
			config.setBannerFile("c:\\temp\\test.banner");
			config.setBannerType("text/html");
			config.setDomain("imserver.domain");
			config.setFindTalkHost("findtalk.host");
			config.setFindTalkPort("999");
			config.setFSRoot("c:\\temp\\data");
			config.setMailerEncrypt("true");
			config.setMailerFrom("<george@monkey.jungle>");
			config.setMailerHost("a.smtp.host");
			config.setMailerRealm("the mail realm");
			config.setScannerPatternDir("c:\\pattern\\dir");
			config.setScannerVender("viruses-R-us");

			AuthInfo	au = new AuthInfo();
			au.setLifetime("90");
			au.setPass("a secret password");
			au.setRealm("the auth realmk");
			au.setUsername("a username");
			au.setTrustPoint(new TrustPoint(XMLConfigDb.elementFromString(testTrustPoint)));

			// SSIMIMServerConfig.setAuthInfo moves this password into the accounts configuration
			// and leaves a placeholder in the element, so running this test also saves the
			// accounts config.
			config.setAuthInfo(au);

			LogConfig log = new LogConfig();
			log.setLevel("REALLY HIGH");
			log.setLogFileNamePattern("The is a pattern?");
			log.setLogFormat("REALLY NOT VERY COMPLEX, PLease");
			log.setLogPrefix("startingwith");
			log.setMaxLogFileCount("9909039403049");
			log.setMaxLogFileSize("01");

			config.setLogConfig(log);

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\im-server-test-config.xml");

			Preferences prefs = Preferences.systemRoot().node("landavio/im-test");
			// The same config is then written under a test node in system preferences.
			PrefsConfigDb.savePrefs(config,prefs);
		}

		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	public void TestTalkClientConfig()
	{
		try {
			TalkClientConfig config = new TalkClientConfig();

			config.setFindTalkHost("talk.example");
			config.setFindTalkPort("5060");
			config.setSupportUrl("http://support.example/ssim");
			config.setUserAccountUrl("http://support.example/ssimr");
			config.setFeedbackEmailAddress("feedback@support.example");
			config.setDomain("talk.example");

			TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(testTrustPoint));

			// The config is then saved twice, to an XML file and to the landavio/talk node under
			// the user preferences root, whereas the other preference tests use the system root.
			config.setTrustPoint(tp);

			// save it to an xml file

			XMLConfigDb.saveXMLFile(config,"c:\\temp\\talkclient.xml");

			// save it to prefs
			PrefsConfigDb.savePrefs(config,Preferences.userRoot().node("landavio/talk"));
		}

		catch(Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Command line test program.
	 */
	

	public static void main(String[] args)
	{
		SSIMConfigTests ssimconfig = new SSIMConfigTests();
		
		// Only this test runs; any other test has to be called from here to run.
		ssimconfig.TestTalkClientConfig();

	}

}
