/*
 * Runs the services twice in child JVMs that share one working directory, checking what carries
 * over between runs. main is the program each child runs. The test first writes a system root that
 * sets the journal's base name and threshold. It then runs main with hello and checks the printed
 * default, the log file and the saved configuration. A second run with again must print hello, the
 * value the first run saved.
 */
package landavio.servicesimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.LandavioServices;
import landavio.Log;
import landavio.StringElement;
import landavio.test.ChildJVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The services bootstrap, in a child JVM per run (the services are one per process): it reads
 * its XML configuration under ./xmlconfig, saves changed values there, and logs through the
 * journal under ./logs as that configuration says.
**/
public class ServicesBootstrapTest
{
    /**
     * The temporary folder is the working directory for both children, so ./xmlconfig and ./logs
     * persist between them.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * The caller: boots the services, adds a configuration value, prints and logs it, then
     * changes it to args[0].
    **/
    public static void main(String[] args)
    {
        LandavioServices services = LandavioServices.getLandavioServices();
        ConfigurationManager cm = services.getConfigurationManager();
        ContainerElement ours = new ContainerElement("BootCaller", "The test caller's settings");
        StringElement greeting = new StringElement(ours, "Greeting", "A greeting", "hi");
        // Once added under the system root the element reports any stored value: the first run
        // prints the default hi, and the second prints hello.
        cm.getRoot(ConfigurationManager.SYSTEM_ROOT).addChild(ours);
        Log log = services.getLog("BootCaller");
        System.out.println("greeting=" + greeting.getValue());
        log.info("greeting is " + greeting.getValue());
        // This line reaches the log only because the configuration written by the test sets
        // LogThreshold to 0.
        log.debug("debug is on");
        // Set last; the test then finds this value saved in LandavioSystemRoot.xml after the child
        // exits.
        greeting.setValue(args[0]);
    }

    @Test
    public void bootstrapReadsAndWritesConfigAndLogs() throws Exception
    {
        File dir = m_tmp.getRoot();
        new File(dir, "xmlconfig").mkdir();
        // The base name boot and threshold 0 set here decide the log file name and whether the
        // debug line is kept.
        ChildJVM.write(new File(dir, "xmlconfig/LandavioSystemRoot.xml"),
              "<LandavioSystemRoot><JournalLogFactory><LogFileBaseName>boot</LogFileBaseName>"
              + "<LogThreshold>0</LogThreshold></JournalLogFactory></LandavioSystemRoot>\n");

        ChildJVM first = ChildJVM.run(dir, 20000, new String[] {getClass().getName(), "hello"});
        assertEquals(first.getOutput(), 0, first.getExitCode());
        assertTrue(first.getOutput(), first.getOutput().indexOf("greeting=hi\n") >= 0);
        // The first log file is the base name followed by a ten-digit zero index.
        String log = ChildJVM.read(new File(dir, "logs/boot0000000000.log"));
        assertTrue(log, log.indexOf("|B|Log Service Started") >= 0);
        assertTrue(log, log.indexOf("[ INFO ][0][main][BootCaller]greeting is hi") >= 0);
        assertTrue(log, log.indexOf("[BootCaller]debug is on") >= 0);
        String config = ChildJVM.read(new File(dir, "xmlconfig/LandavioSystemRoot.xml"));
        // (?s) lets .* span line breaks, and \s* allows for indentation around the saved value.
        assertTrue(config, config.matches("(?s).*<Greeting>\\s*hello\\s*</Greeting>.*"));

        ChildJVM second = ChildJVM.run(dir, 20000, new String[] {getClass().getName(), "again"});
        assertEquals(second.getOutput(), 0, second.getExitCode());
        assertTrue(second.getOutput(), second.getOutput().indexOf("greeting=hello\n") >= 0);
        // The second run's line ends up in the same log file name as the first run's.
        assertTrue(ChildJVM.read(new File(dir, "logs/boot0000000000.log")).indexOf("greeting is hello") >= 0);
    }
}
