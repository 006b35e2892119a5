/*
 * Runs one chat client session against a message router. The work goes in this order: install the
 * TCP transport in the constructor, bind the view and model in registerClient, load preferences
 * and the trust point in setDefaultValues, and open a router client in setStmrClient. Then login
 * gets a name assertion through a password authenticator, logs onto the router, sets up the key
 * resolver and presence client, and returns the watch list. After that, most methods wrap one
 * presence call each, catching its I/O and presence exceptions and returning null or false. Many
 * static fields and m_problem (the last user-facing message, read through getError) carry state
 * between these steps. Two Swing timers drive the session countdown and network reconnects.
 */
package landavio.talk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

import landavio.HttpRemoteXmlProtocol;
import landavio.XmlProtocol;
import landavio.chat.WatchListEntry;
import landavio.fast.CredentialsInvalidException;
import landavio.fast.MechanismUnavailableException;
import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.fast.NameAssertion;
import landavio.fast.PasswordAuthenticator;
import landavio.fast.TrustKernel;
import landavio.presence.PresenceException;
import landavio.presence.Presence_UI;
import landavio.presence.SigPresenceClient;
import landavio.presence.WatchState;
import landavio.security.AESPRNG;
import landavio.stamr.client.NoticeHandler;
import landavio.stamr.client.SCP;
import landavio.stamr.client.SMRPPacketHandler;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.client.STAMRUtility;
import landavio.stamr.common.FindTalkClient;
import landavio.stamr.common.GetAssertion;
import landavio.stamr.common.KeyResolver;
import landavio.stamr.common.Logger;
import landavio.stamr.common.ProxyManager;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.STAMRDescriptor;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

/**
 * Serves as the router's notice handler (set in logonStamer) and as the assertion source handed to
 * KeyResolver.initResolver. It is also passed to SigPresenceClient.makePresenceClient, which calls
 * back into the fire* methods.
 */
class Talk
  implements SMRPPacketHandler, Presence_UI, GetAssertion,
  NoticeHandler
{
  /**
   * Router lookup address in "host:port" form, built by setDefaultValues or setFindTalk and passed
   * to STAMRUtility.getInstance.
   */
  private static String s_findtalkAddr;
  /**
   * Trust point URL for the current realm, looked up in login and used to build the HTTP protocol
   * that the password authenticator talks through.
   */
  private static String s_auth;
  private static Logger s_logger;
  /**
   * Created by setPresenceClient after a router logon and nulled by logoff; every presence wrapper
   * below dereferences it.
   */
  private static SigPresenceClient s_presence;
  private static KeyResolver s_kr;
  private static String s_domain;
  /**
   * Starts as the login name, is replaced by the router's principal id after logon, and may be
   * replaced again by the presence "name" in updateProfile.
   */
  private String s_username;
  private static String s_realm;
  private static String s_domains;
  private static String s_ksURL;
  /**
   * Holds the password text between login and key resolver setup, then is set to null.
   */
  private String s_pwd;
  /**
   * Descriptor of the open router client, read by getRealms and getPreferredRealm; set to null
   * whenever setStmrClient fails.
   */
  private static STAMRDescriptor s_stmrdesc;
  private static String ftHost;
  private static int ftPort;
  private static SSIMView s_view;
  private static SSIMModel s_model;
  /**
   * Cached assertion. While it is non-null, getAssertion returns it without authenticating; login,
   * logoff and the expiry timer clear it.
   */
  private static NameAssertion s_nameAssertion;
  private static PasswordAuthenticator s_pa;
  /**
   * Local clock time at which the session ends, set by getAssertion and read by
   * getSessionTimeLeftInMill.
   */
  protected static long localExpireTimeInMilliseconds;
  private static FindTalkClient s_findtalkclient;
  private String m_problem;
  private boolean explicitReauth;
  /**
   * Non-null only while reconnect attempts started by listenerFailByNetwork are pending.
   */
  private Timer networktimer = null;
  /**
   * Set when the session countdown runs out; forcedClose reads it to pick the expiry message, and
   * stopTimer clears it.
   */
  private boolean logOffFlag = false;
  /**
   * Turns true once the countdown threshold is reached, after which every tick shows a warning and
   * lowers triggerMin.
   */
  private boolean countdownflag = false;
  /**
   * Minutes shown in expiry warnings; counts down from 10 once per tick during the countdown and
   * goes back to 10 in stopTimer.
   */
  private int triggerMin = 10;
  /**
   * Milliseconds before the next reconnect attempt; set to 60000 on a network failure and raised
   * by 60000 after each failed attempt, up to 180000.
   */
  private int reconnectDelay = 30000;
  protected Timer timer;
  private SSIMController application;
  ImageIcon info, error;
  String mute;
  private ProfileNode profile;
  private STAMRClient stamr;
  private static final String s_localProperties = "Talk.properties";

  public Talk ( Logger logger )
  {
    // With no logger the process exits with status 0 after the dialog, because every later failure
    // path logs through s_logger.
    if (logger == null) {   
      promptError("There has been a problem creating a logging file, please check your registry \n"
                    + "settings [ HKEY_CURRENT_USER\\Software\\JavaSoft\\Prefs\\ ] and make sure \n"
                    + "the key \"loglevel\" with value \"FINER\", \"ERROR\" or \"SEVERE\" is set or contact your administrator." ,true, false);
      System.exit(0);
    } else {
       s_logger = logger;
    }
    info = SSIMUtility.getImage("info");
    error = SSIMUtility.getImage("error");
    // Called after s_logger is assigned because both of installClient's failure paths log.
    installClient ();
  }

  public void registerClient( SSIMController controller ) 
  {
      // Has to run before setDefaultValues (whose loadProfile uses s_model) and before login,
      // because both reach s_view and s_model.
      application = controller;
      s_view = application.getView();
      s_model = application.getClientModel();
  }

  public void promptError(String error, boolean kill, boolean yesno)
  {
     new DialogErrorMessage(application, "Error Starting LandavioSecure IM", error, kill, yesno);
  }
  private void installClient ()
  {
    try
    {
      // Registers the TCP transport class by name so that STAMRUtility.getInstance with "tcp" can
      // create router clients later.
      STAMRUtility.installClient ("landavio.stamr.client.STAMRClientByTCP");
    }
    catch (ClassNotFoundException ex)
    {
      m_problem = "There has been an error communicating with a Stamer (see log).";
      s_logger.log (Logger.ERROR, "Error setting Stamer, ClassNotFoundException: " + ex);
       // A missing transport class brings up a dialog, but any other exception is only logged and
       // recorded in m_problem.
       promptError(m_problem, true, true);
    }
    catch (Exception ex)
    {
      m_problem = "There has been an error starting LandavioSecure IM (please see log).";
      s_logger.log (Logger.ERROR, "exception: " + ex );
    }
  }

  /**
   * Logs onto the router with the given assertion. It returns true on success and false with
   * m_problem set on a security or I/O failure; stamr must already come from a successful
   * setStmrClient.
   */
  private boolean logonStamer (NameAssertion na)
  {
    try
    {
      stamr.logon (na);
    }
    catch (GeneralSecurityException ex)
    {
      s_logger.log (Logger.ERROR, "Error occured while trying to logonStamer in talk.java" + ex.getMessage ());
      m_problem = "Message Router credentials not valid (please see log).";
      return false;
    }
    catch (IOException ex)
    {
      s_logger.log (Logger.ERROR, "Error occured while trying to logonStamer in talk.java" + ex.getMessage ());
      m_problem = "Error occured Connecting to Message Router (please see log).";
      return false;
    }
    catch ( java.lang.IllegalStateException ex)
    {
      s_logger.log (Logger.ERROR, "Error occured while trying to logonStamer in talk.java" + ex.getMessage ());
       if (stamr != null && na != null)
      {
        stamrLogOff();
        try
        {
           stamr.open();
        }
        catch (java.io.IOException ioex ) 
        {
           return false;
        }
        return  logonStamer( na );
      }
      return false;
    }
    // Reached only after a successful logon, so failed attempts return before the notice handler
    // is set.
    stamr.setNoticeHandler (this);
    return true;
  }

  /**
   *
   * @return NameAssertion
   */
  public NameAssertion getAssertion ()
  {
     // A cached assertion is returned as is, so callers such as reconnect and transportError do
     // not authenticate again while one exists.
     if (s_nameAssertion != null)  return s_nameAssertion; 
    try
    {
      // Cleared first so that after a successful call m_problem holds no earlier failure text.
      m_problem = null;
      if (s_pa != null)
      {
        String time  = SSIM_Prefs.getProperty("sessiontime", null);
        if (time != null && time.trim().length() != 0)
        {
           int min = Integer.parseInt(time);
           // The "sessiontime" preference counts minutes and the authenticator is given 60 times
           // that, so "30" becomes 1800.
           s_pa.setNameAssertionLifetime( 60 * min); 
        }
        s_view.getLoginDialog().setProgressBar("Authenticating...", 30);
        // Uses the credentials that login stored in s_username, s_pwd and s_realm just before this
        // call.
        s_nameAssertion = s_pa.authenticate (s_username, s_pwd, s_realm);
      }
      Calendar issueDate   = (Calendar)s_nameAssertion.get("date");
      Calendar expireDate  = (Calendar)s_nameAssertion.get("notafter");
      // Adds the server's lifetime to the local clock, so the local countdown does not depend on
      // the server's clock. Example: date 12:00 and notafter 12:30 give 1,800,000 ms added to the
      // current local time.
      localExpireTimeInMilliseconds = System.currentTimeMillis ()
           + (expireDate.getTimeInMillis () - issueDate.getTimeInMillis ());
      // stopTimer also resets the countdown flags and triggerMin, so a new assertion cancels any
      // expiry warnings already running.
      if (timer != null) {
           stopTimer();
      }
      long time = getSessionTimeLeftInMill();
      // Updates the timeout button right away instead of waiting for the timer's first tick a
      // minute later.
      fireUpdateNATimer(time);
      startNameAssertionTimer ();
    }
    catch (NAInvalidSignatureException ex)
    {
      s_logger.log (Logger.ERROR, "Invalid server signature: {0}", ex.getMessage ());
      m_problem = "Your client was not configured to authenticate against \n"
          + "the specified realm. Either add the correct \"trustpoint\"\n"
          + "information to your client or authenticate against a \n"
          + "trusted realm.";
      return null;
    }
    catch (NAOutsideValidityException ex)
    {
      s_logger.log (Logger.ERROR, "Server certificate not valid: {0}", ex.getMessage ());
      m_problem = "Your authentication token has expired. \n"
          + "Make sure your local system clock is correct\n"
          + "(including proper timezone) and then\n"
          + "re-authenticate.";
      return null;
    }
    catch (CredentialsInvalidException ex)
    {
      s_logger.log (Logger.ERROR, "Supplied credentials not valid: {0}", ex.getMessage ());
      m_problem = "Could not log in. Please check your email address and password.";
      return null;
    }
    catch (MechanismUnavailableException ex)
    {
      s_logger.log (Logger.ERROR, "Problem with authentication server: {0}", ex.getMessage ());
      m_problem = "Unable to complete the authentication because the\n"
          + "authentication server is unavailable. Please try again in\n "
          + "a few minutes, or contact your administrator if this \n"
          + "problem persists.";
      return null;
    }
    return s_nameAssertion;
  }

  /**
   * Logs onto the new router client, then rebuilds the presence client, refreshes the tree and
   * reattaches the chat manager. On failure it only writes m_problem to the status pane.
   */
  private void reconnect()
  {
      if  (logonStamer (getAssertion() ) ) {
          setPresenceClient ();
          s_view.refreshTree ();
          application.setChatManager();
      } else {
        s_view.setStatePaneText(info, m_problem + ". Please re-login");
      }
  }



  public void sessionTimeOut( int time )
  {
      // Only records the message in m_problem; nothing is shown here.
      m_problem = "Your session will time-out in " + time + " seconds. please re-login.";
  }


  public void listenerFailByNetwork(String reason)
  {
     s_logger.log (Logger.ERROR,  "Fail by Network: " + reason); 
     // The tree is cleared and the chat manager signed off before reconnecting, so stale presence
     // is not shown during the outage.
     s_view.clearTree();
     s_view.setStatePaneText(info, "Connection lost. Trying to reconnect...");
     reconnectDelay = 1 * 60 * 1000;
     application.signoffChatManager();
     // Stops any earlier reconnect timer so that only one retry sequence runs.
     if (networktimer != null) networktimer.stop();
     // Retries with growing gaps. The first attempt comes after 60 s; if it fails the next gap is
     // 120 s, then 180 s. A failure while the delay is already 180000 logs off, so three attempts
     // are made across 360 s.
     networktimer = new Timer(reconnectDelay, new ActionListener()
     {
         public void actionPerformed(ActionEvent e)
         {
           
           // A new router client is created and opened; once this succeeds the timer stops, even
           // if the logon inside reconnect then fails.
           if ( setStmrClient( s_domain ) )       
           {
              reconnect();
              networktimer.stop();
              networktimer = null;
              s_view.setStatePaneText(null , "");
           }
           else 
           {
              
              if (reconnectDelay == 3 * 60 * 1000 )
              {
                  application.logOff("Your connection has been lost.", false);
                  networktimer.stop();
                  networktimer = null;
                  return;
              }
              else reconnectDelay = reconnectDelay + 1 * 60 * 1000;
              
              // Every firing either stops the timer or restarts it, so the gaps come from the
              // initial delay set here and never from the repeat delay.
              networktimer.setInitialDelay( reconnectDelay );
              networktimer.restart();
              
              s_view.setStatePaneText(info, "Trying to reconnect... will attempt again in "
                                              + SSIMUtility.timeInMillToFormat(reconnectDelay, 2) + "min" );
           }
         }
     });
     networktimer.setRepeats(true);
     networktimer.setCoalesce(true);
     networktimer.start();
  }


  public void listenerFailBySecurity(String reason)
  {
      s_logger.log (Logger.ERROR,  "Fail by Security: " + reason); 
      // A security failure logs off straight away with the given reason; no reconnect is tried.
      application.logOff(reason, false);
  }


  public void transportError(String reason)
  {
     s_logger.log (Logger.ERROR,"Transport Error: " + reason);
     // A single immediate retry. getAssertion normally returns the cached assertion, and unlike
     // reconnect the presence client is not rebuilt. If the router client cannot be opened, the
     // message stays only in m_problem.
     if (setStmrClient( s_domain ) && getAssertion() != null)
     {
        if ( logonStamer (s_nameAssertion ) ) {
          s_view.refreshTree();
        }  else {
          s_view.setStatePaneText(error,m_problem + ". Please re-login");
        }
     }
  }

  public void forcedClose( String reason  )
  {      
     s_logger.log (Logger.ERROR, "Forced Close: "+ reason);
     DialogLogin d = s_view.getLoginDialog();
     // An expired session (flag set by the countdown timer) gets a warning in the login dialog
     // instead of an error.
     if (logOffFlag)
     {
       reason = "Your session has expired. Please log in again.";

       d.showLoginWarningMessage( reason );
       application.signoffChatManager();
     }
     else if (reason == null)
     {
       reason = "Connection has been closed, contact Administrator if this problem continues.";
       d.showLoginErrorMessage(reason, true);
       application.signoffChatManager();
     }
     else  if (d != null)
     {
        // While the login dialog is visible the close is ignored, leaving the user in the
        // reauthentication dialog rather than logging off.
        if ( d.isShowing()) return;
        application.logOff(reason,false);
     }
  }

  public void updateProfile()
  {
      String s_id = null; String s_status = null;
                  String s_state = null; long s_since = 0;

      try
      {
        // Reads the user's own presence record: the id and state attributes, the optional name and
        // status children, and the required "since" child parsed as a long.
        XMLElement data = s_presence.getUserPresence(s_username).getChild("principal");
        s_id     = data.getAttribute("id");
        s_state  = data.getAttribute("state");
        if(data.getOptChild("name") != null )
        {
            s_username  = data.getOptChild("name").getData();
        }
        if(data.getOptChild("status") != null)
        {
            s_status = data.getOptChild("status").getTrimmedData();
        }
        s_since = Long.parseLong(data.getChild("since").getData());
        List l = getStatusList();
        // The profile setters run only after every read has succeeded, so a presence or I/O
        // exception leaves the profile as it was, apart from s_username.
        profile.setId(s_id);
        profile.setUsername(s_username);
        profile.setState(s_state);
        profile.setStatus(s_status);
        profile.setSince(s_since);
        profile.setStatusList(l);
      }
      catch (PresenceException ex) {}
      catch (IOException ex)  {}
  }
   

  public void loadProfile()
  {
    // Placeholder holding only the username, installed in the model so a profile node exists until
    // updateProfile fills in the rest.
    profile = new ProfileNode(null, s_username, null, null, 0L);
    s_model.setProfileNode(profile);
  }


  public String getDomain () 
  {
    // Reads the preference on every call rather than using s_domain.
    return SSIM_Prefs.getProperty("admin.domain", null);
  }

  protected String getError()
  {
     return m_problem;
  }

  /**
   * Creates a FindTalkClient for the given host and port,
   * used to resolve a domain to an address.
   */
  protected void setFindTalk(String host, int port)
  {

    try
    {
        // The constructor rejects a null host or a port out of range with an
        // IllegalArgumentException, which the catch below turns into a dialog.
        InetSocketAddress ftaddr = new InetSocketAddress(host, port);
        s_findtalkclient = new FindTalkClient( ftaddr, s_logger );
        s_findtalkAddr = host + ":" + port;
        s_logger.log(Logger.INFO, s_findtalkAddr);
        // Stored so that setDefaultValues picks up this host and port on the next start.
        SSIM_Prefs.setPrefsProperty("admin.findtalk_host", host);
        SSIM_Prefs.setPrefsProperty("admin.findtalk_port", port );
    }
    catch (Exception ex)
    {
        m_problem = "Either the host+port combination you provided is not valid\n or the server is not available.";
        s_logger.log(Logger.ERROR, m_problem );
        promptError( m_problem, true, true );
    }
  }

  /**
   * @return the FindTalkClient created by setFindTalk()
   */
  public FindTalkClient getFindTalk()
  {
    return s_findtalkclient;
  }


  /**
   * Creates and opens a router client for domain d and returns true. On failure it clears stamr
   * and s_stmrdesc, sets m_problem and returns false.
   */
  protected boolean setStmrClient (String d)
  {
    try
    {
      s_logger.log (Logger.INFO, "DOMAIN: " + d + " findtalk_address: " + s_findtalkAddr);
      boolean useHttpProxy  = SSIM_Prefs.getPropertyToBool("admin.enable_http_proxy", false);
      boolean useSocksProxy = SSIM_Prefs.getPropertyToBool("admin.enable_socks_proxy", false);
       String  httpProxy    = SSIM_Prefs.getProperty("net.HttpProxyHost", null);
      String httpProxyPortStr  = SSIM_Prefs.getProperty("net.HttpProxyPort", null);
             
      String  socksProxy    = SSIM_Prefs.getProperty("net.SocksProxyHost", null);
      String socksProxyPortStr = SSIM_Prefs.getProperty("net.SocksProxyPort", null);
     
      int socksProxyPort = 0;
      int httpProxyPort = 0;
      // Proxies are initialised when the HTTP or the SOCKS proxy is enabled, each with only the
      // enabled ones. A bad port string is logged and the router connection still goes ahead.
      if (useHttpProxy || useSocksProxy)
      {
        try
        {
          // A missing port string leaves that port at 0.
          if ( httpProxyPortStr != null)httpProxyPort = Integer.parseInt(httpProxyPortStr);
          if ( socksProxyPortStr != null)socksProxyPort = Integer.parseInt(socksProxyPortStr);
          // A disabled proxy is passed with a null host, while its parsed port is still passed
          // along.
          ProxyManager.getInstance().initProxies(useHttpProxy ? httpProxy : null, httpProxyPort,
                                                 useSocksProxy ? socksProxy : null, socksProxyPort);
        }
        catch (java.lang.Exception e)
        {
           // an improperly set proxy port is logged and ignored
           s_logger.log(Logger.ERROR, "Proxy port specified incorrect; ignored.");
        }
      } 
      // The client is looked up for domain d through the "tcp" transport registered in
      // installClient, using the stored lookup address.
      stamr = STAMRUtility.getInstance (d, "tcp", s_findtalkAddr, s_logger);
      s_stmrdesc = stamr.getDescriptor();
      stamr.open ();
      return true;
    }
    catch (InstantiationException ex)
    {
      stamr = null;
      s_stmrdesc = null;
      s_logger.log (Logger.ERROR, "Error setting Stamer: " + ex);
      m_problem = "There is no SSIM server answering for the requested domain.\n"
          + "Either switch domains or contact an administrator to \n"
          + "determine why no server answers at the domain.";
      return false;
    }
    catch (NoRouteToHostException ex)
    {
      stamr = null;
      s_stmrdesc = null;
      s_logger.log (Logger.ERROR, "Error setting Stamer: " + ex);
      m_problem = "Unable to connect to " + getDomain() + ". Please contact your Administrator.";
      return false;
    }
    catch (IOException ex)
    {
      stamr = null;
      s_stmrdesc = null;
      s_logger.log (Logger.ERROR, "Error setting Stamer: " + ex);
      m_problem = "Unable to contact a Message Router in " + getDomain() + ". Please try again later.";
      return false;
    }
  }

  /**
   * Returns null both when the presence client knows no name and when the lookup fails.
   */
  public String getDisplayName(String pid)
  {
      String name = null;
     try
     {
       ASCIIString n = s_presence.getDisplayName(pid);
       if ( n == null)
       {
          return null;
       }  else {
         name = n.toString();
         return name;
       }
     }
     catch (IOException ex)
     {
         return null;
     }
     catch (PresenceException ex)
     {
       return null;
     }
  }

  protected STAMRClient getStamrClient ()
  {
    return stamr;
  }

  protected String[] getRealms()
  {
    try
    {
      // With no router descriptor the resulting exception is caught, so the result is null.
      String[] realms = s_stmrdesc.getTrustedRealms ();
      return realms;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  protected String getTrustPointForRealm (String realm)
  {
    // Trust points are kept in a "trustpoint" preferences node keyed by realm name; an unknown
    // realm gives null.
    return SSIM_Prefs.m_prefs.node("trustpoint").get(realm, null);
  }

  protected String getPreferredRealm() 
  {
     // Needs s_stmrdesc from a successful setStmrClient, and unlike getRealms it catches nothing.
     String prefRealm = s_stmrdesc.getPreferredRealm();
     return prefRealm;
  }

  protected void setRealm(String r )
  {
     s_realm = r;
     // Saved as "admin.realm", which setDefaultValues reads on the next start.
     SSIM_Prefs.setPrefsProperty("admin.realm",s_realm);
  }
  /**
   * 
   * @return networktimer if timer is running to check connection.
   */
  protected Timer getNetworkTimer()
  {
      return networktimer;
  }
  /**
   *
   * @param username String name of user to login
   * @param p password
   * @return XMLElement representing the WatchList
   */
  protected XMLElement login (DialogLogin dialog, String username, char[] p)
  {
    NameAssertion naHolder = s_nameAssertion;
    try
    {
      
      String ksUrlString;
      // The current assertion is kept aside and the cache emptied so getAssertion must
      // authenticate with the new credentials. On failure it is put back so an
      // existing session is not lost.
      s_nameAssertion= null;
      // getAssertion reads s_pwd, s_username and s_realm, so they are set before authenticating.
      s_pwd = new String(p); 
      s_username = username;  
      dialog.setProgressBar("Setting Name Assertion...", 20);
      if (s_realm == null || s_realm.length() < 1) {
          m_problem = "Missing a required property: Realm";
          m_problem = m_problem + "\nMake sure all properties are set by clicking on \"Advanced Settings\"";
          dialog.showLoginErrorMessage(m_problem, false );
          s_nameAssertion = naHolder;
          return null;
      }
      // Looks the realm up in the shared trust kernel that setTrustPoint fills; no trust point for
      // the realm means login cannot go on.
      s_auth = NameAssertion.getTrustKernel().getTrustPointURL(s_realm);
       if (s_auth == null ) {
            m_problem = "Either you do not trust the SSIM server or it does not\n"
                             + "trust you. Please contact your administrator and ask for\n"
                             + "the proper \"trustpoint information\" for your domain.";
            dialog.showLoginErrorMessage(m_problem, true );
            s_nameAssertion = naHolder;
            return null;
       }
       XmlProtocol ppi = new HttpRemoteXmlProtocol(s_auth);
      
      // A new authenticator for each login, so getAssertion authenticates with these credentials
      // and not with an earlier session's.
      s_pa = new PasswordAuthenticator("TalkClient", ppi, new AESPRNG());
      
      if (getAssertion() == null)
      {
        s_logger.log (Logger.ERROR,  "Error occured while trying to authenticate: " + m_problem);
        dialog.showLoginErrorMessage(m_problem, false );
        s_nameAssertion = naHolder;
        return null;
      }
      dialog.setProgressBar("Connecting to Message Router...", 40);
      // Requires stamr from setStmrClient; on success the name becomes the principal id that the
      // router reports.
      if (logonStamer (s_nameAssertion))
      {
        s_username = stamr.getPrincipalId ();
        ksUrlString = SSIM_Prefs.getProperty("admin.ks_url", "default");
        // A missing or "default" ks_url preference means the key server URL is taken from the
        // assertion.
        if (ksUrlString != null && !ksUrlString.equals("default"))
        {
            s_ksURL = ksUrlString;
        }  else {
            s_ksURL = s_nameAssertion.getKeyServerURL();
        }
        dialog.setProgressBar("Setting KeyResolver...", 50);
        s_logger.log (Logger.INFO, "KS_URL: " + s_ksURL);
        // Passes this as the assertion source, so the resolver receives the session's current name
        // assertion.
        s_kr = KeyResolver.initResolver (this, s_ksURL, s_logger);
        s_pwd = null;
        dialog.setProgressBar("Setting KeyResolver...", 60);
        SCP.getBanner(stamr, s_logger );
        dialog.setProgressBar("Setting Presence Client...", 70);
        // The profile and watch list are fetched only after the presence client initializes;
        // getWatchList shows its own error dialog and returns null.
        if( setPresenceClient() ) {
            updateProfile ();
            s_logger.log(Logger.DEBUG, "about to add to watch list");
            dialog.setProgressBar("Retreiving watchlist...", 80);
            XMLElement watchList = getWatchList( dialog );
            return watchList;
        }  else  {
          dialog.showLoginErrorMessage(m_problem, true);
          return null;
        }
      }
      else {
        dialog.showLoginErrorMessage(m_problem, true );
        return null;
      }
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
        // Any unexpected exception puts the previous assertion back and shows whatever m_problem
        // holds.
        s_nameAssertion = naHolder;
        String msg = m_problem;
        dialog.showLoginErrorMessage(msg, true );
       s_logger.log (Logger.ERROR, "exception: " + ex);
    }
    return null;
  }

  protected String getKeyServerURL () {
     
     return s_ksURL;
  }

  private boolean setPresenceClient(  )
  {
    // Builds a new presence client on the current router client each time, replacing the old one,
    // and passes this for callbacks.
    s_presence = SigPresenceClient.makePresenceClient (stamr, s_logger, this);
    try
    {
      s_presence.init ();
      return true;
    }
    catch (IOException ex)
    {
      m_problem = "Error setting the presence client, please see log.";
      s_logger.log (Logger.ERROR, "Error making presence client " + ex);
      return false;
    }
    catch (PresenceException ex)
    {
      m_problem = "Error setting the presence client, please see log.";
      s_logger.log (Logger.ERROR, "Error making presence client " + ex);
      return false;
    }
  }

   protected XMLElement getWatchList (DialogLogin dialog)
   {
      try
      {
        // A null watch list is returned unlogged; only errors show a dialog, through the given
        // login dialog.
        XMLElement watchList = s_presence.getWatchList (true);
        if (watchList != null) {
             s_logger.log (Logger.INFO, "watchlist: " + watchList.toXMLString () );
         }
         return watchList;
      }
      catch (IOException ex)
      {
          s_logger.log (Logger.ERROR, "getWatchlist(): " + ex);
          m_problem  = "There was an error retrieving your WatchList (please see log).";
          dialog.showLoginErrorMessage(m_problem, true );
          return null;
      }
      catch (PresenceException ex)
      {
        s_logger.log (Logger.ERROR, "getWatchlist(): " + ex);
        m_problem  = "There was an error retrieving your WatchList (please see log).";
        dialog.showLoginErrorMessage(m_problem, true );
        return null;
      }
   }

  protected boolean stamrLogOff()
  {
      // Any exception, including one from a null stamr, is logged and gives false.
      try
      {
          stamr.logoff();
          return true;
      }
      catch (Exception ex)
      {
           s_logger.log(Logger.ERROR, "logoff exception: " + ex );
           return false;
      }
  }

  /**
   * @return true if the logoff from the Message Router succeeded
   */
  protected boolean logoff ()
  {
      // UI preferences are saved first, while the view still holds the tree and column widths.
      updatePropertiesFile();
      // Stops the countdown directly rather than through stopTimer, so logOffFlag keeps its value
      // for a forcedClose that follows.
      if (timer != null) timer.stop();
      boolean stmrOff = stamrLogOff();
      s_presence.done ();
      s_presence = null;
      // Clearing the cache makes the next getAssertion authenticate again. The return value
      // reflects only the router logoff.
      s_nameAssertion = null;
      return stmrOff;
  }

  /*-----------Timer Methods-----------*/
  
  public void stopTimer()
  {
      // Needs a timer started earlier; the countdown state goes back to its initial values.
      timer.stop();
      logOffFlag = false;
      countdownflag = false;
      triggerMin = 10;
  }

  protected void startNameAssertionTimer ()
  {
    // Ticks once a minute to refresh the timeout button and drive the expiry countdown. Only a
    // tick where the formatted remaining time equals exactly 10 starts the countdown, and
    // countdownflag keeps it running after that.
    timer = new Timer (60 * 1000 , new ActionListener ()
    {
      public void actionPerformed (ActionEvent e)
      {
        boolean fireTrigger =false;
        long time = getSessionTimeLeftInMill();
       
        DialogLogin dialog =null;
        fireUpdateNATimer(time);
        long dif = SSIMUtility.timeInMillToFormat(time, 2 );
        if (dif == 10) fireTrigger = true ;
        if (fireTrigger)
        {

           s_view.reAuthenticate ();
           countdownflag = true;
        }
        if (countdownflag)
        {
            dialog = s_view.getLoginDialog();
            // Warnings show triggerMin from 10 down to 1 on successive ticks. On the eleventh tick
            // triggerMin is 0, so no warning is shown and logOffFlag is set instead.
            if (triggerMin == 0 )
            {
                logOffFlag = true;
                
            } else {
              String htmlmsg = "Your session will expire in <font color=red>"
                                    + triggerMin + "</font> minutes.<br>Please reauthenticate.";
              String msg     = "Your session will expire in <font color=red>"
                                    + triggerMin + "</font> minutes. Please reauthenticate.";
              dialog.showLoginWarningMessage(htmlmsg);
              s_view.setStatePaneText(SSIMUtility.getImage("info"),"<html>" + msg + "</html>");
            }
            triggerMin--;
        }
     
        // Logs off when the countdown ran out or when the formatted time reaches zero or below,
        // even if no countdown was started.
        if (logOffFlag || dif <= 0) {
            logOffFlag = true;
            if (dialog!= null)
            {
              dialog.dispose();
            }
            // The expired assertion is dropped before logOff so that nothing later can reuse it
            // through getAssertion.
            s_nameAssertion = null;
            String secmsg  = "<bold>Your session has expired.<br>Please reauthenticate.</bold>";
            application.logOff(secmsg, false);
        }
      }
    });
    timer.setRepeats (true);
    timer.setCoalesce (true);
    timer.start ();
  }

   public void fireUpdateNATimer (long time)
   {
      JButton btn_timeout = s_view.getTimeouButton();
      // The view may have no timeout button, in which case nothing is updated.
      if (btn_timeout != null)
      {
        String t = SSIMUtility.formatTime(time, 1);
        btn_timeout.setText(t);
        btn_timeout.setToolTipText("<html>" + t +" left in session.<br> Reauthenticate to extend time </html>");
     }  
   }

   public long getSessionTimeLeftInMill ()
   {

      long now = 	System.currentTimeMillis ();
      Date date =  new Date( now );
      date = new Date( localExpireTimeInMilliseconds );
      // Goes negative once the session has expired; for example, 90,000 ms before expiry the
      // result is 90000.
      long elapstime = localExpireTimeInMilliseconds-  now;

      return elapstime;
   }

  /**
   * Loads the connection settings from preferences and installs the trust point. Returns false
   * after showing a dialog when the domain or trust point is missing or malformed.
   */
  protected boolean setDefaultValues() throws IOException
  {
       s_domain = SSIM_Prefs.getProperty ("admin.domain", null);
       if (s_domain == null || s_domain.length() < 1) {
            m_problem = "Missing a required property: Domain";
            s_logger.log (Logger.ERROR,  m_problem);
            promptError( m_problem, true ,true);
            return false;
       }
       s_domains = SSIM_Prefs.getProperty("admin.domains", null);
       if (s_domain == null) {
            s_logger.log (Logger.ERROR,  "missing required property: domains");
            return false;
       }
       s_realm = SSIM_Prefs.getProperty ("admin.realm", null);
       String trustPoint = SSIM_Prefs.getProperty ("admin.trustpoint", null);
       // A trust point of one character or fewer counts as missing.
       if (trustPoint == null || trustPoint.length() <= 1)  {
         m_problem = "Missing a required property: TrustPoint.";
         s_logger.log (Logger.ERROR, m_problem);
         promptError(m_problem, true, true);
         return false;
       }
       if (!setTrustPoint(trustPoint)) {
          return false;
       }
       // loadProfile needs s_model, so registerClient must already have run.
       loadProfile();
       s_logger.log (Logger.DEBUG, "read login properties");
       /* Get findtalk properties */
       ftHost = SSIM_Prefs.getProperty ("admin.findtalk_host", FindTalkClient.FINDTALK_HOST_PREFIX + "." + s_domain );
       ftPort = SSIM_Prefs.getPropertyToInt("admin.findtalk_port", FindTalkClient.DEFAULT_FINDTALK_PORT);
       s_findtalkAddr = ftHost + ":" + ftPort;
       return true;
  }

  public boolean setTrustPoint(String trustPoint)
  {
      TrustKernel kernel = NameAssertion.getTrustKernel ();
      try
      {
          // Adds to the trust kernel shared through NameAssertion, where login later looks up the
          // realm's trust point URL.
          kernel.addTrustPoint( new XPath(trustPoint));
      }
      catch (XMLSyntaxException ex)
      {
          m_problem = "Either you do not trust the SSIM server or it does not\n"
                           + "trust you. Please contact your administrator and ask for\n"
                           + "the proper \"trustpoint information\" for your domain.";
          s_logger.log (Logger.ERROR,  "Malformed TrustPoint: {0}",ex.getMessage());
          promptError(m_problem, true, true);
          return false;
      }
      return true;
  }

  public void updatePropertiesFile ()
  {
       JTreeTable tree = s_view.getTree();
       SSIM_Prefs.setPrefsProperty("common.font", SSIMUtility.getFont ());
       SSIM_Prefs.setPrefsProperty("common.fontsize",  SSIMUtility.getFontSize ());
       SSIM_Prefs.setPrefsProperty("user.skin", SSIMUtility.getSkin() );
       String expanded = s_view.getExpandedGroups();
       SSIM_Prefs.setPrefsProperty("common.expgrps",expanded);
       
       // Font, size, skin and expanded groups are saved even without a tree; column widths only
       // when a tree exists, and the second width only when there are at least two columns.
       if (tree != null)
       {
          TableColumn cZero=null, cOne = null;
          cZero = tree.getColumnModel ().getColumn (0);
          if (tree.getColumnCount() > 1) {
              cOne = tree.getColumnModel ().getColumn (1);
          }
          int tw = cZero.getWidth ();
          String tws = Integer.toString (tw);
          SSIM_Prefs.setPrefsProperty("common.watchlist_c0",tws);

          if (cOne != null ) {
             tw = cOne.getWidth ();
             tws = Integer.toString (tw);
             SSIM_Prefs.setPrefsProperty("common.watchlist_c1",tws);
           }

       }

  }
    
   public List getStatusList ()
   {
      try
      {
        // Returns null on any presence or I/O error.
        return s_presence.getStatusList();
      }
      catch (IOException ex)
      {
          return  null;
      }
      catch (PresenceException ex)
      {
         return null;
      }
   }   

   protected String  addCluster ( String clustername, String parentId)
   {
       try
       {
            // Returns the new cluster id, or null after notifying the user.
            String id = s_presence.addCluster(  clustername, parentId );
             return id;
       }
       catch (PresenceException ex)
       {
            s_view.notifyWaitEvent("Group was not created (see log.)", false, true);
            s_logger.log(Logger.ERROR, "Exception adding a cluster: " + ex);
            return null;
       }
       catch (IOException ex)
       {
            s_view.notifyWaitEvent("Group was not created (see log.)", false, true);
            s_logger.log(Logger.ERROR, "Exception adding a cluster: " + ex);
            return null;
       }
   }

   protected void addToCluster( String CID, Collection pids )
   {
       try
       {
            // Failures are only reported to the user and logged; the caller cannot tell.
            s_presence.addToCluster(CID, pids);
       }
       catch (PresenceException ex)
       {
            s_view.notifyWaitEvent("Members were not added to the group (see log.)", false, true);
            s_logger.log(Logger.ERROR, "Exception adding to a cluster: " + ex);
       }
       catch (IOException ex)
       {
            s_view.notifyWaitEvent("Members were not added to the group (see log.)", false, true);
            s_logger.log(Logger.ERROR, "Exception adding to a cluster: " + ex);
       }
   }

   protected boolean addToWatchList( String principal, String cluster )
   {
       // Returns false on any exception and logs the principal and cluster.
       ASCIIString node = new ASCIIString(principal);
       try
       {
          s_presence.addToWatchList(node, cluster); 
          return true;
       }
       catch( Exception ex)
       {
          s_logger.log(Logger.ERROR, "Error while adding principal " +
                                              node + " to cluster "+cluster + "");
          return false;
       }
   }
   
   protected boolean dropFromWatchList(String principal)
   {
       ASCIIString node = new ASCIIString(principal);
       try
       {
            s_presence.removeFromWatchList(node);
                        return true;
       }
       catch( Exception ex)
       {
            s_logger.log (Logger.ERROR, "Error while removing principal " +
                                              node );
            return false;
       }
   }  

   protected void renameChatGroup(String groupID, String name)
   {
        try
       {
            // Makes the same presence call as renameCluster, but this one logs failures at DEBUG
            // while renameCluster ignores them.
            s_presence.renameCluster(groupID, name);
       }
       catch (java.io.IOException ex)
       {
            s_logger.log(Logger.DEBUG, "Error renaming chatgroup: " + groupID +
                                               " with new name: " + name + ex);
       }
       catch (PresenceException ex)
       {
            s_logger.log(Logger.DEBUG, "Error renaming chatgroup: " + groupID +
                                               " with new name: " + name + ex);
       }
   }
  
  protected void renameCluster( String cid, String name )
   {
       try
       {
           s_presence.renameCluster(cid, name);
       }
       catch (IOException ex)
       {}
       catch (PresenceException ex)
       {}
   }
   
   protected boolean dropFromCluster( String cluster, String principal )
   {
       ArrayList member = null;
       // A null principal sends a null member list to removeFromCluster rather than a list holding
       // null.
       if (principal != null ) {
          member = new ArrayList();
          member.add(principal);
       }
       try
       {
           s_presence.removeFromCluster( cluster, member );
           return true;
        }
        catch (IOException ex)
        {
            s_logger.log(Logger.ERROR, "Error droping member: "  + ex);
            // Only the I/O failure writes m_problem; a presence failure is just logged.
            m_problem = "Error droping member " + principal + " from cluster " +  cluster;
            return false;
        }
       catch (PresenceException ex)
       {
           s_logger.log(Logger.ERROR, "Error droping member " +
                      principal + " from cluster " +  cluster + ": " + ex);
           return false;
       }
   }

   
   
   protected boolean dropCluster( String CID, boolean andRemove)
   {
       try
       {
        
           // andRemove is passed to the presence client unchanged.
           s_presence.dropCluster( CID, andRemove );
           return true;
        }
        catch (PresenceException ex)
        {
          s_logger.log(Logger.ERROR, "Error droping cluster " + CID);
          return false;
        }
        catch (IOException ex)
        {
           s_logger.log(Logger.ERROR, "Error droping cluster " + CID);
           return false;
        }
   }

   public boolean moveClusterMember(String fromCID, String toCID, String id, char type)
   {
      try
      {
          // The type 'P' moves a principal; any other character moves a cluster.
          if (type == 'P' ) {
            s_presence.movePrincipal(fromCID, toCID, id);
          } else {
             s_presence.moveCluster(fromCID, toCID, id);
          }
          return true;
      }
      catch (PresenceException ex)
      {
         s_logger.log(Logger.ERROR, "Error moving cluster" + ex);
         return false;
      }
      catch (IOException ex)
      {
         s_logger.log(Logger.ERROR, "Error moving cluster" + ex);
         return false;
      }
  }

    protected String[] getChatGroupMembersToStringArray( TreeTableNode cluster)
    {
        return getChatGroupMembersToStringArray( cluster.getStamerId() );
    }
   

  /**
   * Returns the ids of members that are online and not marked DND, taken from all nested clusters.
   * Never returns an empty array: a missing group, an empty group or no qualifying member all give
   * null.
   */
  protected String[] getChatGroupMembersToStringArray( String CID )
  {
      XMLElement group = getClusterMembers( CID );
      if (group == null) return null;
      String[] strngPids = null;
      int numChildren =  group.getNumChildren ();
      if (  numChildren == 0)
      {
          return null;
      } else {
          Vector pids = new Vector();
          extractChildrenFromCluster(group, pids);
          int pidsize = pids.size();
          if ( pidsize == 0 ) return null;
          strngPids = new String[ pids.size() ];
          strngPids = ( String[] ) pids.toArray( strngPids );
          return strngPids;
      }
  }

  /**
   * Walks "cluster" elements recursively and adds the id of each other element with an acceptable
   * state. Example: "ACTIVE" is kept, while "OFF-LINE", "ACTIVE-DND" (via the "-DND" substring)
   * and an absent state are left out.
   */
  private void extractChildrenFromCluster(XMLElement group, Vector pids)
  {
       for (int i=0; i < group.getNumChildren(); i++)
       {
          XMLElement node = group.getChild(i);
          if ( node.getElementName().equals("cluster") )
          {
             extractChildrenFromCluster(node, pids);
          }
          else
           {
              String pid = node.getAttribute("id");
              String state = node.getOptAttribute("state");
              if ( state != null && !state.equals("OFF-LINE") && state.indexOf("-DND") == -1 )
              {
                  pids.add(pid);
              }
          }
       }
  }

  /**
   * One slot for each direct child of the group. An id that root.indexOf cannot find leaves that
   * slot null, so callers such as buildHashSet skip nulls.
   */
  protected TreeTableNode[] getChatGroupTreeTableNodes( TreeTableNode chatgroup )
  {
      TreeTableNode root = s_model.getTreeRoot();
      XMLElement n = getChatGroup( chatgroup.getStamerId() );
      if (n == null) return null;
      int numChildren =  n.getNumChildren ();
      if ( numChildren == 0 ) {
        return null;
      } else {
          TreeTableNode[] pids  = new TreeTableNode[ numChildren ];
          for (int i=0; i <numChildren; i++)
          {
               XMLElement node = n.getChild(i);
               String pid = node.getAttribute("id");
               TreeTableNode  principal = root.indexOf(pid, true);
               pids[i] = principal;
          }
          return pids;
      }
  }

  /**
   * Same mapping as the node-based overload, but looked up through getClusterMembers by cluster
   * id.
   */
  protected TreeTableNode[] getChatGroupTreeTableNodes( String chatgroup )
  {
      TreeTableNode root = s_model.getTreeRoot();
      XMLElement n = getClusterMembers( chatgroup );
      int numChildren =  n.getNumChildren ();
      if ( numChildren == 0 ) {
        return null;
      } else {
          TreeTableNode[] pids  = new TreeTableNode[ numChildren ];
          for (int i=0; i <numChildren; i++)
          {
               XMLElement node = n.getChild(i);
               String pid = node.getAttribute("id");
               TreeTableNode  principal = root.indexOf(pid, true);
               pids[i] = principal;
          }
          return pids;
      }
  }

  /**
   * Returns the ids of the group's direct children with no state filtering, or null for a missing
   * or empty group.
   */
  protected Collection getChatGroupMembersToCollection( TreeTableNode chatgroup )
  {
      XMLElement n = getChatGroup( chatgroup.getStamerId() );
      if (n == null) return null;
      int numChildren =  n.getNumChildren ();
      if ( numChildren == 0)
      {
          return null;
      } else {
           ArrayList pids = new ArrayList();
          for (int i=0; i <numChildren; i++)
          {
               XMLElement node = n.getChild(i);
               String pid = node.getAttribute("id");
               pids.add(pid);
          }
          return pids;
      }
  }

   

   /**
    * Makes the same presence call as getClusterMembers; the two differ only in their log text.
    */
   public XMLElement getChatGroup( String gid)
   {
       XMLElement group = null;
       try
       {
           group = s_presence.getCluster(gid);
           return group;
        }
        catch (IOException ex)
        {
           s_logger.log(Logger.ERROR, "Exception retrieving chat group members for chatgroup id: " + gid + " : " + ex);
           return null;
        }
        catch (PresenceException ex)
        {
           s_logger.log(Logger.ERROR, "Exception retrieving chat group members for chatgroup id: " + gid + " : " + ex);
           return null;
        }
    }


   public XMLElement getClusterMembers( String cid )
    {
      XMLElement members = null;
      try
      {
           members = s_presence.getCluster( cid );
           return members;
        }
        catch (PresenceException ex)
        {
          s_logger.log(Logger.ERROR, "Error getting members of group with id: " + cid + " " + ex);
          return null;
        }
        catch (IOException ex)
        {
          s_logger.log(Logger.ERROR, "Error getting members of group with id: " + cid + " " + ex);
          return null;
        }
    }

    public void movePrincipal(String fromCID, String toCID, String PID)
    {
        try
       {
           s_presence.movePrincipal(fromCID, toCID, PID);
        }
        catch (IOException ex)
        {
           s_logger.log(Logger.ERROR, "Error Moving a Principal: " + PID +
                                 " From: " +  fromCID + " To: " + toCID + " exception:" + ex );
        }
        catch (PresenceException ex)
        {
          s_logger.log(Logger.ERROR, "Error Moving a Principal: " + PID +
                                 " From: " +  fromCID + " To: " + toCID + " exception:" + ex );
        }
    }

    public void moveCluster(String fromCID, String toCID, String CID)
    {
        try
       {
           s_presence.moveCluster(fromCID, toCID, CID);
        }
        catch (IOException ex)
        {
          s_logger.log(Logger.ERROR, "Error Moving a Cluster: " + CID +
                                 " From: " +  fromCID + " To: " + toCID +" exception:" + ex );
        }
        catch (PresenceException ex)
        {
          s_logger.log(Logger.ERROR, "Error Moving a Cluster: " + CID +
                                 " From: " +  fromCID + " To: " + toCID + " exception:" + ex );
        }
    }

  /**
   * Errors are discarded without logging.
   */
  public void addStatus(String s)
  {
      try
      {
          s_presence.addNewStatus (s);
      }
      catch (PresenceException ex)
      {
      }
      catch (IOException ex)
      {
      }
  }
   
  public void updateStatus(List newStatusList)
  {
      try
      {
         s_presence.updateStatus(newStatusList);
      }
      catch (IOException ex)
      {
      }
      catch (PresenceException ex)
      {
      }
  }

  public void setStatus (String str)
  {
      try
      {
         s_presence.notifyNewStatus (str);
      }
      catch (PresenceException ex)
      {
         s_logger.log(Logger.ERROR, "Error sending status: " + ex);
         return;
     }
      catch (IOException ex)
      {
         s_logger.log(Logger.ERROR, "Error sending status: " + ex);
         return;
      }
      // The profile is updated only after the status was sent successfully.
      profile.setStatus(str);
  }
  
  public void sendBlockingFlag(boolean flag)
  {
      try
      {
          s_presence.setBlockingFlag(flag);
      }
      catch (PresenceException ex)
      {
          ex.printStackTrace();
      }
      catch (java.io.IOException ex)
      {
          ex.printStackTrace();
      }
  }
 

  public void submitRequest(String id, String CID)
  {
      try
      {
         // An I/O failure is discarded silently; only presence failures are logged.
         s_presence.addToWatchList( new ASCIIString(id), new String(CID) );
      }
      catch (PresenceException ex)
      {
        s_logger.log(Logger.ERROR, ex.toString());
      }
      catch (IOException ex)
      {
      }
  }
 
  public void handleMessage (SMRPPacket msg) throws IOException  {
     // Router packets are only logged here, not processed.
     s_logger.log (Logger.DEBUG, "in message handler" );
  }
   
   public XMLElement getPendingPrincipals()
   {
     try
     {
        // Returns null on any presence or I/O error.
        return s_presence.requestPendingApprovals();
     }
     catch (PresenceException ex)
     {
        return null;
     }
     catch (IOException ex)
     {
         return null;
     }
   }

   public XMLElement getPendingWatchees()
   {
      try
      {
         return s_presence.requestPendingWatchees();
      }
      catch (PresenceException ex)
      {
          return null;
      }
      catch (IOException ex)
      {
          return null;
      }
   }

   public void sendAccess( ASCIIString str, boolean b)
   {
     try
     {
        s_presence.sendAccessResponse(str, b);
     }
     catch (IOException ex)
     {
       s_logger.log(Logger.ERROR, "Error sending access response: " + ex);
       s_view.notifyWaitEvent("Your response to the access request was not sent (see log.)", false, true);
     }
     catch (PresenceException ex)
     {
       s_logger.log(Logger.ERROR, "Error sending access response: " + ex);
       s_view.notifyWaitEvent("Your response to the access request was not sent (see log.)", false, true);
     }
   }
  
   /**
    * 
    * @param entity - Pid of whose status has changed.
    * @param status -  status message.
    * @param since - time entered in status
    * @param resourceID - terminal id
    * 
    */
   public void fireNotify( String entity, WatchState state, String displayName, String status, long since, String resourceID )
   {
        JTreeTable tree = s_view.getTree();
        // A notification is forwarded only when the tree is showing or system tray notifications
        // are on; otherwise it is dropped.
        if (tree != null && (tree.isShowing() || application.isNotifySysTray()))
        {
          application.handleNotify( entity, state.getDisplay().toString(), displayName, status, since);
        }  
   }
    /**
     * Adds an access request to the pending approvals dialog,
     * opening the dialog if it is not already shown.
     */
   public void fireAccessRequest (final String id, final String name)
   {
      final DialogPendingApprovals dpa = s_view.getDialogPending();
      final String rid  = id;
      // A blank display name is replaced by the id.
      final String rname = (name.trim().length() == 0) ? id : name;

      Runnable updateAComponent = new Runnable()
      {
        public void run()
        {   
          // The dialog reference is taken when this method is called. If one existed the request
          // is added to its table; otherwise the stored pending tab is reset to "0" and a new
          // dialog is opened.
          if (dpa != null)
          {
             Object[] data = dpa.addRsvpItem(rid, rname);
             dpa.updateRSVPTable(data);
          } else  {
            SSIM_Prefs.setPrefsProperty("common.dialog_pending_tab", "0");
            new DialogPendingApprovals(application, rid, rname, true );
          }
        }
      };
     // Queued on the Swing event thread, where all the dialog work happens.
     SwingUtilities.invokeLater(updateAComponent); 
    }
  
    public void fireResponse(String rsp, String id, String name )
    {
      
      application.handleResponse(rsp, id, name);
    }


  public void removeFromWatchList(String im_id)
  {
    String s = new String(im_id);
    ASCIIString id = new ASCIIString(s);
    try
    {
      // Unlike dropFromWatchList, errors are discarded and nothing is returned.
      s_presence.removeFromWatchList(id);
    }
    catch (IOException ex )
    {}
    catch (PresenceException ex) 
    {}
    finally
    {
        s = null;
        id = null;
    }
  }
     
    protected WatchListEntry[]  getWatList( TreePath[] paths, boolean filter)
    {
         HashSet list = buildHashSet( paths, filter);
         Iterator itr = list.iterator();
         int length = list.size();
         // Sized to the full set, but only entries with a non-null, non-PENDING state that are
         // leaves are stored, packed from index 0. Skipped nodes leave null slots at the end, and
         // the order follows HashSet iteration.
         WatchListEntry recips[] = new WatchListEntry[ length ];
         for(int i=0; itr.hasNext(); )
         {
           TreeTableNode n = (TreeTableNode)itr.next();
           String state = n.getState();
           if ( state != null && !n.getState().equals("PENDING") && n.isLeaf())
           {
                String name = n.getFirstName();
                String id = n.getStamerId();
                recips[i] = new WatchListEntry(id, name);
                i++;
           }
         }
        
         return recips;
    } 

    

    /**
     * Collects principal nodes from the selected paths and skips null paths. A chat node is
     * expanded to its resolved direct members that are not chat nodes. With filter set, OFF-LINE,
     * ACTIVE-DND and IDLE-DND members are left out, and so is the user's own node when it is
     * selected directly. Because a HashSet is used, a person selected both directly and through a
     * group is kept once.
     */
    protected HashSet buildHashSet( TreePath[] paths, boolean filter )
    {
         HashSet principals = new HashSet();
         int length = paths.length;
         for(int i=0; length > i; i++)
         {
           TreePath path = paths[i];
           if (path != null)
           {
              TreeTableNode n = (TreeTableNode)path.getLastPathComponent();
              if ( n.isChatNode() )
              {
                 TreeTableNode[] group = getChatGroupTreeTableNodes(n);
                 if (group != null)
                 {
                   int l = group.length;
                   for (int j=0; l > j; j++ )
                   {
                      TreeTableNode  grpMbr = group[j];
                      if (grpMbr != null && (!grpMbr.isChatNode() ) && ( (!filter) || (!grpMbr.getState().equals("OFF-LINE") && !grpMbr.getState().equals( "ACTIVE-DND" ) && !grpMbr.getState().equals( "IDLE-DND")) ) )
                      {
                          principals.add(grpMbr);
                      }
                   }
                 }
              } else if ( ((!filter) || !n.isSelf()) && n.isLeaf()
                            &&
                            ((!filter) || ( ( !n.getState().equals("OFF-LINE")  && !n.getState().equals( "ACTIVE-DND" ) && !n.getState().equals( "IDLE-DND")) ) )
                          ) {
                  principals.add(n);
               }
           }
        }
        return principals;
    }

    protected String[] getPids(TreePath[] paths)
    {
          // Always filtered. PENDING and null states are also dropped here, since buildHashSet
          // does not check for them.
          HashSet list = buildHashSet(paths, true);
          Iterator itr = list.iterator();
          int length = list.size();
          Vector vecRecips = new Vector();
          String recips[] = null;
          for(int i=0; itr.hasNext(); i++)
          {
               TreeTableNode n = (TreeTableNode)itr.next();
               String state = n.getState();
               if ( state != null && !state.equals("PENDING") && !state.equals( "ACTIVE-DND" ) && !state.equals( "IDLE-DND"))
               {
                  String id = n.getStamerId();
                  vecRecips.add(id);
               }
          }
          recips = new String[vecRecips.size()];
          recips = (String[])vecRecips.toArray(recips);
          return recips;
    }
 
    protected Vector getPrincipalNodes(TreePath[] paths, boolean filter)
    {
         // Copies the set into a Vector in its iteration order, with no further filtering.
         HashSet list = buildHashSet( paths, filter );
         Iterator itr = list.iterator();
         int length = list.size();
         Vector  vecRecips  = new Vector();
         for(int i=0; itr.hasNext(); i++)
         {
              TreeTableNode n = (TreeTableNode)itr.next();
              String id = n.getStamerId();
              vecRecips.add( n );
         }
         return vecRecips;
    }

    public XMLElement queryLDAP( String path )
    {
        try
        {  
            // Returns the directory listing for path, or null after logging on any error.
            return s_presence.getDirectoryListing( path );
        }
        catch (IOException ex)
        {
             s_logger.log(Logger.ERROR, "Error Retrieving LDAP directory: " + ex );
             return null;
        }
        catch (PresenceException ex)
        {
              s_logger.log(Logger.ERROR, "Error Retrieving LDAP directory: " + ex );
              return null;
        }
    }
 }
