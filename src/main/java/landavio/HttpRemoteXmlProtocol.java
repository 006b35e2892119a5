/*
 * Writes the request text as the body of a text/xml connection on the URL given at construction,
 * then reads the whole response into a String.
 */
package landavio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpRemoteXmlProtocol implements XmlProtocol {
  private URL m_url;
  public HttpRemoteXmlProtocol(String url) throws MalformedURLException {
    m_url = new URL(url);
  }

  public String process(String req) throws IOException {
    URLConnection conn = m_url.openConnection();
    // Output must be enabled before getOutputStream sends the request body.
    conn.setDoOutput(true);
    conn.setRequestProperty("Content-Type", "text/xml");
    OutputStream os = conn.getOutputStream();
    try {
      os.write(req.getBytes());
    } finally {
      os.close();
    }
    InputStream is = conn.getInputStream();
    String response = null;
    try {
    int l;
    int clen = conn.getContentLength();
    // Known length: read exactly that many bytes; e.g. clen 100 and a 60-byte read leaves 40 at
    // offset 60.
    if (clen > 0) {
      byte buf[] = new byte[clen];
      int offset = 0;
      while ((l = is.read(buf, offset, clen)) >= 0) {
        clen -= l;
        offset += l;
        if (clen <= 0) break;
      }
      // The stream ended before the declared length arrived.
      if (clen > 0) {
        throw new IOException("Invalid content length.");
      }
      response = new String(buf);
    } else {
      // Length unknown or zero: copy 8 KB chunks until read stops returning bytes.
      ByteArrayOutputStream resp = new ByteArrayOutputStream();
      byte buf[] = new byte[8192];

      while ((l = is.read(buf)) > 0) {
        resp.write(buf, 0, l);
      }
      response = new String(resp.toByteArray());
    }
    } finally {
      is.close();
    }
    return response;
  }
}
