package landavio.stamr.common;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.WritableByteChannel;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.MAC;
import landavio.util.ASCIIString;

public class SMRPOutputStream implements SMRPOutput
{

	public static SMRPOutputStream makeStream(WritableByteChannel channel,
	                                       Resource res,
	                                       java.util.logging.Logger log)
	{
		return new SMRPOutputStream(channel, res, log);
	}
	
	private SMRPOutputStream(WritableByteChannel channel, Resource res, java.util.logging.Logger log)
	{
		m_channel = channel;
		m_resource = res;
		m_log = log;
		// Message IDs start at 1 and increase by one per packet sent on this stream.
		m_mid = 1;
		// Holds one 4-byte int length prefix, big-endian by ByteBuffer default.
		m_lenBuf = ByteBuffer.allocate(4);
	}

	public void close()
	{
		try
		{
			m_channel.close();
		}
		catch(IOException ex)
		{
			// ignore errors
		}
	}
	
	public void send(SMRPPacket packet) throws IOException, GeneralSecurityException
	{
		if (!m_channel.isOpen())
		{
			throw new ClosedChannelException();
		}


		// preSend runs before the channel lock is taken and before the Message-ID header is set.
		packet.preSend();

		// ensure only a single thread can wait/send at a time
		m_log.finest("trying to get channel lock...");
		// Locking on the channel serializes senders. IDs are then assigned in order, and the bytes
		// of two packets never interleave.
		synchronized(m_channel)
		{
			// Only SEND and KEEP_ALIVE wait for CONNECTED. All other packet types are written in
			// any state.
			if (packet.getType() == SMRPType.SEND || packet.getType() == SMRPType.KEEP_ALIVE)
			{
				m_log.log(Level.FINEST, "Waiting for {0} ok...", m_resource.getName());

				try
				{
					while(m_resource.getState() != ResourceState.CONNECTED)
					{
						// once per second poll for the resource to become
						// CONNECTED state.
						m_log.finest("about to wait for CONNECTED...");
						// wait releases the channel lock while waiting, so other senders can
						// enter. It wakes after at most one second to check the state again.
						m_channel.wait(1000);
					}
				}
				catch(InterruptedException ex)
				{
					/* if was interrupted, probably shutting down,
					* do not send the packet.
					*/
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("interrupted while waiting for CONNECTED");
				}
				// An interrupt ends the wait with an exception, and the packet is not sent.
				m_log.log(Level.FINEST, "Ready to proceed for {0}",
				          m_resource.getName());
			}
			
			// The ID is taken inside the lock, so IDs reach the channel in increasing order.
			ASCIIString mid =
				ASCIIString.valueOf(getNextMID());
	
			// set message ID before contacting the end host
			packet.setHeader(SMRP.MESSAGEID_H, mid);
	
			m_log.log(Level.FINER, "sending message {0} to {1}",
			          new Object[] {mid, m_resource.getName()});
	
			// make the call
			if (m_resource.isSecured())
			{
				writeSecurePacket(packet);
			}
			else
			{
				writeClearPacket(packet);
			}
		}
	}

	public WritableByteChannel getChannel()
	{
		return m_channel;
	}

	private void writeClearPacket(SMRPPacket pkt)
	throws IOException
	{
		ASCIIString headers = pkt.writeHeaders();
		m_log.log(Level.FINER, new StringBuffer().append(
		"writing headers: ").append(headers).toString());

		// write headers
		ByteBuffer out = ByteBuffer.wrap(headers.getInternal(),
		                                 0,
		                                 headers.length());
		// Writes exactly headers.length() bytes, since the internal array can be longer than that.
		writeIt(out);

		if(pkt.hasBody())
		{
			// write body
			out = ByteBuffer.wrap(pkt.getBody());
			writeIt(out);
		}
	}

	private void writeSecurePacket(SMRPPacket pkt)
		throws IOException, GeneralSecurityException
	{
		m_log.log(Level.FINER, "writing secured packet");

		ASCIIString headers = pkt.writeHeaders();
		m_log.log(Level.FINER,
		          new StringBuffer().append(
		               "writing secured headers: ").append(headers).toString());

		Cipher cipher=Cipher.getInstance("AES", s_rng);
		cipher.init(0, m_resource.getSessionKey());
		byte[] cipherHeaders = cipher.transform(headers.getInternal(),
		                                        0,
		                                        headers.length());

		MAC mac=new MAC();
		// HMAC-SHA1 over the encrypted header bytes gives a 20-byte tag.
		byte[] hmacHeaders=mac.hmac_sha1(m_resource.getSessionHMACKey(), cipherHeaders);

		// write message headers
		ByteBuffer out = ByteBuffer.wrap(TempSecurePacket.SECURITY_VERSION.getInternal());
		// Wire order: version marker, 4-byte length, encrypted headers, HMAC, then body. A reader
		// must expect the same order.
		writeIt(out);

		// length of the encrypted headers, as produced by
		// the cipher (includes padding!)

		m_lenBuf.clear();
		// The length covers only the encrypted headers. The HMAC follows as a fixed-size trailer
		// and is not counted.
		m_lenBuf.putInt(cipherHeaders.length);
		// flip sets position 0 and limit 4, so exactly the four length bytes are written.
		m_lenBuf.flip();
		writeIt(m_lenBuf);

		out = ByteBuffer.wrap(cipherHeaders);
		writeIt(out);
		out = ByteBuffer.wrap(hmacHeaders);
		writeIt(out);

		if(pkt.hasBody())
		{
			// write body
			out = ByteBuffer.wrap(pkt.getBody());
			// The body is written as stored in the packet, after the HMAC.
			writeIt(out);
		}

		m_log.log(Level.FINER, "done writing secured packet");
	}

	/**
	 * Write all of the ByteBuffer's data to the output channel.
	 */
	private void writeIt(ByteBuffer out)
		throws IOException
	{
		while(out.hasRemaining())
		{
			// A non-blocking channel can accept zero bytes. The loop keeps retrying until the
			// whole buffer has been written.
			m_channel.write(out);
		}
	}
	
	/**
	 * Return the next message id that hasn't been used.
	 */
	private int getNextMID() { return m_mid++; }

	/**
	 * This is a reusable buffer for sending the length of an outbound
	 * message. The data written into this buffer should always be flushed
	 * within the sending thread, so reusing this buffer does not introduce
	 * MT problems
	 */
	private ByteBuffer m_lenBuf;

	private WritableByteChannel m_channel;
	private Resource m_resource;
	private java.util.logging.Logger m_log;
	private int m_mid;
	/**
	 * A single static instance is shared by every stream's cipher.
	 */
	private static final AESPRNG s_rng=new AESPRNG();
}
