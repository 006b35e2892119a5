/*
 * Writes the router service's settings into system preferences, and, once booted, prints the login
 * it was given. main stores the install directory, then reads a trust point XML file into a
 * TrustPoint. It builds an SSIMPresenceServiceConfig from the domain, the findtalk address, a
 * logging setup and auth info tied to that trust point, and saves it under this class's package
 * node.
 */
package examples.ssim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.prefs.Preferences;

import landavio.ssim.config.PrefsConfigDb;
import landavio.ssim.config.SSIMPresenceServiceConfig;
import landavio.ssim.config.XMLConfigDb;
import landavio.ssim.config.elements.AuthInfo;
import landavio.ssim.config.elements.LogConfig;
import landavio.ssim.config.elements.TrustPoint;
import landavio.stamr.client.GenericClient;

/**
 * A router service booted by GenericClient:
 *   GenericClient examples.ssim.ExampleService user password
 * Its main writes the settings GenericClient reads (system preferences):
 *   ExampleService <install dir> <domain> <findtalk host> <findtalk port> <trust point file>
 */
public class ExampleService
{
  /**
   * Reads the name, the domain and the expiration time from the client's name assertion; new Date
   * takes the expiration as milliseconds since the epoch.
   */
  public ExampleService(GenericClient client)
  {
    System.out.println("logged in as " + client.getNameAssertion().getString("name")
                       + " in " + client.getDomain() + ", session until "
                       + new Date(client.getNameAssertion().getExpirationTime()));
  }

  public static void main(String[] args) throws Exception
  {
    // An absolute node path, apart from the package node the config is saved under below.
    Preferences.systemRoot().node("/landavio/ssim/install").put("installdir", args[0]);

    StringBuffer text = new StringBuffer();
    BufferedReader in = new BufferedReader(new FileReader(args[4]));
    // A newline is put back after each line, so the XML text keeps its line breaks.
    for (String line; (line = in.readLine()) != null; )
      text.append(line).append('\n');
    in.close();
    TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(text.toString()));

    SSIMPresenceServiceConfig config = new SSIMPresenceServiceConfig();
    config.setDomain(args[1]);
    config.setFindTalkHost(args[2]);
    config.setFindTalkPort(args[3]);
    LogConfig log = new LogConfig();
    log.setLevel("INFO");
    log.setLogFormat("simple-brief");
    log.setLogPrefix("example");
    config.setLogConfig(log);
    AuthInfo au = new AuthInfo();
    // The realm is the trust point's own name.
    au.setRealm(tp.getTrustpointName());
    au.setTrustPoint(tp);
    config.setAuthInfo(au);

    // For this class the package node is /examples/ssim, the path printed next.
    PrefsConfigDb.savePrefs(config, Preferences.systemNodeForPackage(ExampleService.class));
    System.out.println("settings written to system preferences /examples/ssim");
  }
}
