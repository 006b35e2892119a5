package examples.ssim;

import java.io.BufferedReader;
import java.io.FileReader;

import landavio.install.InstallerHost;
import landavio.ssim.config.TalkClientConfig;
import landavio.ssim.config.XMLConfigDb;
import landavio.ssim.config.elements.TrustPoint;
import landavio.ssim.install.TalkClientInstaller;

/**
 * Plays the native installer host for the desktop client's install-time
 * configuration. As the packaging build would, it first writes the client
 * configuration file talk.xml (domain, findtalk, the realm of the given
 * trust point file); then it runs the client's installer on it, which puts
 * it into the user preferences node landavio/talk.
 *   ExampleInstallerHost <trust point file> <domain> <findtalk host> <findtalk port>
 */
public class ExampleInstallerHost implements InstallerHost
{
  public int statusCallback(String m, int step, int rc)
  {
    System.out.println("step " + step + ": " + m);
    return RC_INSTALL_CONTINUE;
  }

  public int displayMessage(String m, int type)
  {
    System.out.println(m);
    return RC_INSTALL_CONTINUE;
  }

  public static void main(String[] args) throws Exception
  {
    StringBuffer text = new StringBuffer();
    BufferedReader in = new BufferedReader(new FileReader(args[0]));
    for (String line; (line = in.readLine()) != null; )
      text.append(line).append('\n');
    in.close();
    TrustPoint tp = new TrustPoint(XMLConfigDb.elementFromString(text.toString()));

    TalkClientConfig config = new TalkClientConfig();
    config.setDomain(args[1]);
    config.setFindTalkHost(args[2]);
    config.setFindTalkPort(args[3]);
    config.setAdminRealm(tp.getTrustpointName());
    config.setAdminTrustPoint(tp);
    config.setTrustPoint(tp);
    XMLConfigDb.saveXMLFile(config, "talk.xml");

    int rc = new TalkClientInstaller().install(".", "1.0", null, null, "normal", 1, "talk.xml",
                                               new ExampleInstallerHost());
    System.out.println(rc == RC_INSTALL_CONTINUE ? "talk.xml installed" : "install failed");
    System.exit(rc == RC_INSTALL_CONTINUE ? 0 : 1);
  }
}
