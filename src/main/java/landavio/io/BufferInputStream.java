package landavio.io;

import java.io.InputStream;

/**
* You MUST HAVE A BUFFER so do not forget to set it!
*/

public class BufferInputStream extends InputStream {
	private Buffer m_buf = null;
	
	public BufferInputStream(Buffer b) {
		m_buf = b;
	}	
	
	public BufferInputStream() { }
	
	public int read() {
		/*eof*/
		if(m_buf.tail >= m_buf.head) return -1;
		
		/*make sure we stay positive!*/
		return m_buf.bytes[m_buf.tail++] & 0xFF;
	}	
	
	public Buffer getBuffer() { return m_buf; }	
	
	public void setBuffer(Buffer b) { m_buf = b; }
	public void resetBuffer() { m_buf.reset(); }
	
	/**
	* @return number of bytes currently accessible
	*/
	public int size() { return m_buf.length(); }
}
