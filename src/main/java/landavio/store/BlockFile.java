/*
 * Reads and writes whole fixed-size blocks in one random-access file opened for reading and
 * writing, placing block n at byte n times the block size.
 */
package landavio.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import landavio.Assert;

class BlockFile
{
	private File m_fileDef;
	private RandomAccessFile m_file;
	private int m_blockSize;
	
	BlockFile(File fileDef, int blockSize)
	throws IOException
	{
		m_blockSize = blockSize;
		m_fileDef = fileDef;
		m_file = new RandomAccessFile(m_fileDef, "rw");
	}
	
	synchronized void setLength(long numBytes)
	throws IOException
	{
		m_file.setLength(numBytes);
	}
	
	long getLength()
	throws IOException
	{
		return m_file.length();
	}
	
	synchronized void seek(int bid)
	throws IOException
	{
		// The id is widened to long before multiplying, so block 600000 of 4096 bytes lands at
		// 2,457,600,000, past the int range.
		m_file.seek((long) bid * m_blockSize);
	}
	
	synchronized void write(byte[] buf)
	throws IOException
	{
		m_file.write(buf);
	}
	
	synchronized void write(int bid, byte[] data)
	throws IOException
	{
		// The seek and the write share this object's lock, so another thread cannot move the file
		// pointer between them.
		this.seek(bid);
		this.write(data);
	}
	
	// RandomAccessFile is unbuffered, so there is nothing to flush
	void flush()
	{
	}
	
	File getFileDef()
	{
		return m_fileDef;
	}
	
	synchronized void read(byte[] data)
	throws IOException
	{
		Assert.is(data.length == m_blockSize);
		m_file.read(data);
	}
	
	synchronized void read(int bid, byte[] data)
	throws IOException
	{
		this.seek(bid);
		this.read(data);
	}
	
	synchronized void close()
	throws IOException
	{
		m_file.close();
	}
	
	synchronized void delete()
	throws IOException
	{
		m_fileDef.delete();
	}
	
}
