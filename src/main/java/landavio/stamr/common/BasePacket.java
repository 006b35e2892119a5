package landavio.stamr.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import landavio.io.ASCII;
import landavio.util.ASCIIString;

/**
 * base class for packets, which defines methods to map header names
 * to values.
 */
public class BasePacket implements ASCII {
    protected HashMap m_headers;
    protected boolean m_hasBody;
    private SimpleDateFormat m_df;

    /**
     * common headers.
     */
    public static final ASCIIString CONTENT_LENGTH_H = new ASCIIString("Content-Length");
    public static final ASCIIString DATE_H = new ASCIIString("Date");
    public static final ASCIIString COMMENT_H = new ASCIIString("Comment");
    
    /** a blank packet to start with */
    protected BasePacket() {
        m_headers = new HashMap();	
        m_hasBody = false;
        m_df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z");
    }

    /** create a copy of the given packet */
    protected BasePacket(BasePacket bp) {
        // HashMap.clone is shallow, so both packets share the per-header value lists; adding to an
        // existing header in one shows in the other.
        m_headers = (HashMap)bp.m_headers.clone();
        m_hasBody = bp.m_hasBody;
        // The date formatter instance is shared with the source packet.
        m_df = bp.m_df;
    }

    public void setDateHeader() {
        setHeader(DATE_H, formatDate(new Date()));
    }

    public void addCommentHeader(String comment) {
        addHeader(COMMENT_H, comment);
    }
    
    /** get all comments */
    public ASCIIString getComments() {
        // Returns null when there are no comments; otherwise each comment is followed by '\n'.
        List comments = getHeaders(COMMENT_H);
        if (comments == null) {
            return null;
        }
        Iterator iter = comments.iterator();
        ASCIIString buf = new ASCIIString();
        while (iter.hasNext()) {
            ASCIIString hv = (ASCIIString)iter.next();
            buf.append(hv).append('\n');
        }
        return buf;
    }
    
    /** does this packet have a body attached? */
    public boolean hasBody() {
        return m_hasBody;
    }

    /** add a value to the header for the specified header */
    public ASCIIString addHeader(ASCIIString headerKey, ASCIIString value) {
        // A null value is ignored and returned as null.
        if (value != null) {
            List values = (List)m_headers.get(headerKey);
            if (values == null) {
                values = new ArrayList();
                m_headers.put(headerKey, values);
            }
            values.add(value);
            // m_hasBody only ever turns true here; a later zero length or removeHeader does not
            // set it back.
            if (headerKey.equalsIgnoreCase(CONTENT_LENGTH_H) && value.toInteger() > 0) {
                m_hasBody = true;
            }
        }
        return value;
    }

    public ASCIIString addHeader(ASCIIString headerKey, String value) {
        return addHeader(headerKey, new ASCIIString(value));
    }

    /** replace header contents matching the headerKey with the specified value */
    public ASCIIString setHeader(ASCIIString headerKey, ASCIIString value) {
        if (value != null) {
            ArrayList values = new ArrayList();
            values.add(value);
            m_headers.put(headerKey, values);
            if (headerKey.equalsIgnoreCase(CONTENT_LENGTH_H) && value.toInteger() > 0) {
                m_hasBody = true;
            }
        }
        return value;
    }

    public ASCIIString setHeader(ASCIIString headerKey, String value) {
        return setHeader(headerKey, new ASCIIString(value));
    }
    
    /** get the single header value that matches the given name */
    public ASCIIString getHeader(ASCIIString headerKey) {
        List vals = (List)m_headers.get(headerKey);
        if (vals == null) {
            return null;
        }
        // Callers that expect repeated headers must use getHeaders instead.
        if (vals.size() > 1) {
            throw new IndexOutOfBoundsException("more than one header value");
        }
        return (ASCIIString)vals.get(0);
    }

    /** get all header values that match the given name */
    public List getHeaders(ASCIIString headerKey) {
        return (List)m_headers.get(headerKey);
    }

    /**
     * remove the named header
     */
    public void removeHeader(ASCIIString headerKey) {
        m_headers.remove(headerKey);
    }
    
    /** does this header exist in the packet? */
    public boolean exists(ASCIIString headerKey) {
        return (m_headers.get(headerKey) != null);
    }

    /** get the contents of the Content-Length header (if any) */
    public int getContentLength() {
        ASCIIString hv = getHeader(CONTENT_LENGTH_H);
        int len = 0;
        if (hv != null) {
            len = hv.toInteger();
        }
        return len;
    }
    
    /** Parse the headers from the buffer, up to and including the blank line */
    protected void parseHeaders(ASCIIBuffer buf) throws BadPacket {
        ASCIIString headerName, value;        
        // An empty buffer yields no headers and no error.
        boolean done = !buf.hasRemaining();
        while (!done) {
            if (buf.isNextIdChar()) {
                // The mark is reused for the name and then the value; each extract reads from the
                // latest mark.
                buf.mark();
                while (buf.isNextIdChar() || buf.isNextDigit()) {
                    buf.next();
                }
                headerName = buf.extract();
                buf.skipWhitespace();
                int b = buf.get();
                if (b != ':') {
                    throw new BadPacket("missing : after header name "+headerName);
                }
                buf.skipWhitespace();
                buf.mark();
                buf.skipToEOL();
                // The extracted range still contains the CRLF consumed by skipToEOL, so it is
                // trimmed.
                value = buf.extract().trim();
                addHeader(headerName, value);
            } else {
                int c = buf.get(buf.position());
                int l = buf.get(buf.position()+1);
                // A blank line ends the headers, leaving the position on the first body byte.
                if ((c == '\r') && (l == '\n')) {
                    done = true;
                    buf.position(buf.position()+2);
                } else {
                    throw new BadPacket("expecting start of header");
                }
            }
        }        
    }
    
    /** write this packet's headers to a buffer */
    protected void serializeHeaders(ASCIIString buf) {
        Map.Entry pair;
        List vals;
        ASCIIString key, val;
        Iterator iter = m_headers.entrySet().iterator();
        while (iter.hasNext()) {
            pair = (Map.Entry)iter.next();
            key = (ASCIIString)pair.getKey();
            vals = (List)pair.getValue();
            // Each value of a repeated header gets its own "key: value" line; header order follows
            // HashMap iteration, and no blank line is written after them.
            for (int i=0; i < vals.size(); i++) {
                val = (ASCIIString)vals.get(i);
                buf.append(key);
                buf.append(':').append(' ');
                buf.append(val);
                buf.append(CRLF);
            }            
        }
    }

    /**
     * make another packet share this packet's header map.
     */
    public void assignHeaders(BasePacket target) {
        // The target then shares this map, so later changes show in both; m_hasBody is not copied.
        target.m_headers = this.m_headers;
    }
    
    protected ASCIIString formatDate(Date d) {
        return new ASCIIString(m_df.format(d));
    }
}
