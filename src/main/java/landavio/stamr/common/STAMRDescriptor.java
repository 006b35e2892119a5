/*
 * Describes how to reach a STAMR server: a socket address plus an optional id, domain, preferred
 * realm and trusted-realm list. The two address-only constructors leave every other field null.
 * The XML constructors take the realms from each child's trimmed text and the host and port from a
 * "tcp" endpoint element.
 */
package landavio.stamr.common;

import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

import landavio.xml.XMLElement;

public class STAMRDescriptor {
    private InetSocketAddress m_addr;
    private String m_domain;
    private String m_id;
    private String m_preferredRealm;
    private String[] m_trustedRealms;
    /**
     * InetSocketAddress tries to resolve the host name here and throws IllegalArgumentException
     * for a port outside 0 to 65535.
     */
    public STAMRDescriptor(String stamrHost, int stamrPort) {
        m_id = null;
        m_addr = new InetSocketAddress(stamrHost, stamrPort);
        m_preferredRealm = null;
        m_trustedRealms = null;
        m_domain = null;
    }
    public STAMRDescriptor(InetSocketAddress addr) {
        m_id = null;
        m_addr = addr;
        m_preferredRealm = null;
        m_trustedRealms = null;
        m_domain = null;
    }
    public STAMRDescriptor(String id, XMLElement endpoint, String preferredRealm,
			   XMLElement trustedRealmsRoot) 
      throws IllegalArgumentException, NoSuchElementException {
	this(null, id, endpoint, preferredRealm, trustedRealmsRoot);    
    }
    public STAMRDescriptor(String domain, String id, XMLElement endpoint, String preferredRealm,
			   XMLElement trustedRealmsRoot) 
            throws IllegalArgumentException, NoSuchElementException {
        m_id = id;
        m_domain = domain;
        m_preferredRealm = preferredRealm;
        // One entry per child in document order; three realm children give a three-element array.
        m_trustedRealms = new String[trustedRealmsRoot.getNumChildren()];
        for (int i = 0; i < trustedRealmsRoot.getNumChildren(); ++i) {
            XMLElement child = trustedRealmsRoot.getChild(i);
            m_trustedRealms[i] = child.getTrimmedData();
        }
        // The element name is compared ignoring case, so "TCP" is accepted. This check runs only
        // after the realms have been read.
        if (!endpoint.getElementName().equalsIgnoreCase("tcp")) {
            throw new IllegalArgumentException("excepting a TCP endpoint");
        }
        String host = endpoint.getChild("host").getTrimmedData();
        // A non-numeric port throws NumberFormatException, which is a subclass of the declared
        // IllegalArgumentException.
        int port = Integer.parseInt(endpoint.getChild("port").getTrimmedData());
        m_addr = new InetSocketAddress(host, port);
    }

    public InetSocketAddress getAddress() {
        return m_addr;
    }
    public String getAddressName() {
        return m_addr.toString();
    }
    public String getPreferredRealm() {
        return m_preferredRealm;
    }
    public String getSTAMRId() {
        return m_id;
    }
    /**
     * Returns the internal array itself, or null for address-only descriptors.
     */
    public String[] getTrustedRealms() {
        return m_trustedRealms;
    }
    public String getDomain() {
        return m_domain;
    }
}
