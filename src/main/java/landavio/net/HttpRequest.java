/*
 * Parses one HTTP request from a stream, all within the constructor. The request line gives the
 * method, a GET/POST/unknown type and the URI. The following lines up to the first blank line
 * become headers, keyed by normalized name. A body is then read only when Content-Length is
 * positive. The getters just return what parsing stored, so they can be called in any order.
 */
package landavio.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.StringTokenizer;

public class HttpRequest
{
    private int m_type;
    private String m_method;
    private URI m_uri;
    private Properties m_headers;
    private String m_entityBody;


    public HttpRequest(InputStream inStream) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
        m_headers = new Properties();
        m_type = HTTP_Unknown;
        m_entityBody = null;

        // Malformed input surfaces here as a ProtocolException thrown from the constructor.
        parse(in);
    }

    public String getMethod()
    {
        return m_method;
    }

    public boolean isGET()
    {
        return m_type == HTTP_GET;
    }

    public boolean isPOST()
    {
        return m_type == HTTP_POST;
    }

    public URI getRequestURI()
    {
        return m_uri;
    }

    public String getHeader(String headerName)
    {
        return m_headers.getProperty(headerName);
    }

    public String getEntityBody()
    {
        return m_entityBody;
    }


    private void parse(BufferedReader in) throws IOException
    {
        String line = in.readLine();

        // An empty stream is not an error: the method, URI and body stay null and the type stays
        // unknown.
        if (line == null)
        {
            return;
        }

        StringTokenizer lexer = new StringTokenizer(line);
        if (lexer.hasMoreTokens())
        {
            String token = lexer.nextToken();
            m_method = token;
            // Any other method keeps its name in m_method but leaves the type as HTTP_Unknown.
            if (token.equalsIgnoreCase("GET"))
            {
                m_type = HTTP_GET;
            }
            else if (token.equalsIgnoreCase("POST"))
            {
                m_type = HTTP_POST;
            }

            if (lexer.hasMoreTokens())
            {
                try
                {
                    // Only the second token is used; a trailing protocol version token is ignored.
                    m_uri = new URI(lexer.nextToken());
                }
                catch (URISyntaxException ex)
                {
                    throw new ProtocolException("bad URI: " + ex.toString());
                }
            }
            else
            {
                throw new ProtocolException("malformed HTTP: missing URL");
            }

            line = in.readLine();
        }
        else
        {
            throw new ProtocolException("malformed HTTP: missing method");
        }

        if (m_uri != null)
        {
            while (line != null && line.length() != 0)
            {
                int colon = line.indexOf(':');
                String header;
                String value;

                // A line with no colon, or one that starts with a colon, is stored whole as the
                // header name with the value "true". A repeated header replaces the earlier one.
                if (colon > 0)
                {
                    header = line.substring(0, colon).trim();
                    value = line.substring(colon+1).trim();
                }
                else
                {
                    header = line;
                    value = "true";
                }

                // Names are stored normalized, so getHeader only finds them by the normalized
                // spelling, for example "Content-Length" and not "content-length".
                m_headers.setProperty(normalize(header), value);
                line = in.readLine();
            }

            int clen;
            try
            {
                // A missing header defaults to "0", meaning no body. A zero or negative value also
                // skips the body read.
                clen = Integer.parseInt(m_headers.getProperty("Content-Length", "0"));
            }
            catch (NumberFormatException ex)
            {
                throw new ProtocolException("malformed HTTP: bad Content-Length");
            }

            if (clen > 0)
            {
                char[] cbuf = new char[2048];
                StringBuffer buf = new StringBuffer(Math.min(clen, cbuf.length));
                int chars;

                while (clen > 0)
                {
                    chars = in.read(cbuf, 0, cbuf.length);
                    if (chars == -1)
                    {
                        break;
                    }
                    buf.append(cbuf, 0, chars);
                    // Content-Length counts bytes, but the reader yields chars, so each chunk is
                    // re-encoded with the platform charset to count down. Reading stops early if
                    // the stream ends.
                    clen -= new String(cbuf, 0, chars).getBytes().length;
                }
                m_entityBody = buf.toString();
            }
        }
    }

    /**
     * Capitalizes the first letter of each hyphen-separated part and lowercases the rest, so
     * "x-FORWARDED-for" becomes "X-Forwarded-For".
     */
    private static String normalize(String hdr)
    {
        StringBuffer newHdr = new StringBuffer(hdr.length());
        boolean first = true;

        for (int i=0; i<hdr.length(); i++)
        {
            char c = hdr.charAt(i);
            if (first)
            {
                newHdr.append(Character.toUpperCase(c));
                first = false;
            }
            else
            {
                newHdr.append(Character.toLowerCase(c));
            }

            if (c == '-')
            {
                first = true;
            }
        }

        return newHdr.toString();
    }

    public static final int HTTP_Unknown = 0;
    public static final int HTTP_GET = 1;
    public static final int HTTP_POST = 2;
}
