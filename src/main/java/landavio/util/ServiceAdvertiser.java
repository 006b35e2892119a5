/*
 * Answers discovery requests on a multicast group with one fixed ServiceRecord. The constructor
 * joins the group, and startSync then blocks, reading each datagram's leading int command. A
 * GET_LIST request gets a reply of LIST_RESP followed by the record's bytes, sent back to the
 * whole group rather than to the sender. startAsync runs the same loop on a new thread.
 * stopAdvertising ends the loop by closing the socket.
 */
package landavio.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import landavio.Log;
import landavio.SigThreadEntry;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;
import landavio.io.Buffer;
import landavio.io.BufferUtil;

/**
 * The replies to the group's own LIST_RESP packets, and to any other command, are ignored because
 * only GET_LIST is answered.
 */
public class ServiceAdvertiser implements ServiceProtocol, Runnable {
	
	private volatile boolean m_stopped = false;
	private InetAddress m_group = null;
	private MulticastSocket m_s = null;
	private ServiceRecord m_record = null;	
	private Log m_log = null;
	private int m_port = 0;
	
	public ServiceAdvertiser(ServiceRecord record) throws IOException {
		this(DEFAULT_IP,DEFAULT_PORT,record);
	}

	public ServiceAdvertiser(String ip,int port,ServiceRecord record) throws IOException {
		LandavioServices services = LandavioServices.getLandavioServices();
		m_log = services.getLog(this.getClass().getName());
		m_record = record;
		m_port = port;
		m_group = InetAddress.getByName(ip);
		m_s = new MulticastSocket(port);
		m_s.joinGroup(m_group);
	}
	
	public void startSync() throws IOException {
		// A single receive buffer is reused for every datagram, since each packet is fully handled
		// before the next receive.
		byte[] buf = new byte[MAX_PKT_SZ];
		m_stopped = false;
		try {
			while (!m_stopped) {
				DatagramPacket recv = new DatagramPacket(buf, buf.length);
				m_s.receive(recv);
				Buffer receivedBuf = new Buffer(buf,recv.getOffset(),recv.getLength());
				int command = BufferUtil.readInt(receivedBuf);
				if (command == GET_LIST) {
					Buffer writeBuf = new Buffer(MAX_PKT_SZ);
					BufferUtil.writeInt(writeBuf,LIST_RESP);
					m_record.getBytes(writeBuf);					
					// The reply spans writeBuf from tail for length() bytes and is multicast, so
					// every finder listening on the group sees it.
					DatagramPacket resp = new DatagramPacket(writeBuf.bytes,writeBuf.tail,writeBuf.length(),m_group,m_port);
					m_s.send(resp);
				}
			}
		} catch (InterruptedIOException ioex) {
			ioex.printStackTrace();
		}
	}
	
	public void startAsync() {
		new Thread(new SigThreadEntry(this), "ServiceAdvertiser").start();	
	}
	
	public final void run() {
		try {
			startSync();
		} catch (Exception ex) {
			// stopAdvertising sets m_stopped before closing the socket, so the exception that
			// close causes in a blocked receive is not logged as an error.
			if (!m_stopped) {
				m_log.error(new UnexpectedJavaException(ex));
			}
		}
	}

	public void stopAdvertising() {
		m_stopped = true;
		try {
			m_s.leaveGroup(m_group);
		} catch (Exception ex) {
			// Ignore.
		} finally {
			// Closing is what unblocks a receive already waiting in startSync.
			m_s.close();
		}
	}

}
