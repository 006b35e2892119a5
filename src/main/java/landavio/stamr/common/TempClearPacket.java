/*
 * Reads one clear SMRP packet from a channel in steps that may span several read calls. States 1
 * to 4 watch for the \r\n\r\n that ends the headers, and state 5 parses them and sizes the body.
 * State 6 fills the body, and state 7 means finished. When the channel returns no bytes, read
 * returns and keeps its state, so callers repeat read until finished() is true.
 */
package landavio.stamr.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.security.GeneralSecurityException;

import landavio.util.ASCIIString;

/**
 * read "SMRP" packets off the wire
 * 
 *
 * NOTE the packets themselves are not thread-safe.
 */
public class TempClearPacket extends TempPacket {

    public void read(ReadableByteChannel in)
        throws IOException, GeneralSecurityException
    {
        if (m_done) {
            return;
        }
        
        // Normal trace: the bytes \r \n \r \n move the state 1→2→3→4→5, while any other byte in
        // states 2 to 4 returns it to 1.
        while (m_state < 5) {
            m_input.clear();
            // The one-byte buffer reads a single byte per call, so no body byte is ever taken into
            // the header text.
            int rbytes = in.read(m_input);
            byte c;

            if (rbytes < 0) {
                throw new IOException("unexpected end of stream");
            } else if (rbytes == 0) {
                // With no data available, return and resume in the same state on the next call.
                return;
            } else {
                c = m_input.get(0);
                m_headers.append(c);
            }

            switch (m_state) {
            case 1:
                if (c == '\r') m_state++;
                break;
            case 2:
                if (c == '\n') {
                    m_state++;
                } else {
                    m_state = 1;
                }
                break;
            case 3:
                if (c == '\r') {
                    m_state++;
                } else {
                    m_state = 1;
                }
                break;
            case 4:
                if (c == '\n') {
                    m_state++;
                } else {
                    m_state = 1;
                }
                break;
            default:
                // no op
            }
        } // end of while
        
        if (m_state == 5) {
            /* we got a whole header chunk */
            parse(m_headers);

            // A negative length marks the reader done before throwing, so later read calls return
            // at once.
            int bodyLen = m_pkt.getContentLength();
            if (bodyLen < 0) {
                m_done = true;
                throw new BadPacket("invalid body length: " + bodyLen);
            }
            if (bodyLen == 0) {
                // With no body, m_bodyBuf stays null, so getSMRPPacket skips the digest check.
                m_state = 7;
            } else {
                m_state = 6;
                // The packet and the ByteBuffer share this array, so readIn fills the packet's
                // body directly.
                byte[] underBuf = new byte[bodyLen];
                m_pkt.initBody(underBuf);
                m_bodyBuf = ByteBuffer.wrap(underBuf);
            }
        }

        if (m_state == 6) {
            // readIn may stop early when the channel has no data; state 6 remains and the next
            // call continues filling.
            readIn(in, m_bodyBuf);
            if (!m_bodyBuf.hasRemaining()) {
                m_state = 7;
            }
        }
        
        m_done = (m_state == 7);
    }

    /////////////////////////////

    private int m_state;
    private ByteBuffer m_input;
    private ASCIIString m_headers;

    public TempClearPacket()
    {
        super();
        // States 1 to 4 mean the number of terminator bytes matched so far plus one.
        m_state = 1; // initial state
        m_input = ByteBuffer.allocate(1);
        
        m_headers = new ASCIIString();
    }

}
