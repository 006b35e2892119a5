package landavio.store;

import landavio.Assert;

class Block
{
	// flags
	final static int FLAGS = 0x00;
	/**
	 * Header bytes: flags 0, next block id 1-4, next block offset 5-8, data length 9-10 (short),
	 * next offset 11-12 (short), data check 13-14, header check 15, data from 16.
	 */
	final static int NEXT_BLOCK = 0x01;
	final static int NEXT_BLOCK_OFFSET = 0x05;
	final static int DATA_LENGTH = 0x09;
	final static int NEXT_OFFSET = 0x0b;	
	final static int DATA_CHECK = 0x0d;
	final static int HEADER_CHECK = 0x0f;	
	final static int DATA = 0x10;
	
	// flag bits
	final static byte BLOCK_IN_USE = 0x01;		// 0000 0001
	final static byte BLOCK_FULL = 0x02;		// 0000 0010
	final static byte RESERVED = (byte)0xfc;	// 1111 1100
	/**
	 * Seed for both XOR checks.
	 */
	final static byte INIT_CHECK = (byte)0xa5;	

	private int 				m_blockId;
	private final RawStore		m_store;
	private byte [] 			m_data;
	
	// next block
	private int 				m_nextBlockId;		// block id of the next block (if we need to add data and can't fit it into our current block)
	private int                 m_nextBlockOffset;	// next writable position relative to beginning of data for next block
	private int 				m_nextOffset;		// next writable position relative to beginning of data for our block
	
	private final int			m_availableData;	// available data
	
	// pair of check values for this block
	private byte [] s_dataChk = new byte [2];	// check values for data and headers
	
	static int blockHeaderSize()
	{
		return DATA;
	}

	/**
	 * The block id stays -1 until it is set or read. The checks are computed over the zeroed
	 * buffer, so a fresh block passes both tests.
	 */
	Block(RawStore store)
	{
		m_blockId = -1;
		m_store = store;
		m_data = new byte [m_store.getBlockSize()];
		// For example, a 512-byte block holds 496 data bytes.
		m_availableData = m_data.length - DATA;
		m_nextOffset = 0;
			
		// The data check must be stored before the header check, because the header check covers
		// bytes 13-14. The check buffer is copied straight after each computation.
		computeDataChk();
		m_data[DATA_CHECK] = s_dataChk[0];
		m_data[DATA_CHECK+1] = s_dataChk[1];
		
		computeHeaderChk();	
		m_data[HEADER_CHECK] = s_dataChk[0];
	}

	synchronized void initBlock(int bid)
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		m_blockId = bid;
		// The whole buffer, header included, is zeroed. recomputeHeader(0) then sees length 0,
		// resets the next offset, clears the flags and tells the store the block is free.
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = 0x00;
		recomputeHeader(0);
	}

	synchronized void setBlockId(int bid)
	{
		m_blockId = bid;
	}
	
	int getBlockId()
	{
		return m_blockId;
	}
	
	// compare computed header check with the stored one
	synchronized boolean isHeaderOk()
	{
		// XOR over header bytes 0-14; the stored check byte itself is excluded.
		computeHeaderChk();
		return s_dataChk[0] == m_data[HEADER_CHECK];
	}
	
	synchronized boolean isDataOk()
	{
		computeDataChk();
		return s_dataChk[0] == m_data[DATA_CHECK]
		&& s_dataChk[1] == m_data[DATA_CHECK + 1];
	}
	
	// append data to current data
	synchronized Block addData(byte [] data, int srcOffset, int len)
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		// Appends at the next offset. recomputeHeader then advances both the length and the next
		// offset by len.
		Assert.is(m_nextOffset + len + DATA <= m_data.length);
		Assert.is(srcOffset + len <= data.length);
		System.arraycopy(data, srcOffset, m_data, m_nextOffset + DATA, len);
		setInUse();
		recomputeHeader(len);
		return this;
	}
	
	// initialize our block with new data and set flag bits
	synchronized Block setData(byte [] data, int srcOffset, int len, int dstOffset)
	{
		// Leaves the length, next offset and flags as they are; only the checks are refreshed.
		Assert.is(dstOffset + len <= m_availableData);
		System.arraycopy(data, srcOffset, m_data, DATA+dstOffset, len);
		computeDataChk();
		m_data[DATA_CHECK] = s_dataChk[0];
		m_data[DATA_CHECK+1] = s_dataChk[1];
		
		computeHeaderChk();	
		m_data[HEADER_CHECK] = s_dataChk[0];
		
		return this;
	}
	
	synchronized Block setData(byte[] data, int srcOffset, int len)
	{
		// The data must fill the whole data area. Unlike setFull, this does not tell the store the
		// block is full.
		Assert.is(m_availableData == len);
		System.arraycopy(data, srcOffset, m_data, DATA, len);
		m_data[FLAGS] |= BLOCK_IN_USE;
		m_data[FLAGS] |= BLOCK_FULL;

		StoreUtil.writeInt(m_data, NEXT_BLOCK, 0x0);
		// The short casts require the data area to stay at or under 32767 bytes.
		StoreUtil.writeShort(m_data, DATA_LENGTH, (short)m_availableData);
		StoreUtil.writeShort(m_data, NEXT_OFFSET, (short)m_availableData);
		
		computeDataChk();
		m_data[DATA_CHECK] = s_dataChk[0];
		m_data[DATA_CHECK+1] = s_dataChk[1];
		
		computeHeaderChk();	
		m_data[HEADER_CHECK] = s_dataChk[0];
		
		return this;
	}
	
	// our complete block
	synchronized Block setBlock(byte[] data)
	{
		// Raw copy. Checks are not verified and the cached offsets are not refreshed.
		Assert.is(m_data.length == data.length);
		System.arraycopy(data, 0, m_data, 0, m_data.length);
		return this;
	}	
	
	synchronized Block setBlock(byte[] data, int srcOffset, int len, int dstOffset)
	{
		Assert.is(dstOffset + len <= m_data.length);
		System.arraycopy(data, srcOffset, m_data, dstOffset, len);
		return this;
	}
	
	// get the complete block.
	synchronized byte[] getBlock(int blockId) throws StoreReadException
	{
		// Unlike readBlock, no checks are verified. Only the next offset is refreshed, and the
		// caller gets a copy.
		m_blockId = blockId;
		m_store.readBlock(m_blockId, m_data);
		m_nextOffset = StoreUtil.readShort(m_data, NEXT_OFFSET);
		byte[] ret = new byte[m_data.length];
		System.arraycopy(m_data, 0, ret, 0, m_data.length);
		return ret;
	}
	
	// only get data for a specific block
	synchronized byte[] getData(int blockId) throws StoreReadException
	{
		m_blockId = blockId;
		m_store.readBlock(m_blockId, m_data);
		m_nextOffset = StoreUtil.readShort(m_data, NEXT_OFFSET);
		byte[] ret = new byte[m_data.length - DATA];
		System.arraycopy(m_data, DATA, ret, 0, m_data.length - DATA);
		return ret;
	}
	
	// overwrite data at the given offset without moving the next offset
	synchronized Block updateData(byte[] data, int srcOffset, int len, int dstOffset)
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
	        BlockDataCorruptedException,
	        StoreReadException,
	        StoreWriteException
	{
		Assert.is(srcOffset + len <= data.length);
		
		// The length and next offset are unchanged, since the header is recomputed with 0 added.
		System.arraycopy(data, srcOffset, m_data, dstOffset + DATA, len);
		this.setInUse();
		this.recomputeHeader(0);
		return this;
	}
	
	synchronized void readBlock(int blockId)
	throws  BlockDataCorruptedException,
	        BlockHeaderCorruptedException,
	        StoreReadException
	{
		m_blockId = blockId;
		m_store.readBlock(m_blockId, m_data);
		
		// The header is verified before the data, and both before any header field is trusted. On
		// failure the buffer already holds the bad bytes.
		if (!isHeaderOk())
			throw new BlockHeaderCorruptedException(m_blockId);
			
		if (!isDataOk())
			throw new BlockDataCorruptedException(m_blockId);			
		
		m_nextOffset = StoreUtil.readShort(m_data, NEXT_OFFSET);
		
		// TODO: this should only be done on member access, not every time
		m_nextBlockId = StoreUtil.readInt(m_data, NEXT_BLOCK);
		m_nextBlockOffset = StoreUtil.readInt(m_data, NEXT_BLOCK_OFFSET);
	}
	
	synchronized void readData(byte [] data, int dstOffset, int len, int srcOffset)
	{
		Assert.is(dstOffset + len <= data.length);
		// srcOffset counts from the start of the data area.
		Assert.is(srcOffset + len + DATA <= m_data.length);
		System.arraycopy(m_data, srcOffset + DATA, data, dstOffset, len);
	}
	
	// chop off amount of data.  invalidates bytes past offset.	
	synchronized Block removeData(int amount)
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		short currentLen = StoreUtil.readShort(m_data, DATA_LENGTH);
		Assert.is(amount <= currentLen);
		// Only the length shrinks. The next offset stays where it was unless the length reaches 0.
		this.recomputeHeader(-amount);
		return this;
	}
	
	// flush to underlying store
	synchronized void flush() throws StoreWriteException
	{
		m_store.flushBlock(m_blockId, m_data);
	}
	
	// updates header bits etc with latest data
	synchronized void recomputeHeader(int bytesAdded)
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		short currentLen = StoreUtil.readShort(m_data, DATA_LENGTH);
		short newLen = (short)(currentLen + bytesAdded);
		// A negative bytesAdded shrinks the length but never moves the next offset back.
		StoreUtil.writeShort(m_data, DATA_LENGTH, newLen);
		if (bytesAdded > 0)
		{
			m_nextOffset += bytesAdded;
			StoreUtil.writeShort(m_data, NEXT_OFFSET, (short)m_nextOffset);
		}
		
		// assume if we're updating the header that data has actually changed
		computeDataChk();
		m_data[DATA_CHECK] = s_dataChk[0];
		m_data[DATA_CHECK+1] = s_dataChk[1];
		
		// update the control
		computeHeaderChk();	
		m_data[HEADER_CHECK] = s_dataChk[0];
	
		// Reaching exactly the available size marks the block full and informs the store. Reaching
		// 0 resets the offset, clears both flags and frees the block in the store.
		if (newLen == m_availableData)
		{
			// notify store that this block is now full
			this.setFull();
		}
		else if (newLen == 0)
		{
			m_nextOffset = 0;
			StoreUtil.writeShort(m_data, NEXT_OFFSET, (short)m_nextOffset);
			this.setNotFull();
			this.setNotInUse();
			// need to re-compute since setNotInUse modified the data
			computeHeaderChk();	
			m_data[HEADER_CHECK] = s_dataChk[0];
		}
	}
	
	// it is the _next_ available position
	public int getNextOffset()
	{
		return m_nextOffset;
	}
	
	protected synchronized void setNextOffset(short nextOffset)
	{
		m_nextOffset = nextOffset;
		StoreUtil.writeShort(m_data, NEXT_OFFSET, nextOffset);
		short currentLen = StoreUtil.readShort(m_data, DATA_LENGTH);
		// The length is raised to cover the new offset, never lowered. The data check is left
		// untouched.
		if (nextOffset > currentLen)
		{
			StoreUtil.writeShort(m_data, DATA_LENGTH, nextOffset);
		}
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];	
	}
	
	private synchronized void setInUse()
	{
		m_data[FLAGS] |= BLOCK_IN_USE;
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];
	}
	
	// mark the block full and tell the store
	synchronized void setFull()
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		m_data[FLAGS] |= BLOCK_FULL;
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];
		m_store.setBlockFull(m_blockId);
	}
	
	boolean getFull()
	{
		return (m_data[FLAGS] & BLOCK_FULL) == BLOCK_FULL;
	}
	
	// use when space freed up
	private synchronized void setNotInUse()
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		m_data[FLAGS] &= ~BLOCK_IN_USE;
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];
	}
	
	// use when space freed up
	synchronized void setNotFull()
	throws 	ControlNotInitializedException,
	        BlockHeaderCorruptedException,
			BlockDataCorruptedException,
			StoreReadException,
			StoreWriteException
	{
		m_data[FLAGS] &= ~BLOCK_FULL;
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];
		m_store.setBlockFree(m_blockId);
	}
	
	// when appending to or overflowing
	protected synchronized void setNextBlock(int nextBlockId, int nextBlockOffset)
	{
		m_nextBlockId = nextBlockId;
		m_nextBlockOffset = nextBlockOffset;
		
		StoreUtil.writeInt(m_data, NEXT_BLOCK, nextBlockId);
		StoreUtil.writeInt(m_data, NEXT_BLOCK_OFFSET, nextBlockOffset);
		computeHeaderChk();
		m_data[HEADER_CHECK] = s_dataChk[0];
	}
	
	protected int getNextBlockId()
	{
		return m_nextBlockId;
	}
	
	protected int getNextBlockOffset()
	{
	    return m_nextBlockOffset;
	}
	
	// header contains control stuff like current offsets, headers and flag bits
	private synchronized void computeHeaderChk()
	{
		byte computedChk = INIT_CHECK;
		
		// add up the header
		for (int i = 0; i < HEADER_CHECK; i++)
		{
			computedChk = (byte)(computedChk ^ m_data[i]);
		}

		s_dataChk[0] = computedChk;
	}
	
	// data checksum
	private synchronized void computeDataChk()
	{
			// Positions 0, 2, 4… of the data area feed c1 and odd positions feed c2. The loop
			// steps i twice per pass, and for an odd-sized area the last byte goes to c1.
			byte c1 = INIT_CHECK;
			byte c2 = (byte)(INIT_CHECK ^ 0xff);
	
			// alternate bytes of the data area go into each of the two check values
			for (int i = DATA; i < m_data.length; i++)
			{
				c1 = (byte)(c1 ^ m_data[i++]);
				if (i < m_data.length)
					c2 = (byte)(c2 ^ m_data[i]);
			}
            s_dataChk[0] = c1;
			s_dataChk[1] = c2;
	}
	
	public String toString()
	{
		return new StringBuffer()
		.append(super.toString())
		.append(";m_blockId=").append(m_blockId)
		.append(";m_nextBlockId=").append(m_nextBlockId)
		.append(";m_nextBlockOffset=").append(m_nextBlockOffset)
		.append(";m_nextOffset=").append(m_nextOffset)
		.append(";m_availableData=").append(m_availableData)
		.toString();
	}
}
