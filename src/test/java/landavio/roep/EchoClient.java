package landavio.roep;

import landavio.servicesimpl.PlainServerProtocol;
import landavio.servicesimpl.UIClient;

/**
 * Client side of the ROEP call test; loaded with the generated stubs.
 */
public class EchoClient {
  public static String call(int port) throws Exception {
    PlainServerProtocol protocol = new PlainServerProtocol();
    protocol.init("127.0.0.1", "anonymous", "anonymous", port, null, null, null);
    Echo echo = (Echo)ROEPHelper.getIOR(new UIClient(protocol),
                                        new String[] {"LandavioSystemRoot", "Echo"});
    String failure = null;
    try {
      echo.fail("no");
    } catch (SigRException ex) {
      failure = ex.getMessage();
    }
    return echo.echo("hi") + " " + echo.add(2, 3) + " " + failure;
  }
}
