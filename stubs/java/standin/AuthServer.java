/*
 * Part of the stand-in servers (not the product's own authentication server): the HTTP host of the
 * authentication server ("FAST", path /auth). It runs the repository's own server engine
 * landavio.fast.ProtocolProxy with a password mechanism in ESRP verifier mode: the users and their
 * passwords come from the users file ("name password" lines), the verifier is 2^d mod p with
 * d = SHA1(SHA1(password)) ("LDAP SHA-1 Scheme"), and the issued name assertions, signed with the
 * realm key, name the key server in their ks-info entitlement.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import landavio.SimpleCache;
import landavio.fast.AuthChallenge;
import landavio.fast.NameAssertion;
import landavio.fast.ProtocolProxy;
import landavio.fast.ProtocolProxyMechanism;
import landavio.security.AESPRNG;
import landavio.security.BigInteger;
import landavio.security.DHParams;
import landavio.security.DHPublicValue;
import landavio.security.DSAKey;
import landavio.security.SHA1;
import landavio.xml.XMLElement;

public class AuthServer
    implements HttpHandler, ProtocolProxyMechanism
{
    private static final String s_xmlns = "http://landavio.com/2000/12/sigabanet/fast";
    private static final String s_scheme = "LDAP SHA-1 Scheme";
    private static final String s_name = "mechanism/auth";

    private Realm m_realm;
    private String m_keyServerHost;
    private Hashtable m_passwords = new Hashtable();
    private NameAssertion m_na;
    private ProtocolProxy m_proxy;

    /**
     * @param usersFile lines "name password"; blank lines and lines starting with # are skipped
     * @param keyServerHost "host:port" of the key server, which the client reaches as
     *        http://host:port/dks10/dks
     */
    public AuthServer(Realm realm, File usersFile, String keyServerHost)
        throws IOException
    {
        m_realm = realm;
        m_keyServerHost = keyServerHost;
        BufferedReader in = new BufferedReader(new FileReader(usersFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (st.countTokens() >= 2 && !line.trim().startsWith("#")) {
                    m_passwords.put(st.nextToken().toLowerCase(), st.nextToken());
                }
            }
        } finally {
            in.close();
        }
        m_na = m_realm.issueServerAssertion(s_name);
        m_proxy = new ProtocolProxy(null, this, new SimpleCache(100), new AESPRNG(), null);
    }

    public void handle(HttpExchange exchange)
        throws IOException
    {
        String response;
        synchronized (this) {
            try {
                response = m_proxy.process(StandIn.readBody(exchange));
            } catch (IOException e) {
                StandIn.reply(exchange, 500, e.getMessage());
                return;
            }
        }
        StandIn.reply(exchange, 200, response);
    }

    public boolean useSRP()
    {
        return true;
    }

    public AuthChallenge getChallenge(String userId)
    {
        return challenge(userId, m_realm.getName());
    }

    /** authInfo is the SecureLogin element of the first request, with Name and Realm */
    public AuthChallenge getChallenge(XMLElement authInfo)
    {
        if (authInfo == null) {
            return null;
        }
        return challenge(authInfo.getChild("Name").getTrimmedData(),
                         authInfo.getChild("Realm").getTrimmedData());
    }

    private AuthChallenge challenge(String name, String realm)
    {
        String password = (String)m_passwords.get(name.toLowerCase());
        if (password == null || !realm.equalsIgnoreCase(m_realm.getName())) {
            return null;
        }
        DHParams dh = NameAssertion.getDHParams();
        BigInteger d = new BigInteger(1, SHA1.hash(SHA1.hash(password.getBytes())));

        AuthChallenge c = new AuthChallenge();
        c.name = name;
        c.realm = m_realm.getName();
        c.authContext = new DHPublicValue(dh, dh.getGenerator().modPow(d, dh.getPrime()));
        c.xml = new XMLElement(s_xmlns, "PasswordDerivative");
        c.xml.addChild(new XMLElement(s_xmlns, "Function", s_scheme));
        XMLElement ks = new XMLElement(null, "key-server");
        ks.addAttribute("host", m_keyServerHost);
        XMLElement ksInfo = new XMLElement(null, "ks-info");
        ksInfo.addChild(ks);
        c.azData = new XMLElement[] { ksInfo };
        return c;
    }

    /** the password is proved by ESRP alone (useSRP) */
    public boolean credentialsAreValid(AuthChallenge userInfo, String credentials)
    {
        return false;
    }

    public synchronized NameAssertion getNameAssertion()
    {
        if (!m_na.withinValidityInterval()) {
            m_na = m_realm.issueServerAssertion(s_name);
        }
        return m_na;
    }

    public DSAKey getDSAKey()
    {
        return m_realm.getSigningKey();
    }

    public String getName()
    {
        return s_name;
    }

    public String getNameAssertionIssuer()
    {
        return m_realm.getName();
    }
}
