package examples.roep;

import java.util.Arrays;

import landavio.ContainerElement;
import landavio.Element;
import landavio.IntegerElement;
import landavio.LandavioServices;
import landavio.ListElement;
import landavio.roep.ROEPHelper;
import landavio.servicesimpl.PlainServerProtocol;
import landavio.servicesimpl.UIClient;
import landavio.servicesimpl.UIServer;

/**
 * Plays the hosting process of the remote configuration server, and its caller
 * (both need Greeter_skel and Greeter_stub from Roepc on the class path):
 *   GreeterHost <port>          boots the services (./xmlconfig, ./logs), binds a Greeter
 *                               under LandavioSystemRoot/Greeter and serves UIServer until killed
 *   GreeterHost <port> <name>   the caller: gets and sets a configuration value, lists the
 *                               roots and greets name through the Greeter stub
 */
public class GreeterHost implements Greeter
{
  /** The skeleton holds its object weakly. */
  private static GreeterHost s_impl = new GreeterHost();

  public String[] getPathToRoot()
  {
    return new String[] {"LandavioSystemRoot", "Greeter"};
  }

  public String greet(String name)
  {
    return "Hello, " + name + "!";
  }

  public int add(int a, int b)
  {
    return a + b;
  }

  public static void main(String[] args) throws Exception
  {
    int port = Integer.parseInt(args[0]);
    if (args.length > 1)
    {
      System.out.println(call(port, args[1]));
      return;
    }
    UIServer server = new UIServer();
    Element root = LandavioServices.getLandavioServices().getConfigurationManager().getRoot(0);
    Element ui = root.getChild("UIServer");
    ((IntegerElement)ui.getChild("Port")).setValue(port);
    ListElement allowed = (ListElement)ui.getChild("AllowableIPs");
    // the allow-list starts with the local host's address only
    if (!allowed.contains("127.0.0.1"))
    {
      allowed.addString("127.0.0.1");
    }
    new ContainerElement(root, "Greeter", "Anchor of the Greeter skeleton");
    ROEPHelper.bind(s_impl);
    server.processConnections();
  }

  /** The caller's part; returns what came back. */
  public static String call(int port, String name) throws Exception
  {
    PlainServerProtocol protocol = new PlainServerProtocol();
    protocol.init("127.0.0.1", "anonymous", "anonymous", port, null, null, null);
    UIClient client = new UIClient(protocol);
    String level = "<LandavioSystemRoot><JournalLogFactory><LogThreshold>";
    String end = "</LogThreshold></JournalLogFactory></LandavioSystemRoot>";
    String before = client.get(level + end);
    client.set(level + "0" + end);
    Greeter greeter = (Greeter)ROEPHelper.getIOR(client, s_impl.getPathToRoot());
    return "before: " + before + "after setting 0: " + client.get(level + end)
      + "roots: " + Arrays.asList(client.getRoots())
      + "\n" + greeter.greet(name) + " 2 + 3 = " + greeter.add(2, 3);
  }
}
