package landavio.io;

import java.io.OutputStream;

/**
* DO NOT MAKE THIS BUFFER STATIC! IT WILL LEAD TO A CLASSLOADER
* MEMORY LEAK!!!
*/

public class BufferOutputStream extends OutputStream {
	private Buffer m_buf = null;
	
	/**
	* Buffer CANNOT BE NULL
	*/
	public BufferOutputStream(Buffer b) {
		m_buf = b;
	}
	
	public void write(int b) {
		// Keeps only the low 8 bits of b, as OutputStream requires.
		m_buf.add((byte)b);
	}

	public Buffer getBuffer() {
		return(m_buf);
	}
	
	public void setBuffer(Buffer b) {
		m_buf = b;
	}
	public void resetBuffer() {
		m_buf.reset();
	}
}
