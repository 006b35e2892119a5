/*
 * Discovers advertisers by multicasting one GET_LIST request and collecting the LIST_RESP replies
 * until a time limit runs out. The findServices variants block and return the matching records as
 * an array. The findServicesAsync variants build a finder whose constructor starts its own thread
 * at once. That thread reports each match through ServiceListener.serviceFound and ends with a
 * single searchComplete call, with the exception if a non-timeout failure stopped it. A record
 * matches when its application equals the requested type ignoring case, or when the ANY_SERVICE
 * constant itself was passed.
 */
package landavio.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import landavio.io.Buffer;
import landavio.io.BufferUtil;
import landavio.net.HostPort;

public class ServiceFinder implements ServiceProtocol, Runnable {

	/**
	 * This is the receive timeout in milliseconds used per wait when findTime is not positive;
	 * such a search runs until cancel() is called.
	 */
	private static final int EPOCH = 500;
	
	private MulticastSocket m_s;
	private volatile boolean m_punt;
	private InetAddress m_group;
	private int m_port;
	private int m_findTime;
	private ServiceListener m_listener;
	private String m_serviceType;

	private ServiceFinder(ServiceListener listener,int findTime,String serviceType,String ip,int port) throws IOException {
		m_group = InetAddress.getByName(ip);
		m_s = new MulticastSocket(port);
		m_s.joinGroup(m_group);
		m_punt = false;
		m_port = port;
		m_findTime = findTime;
		m_serviceType = serviceType;
		m_listener = listener;
		// The thread starts before the constructor returns, so the callbacks can fire before
		// findServicesAsync hands the finder back.
		new Thread(this).start();
	}
	
	public void cancel() {
		// This flag is only checked between receives, so a waiting receive may still take up to
		// the remaining timeout before the search stops.
		m_punt = true;
	}

	public void run() {
		long startTime = System.currentTimeMillis();
		Buffer reqBuf = new Buffer();
		BufferUtil.writeInt(reqBuf,GET_LIST);
		DatagramPacket hi = new DatagramPacket(reqBuf.bytes, reqBuf.length(), m_group, m_port);
		try {		
			m_s.send(hi);
		} catch (Exception ex) {
			m_s.close();
			m_listener.searchComplete(ex);
			return;
		}
		while (!m_punt) {
			long diff;
			if (m_findTime > 0) {
				// For example, with findTime 1000 and 400 ms elapsed, diff is 600, and that
				// becomes the next socket timeout.
				diff = (startTime + m_findTime) - System.currentTimeMillis();
			} else {
				diff = EPOCH;	
			}
			// A zero timeout would block forever.
			if (diff <= 0)
				break;
			try {
				byte[] buf = new byte[MAX_PKT_SZ];
				m_s.setSoTimeout((int)diff);
				DatagramPacket recv = new DatagramPacket(buf, buf.length);
				// The finder is in the group too, so it also hears its own GET_LIST; that packet
				// fails the LIST_RESP test and is dropped.
				m_s.receive(recv);
				Buffer resp = new Buffer(buf,recv.getOffset(),recv.getLength());
				int command = BufferUtil.readInt(resp);			
				if (command == LIST_RESP) {
					ServiceRecord rec = ServiceRecord.fromBytes(resp.bytes,resp.tail,resp.length());
					if (m_serviceType.equalsIgnoreCase(rec.getApplication()) || (m_serviceType == ANY_SERVICE))
						m_listener.serviceFound(rec);
				}
			} catch (InterruptedIOException ioex) {
				// Ignore socket timeout errors.
			} catch (Exception ex) {
				// Any other failure, including one thrown by serviceFound, closes the socket and
				// reports that exception instead of the plain completion.
				m_s.close();
				m_listener.searchComplete(ex);
				return;
			}
		}
		m_s.close();
		m_listener.searchComplete();
	}
	
	public static ServiceFinder findServicesAsync(ServiceListener listener) throws IOException {
		return findServicesAsync(listener,ANY_SERVICE,DEFAULT_FIND_TIME,DEFAULT_IP,DEFAULT_PORT);
	}
		
	public static ServiceFinder findServicesAsync(ServiceListener listener,String serviceType) throws IOException {
		return findServicesAsync(listener,serviceType,DEFAULT_FIND_TIME,DEFAULT_IP,DEFAULT_PORT);
	}
	
	public static ServiceFinder findServicesAsync(ServiceListener listener,String serviceType,int findTime,String ip,int port) throws IOException {
		return new ServiceFinder(listener,findTime,serviceType,ip,port);
	}
	
	public static ServiceRecord[] findServices() throws IOException {
		return findServices(ANY_SERVICE,DEFAULT_FIND_TIME,DEFAULT_IP,DEFAULT_PORT);
	}
		
	public static ServiceRecord[] findServices(String serviceType) throws IOException {
		return findServices(serviceType,DEFAULT_FIND_TIME,DEFAULT_IP,DEFAULT_PORT);
	}
	
	/**
	 * A findTime of zero or less still sends the request but breaks at once and returns an empty
	 * array. Exceptions other than timeouts propagate to the caller, and finally closes the socket
	 * on every path.
	 */
	public static ServiceRecord[] findServices(String serviceType,int findTime,String ip,int port) throws IOException {
		long startTime = System.currentTimeMillis();
		ArrayList list = new ArrayList();
		Buffer reqBuf = new Buffer();
		BufferUtil.writeInt(reqBuf,GET_LIST);
		InetAddress group = InetAddress.getByName(ip);
		MulticastSocket s = new MulticastSocket(port);
		try {
			s.joinGroup(group);
			DatagramPacket hi = new DatagramPacket(reqBuf.bytes, reqBuf.length(), group, port);
			s.send(hi);
			while (true) {
				long diff = (startTime + findTime) - System.currentTimeMillis();
				// A zero timeout would block forever.
				if (diff <= 0)
					break;
				try {
					byte[] buf = new byte[MAX_PKT_SZ];
					s.setSoTimeout((int)diff);
					DatagramPacket recv = new DatagramPacket(buf, buf.length);
					s.receive(recv);
					Buffer resp = new Buffer(buf,recv.getOffset(),recv.getLength());
					int command = BufferUtil.readInt(resp);			
					if (command == LIST_RESP) {
						ServiceRecord rec = ServiceRecord.fromBytes(resp.bytes,resp.tail,resp.length());
						if (serviceType.equalsIgnoreCase(rec.getApplication()) || (serviceType == ANY_SERVICE))
							list.add(rec);
					}
				} catch (InterruptedIOException ioex) {
					// Ignore this.
				}
			}
			// toArray is given an array of the exact size, so it fills that array and returns it
			// typed as ServiceRecord[].
			ServiceRecord[] ret = new ServiceRecord[list.size()];
			return (ServiceRecord[]) list.toArray(ret);
		} finally {
			s.close();
		}
	}
	
	public static void main(String[] args) {
		try {
			if (args.length == 0) {
				System.out.println("About to find...");
				ServiceRecord[] records = ServiceFinder.findServices();
				System.out.println("Got response");
				for (int i = 0; i < records.length; i++) {
					System.out.println(records[i]);	
				}
			} else {
				System.out.println("About to listen");
				// With an argument, the program advertises a record that uses that argument as
				// both the instance name and the HostPort text. With none, it runs one blocking
				// search with the defaults.
				ServiceRecord rec = new ServiceRecord("MyApp",args[0],new HostPort(args[0]),"2");
				ServiceAdvertiser adv = new ServiceAdvertiser(rec);
				adv.startAsync();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
