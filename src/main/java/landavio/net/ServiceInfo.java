/*
 * Holds a host name and port, and builds the matching InetSocketAddress only when it is first
 * requested.
 */
package landavio.net;

import java.net.InetSocketAddress;

// Represents a SMRP service's host/port address.
public class ServiceInfo {
    public ServiceInfo(String hostName, int port) {
	m_hostName = hostName;
	m_port = port;
	m_addr = null;
    }

    public String getHostName() { return m_hostName; }

    public int getPortNumber() { return m_port; }

    public InetSocketAddress getInetSocketAddress() { 
	// Building an InetSocketAddress from a host name tries to resolve it, so that lookup happens
	// here and not in the constructor.
	if (m_addr == null)
	    m_addr = new InetSocketAddress(m_hostName, m_port);
	return m_addr;
    }

    private String m_hostName;
    private int m_port;
    private InetSocketAddress m_addr;
}
