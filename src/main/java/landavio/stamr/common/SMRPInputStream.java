/*
 * Reads SMRP packets from a channel in pieces. A partly read packet is kept between calls in
 * m_currentPacket. That is a secured or clear TempPacket, chosen from the resource when each new
 * packet starts. read returns null until that packet is finished.
 */
package landavio.stamr.common;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

public class SMRPInputStream implements SMRPInput
{
	public static SMRPInputStream makeStream(ReadableByteChannel channel,
	                                         Resource res,
	                                         java.util.logging.Logger log)
	{
		return new SMRPInputStream(channel, res, log);
	}

	public SMRPPacket read()
	throws BadPacket, GeneralSecurityException, IOException
	{
		if(m_currentPacket == null)
		{
			// The choice is made per packet, so the session keys used are those the resource holds
			// when the packet's first read begins.
			if(m_resource.isSecured())
			{
				m_currentPacket = new TempSecurePacket(m_resource.getSessionKey(), m_resource.getSessionHMACKey());
			}
			else
			{
				m_currentPacket = new TempClearPacket();
			}
		}

		// this call may return without seeing a full packet
		m_log.log(Level.FINER, "reading from input channel");

		m_currentPacket.read(m_channel);
		SMRPPacket p = null;

		if(m_currentPacket.finished())
		{
			p = m_currentPacket.getSMRPPacket();
			// Clearing it makes the next call start a fresh packet.
			m_currentPacket = null;
		}
		else
		{
			m_log.log(Level.FINER, "did not see full packet");
		}

		return p;
	}

	public void close()
	{
		try
		{
			m_log.log(Level.FINER, "closing SMRPInputStream()");
			
			m_channel.close();
		}
		catch(IOException ex)
		{
			// ignore failures here
		}
	}

	private SMRPInputStream(ReadableByteChannel channel, Resource res, java.util.logging.Logger log)
	{
		m_channel = channel;
		m_resource = res;
		m_log = log;
		m_lastMID = -1;
	}
	
	public SelectableChannel getSelectChannel()
	{
		// The cast assumes the channel passed to makeStream is also selectable; otherwise it
		// throws ClassCastException.
		return (SelectableChannel)m_channel;
	}
	
	private ReadableByteChannel m_channel;
	private Resource m_resource;
	private java.util.logging.Logger m_log;
	private TempPacket m_currentPacket;
	private int m_lastMID;

	private static final String s_class = "landavio.stamr.common.SMRPInputStream";

}
