/*
 * Checks that ProductInfo.main turns a properties file into Java source for a gen.BuildInfo class
 * whose main prints the product line. The test writes build.properties into a temporary directory,
 * generates gen/BuildInfo.java from it, compiles that with the platform's Java compiler against
 * the test class path, loads the result through a new class loader and captures System.out while
 * calling its main. The expected output line shows the -i argument taking the place of
 * BUILD_NUMBER from the file.
 */
package landavio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ProductInfoTest {
  @Test
  public void writesABuildInfoClassThatPrintsItsInfo() throws Exception {
    File dir = Files.createTempDirectory("productinfo").toFile();
    File props = new File(dir, "build.properties");
    FileWriter out = new FileWriter(props);
    out.write("MAJOR_VERSION=1\nMINOR_VERSION=4\nPRODUCT_NAME=Talk\nBUILD_DATE=May 1 2005\n"
              + "BUILD_LABEL=DEV\nBUILD_NUMBER=4\n");
    out.close();
    File java = new File(dir, "gen/BuildInfo.java");

    // -i overrides the number in the file
    ProductInfo.main(new String[] {"-o", java.getPath(), "-p", "gen", "-f", props.getPath(),
                                   "-i", "9"});
    // A run result of 0 means the compile succeeded; the null streams send compiler input and
    // messages to the standard ones, and -d dir puts the class at dir/gen/BuildInfo.class to match
    // its package.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), java.getPath()));

    // The test's own loader is the parent, so whatever the generated code refers to on the test
    // class path still resolves.
    URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()},
                                               getClass().getClassLoader());
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      loader.loadClass("gen.BuildInfo").getMethod("main", new Class[] {String[].class})
        .invoke(null, new Object[] {new String[0]});
    } finally {
      // Restoring System.out in finally keeps later tests printing normally even when loading or
      // invoking fails.
      System.setOut(stdout);
      loader.close();
    }
    assertEquals("Talk v1.4(Label: DEV, buildID: 9 on May 1 2005)", printed.toString().trim());

    // Files go before their directories because File.delete does not remove a directory that still
    // has entries.
    new File(dir, "gen/BuildInfo.class").delete();
    java.delete();
    new File(dir, "gen").delete();
    props.delete();
    dir.delete();
  }
}
