/*
 * Queries a findtalk HTTP service at a fixed address, and posts updates to it. A query sends a GET
 * with constellation and protocol parameters and reads the XML reply. It then walks
 * constellations, each constellation and each STAMR inside it, building one STAMRDescriptor per
 * STAMR. postUpdate sends a message body by POST and reports whether the server answered 200.
 */
package landavio.stamr.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

public class FindTalkClient {
    public static final String FINDTALK_HOST_PREFIX = "findtalk";
    public static final int DEFAULT_FINDTALK_PORT = 506;

    /** address of the system running findtalk */
    private InetSocketAddress m_addr;
    
    /** used to dump our activities */
    private java.util.logging.Logger m_log;

    /** create a findtalk client */
    public FindTalkClient(InetSocketAddress addr, java.util.logging.Logger log) {
        m_addr = addr;
        m_log = log;
    }

    /** Create a new findtalk instance against domain */
    public FindTalkClient(String domain, java.util.logging.Logger log) {
        // For domain "example.org" this targets host findtalk.example.org on port 506.
        this(new InetSocketAddress(FINDTALK_HOST_PREFIX + "."+domain, DEFAULT_FINDTALK_PORT),
             log);
    }

    /**
     * Query findtalk for STAMRs, optionally limited to a constellation,
     * that have an element for the given protocol. Return null if no
     * STAMR is found or the query fails.
     */
    public STAMRDescriptor[] queryForSTAMR(String domain, String protocol)
        throws IOException {
        STAMRDescriptor[] descs=null;
        HttpURLConnection c = null;

        try {
            String q = "/findtalk?";
            
            // With domain "d" and protocol "tcp" the path becomes
            // "/findtalk?constellation=d&protocol=tcp&return=all". Values are concatenated as
            // given, and a null domain drops the constellation parameter.
            if (domain != null) {
                q += "constellation="+domain+"&";
            }
            q += "protocol="+protocol+"&return=all";
            
            URL url = new URL("http", m_addr.getHostName(),
                              m_addr.getPort(), q);
            m_log.log(Logger.DEBUG, "getting from "+url.toString());
            
            c = (HttpURLConnection)url.openConnection();
            c.setRequestMethod("GET");
            c.connect();
        
            int code = c.getResponseCode();
            // On a non-200 reply the failure is only logged and descs stays null, so the method
            // returns null.
            if (code != HttpURLConnection.HTTP_OK) {
                Object args[] = new Object[] { "unable to contact findtalk; returned HTTP code"+code,
                                               "(", c.getResponseMessage(), ")" };
                m_log.log(Logger.WARNING, Logger.arrayToString(args));
                m_log.log(Logger.INFO, "query for remote STAMR failed");
            } else {
                descs = findSTAMR(readResponse(c), protocol);
            }
        } catch (MalformedURLException ex) {
            m_log.log(Logger.ERROR, ex.toString());
        } catch (XMLSyntaxException ex) {
            m_log.log(Logger.ERROR, "while parsing findtalk response: "+ex);
        } catch (UnknownHostException ex) {
            Object args[] = new Object[] { "unable to connect to the findtalk server",
                                           ex.getMessage() };
            m_log.log(Logger.ERROR, Logger.arrayToString(args));
        } catch (IOException ex) {
            m_log.log(Logger.WARNING, "while querying findtalk: "+ex.toString());
            // Other I/O failures, including the malformed-response IOException from findSTAMR, are
            // logged and passed on to the caller.
            throw ex;
        } finally {
            // c is still null if the failure came before openConnection, such as a malformed URL.
            if (c != null) {
                c.disconnect();
            }
        }
        return descs;
    }

    public STAMRDescriptor[] queryForSTAMR(String domain) throws IOException {
        return queryForSTAMR(domain, "tcp");
    }

    /**
     * Queries every constellation for the tcp protocol.
     */
    public STAMRDescriptor[] queryForSTAMR() throws IOException {
        return queryForSTAMR(null, "tcp");
    }

    /** update findtalk with the local server information */
    public boolean postUpdate(String msg) throws IOException {
        URL url = new URL("http", m_addr.getHostName(),
                          m_addr.getPort(), "/findtalk");
        HttpURLConnection c = (HttpURLConnection)url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // The connection is opened before getOutputStream. getResponseCode is called only after
        // the writer is closed, so the whole message has been sent before the status is read.
        c.connect();
        
        int code;
        try {
            OutputStream os = c.getOutputStream();
            // OutputStreamWriter is built without a charset, so the platform default encoding is
            // used for msg.
            BufferedWriter wtr = new BufferedWriter(new OutputStreamWriter(os));
            wtr.write(msg);
            wtr.flush();
            wtr.close();
            code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Object args[] = new Object[] { "connection to", m_addr.toString(),
                                               "failed with code "+code };
                m_log.log(Logger.ERROR, Logger.arrayToString(args));
                m_log.log(Logger.INFO, "returned reason: "+c.getResponseMessage());
            } else {
                m_log.log(Logger.INFO, "findtalk has been updated");
            }
        } finally {
            c.disconnect();
        }
        // Returns true only for HTTP 200; I/O errors propagate instead of returning false.
        return (code == HttpURLConnection.HTTP_OK);
    }

    /** actually read the response from the findtalk server */ 
    private XMLElement readResponse(HttpURLConnection c)
        throws IOException, XMLSyntaxException {
        BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
        // A length of -1 means the length is unknown, and the loop reads until end of stream; a
        // positive length is counted down. For len 5000, the first read asks for 4096 and a later
        // read asks for the remaining 904. A length of 0 reads nothing and parses an empty string.
        int len = c.getContentLength();
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[4096];
        while (len != 0) {
            int want = (len < 0 || len > buf.length) ? buf.length : len;
            int read = br.read(buf, 0, want);
            if (read < 0) {
                break;
            }
            sb.append(buf, 0, read);
            if (len > 0) {
                len = len - read;
            }
        }
        br.close();
        return XMLMessage.parse(sb.toString()).getDocumentRoot();
    }

    /** parse through an XML document looking for STAMR structures */
    private STAMRDescriptor[] findSTAMR(XMLElement response, String protocol)
        throws IOException {
        // The root name is compared without regard to case; any other root raises an IOException,
        // which queryForSTAMR logs and rethrows.
        if (!response.getElementName().equalsIgnoreCase("constellations")) {
            m_log.log(Logger.ERROR, "looking for <constellations>, found "+
                      response.getElementName());
            throw new IOException("malformed response from findtalk");
        }
        try {
            ArrayList descs = new ArrayList();
            STAMRDescriptor d;

            // Children that are not constellation, or not STAMR inside a constellation, are
            // skipped. Each STAMR must contain ID, PreferredRealm, protocols with a child named
            // for the protocol, and TrustedRealms.
            for (int j = 0; j < response.getNumChildren(); j++) {
                XMLElement sroot = response.getChild(j);
                if (sroot.getElementName().equalsIgnoreCase("constellation")) {
                    String domainName = sroot.getAttribute("name");
                    for (int i = 0; i < sroot.getNumChildren(); i++) {
                        XMLElement child = sroot.getChild(i);
                        if (child.getElementName().equalsIgnoreCase("STAMR")) {
                            String sid = child.getChild("ID").getTrimmedData();
                            String pRealm = child.getChild("PreferredRealm").getTrimmedData();
                            XMLElement proot = child.getChild("protocols");
                            XMLElement myProtocol = proot.getChild(protocol);
                            XMLElement tpRoot = child.getChild("TrustedRealms");
                            d = new STAMRDescriptor(domainName, sid, myProtocol, pRealm, tpRoot);
                            descs.add(d);
                        }
                    }
                }
            }
            // An empty result is returned as null rather than as an empty array.
            if (descs.size() > 0) {
                STAMRDescriptor[] arr = new STAMRDescriptor[descs.size()];
                descs.toArray(arr);
                return arr;
            }
            return null;
        } catch (NoSuchElementException ex) {
            m_log.log(Logger.ERROR, "did not find "+ex.getMessage());
            return null;
        }
    }
}
