package landavio.stamr.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;

import landavio.util.ASCIIString;

/**
 * read "SMRP" packets off the wire.
 * This may be in clear or "S-SMRP" with
 * authentication challenges, etc.
 * 
 *
 * NOTE the packets themselves are not thread-safe.
 */
public abstract class TempPacket {

    public abstract void read(ReadableByteChannel in)
        throws IOException, GeneralSecurityException;

    public boolean finished()
    {
        return m_done;
    }
    
    public SMRPPacket getSMRPPacket() throws BadPacket
    {
        if ((m_bodyBuf != null) && !m_pkt.postReceive()) {
            throw new BadPacket("integrity check of body failed");
        }
        return m_pkt;
    }

    protected void parse(ASCIIString headers)
        throws BadPacket, UnsupportedVersionException
    {
        try {
            m_pkt = SMRPPacket.parse(headers);
        } catch (Exception ex) {
            m_done = true;
            throw new ReallyBadPacket(ex);
        }
    }

    protected void readIn(ReadableByteChannel in, ByteBuffer buf)
        throws IOException
    {
        /* this protocol requires full reads, it's not a delimited message */
        while (buf.hasRemaining()) {
            int rbytes = in.read(buf);
            if (rbytes < 0) {
                throw new IOException("unexpected end of input stream");
            } else if (rbytes == 0) {
                break;
            }
        }
    }
    /////////////////////////////

    protected TempPacket()
    {
    }

    protected boolean m_done = false;
    protected SMRPPacket m_pkt = null;
    protected ByteBuffer m_bodyBuf = null;
}
