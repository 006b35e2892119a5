package landavio.im.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.rmi.server.UID;
import java.util.Arrays;

import landavio.io.ASCII;
import landavio.util.ASCIIString;

/** Class representing the parts of a multipart/mixed message. Parts may either be
 * terminal parts containing content or containers for Multipart objects. MIME headers
 * are associated with all parts.
 */
public class Part
{
    /**
     * Creates the object for each subpart while parsing, so a caller can have subparts built as a
     * Part subclass. The same factory is passed down, so nested multiparts use it too.
     */
    public interface PartFactory
    {
        Part newPart();
    }

    /** Content-type header for this part. */
    protected HeaderValue m_ctype;

    /** Content-disposition header for this part. */
    protected HeaderValue m_disposition;

    /** The size of this part. */
    protected int m_size;

    /** The content of this part. */
    protected byte[] m_data;

    /** The sub parts for this part. */
    protected Multipart m_mp;

    /** Optional meter for message transfers. */
    protected TransferMeter m_meter;

    /** The path for an attachment object. */
    protected String m_fname;

    /** Packet representing the external data entry. */
    protected PartPacket m_external;

    /** Constant denoting an attachment. */
    public static final String ATTACHMENT = "attachment";

    /** Constant denoting a part that should be incorporated inline. */
    public static final String INLINE = "inline";

    /** Constructs a plain-text part.
     *
     *  @param s content as a string.
     */
    public Part(String s)
    {
        this("text/plain", s);
    }

    /** Constructs a part with the given MIME type.
     *
     *  @param type the MIME type.
     *  @param s the part content as a string.
     */
    public Part(String type, String s)
    {
        // Encodes with the platform default charset; getText decodes with the same default, so
        // text round-trips only where both sides share it.
        this(type, s.getBytes());
    }

    /** Constructs a part with the given MIME type.
     *
     *  @param type the MIME type,
     *  @param data the part content.
     */
    public Part(String type, byte[] data)
    {
        m_ctype = new HeaderValue();
        m_ctype.setPrimary(new ASCIIString(type));
        m_disposition = new HeaderValue();
        m_disposition.setPrimary(Protocol.INLINE_V);
        m_size = data.length;
        m_data = data;
        m_mp = null;
        m_meter = null;
        m_external = null;
    }

    /** Constructs an attachment part with the given MIME type, whose content
     *  comes from a file.
     *
     *  @param type the MIME type.
     *  @param fname the file name.
     *  @param meter optional meter to show progress.
     *  @throws SecurityException if access to the file is denied.
     */
    public Part(String type, String fname, TransferMeter meter)
        throws SecurityException
    {
        m_ctype = new HeaderValue();
        m_ctype.setPrimary(new ASCIIString(type));
        m_disposition = new HeaderValue();
        m_disposition.setPrimary(Protocol.ATTACHMENT_V);
        m_data = null;
        m_mp = null;
        m_meter = meter;
        m_external = null;
        
        // Get the file size if the file can be read.
        File f = new File(fname);
        // The size stays 0 when the file is missing or unreadable. The long length is cast to int,
        // so lengths of 2^31 bytes or more wrap.
        if (f.exists() && f.canRead()) m_size = (int) f.length();
        m_fname = fname;
        // Only the base name goes into the filename parameter; the full path stays in m_fname for
        // reading the content.
        m_disposition.setParameter(Protocol.FILENAME_P, new ASCIIString(f.getName()));
    }

    /** Constructs a multipart part.
     *
     *   @param mp the Multipart containing the subparts.
     */
    public Part(Multipart mp)
    {
        // A multipart part carries no headers of its own. Its content type comes from the
        // Multipart, and the disposition accessors must not be called on it because m_disposition
        // is null.
        m_ctype = null;
        m_disposition = null;
        m_size = 0;
        m_data = null;
        m_mp = mp;
        m_meter = null;
        m_external = null;
        // Back-reference so the Multipart can reach this container.
        mp.setParent(this);
    }

    /** Returns the content type. */
    public String getContentType()
    {
        return m_mp != null ? m_mp.getContentType() :
            m_ctype.getPrimary().toString();
    }

    /** Returns the sub-type portion of the content type only. */
    public String getSubType()
    {
        String ctype = getContentType();
        // With no '/', indexOf gives -1 and the whole type is returned; "text/plain" gives
        // "plain".
        return ctype.substring(ctype.indexOf("/") + 1);
    }

    /** Tests whether this is a certain MIME type.
     *
     *  @param mimeType the MIME type to compare against.
     */
    public boolean isMimeType(String mimeType)
    {
        // Exact, case-sensitive match, so "TEXT/plain" does not match "text/plain".
        return mimeType.equals(getContentType());
    }

    /** Tests whether this is a text part. Returns true if the MIME type starts
     * with "text/".
     */
    public boolean isText()
    { 
        return getContentType().startsWith("text/");
    }

    /** Checks whether this part represents a signature. The content type must
     *  start with "x-ssim-signature/".
     */
    public boolean isSignature()
    {
        return getContentType().startsWith(Protocol.SIGNATURE_TYPE);
    }

    /** Tests whether this is a multipart part. */
    public boolean isMultipart()
    { 
        return m_mp != null;
    }
    
    /** Returns the part's disposition; either "inline" or "attachment", or null if
     * neither. */
    public String getDisposition()
    { 
        ASCIIString v = m_disposition.getPrimary();
        if (v.equals(Protocol.INLINE_V)) return INLINE;
        if (v.equals(Protocol.ATTACHMENT_V)) return ATTACHMENT; 
        return null; 
    }

    /** Returns just the file name of an attachment. */
    public String getFileName()
    { 
        return m_disposition.getParameter(Protocol.FILENAME_P).toString();
    }

    /** Returns the file path of this attachment. */
    public String getFilePath()  
    { 
        return m_fname; 
    }

    /** Returns the size of the part's content. */
    public int getSize() 
    { 
        return m_size; 
    }

    /** Returns the text content as a string. */
    public String getText() 
    { 
        // Null for file attachments, external parts and multipart parts, which hold no bytes here.
        // Decodes with the platform default charset.
        return m_data == null ? null : new String(m_data); 
    }

    /** Returns the raw bytes of the part's content. */
    public byte[] getBytes() 
    { 
        // Returns the stored array itself, so changes by the caller alter this part.
        return m_data; 
    }

    /** Returns the Multipart object. */
    public Multipart getMultipart() 
    { 
        return m_mp; 
    }

    /** Returns the transfer meter specified for this part, else null. */
    public TransferMeter getMeter()
    {
        return m_meter;
    }

    /** Downloads the part's content to the given output stream. A meter interface
     * is used to check for cancellation and to show progress. This method is
     * intended for use only for parts with external content. The default
     * implementation of this method throws an IllegalStateException.
     *
     *  @param out the output stream to write the content to.
     *  @param meter optional meter interface.
     *  @throws IllegalStateException if the part does not support downloads.
     */
    public void download(OutputStream out, TransferMeter meter)
    {
        // Subclasses that hold external content override this.
        throw new IllegalStateException("not applicable");
    }

    /** Sets the external data object of the part. The packet argument represents
     * the packet that data associated with the part (e.g., MIME headers) came
     * from.
     *
     * @param pkt the packet to associate.
     */
    public void setExternal(PartPacket pkt)
    {
        m_external = pkt;
    }

    /** Returns a copy of the packet associated with an external data object.
     *  The packet is not the original from the message.
     */
    public PartPacket getExternal()
    {
        // A fresh copy on each call, so changes to the result leave the stored packet untouched.
        return new PartPacket(m_external);
    }

    /** Writes this part and its subparts to the IMPacket as the body.
     *
     *  @param pkt the IM packet.
     */
    public void format(IMPacket pkt)
    {
        // Multipart takes precedence over external, and external over inline data. The
        // constructors and parse methods set at most one of m_mp and m_external.
        if (m_mp != null) formatMultipart(pkt);
        else if (m_external != null) formatExternal(pkt);
        else formatBasic(pkt);
    }

    /** Formats the IMPacket to recursively represent the multipart object. */
    private void formatMultipart(IMPacket pkt)
    {
        // Format the header.
        HeaderValue hv = new HeaderValue();
        hv.setPrimary(new ASCIIString(m_mp.getContentType()));
        // A new UID on each call gives every nested multipart its own boundary. The outer search
        // then never stops on an inner part's delimiter. Colons in the UID string become dots.
        ASCIIString boundary = new ASCIIString("===Part ");
        boundary.append(new UID().toString().replace(':', '.'));
        hv.setParameter(Protocol.BOUNDARY_P, boundary);
        pkt.setHeader(Protocol.CONTENT_TYPE_H, hv.format());
        ASCIIString partBoundary = new ASCIIString("--");
        partBoundary.append(boundary);
        // The delimiter is "--" followed by the boundary; parseMultipart searches for exactly
        // these bytes.
        byte[] b = partBoundary.getBytes();

        // Format each of the parts as packet bodies.
        try {
            // ByteArrayOutputStream does no real I/O; the IOException declared by write(byte[]) is
            // only rethrown unchecked.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < m_mp.getCount(); i++)
            {
                PartPacket tpkt = new PartPacket();
                IMPacket impkt = new IMPacket(tpkt);
                Part cp = m_mp.getPart(i);
                // Each subpart is laid out as delimiter, CRLF, headers ending in a blank line,
                // body, CRLF. parseMultipart relies on this: it skips two bytes after a delimiter
                // and drops the CRLF before the next one.
                cp.format(impkt);
                out.write(b);
                out.write(ASCII.CRLF);
                out.write(tpkt.serializeHeaders());
                out.write(tpkt.getBody());
                out.write(ASCII.CRLF);
            }
            out.write(b);
            // The trailing "--" marks the closing delimiter; the parser stops when these two bytes
            // follow a delimiter.
            out.write('-');
            out.write('-');
            pkt.setBody(out.toByteArray());
        } catch (IOException e) { throw new BufferOverflowException(); }
    }

    /** Formats the IMPacket to represent the external content reference only. */
    private void formatExternal(IMPacket pkt)
    {
        // The IMPacket contains the transfer headers and an encapsulated packet with
        // the actual content headers.
        HeaderValue hv = new HeaderValue();
        // The outer headers describe the transfer: the external-body type with the content size,
        // plus the disposition. The real Content-Type goes into the encapsulated headers, which
        // become the body; parseExternal reads them back the same way.
        hv.setPrimary(new ASCIIString("message/external-body"));
        hv.setParameter(Protocol.SIZE_P, ASCIIString.valueOf(m_size));
        pkt.setHeader(Protocol.CONTENT_TYPE_H, hv.format());
        pkt.setHeader(Protocol.CONTENT_DISPOSITION_H, m_disposition.format());
        // This writes into the stored packet itself, not a copy.
        m_external.setHeader(Protocol.CONTENT_TYPE_H, m_ctype.format());
        pkt.setBody(m_external.serializeHeaders());
        return;
    }

    /** Formats the IMPacket to represent the content of this part. */
    private void formatBasic(IMPacket pkt)
    {
        pkt.setHeader(Protocol.CONTENT_TYPE_H, m_ctype.format());
        pkt.setHeader(Protocol.CONTENT_DISPOSITION_H, m_disposition.format());
        pkt.setBody(m_data);
    }

    /** Parses this part and its subparts from the IMPacket. */
    public void parse(IMPacket pkt, PartFactory pf)
    {
        // Parse the headers.
        m_ctype = new HeaderValue(pkt.getHeader(Protocol.CONTENT_TYPE_H));
        m_mp = null;
        if (m_ctype == null) return;

        // Dispatch on the Content-Type header.
        if (isMimeType("multipart/mixed")) parseMultipart(pkt, pf);
        else if (isMimeType("message/external-body")) parseExternal(pkt);
        else parseBasic(pkt);
    }

    /** Parses a multipart part from the packet. */
    private void parseMultipart(IMPacket pkt, PartFactory pf)
    {
        // parse can run on an object already in use, so every field is reset and nothing from an
        // earlier state remains.
        m_disposition = null;
        m_size = 0;
        m_data = null;
        m_meter = null;
        m_external = null;
        m_mp = new Multipart();
        m_mp.setParent(this);
        ASCIIString boundary = new ASCIIString("--");
        boundary.append(m_ctype.getParameter(Protocol.BOUNDARY_P));
        byte[] b = boundary.getBytes();
        // The boundary must be read before m_ctype is cleared; afterwards getContentType answers
        // from m_mp.
        m_ctype = null;

        // Process each of the parts.
        byte[] body = pkt.getBody();
        // Returns the offset just past the first delimiter, or body.length if there is none, in
        // which case the loop does not run.
        int offset = findBoundary(body, 0, b), end;
        // At least two bytes must follow a delimiter: either the "--" that ends the list or the
        // CRLF before the headers.
        while (offset < body.length - 2)
        {
            // If the next two characters are "--" then there are no more parts.
            if (body[offset] == '-' && body[offset + 1] == '-') break;
            // Skips the CRLF after the delimiter without checking it.
            offset += 2;
            end = findBoundary(body, offset, b);

            // Get the encapsulated part body.
            int partBodyLen = end - offset - b.length - 2;
            // end lies past the next delimiter, so that delimiter and the CRLF before it are
            // subtracted. With a 10-byte delimiter, offset 12 and the next delimiter at 40, end is
            // 50 and the length 50 - 12 - 10 - 2 = 26 covers bytes 12 to 37. A negative length
            // means no complete part is left.
            if (partBodyLen < 0) break;
            byte[] partBody = new byte[partBodyLen];
            System.arraycopy(body, offset, partBody, 0, partBodyLen);

            // Parse the headers.
            PartPacket tpkt = new PartPacket();
            // off is where the body starts, or 0 for malformed headers, in which case the whole
            // part is taken as body.
            int off = tpkt.parseHeaders(partBody);

            // Extract the body.
            partBody = new byte[partBodyLen - off];
            // Copies from the outer body at the matching position rather than from the temporary
            // copy.
            System.arraycopy(body, offset + off, partBody, 0, partBodyLen - off);
            tpkt.initBody(partBody);

            // Create an appropriate part for the type of content.
            Part cp = pf.newPart();
            // The factory is passed on so nested multiparts build their parts the same way.
            cp.parse(new IMPacket(tpkt), pf);
            m_mp.addPart(cp);
            // end points just past the next delimiter, so the loop checks again for the closing
            // "--".
            offset = end;
        }
    }

    /** Locates the next occurence of a boundary marker in the body. */
    private int findBoundary(byte[] body, int offset, byte[] b)
    {
        // Byte-by-byte search; returns the offset just past the match, or body.length if there is
        // none.
        byte[] temp = new byte[b.length];
        // The strict bound needs at least one byte after a match. In formatted output the closing
        // delimiter is followed by "--".
        while (offset + b.length < body.length)
        {
            System.arraycopy(body, offset, temp, 0, b.length);
            if (Arrays.equals(b, temp)) return offset + b.length;
            ++offset;
        }
        return body.length;
    }

    /** Parses an external content reference. */
    private void parseExternal(IMPacket pkt)
    {
        // Get content disposition.
        m_disposition = new HeaderValue(pkt.getHeader(Protocol.CONTENT_DISPOSITION_H));

        // Get the size of the part.
        m_size = IMPacket.parseInt(m_ctype.getParameter(Protocol.SIZE_P));
        m_data = null;
        m_mp = null;
        m_meter = null;

        // Assign the external packet.
        m_external = new PartPacket();
        // The returned body offset is ignored because this body holds only headers.
        m_external.parseHeaders(pkt.getBody());
        // From here m_ctype is the real content type, so getContentType reports it rather than
        // message/external-body.
        m_ctype = new HeaderValue(m_external.getHeader(Protocol.CONTENT_TYPE_H));
    }

    /** Parses the content of a part. */
    private void parseBasic(IMPacket pkt)
    {
        // Get content disposition.
        m_disposition = new HeaderValue(pkt.getHeader(Protocol.CONTENT_DISPOSITION_H));

        // The data is the body.
        m_data = pkt.getBody();
        m_mp = null;
        m_meter = null;
        m_external = null;
        // For inline content the size always equals the body length.
        m_size = m_data.length;
    }

    /** Constructs an empty part, to be filled in by parse. */
    public Part()
    {
    }
}
