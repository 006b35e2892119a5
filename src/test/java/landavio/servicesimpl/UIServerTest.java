/*
 * Starts one hosting process for the whole class and talks to its UI server over the network.
 * startHost generates the Greeter stub and skeleton with Roepc and compiles them. It then picks a
 * free port, launches GreeterHost with the test class path plus the compiled stubs, and polls
 * getRoots until the server answers; stopHost ends the process and deletes the temp tree. All
 * tests share s_client and the host's live configuration, so a value one test sets stays for the
 * next. For that reason remoteConfiguration puts UseACL back to true after checking it.
 */
package landavio.servicesimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import examples.roep.Greeter;
import landavio.BadElementException;
import landavio.roep.roepc.Roepc;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A UIServer in its own hosting process (examples.roep.GreeterHost), reached by
 * UIClient over PlainServerProtocol: remote configuration, and a ROEP call
 * through a Roepc-generated stub and skeleton.
 */
public class UIServerTest {
  private static File s_dir;
  /**
   * Output directory for the compiled stub and skeleton; it goes on the host's class path and into
   * roepCall's class loader.
   */
  private static File s_stubClasses;
  private static Process s_host;
  /**
   * Port chosen at startup; the host serves on it and the UI server's Port setting reports it.
   */
  private static int s_port;
  private static UIClient s_client;

  @BeforeClass
  public static void startHost() throws Exception {
    s_dir = Files.createTempDirectory("uiserver").toFile();
    // Roepc walks a class dir holding only the Greeter interface
    File classDir = new File(s_dir, "j/examples/roep");
    classDir.mkdirs();
    Files.copy(new File(Greeter.class.getResource("Greeter.class").toURI()).toPath(),
               new File(classDir, "Greeter.class").toPath());
    File src = new File(s_dir, "src");
    // Roepc writes the generated sources under src; the class dir holds only Greeter.class.
    Roepc roepc = new Roepc(src, new File(s_dir, "j"), false, false);
    roepc.setExitOnError(false);
    roepc.generateAll();
    s_stubClasses = new File(s_dir, "classes");
    s_stubClasses.mkdirs();
    String cp = System.getProperty("java.class.path");
    // Compiles the two generated sources against the test class path; 0 means no compile errors.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        "-cp", cp, "-d", s_stubClasses.getPath(),
        new File(src, "examples/roep/Greeter_stub.java").getPath(),
        new File(src, "examples/roep/Greeter_skel.java").getPath()));

    // Binding to port 0 makes the system pick a free port. The socket is closed right away so the
    // host can bind that port itself.
    ServerSocket free = new ServerSocket(0);
    s_port = free.getLocalPort();
    free.close();
    File work = new File(s_dir, "host");
    work.mkdirs();
    // Runs the host on the same Java installation as the tests, passing the port as its only
    // argument.
    ProcessBuilder pb = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", cp + File.pathSeparator + s_stubClasses.getPath(), "examples.roep.GreeterHost", "" + s_port);
    pb.directory(work);
    pb.redirectErrorStream(true);
    // stdout and stderr are merged into host.out, which is shown if the host never starts serving.
    pb.redirectOutput(new File(work, "host.out"));
    s_host = pb.start();

    PlainServerProtocol protocol = new PlainServerProtocol();
    protocol.init("127.0.0.1", "anonymous", "anonymous", s_port, null, null, null);
    s_client = new UIClient(protocol);
    // Tries every 100 ms; on the 151st failure, about 15 seconds, or as soon as the host process
    // has exited, the setup fails with the host's output.
    for (int i = 0; ; i++) {
      try {
        s_client.getRoots();
        break;
      } catch (Exception ex) {
        if (i == 150 || !s_host.isAlive()) {
          fail("host did not serve: " + new String(Files.readAllBytes(
              new File(work, "host.out").toPath())));
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopHost() throws Exception {
    if (s_host != null) {
      // waitFor makes sure the process has ended before its working directory is deleted.
      s_host.destroy();
      s_host.waitFor();
    }
    delete(s_dir);
  }

  @Test
  public void remoteConfiguration() throws Exception {
    assertEquals(Arrays.asList(new String[] {"LandavioSystemRoot"}),
                 Arrays.asList(s_client.getRoots()));
    String port = "<LandavioSystemRoot><UIServer><Port/></UIServer></LandavioSystemRoot>";
    // The Port element answers with the port the host was started on.
    assertTrue(s_client.get(port), s_client.get(port).contains("" + s_port));

    String useAcl = "<LandavioSystemRoot><UIServer><UseACL/></UIServer></LandavioSystemRoot>";
    s_client.set("<LandavioSystemRoot><UIServer><UseACL>false</UseACL></UIServer></LandavioSystemRoot>");
    assertTrue(s_client.get(useAcl), s_client.get(useAcl).contains("false"));
    // Restores UseACL, since the host's configuration outlives this test.
    s_client.set("<LandavioSystemRoot><UIServer><UseACL>true</UseACL></UIServer></LandavioSystemRoot>");

    String ips = "<LandavioSystemRoot><UIServer><AllowableIPs><IPAddress>10.9.8.7</IPAddress>"
        + "</AllowableIPs></UIServer></LandavioSystemRoot>";
    String list = "<LandavioSystemRoot><UIServer><AllowableIPs/></UIServer></LandavioSystemRoot>";
    s_client.add(ips);
    assertTrue(s_client.get(list), s_client.get(list).contains("10.9.8.7"));
    s_client.remove(ips);
    assertTrue(s_client.get(list), !s_client.get(list).contains("10.9.8.7"));
    assertTrue(s_client.get(list), s_client.get(list).contains("127.0.0.1"));

    try {
      // An element the server does not know must raise BadElementException rather than return a
      // value.
      s_client.get("<LandavioSystemRoot><UIServer><NoSuch/></UIServer></LandavioSystemRoot>");
      fail("unknown element answered");
    } catch (BadElementException ex) {
    }
  }

  @Test
  public void allowedUserIsConfigurable() throws Exception {
    String user = "<LandavioSystemRoot><UIServer><UIManager><AllowedUserName/></UIManager></UIServer>"
        + "</LandavioSystemRoot>";
    // The new user name stays set in the host for any test that runs after this one.
    s_client.set("<LandavioSystemRoot><UIServer><UIManager><AllowedUserName>admin</AllowedUserName>"
        + "</UIManager></UIServer></LandavioSystemRoot>");
    assertTrue(s_client.get(user), s_client.get(user).contains("admin"));
  }

  @Test
  public void roepCall() throws Exception {
    // the stub is found by name, so the client side is loaded together with the generated classes
    List urls = new ArrayList();
    urls.add(s_stubClasses.toURI().toURL());
    String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
    for (int i = 0; i < cp.length; i++) {
      urls.add(new File(cp[i]).toURI().toURL());
    }
    // The parent is the platform loader, so the class path is repeated in urls. GreeterHost, the
    // generated stub and all landavio classes then come from this one loader.
    URLClassLoader loader = new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]),
                                               ClassLoader.getPlatformClassLoader());
    // The static call(int, String) is reached by reflection because GreeterHost belongs to the
    // separate loader.
    Method call = loader.loadClass("examples.roep.GreeterHost").getMethod("call",
        new Class[] {int.class, String.class});
    // an empty string arrives as one, not as null
    String result = (String)call.invoke(null, new Object[] {Integer.valueOf(s_port), ""});
    // The greeting shows nothing between Hello, and the exclamation mark, and it is followed by
    // the sum the host computes.
    assertTrue(result, result.endsWith("\nHello, ! 2 + 3 = 5"));
    loader.close();
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }
}
