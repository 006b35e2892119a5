/*
 * The stand-in servers (not the product's own servers), one program for a desktop client to log in
 * and chat against on this machine:
 *   findtalk directory      HTTP /findtalk        (FindTalk)
 *   authentication server   HTTP /auth            (AuthServer, the repository's ProtocolProxy)
 *   key server              HTTP /dks10/dks, /ks  (KeyStoreServer)
 *   message router STAMR    TCP                   (Router)
 *   IM server, presence     inside the router     (IMServer "landavio.im", PresenceServer
 *                                                  "landavio.presence")
 * all signed for by one realm (Realm). Host, ports and files come from a settings file:
 *   ./run standin.StandIn [settings file, default stubs/standin.properties]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIn
{
    private Properties m_settings;
    private HttpServer m_http;
    private Realm m_realm;
    private KeyStoreServer m_keys;
    private Router m_router;

    /**
     * Settings (defaults in brackets): host [127.0.0.1], http.port [8506], router.port [7700],
     * router.id [stamr-1], domain [example.com], realm [EXAMPLE], users [stubs/users.txt],
     * keyfile [standin-data/realm.key], trustpoint [standin-data/trustpoint.xml]. A port of 0 takes
     * a free one.
     */
    public StandIn(Properties settings)
    {
        m_settings = settings;
    }

    private String get(String name, String def)
    {
        return m_settings.getProperty(name, def).trim();
    }

    public void start()
        throws IOException
    {
        String host = get("host", "127.0.0.1");
        m_http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(get("http.port", "8506"))), 0);
        String hostPort = host + ":" + m_http.getAddress().getPort();

        m_realm = new Realm(new File(get("keyfile", "standin-data/realm.key")), get("realm", "EXAMPLE"),
                            "http://" + hostPort + "/auth");
        m_realm.writeTrustPoint(new File(get("trustpoint", "standin-data/trustpoint.xml")));
        m_keys = new KeyStoreServer(m_realm, "http://" + hostPort + "/dks10/dks");

        String routerId = get("router.id", "stamr-1");
        m_router = new Router(m_realm, routerId, host, Integer.parseInt(get("router.port", "7700")));
        m_router.addService(new IMServer(m_keys));
        m_router.addService(new PresenceServer(m_keys));
        m_router.start();

        m_http.createContext("/findtalk", new FindTalk(get("domain", "example.com"), routerId,
                                                       m_realm.getName(), host, m_router.getPort()));
        m_http.createContext("/auth", new AuthServer(m_realm, new File(get("users", "stubs/users.txt")),
                                                     hostPort));
        m_http.createContext("/dks10/dks", m_keys);
        m_http.createContext("/ks", m_keys);
        m_http.start();
    }

    public void stop()
    {
        if (m_router != null) {
            m_router.stop();
        }
        if (m_http != null) {
            m_http.stop(0);
        }
    }

    public int getRouterPort()
    {
        return m_router.getPort();
    }

    /** the port of findtalk, the authentication server and the key server */
    public int getHttpPort()
    {
        return m_http.getAddress().getPort();
    }

    public Realm getRealm()
    {
        return m_realm;
    }

    public static void main(String[] args)
        throws IOException
    {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        StandIn s = new StandIn(settings);
        s.start();
        String base = "http://" + s.get("host", "127.0.0.1") + ":" + s.getHttpPort();
        System.out.println("findtalk:    " + base + "/findtalk (domain " + s.get("domain", "example.com") + ")");
        System.out.println("auth:        " + base + "/auth (realm " + s.getRealm().getName() + ")");
        System.out.println("key server:  " + base + "/dks10/dks");
        System.out.println("router:      " + s.get("host", "127.0.0.1") + ":" + s.getRouterPort()
                           + " (id " + s.get("router.id", "stamr-1")
                           + "), with the IM server landavio.im and the presence service landavio.presence");
        System.out.println("trust point: " + new File(s.get("trustpoint", "standin-data/trustpoint.xml")).getAbsolutePath());
    }

    /** the body of a request, in the platform charset as the clients send it */
    static String readBody(HttpExchange exchange)
        throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray());
    }

    /** answers with an XML (or error text) body of an exact byte Content-Length */
    static void reply(HttpExchange exchange, int code, String body)
        throws IOException
    {
        byte[] bytes = body == null ? new byte[0] : body.getBytes();
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
