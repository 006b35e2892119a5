package landavio.stamr.client;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import landavio.HttpRemoteXmlProtocol;
import landavio.XmlProtocol;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.fast.TrustKernel;
import landavio.security.AESPRNG;
import landavio.ssim.config.SSIMConfig;
import landavio.ssim.config.SSIMPresenceServiceConfig;
import landavio.ssim.config.elements.AuthInfo;
import landavio.stamr.common.FindTalkClient;
import landavio.stamr.common.GetAssertion;
import landavio.stamr.common.KeyResolver;
import landavio.stamr.common.Logger;
import landavio.xml.XPath;

/**
 * Base class for a client of FAST+STAMR communications.<br><br>
 *
 * The GenericClient object sets up several things which are
 * common to multiple clients:
 * <ul>
 *   <li>It initializes its logger.</li>
 *   <li>It reads parameters from preferences.</li>
 *   <li>It authenticates with a server.</li>
 *   <li>It establishes a connection to STAMR.</li>
 *   <li>It makes sure the assertion is reestablished.</li>
 *   <li>It creates a KeyResolver for the application.</li>
 * </ul><br>
 * 
 * GenericClient provides accessor methods so that the
 * main body, once initialized, can access its logger,
 * the STAMR connection, the domain, or other information.
 */

public class GenericClient {

    /**
     * Reads its settings (domain, logger, findtalk, authinfo,
     * keyserverurl) from the given preferences node.  The username
     * and password are taken from the authinfo node.
     */
    public GenericClient(Preferences rootNode, String appName)
        throws NotStartedException
    {
        // Null username and password make the authinfo preferences supply both.
        this(rootNode, appName, null, null);
    }

    /**
     * In some cases, a username and password will be known ahead of
     * time without searching preferences. In such cases, override
     * the preference settings by supply them here.
     */
    public GenericClient(Preferences rootNode, String appName, String uname, String passwd)
        throws NotStartedException
    {
        // The order of steps matters. The install root is read before the logger, because the
        // logger uses it as its root dir. The logger comes before the STAMR connection and the
        // authentication state, which both log. m_stamr must exist before authenticate, which logs
        // on to it.
        m_rootNode = rootNode;

        // Recover the installation root.

        try {
            Preferences sysRoot = Preferences.systemNodeForPackage(this.getClass());
            if (!sysRoot.nodeExists("/landavio/ssim/install")) {
                throw new NotStartedException("Bad install? Could not find install node");
            }
            // If installdir is absent, ".." is used.
            m_installRoot = sysRoot.node("/landavio/ssim/install").get("installdir", "..");
        } catch (BackingStoreException ex) {
            throw new NotStartedException("Problem reading preferences: "+ex);
        }

        m_logger = startLogger(rootNode, appName);
        m_logger.finer(appName+" is starting.");

        // connect to STAMR
        m_stamr = connectToSTAMR(rootNode);

        // authenticate to FAST
        try {
            m_authState = new AuthenticationState(rootNode, appName, uname, passwd);
	    m_authState.authenticate();
        } catch (NotAuthenticatedException e) {
            String msg = "Authentication failure: "+ e.getMessage();
            m_logger.log(java.util.logging.Level.SEVERE, msg, e);
            m_stamr.logoff();
            throw new NotStartedException(msg);
        }

        // Open a KeyServer
        String ksurl = rootNode.get("keyserverurl", null);
        if (ksurl == null) {
            ksurl = m_authState.getAssertion().getKeyServerURL();
        }
        if (ksurl == null) {
            m_stamr.logoff();
            throw new NotStartedException("keyServerURL is missing from assertion");
        }
        m_logger.config("Key server is "+ksurl);

        try {
            m_kr = KeyResolver.initResolver(m_authState, ksurl, m_logger);
        } catch (Exception e) {
            String msg = "Key resolver could not be initialized: "+e.getMessage();
            m_logger.severe(msg);
            m_stamr.logoff();
            throw new NotStartedException(msg);
        }

        // establish reauthentication task
        m_timer = new Timer(true);

        Date expireTime = m_authState.getExpirationTime();
        m_logger.log(Level.FINER, "Next reauthentication at {0}", expireTime);
        // The task carries the current authentication time, so a later manual reauthentication
        // makes this task skip itself.
        m_timer.schedule(new ReauthenticationTask(m_authState.m_localt), expireTime);

        m_logger.info(appName +" started.");
    }


    /**
     * Return logger object.
     */
    public Logger getLogger()
    {
        return m_logger;
    }


    /**
     * Returns the STAMR object which handles interprocess communication.
     */
    public STAMRClient getSTAMR()
    {
        return m_stamr;
    }


    /**
     * Returns the domain which STAMR is in.<BR><BR>
     * This domain is read from preferences during initialization.
     */
    public String getDomain()
    {
        return m_domain;
    }


    /**
     * Returns the timer object which does delayed tasks
     * such as reauthentication.  It is given in case
     * other work is desired to be scheduled.
     */
    public Timer getTimer()
    {
        return m_timer;
    }


    /**
     * Return the preferences root node for the application
     */
    public Preferences getPreferenceRoot()
    {
        return m_rootNode;
    }


    /**
     * Return the root level installation directory.
     */
    public String getInstallationRoot()
    {
        return m_installRoot;
    }


    /**
     * Returns the current NameAssertion.
     */
    public NameAssertion getNameAssertion()
    {
        return m_authState.getAssertion();
    }


    /**
     * Request reauthtication as soon as possible, taking
     * a jump to the head of the schedule.
     */
    public void reAuthenticate()
    {
        // A delay of zero runs at the next free slot on the timer thread. The normally scheduled
        // task remains queued and skips itself once this one has advanced m_localt.
        m_timer.schedule(new ReauthenticationTask(m_authState.m_localt), 0L);
    }


    /**
     * Records the shutdown reason, cancels the task timer,
     * logs off from STAMR and wakes the thread waiting on
     * this object.
     */
    public void shutdown(Exception e)
    {
        m_shutdownReason = e;
        if (m_timer != null) {
            m_timer.cancel();
        }
        if (m_stamr != null) {
            m_stamr.logoff();
        }
        synchronized (this) {
            // release the wait
            m_shutdown = true;
            this.notify();
        }
    }


    /**
     * Returns the exception passed to shutdown, if any.
     */
    public Exception getShutdownReason()
    {
        return m_shutdownReason;
    }


    private Logger startLogger(Preferences rootNode, String appName)
        throws NotStartedException
    {
        try {
            // Logger
            Logger.Parameters p;
            if (rootNode.nodeExists("logger")) {
                p = new Logger.Parameters(rootNode.node("logger"));
            } else {
                p = new Logger.Parameters();
            }
            p.setRootDir(m_installRoot);
            Logger logger = Logger.make(p, appName);

            logger.info("Logger for "+appName+" started at "+(new java.util.Date()).toString());
            return logger;

        } catch (Exception e) {
            throw new NotStartedException("Attempt to start the logger failed:"+e.getMessage());
        }
    }


    private STAMRClient connectToSTAMR(Preferences rootNode)
        throws NotStartedException
    {
        // connect to STAMR.
        
	m_domain = rootNode.get("domain", null);
	// m_domain is set here as a side effect. It also forms the default findtalk host name.
	if (m_domain == null) {
	    m_logger.severe("Domain required for initialization.");
	    throw new NotStartedException("Domain required for initialization.");
	}
	m_logger.config("Domain is "+m_domain);

        try {		    
            m_logger.finer("Connecting to STAMR.");

            String protocol;

	    protocol="tcp";	
            String protocolClass;
	    protocolClass = "landavio.stamr.client.STAMRClientByTCP";
            // The TCP client class is installed before getInstance asks for the "tcp" protocol.
            STAMRUtility.installClient(protocolClass);
            m_logger.config("Protocol is "+protocol);

            InetSocketAddress addr;
            // Without a FindTalk node, no address is passed and STAMRUtility picks the endpoint.
            // With the node present, host defaults to "findtalk." plus the domain, and port
            // defaults to 506.
            if (rootNode.nodeExists("FindTalk")) {
                Preferences findtalkPrefs = rootNode.node("FindTalk");
                String defHost      = "findtalk." + m_domain;
                String host         = findtalkPrefs.get("host", defHost);
                int port            = findtalkPrefs.getInt("port", FindTalkClient.DEFAULT_FINDTALK_PORT);
                m_logger.config("Findtalk host is "+host+":"+port);
                addr = new InetSocketAddress(host, port);
            } else {
                m_logger.config("Findtalk host and port are defaulted");
                addr = null;
            }
    
            STAMRClient stamr;
            if (addr != null) {
                stamr = STAMRUtility.getInstance(m_domain, protocol, addr, m_logger);
            } else {
                stamr = STAMRUtility.getInstance(m_domain, protocol, m_logger);
            }
            m_logger.finer("STAMR client created.");

            stamr.open();
            m_logger.finer("STAMR connection opened.");

            return stamr;

        } catch (Exception e) {
            String msg = "Attempt to connect to the STAMR failed: "+e.getMessage();
            m_logger.log(java.util.logging.Level.SEVERE, msg, e);
            throw new NotStartedException(msg);
        }
    }





    private Logger m_logger;
    private STAMRClient m_stamr;
    private AuthenticationState m_authState;
    private KeyResolver m_kr;
    
    private Timer m_timer;
    private Exception m_shutdownReason;
    private boolean m_shutdown;
    private Preferences m_rootNode;
    private String m_domain;
    private String m_installRoot;

    // Reauthentication

    private class NotAuthenticatedException extends Exception {
        NotAuthenticatedException(String reason) { super(reason); }
    }

    private class ReauthenticationTask extends TimerTask {
        long m_lastAuthTime;
        ReauthenticationTask(long lastAuthTime) {
            m_lastAuthTime = lastAuthTime;
        }

        public void run() {
            try {
                // A task only runs if no authentication has happened since it was scheduled. After
                // reAuthenticate, the task it replaced sees an older time and skips.
                if (m_lastAuthTime < m_authState.m_localt) {
                    // superseded by manual re-authentication
                    m_logger.log(Level.FINER, "Skipping reauthentication task.");
                    return;
                }

                m_authState.authenticate();
                Date expireTime = m_authState.getExpirationTime();
                // Each successful run schedules the next one, so reauthentication continues as a
                // chain with one live task at a time.
                m_timer.schedule(new ReauthenticationTask(m_authState.m_localt), expireTime);
                m_logger.log(Level.FINER, "Next reauthentication at {0}", expireTime);
            } catch (Exception e) {
                String msg = "Authentication failure: "+ e.getMessage();
                m_logger.severe(msg);
                // Any failure here, including the STAMR logon, ends the client and wakes main.
                shutdown(e);
            }
        }
    }


    private class AuthenticationState implements GetAssertion
    {
        AuthenticationState(Preferences rootNode, String appName, String uname, String passwd)
            throws NotAuthenticatedException
        {
            try {
                // authenticate to FAST
                if (!rootNode.nodeExists("authinfo")) {
                    throw new NotAuthenticatedException("authinfo node is required");
                }
                Preferences authPrefs = rootNode.node("authinfo");

                m_realm = authPrefs.get("realm", null);
                m_uname = (uname != null) ? uname : authPrefs.get("username", null);
                m_passwd = (passwd != null) ? passwd : authPrefs.get("password", null);
                getLogger().log(Level.CONFIG, "realm {0}", m_realm);

		/*
		 * add a trust point for the realm name if needed.
		 */
        
		TrustKernel tk = NameAssertion.getTrustKernel();
		m_trustpt = authPrefs.get("TrustPoint", null);
		// The configured trust point is added before the realm check, so it can supply the realm's
		// trust point.
		if (m_trustpt != null) {
		    tk.addTrustPoint(new XPath(m_trustpt));
		}

		 //Must have  this trust point. 
                if (! tk.contains(m_realm)) {
                    throw new NotAuthenticatedException("missing trust point for realm");
                }

                String authURL = tk.getTrustPointURL(m_realm);
                getLogger().log(Level.CONFIG, "authURL {0}", authURL);

                XmlProtocol ppi = new HttpRemoteXmlProtocol(authURL);
                m_pa = new PasswordAuthenticator(appName, ppi, new AESPRNG());

                // The lifetime is given in minutes, and the setter takes seconds. The default of
                // 1440 minutes becomes 86400 seconds.
                int assertionLifetimeMins = authPrefs.getInt("lifetime", 1440);
                m_pa.setNameAssertionLifetime(assertionLifetimeMins*60);
                getLogger().log(Level.CONFIG, "lifetime {0}", new Integer(assertionLifetimeMins));

                // This stays null until authenticate succeeds, so getAssertion returns null before
                // then.
                m_name = null;
            } catch (NotAuthenticatedException e) {
                throw e;
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Authentication error", e);
                throw new NotAuthenticatedException(e.getMessage());
            }
        }

        void authenticate()
            throws NotAuthenticatedException
        {
            try {
                m_logger.finer("Authenticating.");

               
                {
                    Object[] args = {m_realm, NameAssertion.getTrustKernel().getTrustPointXML(m_realm)};
                    m_logger.log(Logger.FINEST, "Trust point for realm {0}: {1}", args);
                }

                // Clears the history so that the history logged in the finally block covers only
                // this attempt.
                m_pa.clearHistory();

                // Username and password are read from the preferences only when the constructor
                // was given null for them.
                m_name = m_pa.authenticate(m_uname, m_passwd, m_realm);
                // This is set only after a successful authenticate call and before logon. A logon
                // failure therefore still advances the time the scheduled tasks compare against.
                m_localt = System.currentTimeMillis();
                m_stamr.logon(m_name);

                m_logger.finer("Authentication is complete.");

            } catch (Exception e) {
                m_logger.log(java.util.logging.Level.SEVERE, "not authenticated", e);
                throw new GenericClient.NotAuthenticatedException(e.toString());
            } finally {
                // log authentication history
                {
                    // Runs on both success and failure.
                    m_logger.log(Logger.FINEST, "PA history: {0}", m_pa.getHistory());
                    Object[] args = {m_realm, NameAssertion.getTrustKernel().getTrustPointXML(m_realm)};
                    m_logger.log(Logger.FINEST, "Trust point for realm {0}: {1}", args);
                }
            }
        }

        public NameAssertion getAssertion()
        {
            return m_name;
        }

        Date getExpirationTime()
        {
            long issueTime = ((Calendar) m_name.get("date")).getTimeInMillis();
            long delta = m_localt - issueTime;
            long expireTime = m_name.getExpirationTime();
            long localExpireTime = expireTime + delta;

            // Converts the assertion's expiry to the local clock and subtracts five minutes.
            // Example: issued at 10:00 by the issuer's clock, received locally at 10:02, so delta
            // is 2 minutes; an 11:00 expiry becomes 11:02 locally, and 10:57 is returned.
            return new Date(localExpireTime - 1000*60*5);
        }

        private String m_realm;
        private String m_uname;
        private String m_passwd;
	private String m_trustpt;
        private PasswordAuthenticator m_pa;
        private NameAssertion m_name;
        private long m_localt;       // local time of the last authentication
    }


    public static void main(String[] args) {
        try {
            GenericClient client = start_client(args);

            // go into wait state.  other thread catches shutdown notice.

            synchronized (client) {
                // wait for shutdown signal
                while (!client.m_shutdown) {
                    client.wait();
                }
                // A non-null reason means shutdown was caused by a failure. It is rethrown so the
                // process exits with status 1.
                Exception e = client.getShutdownReason();
                if (e != null) {
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);    // exit abnormally to signal a problem to an outside entity
        }

        System.out.println("The program has stopped.");
    }

    /**
     * args[0] names the application class. That class must have a public constructor taking a
     * GenericClient. Its package's system preferences node is the root node, and its package name
     * is the app name. Three arguments supply a username and password.
     */
    public static GenericClient start_client(String [] args) throws Exception {

	String cname = args[0];
	Class c = Class.forName(cname);
	Preferences prefs = Preferences.systemNodeForPackage(c);
	String pkgName = c.getPackage().getName();
	GenericClient client = null;

	if(cname!=null && cname.equals("landavio.presence.service.PresenceService")) {
	    // The presence service uses a fixed username and the password from the SSIM config.
	    SSIMPresenceServiceConfig cfg = SSIMConfig.getSSIMPresenceServiceConfig();
	    AuthInfo ai = cfg.getAuthInfo();

	    String pwd = ai.getPass();
	    client = new GenericClient(prefs, pkgName, "landavio.presence", pwd);
	} else if(args.length==3) {
	    client = new GenericClient(prefs, pkgName, args[1], args[2]);
	} else {
	    client = new GenericClient(prefs, pkgName);
	}
	Class [] cargs = new Class[1];
	cargs[0] = classForName("landavio.stamr.client.GenericClient");

	try {
	Constructor ctor = c.getConstructor(cargs);

	Object [] args2 = new Object[1];
	args2[0] = client;
	// The application is constructed only after the client is fully started.
	ctor.newInstance(args2);
	} catch (Exception e) {
	    client.shutdown(e);
	    throw e;
	}

	System.out.println(pkgName + " has started.");
	return client;
    } 

    /**
     * Failures are returned as text, with the class name and line number of each stack frame,
     * instead of being thrown.
     */
    public static String service_start (String [] args) {
	try {
	    start_client(args);
	} catch (Exception e) {
	    StackTraceElement[] stacks =  e.getStackTrace();
	    String extra = new String("");
	   
	    if (stacks != null) {
		for (int x = 0; x < stacks.length; x++) {
		    extra += stacks[x].getClassName() + " " + stacks[x].getLineNumber() + "\n";
		}
	    }
	    return "Failed to start: " + e + " " + extra;
	}
	return "started";
    }
	 
    public static String service_stop () {
	return "stopped";
    }


    // Loads a class by name; a missing class is reported as NoClassDefFoundError.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            try {
                // The ClassNotFoundException is kept as the cause.
                throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(notFound);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    //   sneaky rethrow code to allow breaking of  generics based exception checking.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast to T lets a checked Throwable propagate without being declared. The
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) t;
    }

}
