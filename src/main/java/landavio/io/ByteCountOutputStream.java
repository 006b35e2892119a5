/*
 * Adds the byte count of each write call to a running total, then passes the same call to
 * DelegatingOutputStream. The total can be read, reset or set at any time.
 */
package landavio.io;

import java.io.IOException;
import java.io.OutputStream;

/**
* Tracks the cumulative byte count written with the write methods of this stream.
*/
public class ByteCountOutputStream extends DelegatingOutputStream
{
	private long m_byteCount;
	
	{
		m_byteCount = 0;
	}
	
	public ByteCountOutputStream()
	{
		this(null);
	}
	
	public ByteCountOutputStream(OutputStream p_delegate)
	{
		super(p_delegate);
	}
	
	public long getByteCount()
	{
		return m_byteCount;
	}
	
	public void resetByteCount()
	{
		setByteCount(0);
	}
	
	public void setByteCount(long count)
	{
		m_byteCount = count;
	}
	
	public void write(byte[] b) throws IOException {
		// The count is raised before delegating, so a write that then throws is still counted.
		m_byteCount += b.length;
		super.write(b);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		m_byteCount += len;
		super.write(b, off, len);
	}
	public void write(int b) throws IOException {
		m_byteCount++;
		super.write(b);
	}
}
