/*
 * Drives Roepc over a temporary class directory to generate stub and skeleton sources for a
 * SigRemote interface, compiles them with the system Java compiler, and deletes them again. setUp
 * makes a fresh temp directory for each test and fixes where Greeter_stub.java and
 * Greeter_skel.java appear under src; tearDown deletes that directory recursively. The roepc
 * helper copies in a single class file, so generation sees only that type. The tests show that
 * generated files start with a marker line, and that cleanAll refuses to delete a file once the
 * marker is gone.
 */
package landavio.roep.roepc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import examples.roep.Greeter;
import landavio.roep.SigRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RoepcTest {
  /** Object can be passed neither by value nor by reference. */
  public interface NotRemotable extends SigRemote {
    public Object get();
  }

  private File m_dir;
  private File m_src;
  private File m_stub;
  private File m_skel;

  @Before
  public void setUp() throws Exception {
    m_dir = Files.createTempDirectory("roepc").toFile();
    m_src = new File(m_dir, "src");
    m_stub = new File(m_src, "examples/roep/Greeter_stub.java");
    m_skel = new File(m_src, "examples/roep/Greeter_skel.java");
  }

  @After
  public void tearDown() {
    delete(m_dir);
  }

  /** Roepc over a class dir holding only the given class. */
  private Roepc roepc(Class remote) throws Exception {
    File classDir = new File(m_dir, "j");
    // Takes the text after the last dot plus .class; for the nested NotRemotable type this gives
    // RoepcTest$NotRemotable.class, because getName joins nested names with $.
    String classFile = remote.getName().substring(remote.getName().lastIndexOf('.') + 1) + ".class";
    // Mirrors the package as directories under classDir, so the copied class file sits where a
    // class-path layout expects it.
    File target = new File(classDir, remote.getPackage().getName().replace('.', '/') + "/" + classFile);
    target.getParentFile().mkdirs();
    Files.copy(new File(remote.getResource(classFile).toURI()).toPath(), target.toPath());
    Roepc ret = new Roepc(m_src, classDir, false, false);
    // Lets the tests below read errors through hadErrors.
    ret.setExitOnError(false);
    return ret;
  }

  @Test
  public void generatesCompilableStubAndSkelAndCleansThem() throws Exception {
    Roepc roepc = roepc(Greeter.class);
    roepc.generateAll();
    assertFalse(roepc.hadErrors());
    // Generated sources begin with the marker line that handEditedFilesAreLeftAlone strips out.
    assertTrue(new String(Files.readAllBytes(m_stub.toPath())).startsWith("//120769_94110_18901"));
    // Compiles both files against the test class path into a separate directory c; a result of 0
    // means no compile errors.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        "-cp", System.getProperty("java.class.path"), "-d", new File(m_dir, "c").getPath(),
        m_stub.getPath(), m_skel.getPath()));

    roepc.cleanAll();
    assertFalse(m_stub.exists());
    assertFalse(m_skel.exists());
  }

  @Test
  public void handEditedFilesAreLeftAlone() throws Exception {
    Roepc roepc = roepc(Greeter.class);
    roepc.generateAll();
    // Without the marker line the stub counts as hand-edited, so cleanAll keeps it and records an
    // error.
    String edited = new String(Files.readAllBytes(m_stub.toPath())).replaceFirst("//120769_94110_18901", "");
    FileWriter out = new FileWriter(m_stub);
    out.write(edited);
    out.close();

    roepc.cleanAll();
    assertTrue(roepc.hadErrors());
    assertTrue(m_stub.exists());
  }

  @Test
  public void rejectsTypesThatCannotBeRemoted() throws Exception {
    Roepc roepc = roepc(NotRemotable.class);
    roepc.generateAll();
    assertTrue(roepc.hadErrors());
    // list() returns null for a missing directory, so the package directory for the rejected type
    // must exist and be empty: no source is written for it.
    assertEquals(0, new File(m_src, "landavio/roep/roepc").list().length);
  }

  /**
   * Deletes children before the directory itself, because File.delete fails on a non-empty
   * directory; listFiles returns null for a plain file, which ends the recursion.
   */
  private static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }
}
