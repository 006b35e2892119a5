/*
 * Part of the stand-in servers (not the product's own findtalk directory): the HTTP directory
 * (path /findtalk) that tells a client which message router serves a domain. It answers
 * GET /findtalk?constellation=<domain>&protocol=tcp&return=all with the <constellations> XML that
 * landavio.stamr.common.FindTalkClient reads, describing the one stand-in router.
 */
package standin;

import java.io.IOException;
import java.util.StringTokenizer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import landavio.xml.XMLElement;

public class FindTalk
    implements HttpHandler
{
    private String m_domain;
    private String m_routerId;
    private String m_realm;
    private String m_host;
    private int m_port;

    public FindTalk(String domain, String routerId, String realm, String host, int port)
    {
        m_domain = domain;
        m_routerId = routerId;
        m_realm = realm;
        m_host = host;
        m_port = port;
    }

    public void handle(HttpExchange exchange)
        throws IOException
    {
        if (!exchange.getRequestMethod().equals("GET")) {
            StandIn.reply(exchange, 405, "only GET is served");
            return;
        }
        String constellation = null;
        String protocol = "tcp";
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("constellation")) {
                    constellation = pair.substring(eq + 1);
                } else if (eq > 0 && pair.substring(0, eq).equals("protocol")) {
                    protocol = pair.substring(eq + 1);
                }
            }
        }

        XMLElement root = new XMLElement(null, "constellations");
        if ((constellation == null || constellation.equalsIgnoreCase(m_domain))
            && protocol.equalsIgnoreCase("tcp")) {
            XMLElement tcp = new XMLElement(null, "tcp");
            tcp.addChild(new XMLElement(null, "host", m_host));
            tcp.addChild(new XMLElement(null, "port", Integer.toString(m_port)));
            XMLElement protocols = new XMLElement(null, "protocols");
            protocols.addChild(tcp);
            XMLElement trusted = new XMLElement(null, "TrustedRealms");
            trusted.addChild(new XMLElement(null, "realm", m_realm));

            XMLElement stamr = new XMLElement(null, "STAMR");
            stamr.addChild(new XMLElement(null, "ID", m_routerId));
            stamr.addChild(new XMLElement(null, "PreferredRealm", m_realm));
            stamr.addChild(protocols);
            stamr.addChild(trusted);
            XMLElement c = new XMLElement(null, "constellation");
            c.addAttribute("name", m_domain);
            c.addChild(stamr);
            root.addChild(c);
        }
        StandIn.reply(exchange, 200, root.toXMLString());
    }
}
