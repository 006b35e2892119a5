/*
 * Holds one advertised service's application name, instance name, admin HostPort and version, and
 * converts it to and from the packet payload. getBytes writes the four fields in a fixed order,
 * each as a presence boolean followed by its string only when the field is not null. fromBytes
 * reads them back in the same order, so any change to one method must be mirrored in the other. A
 * field left null is simply skipped on the wire and stays null after decoding.
 */
package landavio.util;

import java.io.IOException;

import landavio.io.Buffer;
import landavio.io.BufferUtil;
import landavio.net.HostPort;
import landavio.net.HostPortFormatException;

/**
 * Class holding an actual record.  The advertising of services is
 * done via an instance of this class.  Services can be found with
 * both sync and async requests.<br>
 * <br>
 * The DEFAULT_FIND_TIME constant controls the default amount of time
 * the finders will wait while listening for responses.
 */
public class ServiceRecord implements ServiceProtocol {
	
	/**
	 * This redeclares the interface's MAX_PKT_SZ with the same value, so within this class the
	 * name refers to this field.
	 */
	public static final int MAX_PKT_SZ = 1024;
	private String m_application = null;
	private String m_name = null;
	private HostPort m_hostPort = null;
	private String m_version = null;
    
	public ServiceRecord() { }

	public ServiceRecord(String app, String instanceName, HostPort hostPort, String version) {
		m_application = app;
		m_name = instanceName;
		m_hostPort = hostPort;
		m_version = version;
	}

	public String getInstanceName() {
		return m_name;
	}

	public void setInstanceName(String name) {
		m_name = name;
	}

	public HostPort getAdminHostPort() {
		return m_hostPort;
	}

	public void setAdminHostPort(HostPort hp) {
		m_hostPort = hp;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public String getApplication() {
		return m_application;
	}

	public void setApplication(String app) {
		m_application = app;
	}
	
	public void getBytes(Buffer buf) throws IOException {
		BufferUtil.writeBoolean(buf,(m_application != null));
		if (m_application != null) {
			BufferUtil.writeString(buf,m_application);
		}		
		BufferUtil.writeBoolean(buf,(m_name != null));
		if (m_name != null) {
			BufferUtil.writeString(buf,m_name);
		}
		BufferUtil.writeBoolean(buf,(m_hostPort != null));
		if (m_hostPort != null) {
			// The HostPort travels as its toString text, so it must stay parseable by
			// HostPort.fromString on the reading side.
			BufferUtil.writeString(buf,m_hostPort.toString());
		}
		BufferUtil.writeBoolean(buf,(m_version != null));
		if (m_version != null) {
			BufferUtil.writeString(buf,m_version);
		}
	}
	
	public static ServiceRecord fromBytes(byte[] bytes,int start,int len) throws IOException {
		Buffer buf = new Buffer(bytes,start,len);
		ServiceRecord ret = new ServiceRecord();
		if (BufferUtil.readBoolean(buf)) {
			ret.setApplication(BufferUtil.readString(buf));
		}
		if (BufferUtil.readBoolean(buf)) {
			ret.setInstanceName(BufferUtil.readString(buf));
		}
		if (BufferUtil.readBoolean(buf)) {
			HostPort hp = null;
			try {
				hp = HostPort.fromString(BufferUtil.readString(buf));
			} catch (HostPortFormatException hpfe) {
			   // A malformed HostPort string is reported as an IOException, so callers handle it
			   // like any other read failure.
			   throw new IOException(hpfe.getSystemMessage());
			}
			ret.setAdminHostPort(hp);
		}
		if (BufferUtil.readBoolean(buf)) {
			ret.setVersion(BufferUtil.readString(buf));
		}
		return ret;
	}

	/**
	 * Returns string representation of ServiceRecord.
	 * @return String
	 */
	public String toString()
	{
		// Null fields are appended as the text "null", for example "Application: null
		// InstanceName: ...".
		StringBuffer sb = new StringBuffer();

		synchronized (sb) {
			sb.append("Application: ");
			sb.append(m_application);
			sb.append(" InstanceName: ");
			sb.append(m_name);
			sb.append(", AdminHostPort: ");
			sb.append(m_hostPort);
			sb.append(" Version: ");
			sb.append(m_version);
		}
		return sb.toString();
	}
	
}
