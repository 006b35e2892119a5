/*
 * Part of the stand-in servers (not the product's own key server): the key server over HTTP (paths
 * /ks and /dks10/dks), as landavio.keyserver.client.KeyServer and KeyServerSession speak to it.
 * A session starts with ESRP (the key server's name assertion against the user's), goes on with
 * continuation tickets, and carries its batches AES-encrypted with the ESRP session key. It keeps the
 * keys it generates and hands a key only to the principals allowed by it ("name@realm", "@ANY" as
 * any realm) and to the principal that made it. The IM server inside the router reaches the same
 * keys through the KeyStore interface.
 */
package standin;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import landavio.fast.ESRPprotocol;
import landavio.fast.NAUnknownSignatureException;
import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.DHPublicKey;
import landavio.security.ESRP;
import landavio.security.SHA1;
import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XPath;

public class KeyStoreServer
    implements HttpHandler, KeyStore
{
    private static final String s_name = "landavio.keyserver";
    private static final int s_maxSessions = 1000;

    private Realm m_realm;
    private String m_url;
    private Random m_random = new AESPRNG();
    private NameAssertion m_na;
    /** id -> Key */
    private Hashtable m_keys = new Hashtable();
    /** continuation ticket -> Session, the oldest dropped first */
    private Map m_sessions = new LinkedHashMap() {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > s_maxSessions;
            }
        };

    private static class Key
    {
        byte[] m_bytes;
        String m_type;
        String[] m_allowed;
        String m_owner;
    }

    private static class Session
    {
        ESRPprotocol m_protocol;
        byte[] m_key;
        String m_principal;
        boolean m_steady;
    }

    /** @param url the URL the clients reach this key server at; it prefixes every Key-ID */
    public KeyStoreServer(Realm realm, String url)
    {
        m_realm = realm;
        m_url = url;
        m_na = realm.issueServerAssertion(s_name);
    }

    public synchronized byte[] getKey(String keyId)
    {
        int q = keyId.indexOf("?id=");
        Key k = (Key)m_keys.get(q < 0 ? keyId : keyId.substring(q + 4));
        return k == null ? null : k.m_bytes;
    }

    public synchronized String generateKey(String[] allowedPrincipals)
    {
        return m_url + "?id=" + newKey("SSIM", 32, allowedPrincipals, null);
    }

    private String newKey(String type, int length, String[] allowed, String owner)
    {
        Key k = new Key();
        k.m_bytes = new byte[length];
        m_random.nextBytes(k.m_bytes);
        k.m_type = type;
        k.m_allowed = allowed;
        k.m_owner = owner;
        String id = hex(16);
        m_keys.put(id, k);
        return id;
    }

    public void handle(HttpExchange exchange)
        throws IOException
    {
        String response;
        synchronized (this) {
            try {
                response = process(XMLMessage.parse(StandIn.readBody(exchange)).getDocumentRoot());
            } catch (Exception e) {
                StandIn.reply(exchange, 400, e.toString());
                return;
            }
        }
        StandIn.reply(exchange, 200, response);
    }

    private String process(XMLElement request)
        throws Exception
    {
        XMLElement parameters = request.getChild("parameters");
        XMLElement ticket = parameters.getOptChild("continuation-ticket");
        if (ticket == null) {
            return open(request, parameters.getChild("ESRP"));
        }

        Session s = (Session)m_sessions.remove(ticket.getTrimmedData());
        if (s == null) {
            return failure("KS004", "unknown or expired session");
        }
        String proof = "";
        if (!s.m_steady) {
            if (!s.m_protocol.update(new XPath(parameters.getChild("ESRP")))) {
                return failure("00100", "key server session: " + s.m_protocol.getErrorMessage());
            }
            s.m_key = s.m_protocol.getESRP().getLongSessionKey();
            s.m_steady = true;
            proof = s.m_protocol.getXml(0);
        }

        Cipher cipher = Cipher.getInstance(m_random);
        cipher.init(Cipher.DECRYPT, s.m_key);
        byte[] plain = cipher.transform(Base64.decode(request.getChild("encrypted").getData()));
        if (plain == null) {
            return failure("00100", "undecryptable batch");
        }
        XMLElement batch = XMLMessage.parse(new String(plain)).getDocumentRoot();
        if (!batch.getAttribute("ticket-hash").equals(ticketHash(ticket.getTrimmedData()))) {
            return failure("00100", "batch does not match the continuation ticket");
        }

        StringBuffer responses = new StringBuffer();
        for (int i = 0; i < batch.getNumChildren(); i++) {
            responses.append(operation(batch.getChild(i), s.m_principal));
        }

        String next = hex(20);
        m_sessions.put(next, s);
        cipher.init(Cipher.ENCRYPT, s.m_key);
        return "<ks-session-response>\n"
            + encrypted(cipher, "<return-parameters>" + proof + "<continuation-ticket>" + next
                        + "</continuation-ticket></return-parameters>")
            + encrypted(cipher, "<batch-response ticket-hash=\"" + ticketHash(next) + "\">"
                        + responses + "</batch-response>")
            + "</ks-session-response>\n";
    }

    /** the first request of a session: ESRP hello both ways, answered in clear with ticket T1 */
    private String open(XMLElement request, XMLElement esrp)
        throws Exception
    {
        if (!m_na.withinValidityInterval()) {
            m_na = m_realm.issueServerAssertion(s_name);
        }
        Session s = new Session();
        s.m_protocol = new ESRPprotocol(new ESRP((DHPublicKey)m_na.get("publickey"), false, m_random),
                                        m_na, m_na.getXMLElements());
        try {
            if (!s.m_protocol.update(new XPath(esrp)) || s.m_protocol.getNameAssertion() == null) {
                return failure("00100", "key server session: " + s.m_protocol.getErrorMessage());
            }
        } catch (NAUnknownSignatureException e) {
            return "<ks-session-response><status code=\"KS054\"><message>unknown realm</message>"
                + "<KnownRealms><realm name=\"" + m_realm.getName() + "\"/></KnownRealms></status>"
                + "</ks-session-response>\n";
        }
        NameAssertion user = s.m_protocol.getNameAssertion();
        s.m_principal = user.getString("name") + "@" + user.getString("realm");

        String next = hex(20);
        m_sessions.put(next, s);
        return "<ks-session-response>\n<return-parameters>" + s.m_protocol.getXml(0)
            + "<continuation-ticket>" + next + "</continuation-ticket></return-parameters>\n"
            + "<batch-response/>\n</ks-session-response>\n";
    }

    /** one ks-request of a batch; gives its ks-response */
    private String operation(XMLElement request, String principal)
    {
        String op = request.getOptAttribute("operation");
        if ("get-continuation-ticket".equals(op)) {
            return "";
        }
        if (!"generate-key".equals(op) && !"key-request".equals(op)) {
            return "<ks-response><status code=\"KS012\"><subject>" + op + "</subject>"
                + "<message>operation not provided</message></status></ks-response>";
        }
        StringBuffer out = new StringBuffer("<ks-response><resources>");
        for (int i = 0; i < request.getNumChildren(); i++) {
            XMLElement keyFor = request.getChild(i);
            XMLElement resource = keyFor.getChild("resource");
            String type = resource.getChild("type").getTrimmedData();
            XMLElement operateAs = keyFor.getOptChild("operate-as");
            String id;
            String code = "00000";
            String message = null;
            Key k = null;
            if (operateAs != null && !operateAs.getTrimmedData().equalsIgnoreCase(principal)) {
                id = idOf(resource);
                code = "KS005";
                message = "may not operate as " + operateAs.getTrimmedData();
            } else if (op.equals("generate-key")) {
                int length = 32;
                XMLElement params = keyFor.getOptChild("key-parameters");
                if (params != null && params.getOptAttribute("length") != null) {
                    length = Integer.parseInt(params.getOptAttribute("length")) / 8;
                }
                Vector allowed = new Vector();
                XMLElement principals = keyFor.getOptChild("allowed-principals");
                for (int j = 0; principals != null && j < principals.getNumChildren(); j++) {
                    XMLElement subject = principals.getChild(j);
                    if (subject.getNumChildren() > 0) {
                        subject = subject.getChild("name");
                    }
                    allowed.addElement(subject.getTrimmedData());
                }
                String[] names = new String[allowed.size()];
                allowed.copyInto(names);
                id = newKey(type, length, names, principal);
                k = (Key)m_keys.get(id);
            } else {
                id = idOf(resource);
                k = (Key)m_keys.get(id);
                if (k == null || !k.m_type.equalsIgnoreCase(type)) {
                    k = null;
                    code = "KS007";
                    message = "no such key";
                } else if (!mayHave(k, principal)) {
                    k = null;
                    code = "KS005";
                    message = "permission denied";
                }
            }
            out.append("<resource><status code=\"" + code + "\"><subject>"
                       + XMLMessage.encodeCharacterData(id) + "</subject>");
            if (message != null) {
                out.append("<message>" + XMLMessage.encodeCharacterData(message) + "</message>");
            }
            out.append("</status><type>" + XMLMessage.encodeCharacterData(type) + "</type><id>"
                       + XMLMessage.encodeCharacterData(id) + "</id>");
            if (k != null) {
                out.append("<key>" + Base64.encode(k.m_bytes) + "</key>");
            }
            out.append("</resource>");
        }
        out.append("</resources></ks-response>");
        return out.toString();
    }

    private static String idOf(XMLElement resource)
    {
        XMLElement id = resource.getOptChild("id");
        return id == null ? "" : id.getTrimmedData();
    }

    /** the maker, or a principal named "name@realm" or "name@ANY" by the key */
    private static boolean mayHave(Key k, String principal)
    {
        if (principal.equalsIgnoreCase(k.m_owner)) {
            return true;
        }
        int at = principal.lastIndexOf('@');
        for (int i = 0; k.m_allowed != null && i < k.m_allowed.length; i++) {
            String a = k.m_allowed[i];
            int aat = a.lastIndexOf('@');
            if (a.equalsIgnoreCase(principal)
                || (aat >= 0 && a.substring(aat + 1).equals("ANY")
                    && a.substring(0, aat).equalsIgnoreCase(principal.substring(0, at)))) {
                return true;
            }
        }
        return false;
    }

    private static String failure(String code, String message)
    {
        return "<ks-session-response><status code=\"" + code + "\"><message>"
            + XMLMessage.encodeCharacterData(message) + "</message></status></ks-session-response>\n";
    }

    private static String encrypted(Cipher cipher, String xml)
    {
        return "<encrypted cipher='" + cipher.getAlgorithm() + "'>"
            + Base64.encode(cipher.transform(xml.getBytes())) + "</encrypted>\n";
    }

    private static String ticketHash(String ticket)
    {
        return Base64.encode(SHA1.hash(ticket.trim().getBytes()));
    }

    private String hex(int bytes)
    {
        byte[] b = new byte[bytes];
        m_random.nextBytes(b);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
