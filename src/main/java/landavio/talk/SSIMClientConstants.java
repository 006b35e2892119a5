/*
 * Gathers the client's fixed strings: version values read once from the product info, user-facing
 * error messages, preference keys grouped by dotted prefix, and three close-operation words. Every
 * field is public static final, so other classes read them directly and nothing here changes after
 * class initialization.
 */
package landavio.talk;

import landavio.ProductInfo;

public class SSIMClientConstants {
  //STATIC FINAL VARIABLES:
  public static final ProductInfo  info;
  /**
   * These six are blank finals assigned in the static block below, so they are not compile-time
   * constants and other classes read them at run time instead of having the values copied in when
   * they are compiled.
   */
  public static final String       name;
  public static final String       major;
  public static final String       minor;
  public static final String       build;
  public static final String       VERSION;
  static {
    // Runs once, when the class is first initialized; if getProductInfo or a getter throws,
    // initialization fails with ExceptionInInitializerError and later uses of the class fail as
    // well.
    info = Version.getProductInfo();
    name = info.getProductName();
    major = info.getMajorVersion();
    minor = info.getMinorVersion();
    build = info.getBuildNumber();
    // Joins the three parts with dots: major 2, minor 1 and build 45 give "2.1.45". name is read
    // but takes no part in VERSION.
    VERSION = major+"."+minor+"."+build;
  }

  /**
   * User-facing message texts; the multi-line ones embed \n so they break across lines wherever
   * the text is shown as it stands.
   */
  public static final String ERROR_INVALID_CREDENTIALS =
    "Could not log in. Please check your email address and password.";
  public static final String ERROR_LOGON_STAMER =
    "Error occured Connecting to Message Router (please see log).";
  public static final String ERROR_LOGON_STAMER_SECURITY =
    "Message Router credentials not valid (please see log).";
  public static final String ERROR_READ_DEFAULT_VALUES =
    "There was an error reading your user preferences,\n"+
    "please contact customer support.";

  public static final String ERROR_GENERIC_STARTUP =
    "There has been an error starting LandavioSecure IM (please see log).";
  public static final String ERROR_CONTACT_ADMIN =
    "see log or contact your Administrator";
  public static final String ERROR_AUTHSERVER_UNAVAIL =
    "Unable to complete the authentication because the\n"+
    "authentication server is unavailable. Please try again in\n "+
    "a few minutes, or contact your administrator if this \n"+
    "problem persists.";
  public static final String ERROR_RETRIEVE_WATCHLIST =
    "There was an error retrieving your WatchList (please see log).";
  public static final String ERROR_SET_PRESENCE_CLIENT =
    "Error setting the presence client, please see log.";

  public static final String ERROR_INVALID_TRUSTPOINT =
    "Either you do not trust the SSIM server or it does not\n"+
    "trust you. Please contact your administrator and ask for\n"+
    "the proper \"trustpoint information\" for your domain.";
  /**
   * Ends in a colon and a space so a name appended after it reads on the same line; the second
   * part starts with a newline, so placed after that name it begins a fresh line.
   */
  public static final String ERROR_MISSING_REQUIRED_PROPERTY =
    "Missing a required property: ";
  public static final String ERROR_MISSING_REQUIRED_PROPERTY2 =
  "\nMake sure all properties are set by clicking on \"Advanced Settings\"";

  public static final String ERROR_DOMAIN_UNAVAIL =
    "There is no SSIM server answering for the requested domain.\n"+
    "Either switch domains or contact an administrator to \n"+
    "determine why no server answers at the domain.";
  public static final String ERROR_NA_OUTSIDE_VALIDITY =
    "Your authentication token has expired. \n"+
    "Make sure your local system clock is correct\n"+
    "(including proper timezone) and then\n"+
    "re-authenticate.";
  public static final String ERROR_INVALID_SIGNATURE =
    "Your client was not configured to authenticate against \n"+
    "the specified realm. Either add the correct \"trustpoint\"\n"+
    "information to your client or authenticate against a \n"+
    "trusted realm.";

  public static final String ERROR_FORCED_CLOSED =
    "The SSIM server has closed your connection.  If this persists,\n"+
    "please contact your administrator.";
  public static final String ERROR_TRANSPORT =
    "An unhandled error occurred while communicating with \n"+
    "the SSIM server. Please contact your administrator.";

  /**
   * Seven literal lines joined with +; a concatenation of literals is a constant expression, so it
   * is folded into one string when compiled.
   */
  public static final String ERROR_FAIL_BY_SECURITY =
    "A possible security breach was detected while communicating \n"+
    "with the SSIM server.  This could be accidental or\n"+
    "intentional. However, no data was stolen or compromised.\n"+
    "To be safe, the connection with the server was closed.\n"+
    "Please re-authenticate and connect to the server to\n"+
    "continue. If this condition persists, please contact your\n"+
    "administrator immediately.";

  public static final String ERROR_FAIL_BY_NETWORK =
    "The connection to the server was lost due to a network\n"+
    "problem. Try to connect again (perhaps after waiting a\n"+
    "few minutes). If the problem persists, contact your\n"+
    "administrator.";

  public static final String ERROR_CHATMGR_INIT =
    "There was a problem setting up a chat manager for instant\n"+
    "messaging. Either close the application and try again or\n"+
    "contact your Administrator.";

  public static final String ERROR_FINDTALK_UNAV =
    "Either the host+port combination you provided is not valid\n"+
    " or the server is not available.";

  /**
   * Preference keys are grouped by the part before the dot: admin., net., user., chat., notify.,
   * common. and org. Each value is the key text itself, so if one is renamed, values already
   * stored under the old text no longer match it.
   */
  public static final String PREF_DOMAIN              = "admin.domain";
  public static final String PREF_DOMAINS             = "admin.domains";
  public static final String PREF_REALM               = "admin.realm";
  public static final String PREF_TRUSTPOINT          = "admin.trustpoint";
  public static final String PREF_TP_LOCAL_PATH       = "admin.trustpointpath";
  public static final String PREF_FINDTALK_PORT       = "admin.findtalk_port";
  public static final String PREF_FINDTALK_HOST       = "admin.findtalk_host";
  public static final String PREF_ENABLE_HTTP_PROXY   = "admin.enable_http_proxy";
  public static final String PREF_ENABLE_SOCKS_PROXY  = "admin.enable_socks_proxy";
  public static final String PREF_BYPASS_PROXY_FOR_LOCAL = "admin.bypass_proxy_for_local";
  /**
   * The net. keys use camel case after the dot, unlike the lower-case, underscore-separated admin.
   * and user. keys around them.
   */
  public static final String NET_HTTP_PROXYHOST       = "net.HttpProxyHost";
  public static final String NET_HTTP_PROXYPORT       = "net.HttpProxyPort";
  public static final String NET_SOCKS_PROXYHOST      = "net.SocksProxyHost";
  public static final String NET_SOCKS_PROXYPORT      = "net.SocksProxyPort";
  public static final String PREF_VIEWAGREEMENT       = "user.view_agreement";

  public static final String PREF_USERNAME            = "user.username";
  public static final String PREF_PRES_MUTE           = "user.mute";

  public static final String PREF_PRES_STATUSONEXIT   = "user.status_on_exit";
  public static final String PREF_PRES_STATUSONLOGIN  = "user.status_on_login";

  public static final String PREF_PRES_AUTOSTATUS_LOGIN= "user.autostatus_login";
  public static final String PREF_PRES_AUTOSTATUS_EXIT =  "user.autostatus_exit";
  public static final String PREF_PRES_VIEWOFFLINE    = "user.view_offline";
  public static final String PREF_PRES_VIEWOFF_BY_CLUSTER
                                                      = "user.view_offline_by_cluster";
  public static final String PREF_PRES_SHOWC1         = "user.show_col1";
  public static final String PREF_PRES_SHOWC2         = "user.show_col2";
  public static final String PREF_PRES_VIEW_FULLNAMES = "user.view_fullnames";
  public static final String PREF_PRES_STYLE_TIME     = "user.time_style";
  public static final String PREF_SKIN                = "user.skin";

  public static final String PREF_MYACC               = "user.myacc_url";
  public static final String PREF_ON_CLOSE            = "user.close_operation";

  /**
   * The chat. keys cover upload and download folders, timestamps, transcripts and window
   * minimizing.
   */
  public static final String PREF_CHAT_UPLOAD_DIR     = "chat.file_upload_dir";
  public static final String PREF_CHAT_DOWNLOAD_DIR   = "chat.file_download_dir";
  public static final String PREF_CHAT_TIMESTAMPS     = "chat.timestamps";
  public static final String PREF_CHAT_TRANSCRIPTS_ENABLED
                                                      = "chat.transcripts_enabled";
  public static final String PREF_CHAT_MINIMIZE_WINDOW= "chat.minimize_window";


  public static final String PREF_NOTIFYWINDOW_ENABLE = "notify.enabled";
  public static final String PREF_NOTIFYWINDOW_ON_SIGN_IN
                                                      = "notify.on_sign_in";
  public static final String PREF_NOTIFYWINDOW_ON_IM  = "notify.on_im";

  /**
   * The common. keys hold window size and location, expanded groups, the pending tab, watch-list
   * column widths, font, font size and version; C1 is declared before C0.
   */
  public static final String PREF_PRES_WINDOWSIZE     = "common.windowsize";
  public static final String PREF_PRES_EXPANDED       = "common.expgrps";
  public static final String PREF_PRES_PENDINGTAB     = "common.dialog_pending_tab";
  public static final String PREF_PRES_WATCHLIST_C1_WIDTH = "common.watchlist_c1";
  public static final String PREF_PRES_WATCHLIST_C0_WIDTH = "common.watchlist_c0";
  public static final String PREF_PRES_LOCATION       = "common.windowlocation";
  public static final String PREF_PRES_FONT           = "common.font";
  public static final String PREF_PRES_FONTSIZE       = "common.fontsize";
  public static final String PREF_VERSION             = "common.version";

  public static final String PREF_ORG_FEEDBACK        = "org.feedback";
  public static final String PREF_ORG_SUPPORT         = "org.support_url";

  /**
   * The only key here with no dotted prefix.
   */
  public static final String PREF_PRES_SESSIONTIME    = "sessiontime";

  /**
   * Bare upper-case words rather than dotted keys, so they read as stored values rather than as
   * preference names.
   */
  public static final String ON_CLOSE_SYSTRAY         = "SYSTRAY";
  public static final String ON_CLOSE_EXIT            = "EXIT";
  public static final String ON_CLOSE_OPTIONS         = "OPTIONS";


}
