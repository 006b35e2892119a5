/*
 * Builds and writes one HTTP/1.1 response to an output stream. The status line comes from the code
 * and its phrase, then come the headers from a Properties table, a blank line and the optional
 * body. The code starts at 200. Headers and body must be set before write, which sends everything
 * in one flush.
 */
package landavio.net;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;

public class HttpResponse
{
    private BufferedWriter m_out;
    private String m_data;
    private Properties m_headers;
    private int m_code;
    private String m_phrase;


    public HttpResponse(OutputStream out)
    {
        m_out = new BufferedWriter(new OutputStreamWriter(out));
        m_data = null;
        m_headers = new Properties();
        setReturnCode(200);
    }

    public void setEntityData(String data)
    {
        m_data = data;
        // Content-Length is the body's byte count in the platform charset, which is the same
        // charset the writer uses. For example, "hello" gives 5.
        m_headers.setProperty("Content-Length", String.valueOf(data.getBytes().length));
    }

    public void setContentType(String type)
    {
        m_headers.setProperty("Content-Type", type);
    }

    public void setHeader(String headerName, String headerValue)
    {
        m_headers.setProperty(headerName, headerValue);
    }

    public void setReturnCode(int code)
    {
        m_code = code;
        // The phrase is looked up again on every code change so the status line stays consistent
        // with the code.
        m_phrase = findPhrase(code);
    }

    public void write() throws IOException
    {
        StringBuffer buf = new StringBuffer();

        buf.append("HTTP/1.1 ").append(m_code).append(' ').append(m_phrase);
        buf.append("\r\n");

        // Headers come out in the Properties enumeration order, not the order in which they were
        // set.
        for (Enumeration e = m_headers.propertyNames(); e.hasMoreElements(); )
        {
            String hname = (String) e.nextElement();
            String val = m_headers.getProperty(hname);
            buf.append(hname).append(": ").append(val).append("\r\n");
        }
        buf.append("\r\n");

        m_out.write(buf.toString());
        if (m_data != null)
        {
            m_out.write(m_data);
        }

        // Flushes but does not close, so the underlying stream stays open for the caller.
        m_out.flush();
    }


    /**
     * Linear search of the parallel tables; a code not listed, such as 404, gets "UNKNOWN CODE".
     */
    private static String findPhrase(int code)
    {
        for (int i=0; i<s_codes.length; i++)
        {
            if (s_codes[i] == code)
            {
                return s_phrases[i];
            }
        }

        return "UNKNOWN CODE";
    }


    /**
     * Indexes match between the two arrays: 401 is at position 2 in both, giving "UNAUTHORIZED".
     */
    private static final int[] s_codes = {200, 400, 401, 405, 501};
    private static final String[] s_phrases = {"OK", "BAD REQUEST", "UNAUTHORIZED",
        "METHOD NOT ALLOWED", "NOT IMPLEMENTED"};
}
