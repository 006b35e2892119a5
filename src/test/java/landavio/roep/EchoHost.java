package landavio.roep;

import landavio.ContainerElement;
import landavio.Element;
import landavio.LandavioServices;
import landavio.servicesimpl.UIServer;

/**
 * The hosting process of the UIServer tests: boots the services from the
 * xmlconfig of its working dir, binds an Echo under LandavioSystemRoot/Echo
 * and serves until killed.
 */
public class EchoHost implements Echo {
  /** The skeleton holds its object weakly. */
  private static EchoHost s_impl = new EchoHost();

  public String[] getPathToRoot() {
    return new String[] {"LandavioSystemRoot", "Echo"};
  }

  public String echo(String text) {
    return "echo: " + text;
  }

  public int add(int a, int b) {
    return a + b;
  }

  public void fail(String why) throws SigRException {
    throw new SigRException(why);
  }

  public static void main(String[] args) throws Exception {
    UIServer server = new UIServer();
    Element root = LandavioServices.getLandavioServices().getConfigurationManager().getRoot(0);
    new ContainerElement(root, "Echo", "Anchor of the Echo skeleton");
    ROEPHelper.bind(s_impl);
    server.processConnections();
  }
}
