package landavio.keyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import landavio.test.ChildJVM;
import standin.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key-server tools as their user starts them: TestKeyCache <file> <n> on a local key cache,
 * and VerifyKS <user> <pwd> <realm> <authURL> against the stand-in authentication and key
 * servers, with the stand-in realm's trust point in the built-in list on its class path.
**/
public class KeyServerToolsTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void testKeyCacheStoresAndFindsKeys() throws Exception
    {
        // the second run, after the first run's keys expired, finds its own keys behind them
        for (int pass = 0; pass < 2; pass++)
        {
            if (pass == 1)
                Thread.sleep(2100);
            ChildJVM run = ChildJVM.run(m_tmp.getRoot(), 20000, new String[] {
                "landavio.keyserver.client.ut.TestKeyCache", "keys.cache", "40"});
            String out = run.getOutput();
            assertEquals(out, 0, run.getExitCode());
            assertTrue(out, out.startsWith("insertion of 40 keys in "));
            // every inserted key is found again
            assertTrue(out, out.indexOf("Error:") < 0 && out.indexOf("Exception") < 0 && out.indexOf("not found") < 0);
            assertTrue(out, out.endsWith("Test complete.\n"));
        }
        assertTrue(new File(m_tmp.getRoot(), "keys.cache").length() > 0);
    }

    @Test
    public void verifyKSAgainstStandIns() throws Exception
    {
        File dir = m_tmp.getRoot();
        ChildJVM.write(new File(dir, "users.txt"), "carol@example.com secret\n");
        Properties settings = new Properties();
        settings.setProperty("http.port", "0");
        settings.setProperty("router.port", "0");
        settings.setProperty("realm", "KSTEST");
        settings.setProperty("users", new File(dir, "users.txt").getPath());
        settings.setProperty("keyfile", new File(dir, "realm.key").getPath());
        settings.setProperty("trustpoint", new File(dir, "trustpoint.xml").getPath());
        StandIn servers = new StandIn(settings);
        servers.start();
        try
        {
            File resources = new File(dir, "cp/landavio/fast/resources");
            resources.mkdirs();
            ChildJVM.write(new File(resources, "trustpoints.xml"), "<List>" + ChildJVM.read(new File(dir, "trustpoint.xml")) + "</List>");
            ChildJVM run = new ChildJVM(dir, new File(dir, "cp").getPath(), false, new String[] {
                "landavio.keyserver.client.ut.VerifyKS", "carol@example.com", "secret", "KSTEST",
                "http://127.0.0.1:" + servers.getHttpPort() + "/auth"});
            assertEquals(run.getOutput(), 0, run.waitForExit(60000));
            String out = run.getOutput();
            assertTrue(out, out.startsWith("Time to authenticate (success): "));
            assertTrue(out, out.indexOf("Key server test succeeded.") >= 0);
        }
        finally
        {
            servers.stop();
        }
    }
}
