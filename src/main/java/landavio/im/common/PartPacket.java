package landavio.im.common;

import landavio.io.ASCII;
import landavio.stamr.common.ASCIIBuffer;
import landavio.stamr.common.BadPacket;
import landavio.stamr.common.SMRPSend;
import landavio.util.ASCIIString;

/** Extension of a basic packet to provide methods for serializing and 
 * parsing headers without adding the body.
 */
public class PartPacket extends SMRPSend
{
    /** Constructs an empty packet. */
    public PartPacket()
    {
        super();
    }

    /** Constructs an exact copy of the given packet. */
    PartPacket(PartPacket p)
    {
        super(p);
    }

    /** Returns a network byte array representing only the headers in this packet. */
    byte[] serializeHeaders()
    {
        ASCIIString buf = new ASCIIString();
        serializeHeaders(buf);
        // The extra CRLF closes the header block with a blank line, so a body can follow directly.
        buf.append(ASCII.CRLF);
        return buf.getBytes();
    }

    /** Parses the headers from this array of bytes and returns the offset at which the 
     * body starts, or 0 if the headers are malformed.
     */
    int parseHeaders(byte[] b)
    {
        ASCIIBuffer buf = ASCIIBuffer.wrap(b, 0, b.length);
        // Malformed headers give 0, which Part.parseMultipart takes to mean the whole input is
        // body. On success the buffer position is the first body byte.
        try { parseHeaders(buf); } catch (BadPacket e) { return 0; }
        return buf.position();
    }
}
