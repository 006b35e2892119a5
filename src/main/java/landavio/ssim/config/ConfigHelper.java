/*
 * Builds default configurations for several servers from installer-supplied values and saves them,
 * some as XML files under the install directory's admin folder and others into system Preferences
 * nodes. Each public method parses the trustpoint XML string into a TrustPoint, fills a config
 * object, attaches a default logger with its own prefix and then saves. The methods are static,
 * share no state and can be called in any order. Each failure is rethrown as a plain Exception
 * whose message names the step that failed.
 */
package landavio.ssim.config;

import java.io.File;
import java.util.prefs.Preferences;

import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.Database;
import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.Pool;
import landavio.ssim.config.elements.Service;
import landavio.ssim.config.elements.TrustPoint;
import landavio.ssim.config.elements.TrustPoints;

public class ConfigHelper
{
  /**
   * Returns a new LogConfig on each call, so when a caller sets its prefix no other server's
   * logger changes: INFO level, at most 2 log files, a size limit of "10000000" and the
   * "simple-brief" format.
   */
  private static LogConfig getDefaultLogger()
  {
    LogConfig log = new LogConfig();
    log.setLevel("INFO");
    log.setMaxLogFileCount("2");
    log.setMaxLogFileSize("10000000");
    log.setLogFormat("simple-brief");
    return log;
  }

  /**
   * Writes admin/findtalk.xml under the install directory with a fixed TTL of "120". A trustpoint
   * that cannot be parsed aborts the call before any file is written.
   */
  public static void createFindTalkConfig(String domain, String port, String trustpoint)
    throws Exception
  {
    FindTalkConfig config = new FindTalkConfig();

    config.setDomain(domain);
    config.setPort(port);
    config.setTTL("120");

    LogConfig log = getDefaultLogger();
    log.setLogPrefix("ft");
    config.setLogger(log);

    try {
      // addTrustpoint creates the TrustPoints element if it is missing, so this works on a fresh
      // config.
      TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(trustpoint));
      config.addTrustpoint(tp);
    } catch (Exception e) {
      throw new Exception("Failed to parse trustpoint. " + e);
    }

    String sInstallDir = SSIMConfig.getInstallDir(null);
    String filename = sInstallDir+"/admin/findtalk.xml";

    try {
      XMLConfigDb.saveXMLFile(config, filename);
    } catch (Exception e) {
      throw new Exception("Failed to save configuration to file "+filename+" ("+e+")");
    }
  }

  /**
   * Writes two files: stamr_boot.xml holds the login identity and trustpoint, and stamr_base.xml
   * holds realms, pools and services. The boot file is saved first, so if the base save fails, the
   * boot file stays on disk.
   */
  public static void createSTAMRConfig(String pass,
                                       String domain,
                                       String ftPort,
                                       String ftHost,
                                       boolean autolog,
                                       String sTrustPoint)
    throws Exception
  {
    STAMRBootConfig config = new STAMRBootConfig();
    config.setDomain(domain);
    config.setFindTalkHost(ftHost);
    config.setFindTalkPort(ftPort);
    config.setUserName("landavio.stamr");
    config.setPass(pass);
    
    LogConfig log = getDefaultLogger();
    log.setLogPrefix("st");
    config.setLogConfig(log);

    TrustPoint tp = null;
    try {
      
      tp = new TrustPoint(XMLConfigDb.elementFromString(sTrustPoint));
      // The trustpoint's name is used as the realm throughout; the base config below uses it again
      // as realm, as the only trusted realm and as the preferred connect realm.
      config.setAuthRealm(tp.getTrustpointName());
      config.setTrustPoint(tp);
    
    } catch (Exception e) {
      throw new Exception("Failed to parse or save trustpoint. " + e.getMessage());
    }

    // tp is non-null from here on, because any failure to parse it has already thrown.
    STAMRBaseConfig base = new STAMRBaseConfig();
    base.setDomain(domain);
    base.setFindTalkHost(ftHost);
    base.setFindTalkPort(ftPort);
    base.setRealm(tp.getTrustpointName());
    base.setTrustedAuthRealms(new String[]{tp.getTrustpointName()});
    base.setPreferredConnectRealm(tp.getTrustpointName());
    base.setConnTTC("5");

    // Pool sizes are stored as strings in the config tree: connections min 3, max 5; processors
    // min 10, initial 20, max 100, backlog 500; writers min 5, initial 10, max 500, backlog 2000.
    Pool p = new Pool();
    p.setMin("3");
    p.setInitSize("3");
    p.setMax("5");
    base.setConnectionsPool(p);
    
    Pool p2 = new Pool();
    p2.setMin("10");
    p2.setInitSize("20");
    p2.setMax("100");
    p2.setBackLog("500");
    base.setProcessorsPool(p2);
    
    Pool p3 = new Pool();
    p3.setMin("5");
    p3.setInitSize("10");
    p3.setMax("500");
    p3.setBackLog("2000");
    base.setWritersPool(p3);
    
    base.setKeepAliveResolution("15");
    base.setAutoLogout(autolog?"true":"false");

    TrustPoints trustpoints = new TrustPoints();
    trustpoints.addTrustPoint(tp);
    base.setTrustPoints(trustpoints);

    // Registers a single service, loaded through the "classpath" download protocol.
    Service scpService = new Service();
    scpService.setServiceName("scp");
    scpService.setClassName("landavio.stamr.services.scp.SCPService");
    scpService.setDownloadProto("classpath");

    base.setServices(new Service[]{scpService});
    
    String installdir = SSIMConfig.getInstallDir(null);
    File fInstall = new File(installdir);
    
    File fTarget = null;
    try {
      // The relative path resolves against the install directory, and the canonical path serves
      // both as the save target and in the error message.
      fTarget = new File(fInstall, "admin/stamr_boot.xml");
      XMLConfigDb.saveXMLFile(config, fTarget.getCanonicalPath());
    } catch (Exception e) {
      throw new Exception("Failed to save file "+fTarget.getCanonicalPath()+" "+e.getMessage());
    }

    try {
      fTarget = new File(fInstall, "admin/stamr_base.xml");
      XMLConfigDb.saveXMLFile(base, fTarget.getCanonicalPath());
    } catch (Exception e) {
      throw new Exception("Failed to save file "+fTarget.getCanonicalPath()+" "+e.getMessage());
    }
  }

  /**
   * Writes admin/SigPresence.xml and then stores the presence service settings in the system
   * Preferences tree. The XML file is written before the trustpoint is parsed, so a bad trustpoint
   * leaves the file saved and the Preferences unwritten.
   */
  public static void configurePresence(String ftHost,
                                       String ftPort,
                                       boolean bFlat,
                                       String sSmtp,
                                       String sReplyTo,
                                       String passwd,
                                       boolean bLdap,
                                       String ldapUsr,
                                       String ldapPwd,
                                       String flatDir,
                                       String domain,
                                       String sTrustPoint)
    throws Exception
  {
    //
    // defaults - none of these are any time
    // commitments but they can all be configured
    // later so choose wisely - or not.
    //
    String sSubject = "SSIM Watch List Invitation";

    //
    // First we set the template files, (note that
    // the db element is also set below.
    //
    File fInstall = new File(SSIMConfig.getInstallDir(null));
    // A trailing separator lets the data file names below be appended directly.
    String sInstallPath = fInstall.getCanonicalPath()+File.separatorChar;
    String sPlainFile = sInstallPath+"data/allow_email_plain.txt";
    String sHtmlFile = sInstallPath+"data/allow_email_html.html";

    //
    // now start the writes
    //
    SSIMPresenceConfig config = new SSIMPresenceConfig();
    
    config.setIdleCheckInterval("5");
    config.setTTI("60");
    config.setEmailSubject(sSubject);
    config.setEmailHost(sSmtp);
    config.setEmailHtmlTemplate(sHtmlFile);
    config.setEmailPlainTemplate(sPlainFile);
    config.setEmailReplyTo(sReplyTo);

    // The store is always the flat-file class rooted at the install's data directory, with a
    // checkpoint value of "300".
    Database db = new Database();
    db.setType("flat");
    db.setFlatClass("landavio.presence.service.persistence.FlatPresenceStore");
    db.setFileCheckpoint("300");
    db.setFsRoot(sInstallPath+"data");
    config.setDatabase(db);

    File fTarget = null;
    try {
      fTarget = new File(fInstall, "admin/SigPresence.xml");
      XMLConfigDb.saveXMLFile(config, fTarget.getCanonicalPath());
    } catch (Exception e) {
      // Falls back to a placeholder so the error message still has a path if fTarget was never
      // assigned.
      if (fTarget == null)
        fTarget = new File("unknown");
      throw new Exception("Failed to save Presence server configuration file "+fTarget.getCanonicalPath());
    } 



    // These settings go to Preferences rather than to an XML file; the directory type is fixed to
    // "none".
    SSIMPresenceServiceConfig prefs = new SSIMPresenceServiceConfig();
    prefs.setDirectoryType("none");
    prefs.setDomain(domain);
    prefs.setFindTalkHost(ftHost);
    prefs.setFindTalkPort(ftPort);

    LogConfig log = getDefaultLogger();
    log.setLogPrefix("ps");
    prefs.setLogConfig(log);
    
    TrustPoint tp = null;
    try {
      
      tp = new TrustPoint(XMLConfigDb.elementFromString(sTrustPoint));
    
    } catch (Exception e) {
      throw new Exception("Failed to parse trustpoint. " + e.getMessage());
    }

    AuthInfo au = new AuthInfo();
    au.setUsername("landavio.presence");
    au.setPass(passwd);
    au.setRealm(tp.getTrustpointName());
    au.setTrustPoint(tp);
    prefs.setAuthInfo(au);

    try {
      // systemRoot() is the machine-wide Preferences tree, and node() creates the path if it does
      // not exist. Writing there may fail for lack of rights, and such a failure lands in the
      // catch below.
      Preferences p = Preferences.systemRoot().node(SSIMConfig.getPresencePrefsNode());
      PrefsConfigDb.savePrefs(prefs, p);
    } catch (Exception e) {
        throw new Exception("Failed to save presence preferences configuration."+e.getMessage());
    }

  }

  /**
   * Stores the IM server settings in the system Preferences tree, then loads and re-saves the
   * service manager configuration. A trustpoint that cannot be parsed aborts before anything is
   * written.
   */
  public static void configureIM(String sFtHost,
                                 String sFtPort,
                                 String sDomain,
                                 String sSmtp,
                                 String impass,
                                 boolean bSecureEmail,
                                 String mailDisplay,
                                 String mailFrom,
                                 String virusVendor,
                                 String bannerFile,
                                 String trustpoint)
    throws Exception
  {
    File   fInstallDir = new File(SSIMConfig.getInstallDir(null));

    File fTmp = null;
    String sBannerFile = bannerFile;
    String sBannerType = "text/plain";

    fTmp = new File(fInstallDir, "data");
    String sFsRoot = fTmp.getCanonicalPath();
    
    String sEncryptMail = bSecureEmail?"yes":"no";
    String sMailFrom = null;
    String sMailRealm = null;
    // For a vendor "v", this gives <data root>/vscan_v/pattern1.
    String sPatternDir = sFsRoot+File.separatorChar+"vscan_"+virusVendor+File.separatorChar+"pattern1";
    String sScanVendor = virusVendor;

    // With a non-blank display name the sender becomes "\"Name\"<from>", with the name trimmed. A
    // null or blank name leaves mailFrom as is.
    if (mailDisplay != null && mailDisplay.trim().length() > 0)
      sMailFrom = "\""+mailDisplay.trim()+"\"";
    if (sMailFrom != null)
      sMailFrom += "<"+mailFrom+">";
    else
      sMailFrom = mailFrom;

    TrustPoint tp = null;
    try {
      tp = new TrustPoint(XMLConfigDb.elementFromString(trustpoint));
    } catch (Exception e) {
      throw new Exception("Failed to parse TrustPoint. "+e.getMessage());
    }
    sMailRealm = tp.getTrustpointName();

    SSIMIMServerConfig config = new SSIMIMServerConfig();

    config.setAttachmentOption("yes");
    // Banner settings are written only when a banner file is given; its type is always text/plain.
    if (sBannerFile != null) {
      config.setBannerFile(sBannerFile);
      config.setBannerType(sBannerType);
    }
    
    config.setDomain(sDomain);
    config.setFindTalkHost(sFtHost);
    config.setFindTalkPort(sFtPort);
    config.setFSRoot(sFsRoot);
    config.setMailerEncrypt(sEncryptMail);
    config.setMailerFrom(sMailFrom);
    config.setMailerHost(sSmtp);
    config.setScannerPatternDir(sPatternDir);
    config.setScannerVender(sScanVendor);

    LogConfig log = getDefaultLogger();
    log.setLogPrefix("im");
    config.setLogConfig(log);
    
    AuthInfo au = new AuthInfo();
    au.setPass(impass);
    au.setUsername("landavio.im");
    au.setRealm(tp.getTrustpointName());
    au.setTrustPoint(tp);
    config.setAuthInfo(au);

    try {
      Preferences p = Preferences.systemRoot().node(SSIMConfig.getIMPrefsNode());
      PrefsConfigDb.savePrefs(config, p);
    } catch (Exception e) {
      throw new Exception("Failed to save IM server configuration. " + e.getMessage());
    }

    // now save the servicemanager stuff so it'll restart IM
    try {
      // The service manager config is saved back exactly as loaded; by this point the IM settings
      // are already in Preferences.
      ServiceManagerConfig cfg = SSIMConfig.getServiceManangerConfig();
      SSIMConfig.saveServiceManagerConfig(cfg);
    } catch (Exception e) {
      throw new Exception("Failed to save the SSIM Service Manager configuration. " + e.getMessage());
    }
  }
}
