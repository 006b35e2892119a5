/*
 * Runs the sigobj generator over .sigjo definitions written into a temp directory, compiles the
 * Java it produces, and round-trips the generated types through SigSerialization XML. setUp writes
 * the Contact class definition and the State enum definition afresh for each test, and tearDown
 * deletes the directory recursively. generateAsTask takes either the directory or a single
 * definition file. Its third boolean switches between generating and cleaning, as the two calls in
 * the first test show, and a result of 0 is expected in every case here.
 */
package landavio.sigobj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import landavio.jlang.MutableClass;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GeneratorTest {
  /**
   * Five properties in this order; the reflective constructor call below passes its arguments in
   * the same order and types, with String[] for the array property.
   */
  private static final String CONTACT =
      "<SigSerObjectDef classname=\"Contact\" package=\"gen\" version=\"1\">"
      + "<Property name=\"Name\" jType=\"String\" isIdentity=\"true\"/>"
      + "<Property name=\"Port\" jType=\"int\"><DefaultAssignment>4242</DefaultAssignment></Property>"
      + "<Property name=\"Online\" jType=\"boolean\"/>"
      + "<Property name=\"Flags\" jType=\"byte\"/>"
      + "<Property name=\"Aliases\" jType=\"String\" isArray=\"true\"/>"
      + "</SigSerObjectDef>";
  /**
   * Members Online and Away; the generated class exposes Away as the static field AWAY.
   */
  private static final String STATE =
      "<EnumDef classname=\"State\" package=\"gen\" version=\"1\">"
      + "<Member naturalName=\"Online\"/><Member naturalName=\"Away\"/></EnumDef>";

  private File m_dir;

  @Before
  public void setUp() throws Exception {
    m_dir = Files.createTempDirectory("sigobj").toFile();
    write("Contact.sigjo", CONTACT);
    write("State.sigjo", STATE);
  }

  @After
  public void tearDown() {
    delete(m_dir);
  }

  private static void delete(File f) {
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      delete(children[i]);
    }
    f.delete();
  }

  private File write(String name, String text) throws Exception {
    File f = new File(m_dir, name);
    FileWriter out = new FileWriter(f);
    out.write(text);
    out.close();
    return f;
  }

  @Test
  public void generatesClassAndEnumThatRoundTripThroughXML() throws Exception {
    assertEquals(0, Generator.generateAsTask(m_dir, true, false, false));
    File contact = new File(m_dir, "Contact.java");
    File state = new File(m_dir, "State.java");
    // Generated sources begin with this marker line.
    assertTrue(new String(Files.readAllBytes(contact.toPath())).startsWith("//294094002"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        "-cp", System.getProperty("java.class.path"), "-d", m_dir.getPath(),
        contact.getPath(), state.getPath()));

    // The test's own loader is the parent, so gen.Contact is built on the same SigSerObject and
    // sigobj classes the casts below use.
    URLClassLoader loader = new URLClassLoader(new URL[] {m_dir.toURI().toURL()},
                                               getClass().getClassLoader());
    Class contactClass = loader.loadClass("gen.Contact");
    Class stateClass = loader.loadClass("gen.State");
    Object away = stateClass.getField("AWAY").get(null);
    SigSerObject written = (SigSerObject)contactClass.getConstructor(new Class[] {
        String.class, int.class, boolean.class, byte.class, String[].class})
      .newInstance(new Object[] {"ann", Integer.valueOf(7), Boolean.TRUE, Byte.valueOf((byte)-3),
                                 new String[] {"a", "b"}});
    // Both objects are written as children of one Holder element, named Contact and State.
    XMLElement container = new XMLElement(null, "Holder");
    SigSerialization.writeObject(container, "Contact", written);
    SigSerialization.writeObject(container, "State", (SigSerObject)away);
    // Serializes to text and parses it back, so reading works from parsed XML rather than from the
    // tree just built.
    XMLElement parsed = XMLMessage.parse(container.toXMLString()).getDocumentRoot();
    // Passing the loader lets readObject resolve gen.Contact, which the test's own loader cannot
    // see.
    SigSerObject read = SigSerialization.readObject(parsed, "Contact", null, loader);

    // The object read back is a new instance that is equal to the one written.
    assertNotSame(written, read);
    assertEquals(written, read);
    // A negative byte keeps its sign through the XML round trip.
    assertEquals(Byte.valueOf((byte)-3), contactClass.getMethod("getFlags", new Class[0]).invoke(read, new Object[0]));
    assertArrayEquals(new String[] {"a", "b"},
        (String[])contactClass.getMethod("getAliases", new Class[0]).invoke(read, new Object[0]));
    // The enum value read back equals the same AWAY constant.
    assertEquals(away, SigSerialization.readObject(parsed, "State", null, loader));
    assertEquals(Boolean.TRUE, contactClass.getMethod("isOnline", new Class[0]).invoke(read, new Object[0]));
    loader.close();

    // Cleaning the directory removes both generated files.
    assertEquals(0, Generator.generateAsTask(m_dir, true, true, false));
    assertFalse(contact.exists());
    assertFalse(state.exists());
  }

  @Test
  public void handEditedOutputIsNeitherRewrittenNorCleaned() throws Exception {
    File def = new File(m_dir, "State.sigjo");
    File out = write("State.java", "// kept by hand");
    // Backdated 10 seconds so it is older than its definition; neither generating nor cleaning
    // changes it, and both still return 0.
    out.setLastModified(def.lastModified() - 10000);
    assertEquals(0, Generator.generateAsTask(def, false, false, false));
    assertEquals(0, Generator.generateAsTask(def, false, true, false));
    assertEquals("// kept by hand", new String(Files.readAllBytes(out.toPath())));
  }

  @Test
  public void byteIsABuiltInType() throws Exception {
    XMLElement b = XMLMessage.parse("<Property name=\"B\" jType=\"byte\"/>").getDocumentRoot();
    // byte resolves to the built-in MutableClass.BYTE instance itself, not a copy.
    assertSame(MutableClass.BYTE, SigSerObjPropertyDef.readPropertyFromSource(b).getMC());
    XMLElement s = XMLMessage.parse("<Property name=\"S\" jType=\"String\" isArray=\"true\"/>").getDocumentRoot();
    // An array property of String declares its type as java.lang.String[].
    assertEquals("java.lang.String[]", SigSerObjPropertyDef.readPropertyFromSource(s).getMC().getNameForDeclaration());
  }
}
