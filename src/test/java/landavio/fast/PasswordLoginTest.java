/*
 * Starts the servers of StandIn once for the class in a temporary directory with a users file,
 * imports the trust point file they write into the shared trust kernel, then logs two users in by
 * password and checks they get the same shared key from the key server. startServers must run
 * first, because login reads the authentication URL for realm EXAMPLE from that imported trust
 * point. stopServers stops the servers and deletes the temporary directory.
 */
package landavio.fast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import landavio.HttpRemoteXmlProtocol;
import landavio.security.AESPRNG;
import landavio.security.DHPublicKey;
import landavio.stamr.common.GetAssertion;
import landavio.stamr.common.KeyResolver;
import landavio.xml.XPath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/**
 * The client side of a password login, against the stand-in servers on free loopback ports:
 * the authentication server and the key server.
 */
public class PasswordLoginTest
{
    private static StandIn s_servers;
    private static File s_dir;
    private static String s_host = "127.0.0.1";
    private static Logger s_log = Logger.getAnonymousLogger();

    @BeforeClass
    public static void startServers() throws Exception
    {
        s_dir = Files.createTempDirectory("standin").toFile();
        File users = new File(s_dir, "users.txt");
        FileWriter w = new FileWriter(users);
        // Each line is a user and that user's password; the test logs in as both.
        w.write("alice@example.com wonderland\nbob@example.com builder\n");
        w.close();
        Properties p = new Properties();
        p.setProperty("host", s_host);
        // Port 0 lets the system pick free ports; the HTTP port actually used is read back with
        // getHttpPort for the expected key server URL.
        p.setProperty("http.port", "0");
        p.setProperty("router.port", "0");
        p.setProperty("users", users.getPath());
        p.setProperty("keyfile", new File(s_dir, "realm.key").getPath());
        p.setProperty("trustpoint", new File(s_dir, "trustpoint.xml").getPath());
        s_servers = new StandIn(p);
        s_servers.start();

        // as the desktop client does with the trust point file the user imports
        String tp = new String(Files.readAllBytes(new File(s_dir, "trustpoint.xml").toPath()));
        // The trust point file is read only after start, so the servers must have written it by
        // then.
        NameAssertion.getTrustKernel().addTrustPoint(new XPath(tp));
    }

    @AfterClass
    public static void stopServers()
    {
        s_servers.stop();
        // The directory's files are deleted first because deleting a directory only succeeds once
        // it is empty.
        File[] files = s_dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        s_dir.delete();
    }

    private static NameAssertion login(String user, String password) throws Exception
    {
        String url = NameAssertion.getTrustKernel().getTrustPointURL("EXAMPLE");
        return new PasswordAuthenticator("test", new HttpRemoteXmlProtocol(url), new AESPRNG())
            .authenticate(user, password, "EXAMPLE");
    }

    private static KeyResolver resolverFor(final NameAssertion na) throws Exception
    {
        // The resolver gets the given assertion through GetAssertion and talks to the key server
        // URL named in that same assertion.
        return KeyResolver.initResolver(new GetAssertion() {
                public NameAssertion getAssertion() {
                    return na;
                }
            }, na.getKeyServerURL(), s_log);
    }

    @Test
    public void passwordLoginGivesAnAssertionWhoseKeyServerSharesKeys() throws Exception
    {
        NameAssertion na = login("alice@example.com", "wonderland");
        assertEquals("alice@example.com", na.getString("name"));
        assertEquals("EXAMPLE", na.getString("realm"));
        assertTrue(na.get("publickey") instanceof DHPublicKey);
        assertEquals("http://" + s_host + ":" + s_servers.getHttpPort() + "/dks10/dks", na.getKeyServerURL());

        // The key the first user shares with the second, named user@realm, is expected to be 32
        // bytes long.
        KeyResolver.KeyInfo forBob = resolverFor(na).getKeyFor("bob@example.com@EXAMPLE");
        assertEquals(32, forBob.getKey().length);
        KeyResolver bob = resolverFor(login("bob@example.com", "builder"));
        // The second user, logged in separately, fetches the key by its full name and must get the
        // same bytes.
        assertArrayEquals(forBob.getKey(), bob.getKey(forBob.getFullKeyName()));
    }
}
