package landavio.store;

import java.io.IOException;

import landavio.Assert;

/**
 * <p>
 * This is the control section of the store file.  This is just designed to
 * be a helper to read/write information in the control section of the store
 * file (block 0).  None of the other methods which do reading/writing of
 * blocks in the file are handled in here.
 * </p>
 */
class ControlSection
{
	/** The store we're working within */
	private final RawStore m_store;
	
	private int m_blockSize;
	private int m_extentSize;
	private int m_maxSize;
	private int m_minSize;
	private int m_currentSize;
	private boolean m_allowExpansion;
	private String m_sessionId;
	
	/**
	 * Bit masks by position within a byte, highest bit first. Block 8n + k of a table row is bit
	 * m_bitVals[k] of byte n. For example, three leftover blocks give 128 + 64 + 32 = 224.
	 */
	private int[] m_bitVals = { 128, 64, 32, 16, 8, 4, 2, 1 };

	protected static final int MAX_SESSION_LEN = 65;
	/**
	 * Block 0 header layout: ints at offsets 0, 4, 8, 12 and 16, the expansion flag at 20, the
	 * session ID length at 21 and up to 65 ID bytes from 22. The free block table starts right
	 * after these, at 21 + 1 + 65 = 87.
	 */
	protected static final int SESSION_ID_OFFSET = 21;
	
	ControlSection(RawStore theStore)
	{
		m_store = theStore;
	}

	/**
	 * <p>
	 * Initializes the control sections of this store.  When called for the first
	 * time, will write out integers into the basic control section, followed by
	 * the free block table.
	 * </p>
	 *
	 * <p>
	 * The free block bitmap is an array of bytes, one bit per block.  In the
	 * first control block (block 0) it starts after the first 87 bytes of
	 * control data, so it holds <code>8 * (dataSize - 87)</code> free/full flags.
	 * </p>
	 *
	 * <p>
	 * Each following control block holds another dataSize bytes of free block
	 * table data (<code>8 * dataSize</code> free/full flags).
	 * </p>
	 *
	 * <p>
	 * The data blocks after the control blocks, up to the minimum size of the
	 * store, are wiped as well.
	 * </p>
	 *
	 * @return the number of control blocks allocated to this store
	 */
	synchronized int init()
	throws StoreWriteException, StoreReadException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, ControlNotInitializedException
	{
		return init(true);
	}
	
	/**
	 * With wipeDataBlocks false, blocks after the control blocks are left untouched. init()
	 * without an argument always wipes them.
	 */
	synchronized int init(boolean wipeDataBlocks)
	throws StoreWriteException, StoreReadException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, ControlNotInitializedException
	{
		int blockSize = m_store.getBlockSize();
		int dataSize = blockSize - Block.blockHeaderSize();
		byte[] control = new byte[dataSize];
		Block controlBlock = new Block(m_store);

		m_blockSize = blockSize;
		m_extentSize = m_store.getExtentSize();
		m_maxSize = m_store.getMaxSize();
		m_minSize = m_store.getMinSize();
		// A fresh store starts at its minimum size, which is also written at offset 16.
		m_currentSize = m_store.getMinSize();
		m_allowExpansion = m_store.isExpansionAllowed();

		StoreUtil.writeInt(control, 0, m_blockSize);
		StoreUtil.writeInt(control, 4, m_extentSize);
		StoreUtil.writeInt(control, 8, m_maxSize);
		StoreUtil.writeInt(control, 12, m_minSize);
		StoreUtil.writeInt(control, 16, m_minSize);
		StoreUtil.writeBoolean(control, 20, m_allowExpansion);
		// A zero length byte means there is no session ID; get() then reports null.
		control[SESSION_ID_OFFSET] = (byte) 0;

		int minBlocks = m_store.getMinSize() * m_store.getExtentSize();
		// blocks that can be in the first block's control area
		int countRoomInFirstBlock = (dataSize - 87) * 8;
		// blocks that can be in any other block (not first one)
		int countRoomInNonFirstBlock = dataSize * 8;
		// calculate how many control blocks we'll need
		int totalControlBlocks = getNumberControlBlocks();
		// The file is extended so that every control block exists before it is written.
		if (totalControlBlocks > m_store.getCurrentSize())
		{
			try
			{
				// Extend by as many blocks as we need
				m_store.increaseBlocks(totalControlBlocks - m_store.getCurrentSize());
				// record the current size
				StoreUtil.writeInt(control, 16, m_currentSize);
			}
			catch (Exception e)
			{
				// The failure keeps its cause as the embedded exception.
				ControlNotInitializedException s = new ControlNotInitializedException(e.getMessage());
				s.setEmbeddedException(e);
				throw s;
			}
		}
		// control info's already written -- now write the free block table
		// of the first block, marking the control blocks themselves as full
		int startPos = 87;
		// Block IDs 0 up to totalControlBlocks - 1 are the control blocks themselves. Setting
		// their bits marks them full, so getFreeBlock skips them.
		if (totalControlBlocks >= countRoomInFirstBlock)
		{
			// fill the whole control block
			for (int i = startPos; i < dataSize; i++)
				control[i] = (byte) 0xff;
		}
		else
		{
			// fill only as many as we have to
			int fullBytes = totalControlBlocks / 8;
			for (int i = startPos; i < (startPos + fullBytes); i++)
				control[i] = (byte) 0xff;
			int bitsLeftOver = totalControlBlocks - (fullBytes * 8);
			int lastBitSet = 0;
			for (int i = 0; i < bitsLeftOver; i++)
				lastBitSet += m_bitVals[i];
			// This byte holds the 0 to 7 leading bits of a partial byte. Its index stays below
			// dataSize because this branch has fewer control blocks than block 0 has flags.
			control[startPos + fullBytes] = (byte) lastBitSet;
			// and fill the rest with all zeroes
			for (int i = (startPos + fullBytes + 1); i < dataSize; i++)
				control[i] = (byte) 0;
		}
		// write out these first control blocks
		controlBlock.setBlockId(0);
		controlBlock.setData(control, 0, control.length).flush();
		// Later table blocks carry set bits only when the control blocks outnumber block 0's
		// flags. They continue the count where block 0 stopped.
		if (totalControlBlocks > countRoomInFirstBlock)
		{
			// determine how many more: (after first control block)
			int remainingControlBlocks = totalControlBlocks - countRoomInFirstBlock;
			int currentBlock = 1;
			while (remainingControlBlocks > 0)
			{
				// A table block whose flags all belong to control blocks is written as 0xff
				// throughout.
				if (remainingControlBlocks >= countRoomInNonFirstBlock)
				{
					//write -1's and move to the next
					remainingControlBlocks -= countRoomInNonFirstBlock;
					for (int i = 0; i < dataSize; i++)
						control[i] = (byte) 0xff;
					controlBlock.setBlockId(currentBlock);
					controlBlock.setData(control, 0, dataSize).flush();
					currentBlock++;
				}
				else
				{
					// write only what's essential and finalize
					int fullBytes = remainingControlBlocks / 8;
					for (int i = 0; i < fullBytes; i++)
						control[i] = (byte) 0xff;
					int bitsLeftOver = remainingControlBlocks - (fullBytes * 8);
					int lastBitSet = 0;
					for (int i = 0; i < bitsLeftOver; i++)
						lastBitSet += m_bitVals[i];
					control[fullBytes] = (byte) lastBitSet;
					for (int i = fullBytes + 1; i < dataSize; i++)
						control[i] = (byte) 0;
					controlBlock.setBlockId(currentBlock);
					controlBlock.setData(control, 0, dataSize).flush();
					remainingControlBlocks = 0;
				}
			}
		}
		else
		{
			// fill all up with zeros
			// write out the remaining blocks needed
			for (int i = 0; i < dataSize; i++)
				control[i] = (byte) 0;
			// All control blocks are flagged in block 0, so the remaining control blocks get
			// all-zero tables and every block they cover starts free.
			for (int j = 1; j < totalControlBlocks; j++)
			{
				controlBlock.setBlockId(j);
				controlBlock.setData(control, 0, dataSize).flush();
			}
		}
		// wipe out the rest after our control block
		if (wipeDataBlocks)
		{
			// Data blocks from the first non-control ID up to minSize * extentSize are
			// reinitialized.
			for (int i = totalControlBlocks; i < minBlocks; i++)
			{
				controlBlock.initBlock(i);
				controlBlock.flush();
			}
		}
		return totalControlBlocks;
	}
	
	/**
	 * <p>
	 * Arrays the data from the free block table into a byte[block][data] form.
	 * Each row is the free block table data of one control block; the row of
	 * block 0 holds only the part after the control data.
	 * </p>
	 *
	 * @throws IOException on file access problems
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @return byte[][] representation, one row is one block
	 */
	synchronized byte[][] getFreeBlockTable()
	throws IOException, StoreReadException
	{
		int totalControlBlocks = getNumberControlBlocks();
		int blockSize = m_store.getBlockSize();
		int dataSize = blockSize - Block.blockHeaderSize();
		byte[][] ret = new byte[totalControlBlocks][];
		Block b = new Block(m_store);
		// get all of the control blocks and put them together sequentially
		for (int i = 0; i < totalControlBlocks; i++)
		{
			// get block's data
			if (i == 0)
			{
				// Row 0 drops the 87 header bytes, so it is dataSize - 87 bytes long. Each row i >
				// 0 holds the whole data of block i.
				byte[] blockData = b.getData(0);
				ret[0] = new byte[dataSize - 87];
				System.arraycopy(blockData, 87, ret[0], 0, ret[0].length);
			}
			else ret[i] = b.getData(i);
		}
		return ret;
	}
	
	/**
	 * <p>
	 * Writes the free block table to disk, starting after the control data
	 * of block 0 and continuing through the following control blocks
	 * </p>
	 *
	 * @param table free block table bytes that we're writing out
	 * @throws IOException on file access problems
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws StoreWriteException if there was a security violation or exception while writing to the store
	 * @throws BlockDataCorruptedException if the data in the block file is corrupted and unable to be used
	 * @throws BlockHeaderCorruptedException if the header in the block file is corrupted and unable to be used
	 */
	synchronized void setFreeBlockTable(byte[] table)
	throws IOException, StoreReadException, StoreWriteException,  BlockHeaderCorruptedException,
	       BlockDataCorruptedException
	{
		int startingBlock = 0;
		int dataOffset = 0;
		int blockOffset = 87;
		// The data size here is counted with a 16-byte block header.
		int dataSize = m_store.getBlockSize() - 16;
		Block b = new Block(m_store);
		// The table is a flat byte stream. The first dataSize - 87 bytes go after block 0's header
		// and the rest fill the following blocks from offset 0. With a data size of 496, a
		// 1000-byte table writes 409, 496 and 95 bytes into blocks 0, 1 and 2.
		while (dataOffset < table.length)
		{
			// sequentially write bytes from here to there
			int toWrite = Math.min(dataSize - blockOffset, table.length - dataOffset);
			// The block is read before the write because only toWrite bytes from blockOffset are
			// written into it.
			b.readBlock(startingBlock);
			b.setData(table, dataOffset, toWrite, blockOffset).flush();
			blockOffset = 0;
			dataOffset += toWrite;
			startingBlock++;
		}
	}

	/**
	 * <p>
	 * Reads in all the store information from the control section.
	 * </p>
	 *
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws BlockHeaderCorruptedException if the block file's header is corrupted and unable to be used
	 * @throws BlockDataCorruptedException if the block file's data is corrupted and unable to be used
	 */
	synchronized void get()
	throws StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException
	{
		Block b = new Block(m_store);
		byte[] controlHeader = b.getData(0);
		m_blockSize = StoreUtil.readInt(controlHeader, 0);
		m_extentSize = StoreUtil.readInt(controlHeader, 4);
		m_maxSize = StoreUtil.readInt(controlHeader, 8);
		m_minSize = StoreUtil.readInt(controlHeader, 12);
		m_currentSize = StoreUtil.readInt(controlHeader, 16);
		m_allowExpansion = StoreUtil.readBoolean(controlHeader, 20);
		// The length byte is signed; a value of 0 or below yields a null ID.
		int sessionIdLen = (int) controlHeader[SESSION_ID_OFFSET];
		if (sessionIdLen > 0)
			m_sessionId = new String(controlHeader, SESSION_ID_OFFSET + 1, sessionIdLen);
		else m_sessionId = null;
	}
	
	/**
	 * <p>
	 * Gets the first free block in the free block table (block ID that is
	 * free and can be written to without problems)
	 * </p>
	 *
	 * @return the block ID of the first free block or -1 if there is none
	 */
	synchronized int getFreeBlock()
	{
		int id = 0; // block ID being tested
		int numControl = getNumberControlBlocks();
		Block b = new Block(m_store);
		for (int i = 0; i < numControl; i++)
		{
			// get the contents of the free block table
			byte[] control = null;
			// Any read failure is reported the same way as a full table, as -1.
			try
			{
				control = b.getData(i);
				// Block 0's bytes before offset 87 are header, not flags. id advances eight blocks
				// per byte, in the same order setBlockStatus uses.
				for (int j = (i == 0 ? 87 : 0); j < control.length; j++)
				{
					// is this fully used?
					if (control[j] == (byte) 0xff) id += 8;
					else
					{
						// check which bits aren't set yet
						byte val = control[j];
						for (int k = 0; k < 8; k++)
						{
							// The first clear bit, scanning from the highest bit, is the lowest
							// free ID.
							if ((val & m_bitVals[k]) != m_bitVals[k]) return id + k;
						}
					}
				}
			}
			catch (Exception e) { return -1; }
		}
		// no free block found
		return -1;
	}

	/**
	 * <p>
	 * Sets a unique session ID to this store control section.
	 * </p>
	 *
	 * @param sessionId unique session ID
	 * @throws StoreWriteException if there was a problem or security violation writing to the store file
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 */
	synchronized void setSessionId(String sessionId)
	throws StoreWriteException, StoreReadException
	{
		// A null ID is stored as length 0, which get() reads back as null.
		if (sessionId == null) sessionId = "";
		// the session ID has to fit in the control header
		Assert.is(sessionId.length() <= MAX_SESSION_LEN);
		Block b = new Block(m_store);
		byte[] blockData = b.getData(0);
		// Bytes of a longer earlier ID past the new length stay in the block; only this length
		// byte bounds what get() reads.
		blockData[SESSION_ID_OFFSET] = (byte) sessionId.length();
		System.arraycopy(sessionId.getBytes(), 0, blockData, SESSION_ID_OFFSET + 1,
		sessionId.getBytes().length);
		b.setData(blockData, 0, blockData.length);
		b.flush();
		m_sessionId = sessionId;
	}

	/**
	 * <p>
	 * Sets the maximum number of extents that are allowed in this store
	 * </p>
	 *
	 * @param maxSize the new maxiumum allowable size
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws BlockHeaderCorruptedException if the block file's header has a problem or is corrupted or unable to be used
	 * @throws BlockDataCorruptedException if the block file's data has a problem or is corrupted or unable to be used
	 * @throws ControlNotInitializedException if the control block was not initialized
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	synchronized void setMaxSize(int maxSize)
	throws StoreWriteException, StoreReadException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, ControlNotInitializedException
	{
		m_maxSize = maxSize;
		Block b = new Block(m_store);
		b.readBlock(0);
		byte[] sizeBytes = new byte[4];
		StoreUtil.writeInt(sizeBytes, 0, m_maxSize);
		// Only the four bytes at offset 8 change; the rest of block 0 comes from readBlock.
		b.updateData(sizeBytes, 0, 4, 8).flush();
	}
	
	/**
	 * <p>
	 * Sets the current number of (usable) extents in this storage unit.  If
	 * extents > maximum size, set the new maximum size as well (only if
	 * expansion is allowed).
	 * </p>
	 *
	 * @param extents number of (usable, allocated) extents
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws BlockHeaderCorruptedException if the block file's header has a problem or is corrupted or unable to be used
	 * @throws BlockDataCorruptedException if the block file's data has a problem or is corrupted or unable to be used
	 * @throws ControlNotInitializedException if the control block was not initialized
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	synchronized void setCurrentSize(int extents)
	throws StoreWriteException, StoreReadException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, ControlNotInitializedException
	{
		// Growing past the maximum is allowed only with expansion on, and it then raises the
		// maximum to match. For example, with max 4 and extents 6, the value 6 is stored at both
		// offset 8 and offset 16.
		Assert.is(m_allowExpansion || extents <= m_maxSize);
		m_currentSize = extents;
		if (extents > m_maxSize)
		{
			setMaxSize(extents);
		}
		Block b = new Block(m_store);
		b.readBlock(0);
		byte[] sizeBytes = new byte[4];
		StoreUtil.writeInt(sizeBytes, 0, extents);
		b.updateData(sizeBytes, 0, 4, 16).flush();
	}

	/**
	 * <p>
	 * Sets the block's status to be free (ie. can be written to) in the free
	 * block table.
	 * </p>
	 *
	 * @param blockId the block that we want to set as free
	 * @throws ControlNotInitializedException if there was a problem reading or writing the control info
	 * @throws BlockDataCorruptedException if the block file's data itself is corrupt and unable to be read
	 * @throws BlockHeaderCorruptedException if the block file's header itself is corrupt and unable to be read
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	synchronized void setBlockFree(int blockId)
	throws ControlNotInitializedException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, StoreReadException, StoreWriteException
	{ setBlockStatus(blockId, true); }
	
	/**
	 * Sets the block's status to be full (ie. occupied) in the free block
	 * table.
	 *
	 * @param blockId the block we want to set as full
	 * @throws ControlNotInitializedException if there was a problem reading or writing the control info
	 * @throws BlockDataCorruptedException if the block file's data itself is corrupt and unable to be read
	 * @throws BlockHeaderCorruptedException if the block file's header itself is corrupt and unable to be read
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	synchronized void setBlockFull(int blockId)
	throws ControlNotInitializedException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, StoreReadException, StoreWriteException
	{ setBlockStatus(blockId, false); }
	
	/**
	 * Internal base method that sets or clears the block's bit in the free block table.
	 * The table block is only written out if the bit actually changed.
	 *
	 * @param blockId the block ID we are changing the status of
	 * @param blockIsFree true to mark the block free, false to mark it full
	 * @throws ControlNotInitializedException if there was a problem reading or writing the control info
	 * @throws BlockDataCorruptedException if the block file's data itself is corrupt and unable to be read
	 * @throws BlockHeaderCorruptedException if the block file's header itself is corrupt and unable to be read
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	private synchronized void setBlockStatus(int blockId, boolean blockIsFree)
	throws ControlNotInitializedException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, StoreReadException, StoreWriteException
	{
		// m_store is final, so this only fires when the constructor was given null.
		if (m_store == null) throw new ControlNotInitializedException(
			"Unable to find free table block for block ID " + blockId);
		int inBlock = findFreeTableBlock(blockId);
		int blockZeroOffset = 0;
		int whichByte = 0;
		int whichBit = 0;
		if (inBlock == 0)
		{
			blockZeroOffset = 87;
			whichByte = blockId / 8;
			whichBit = blockId - (whichByte * 8);
		}
		else
		{
			// position within a control block after the first one
			int blockSize = m_store.getBlockSize();
			int dataSize = blockSize - Block.blockHeaderSize();
			int countRoomInFirstBlock = (dataSize - 87) * 8;
			// IDs past block 0's room are counted from the start of block 1, and the remainder
			// locates the bit within its own block. With a data size of 496, ID 5003 gives 5003 -
			// 3272 = 1731, which is byte 216, bit 3 (mask 16) of block 1.
			blockId -= countRoomInFirstBlock;
			int countRoomInNonFirstBlock = dataSize * 8;
			int positionInBlock = (blockId % countRoomInNonFirstBlock);
			whichByte = positionInBlock / 8;
			whichBit = positionInBlock - (whichByte * 8);
		}
		Block blockToSet = new Block(m_store);
		byte[] blockData = blockToSet.getData(inBlock);
		byte origBlockData = blockData[blockZeroOffset + whichByte];
		// Free clears the bit and full sets it. The compound assignment narrows the int mask
		// result back to a byte.
		if (blockIsFree) blockData[blockZeroOffset + whichByte] &= (~ m_bitVals[whichBit]);
		else blockData[blockZeroOffset + whichByte] |= m_bitVals[whichBit];
		// An unchanged bit skips the write, so marking an already-full block full costs no flush.
		if (origBlockData != blockData[blockZeroOffset + whichByte])
		{
			blockToSet.setData(blockData, 0, blockData.length);
			blockToSet.flush();
		}
		StoreUtil.DEBUG = false;
	}
	
	/**
	 * <p>
	 * Checks to see if the block is free or not
	 * </p>
	 *
	 * @param blockId block ID we're checking
	 * @return boolean free flag
	 * @throws ControlNotInitializedException if there was a problem reading or writing the control info
	 * @throws BlockDataCorruptedException if the block file's data itself is corrupt and unable to be read
	 * @throws BlockHeaderCorruptedException if the block file's header itself is corrupt and unable to be read
	 * @throws StoreReadException if there was a problem or security violation reading from the store file
	 * @throws StoreWriteException if there was a security problem writing to the store file
	 */
	synchronized boolean isBlockFree(int blockId)
	throws ControlNotInitializedException, BlockHeaderCorruptedException,
	       BlockDataCorruptedException, StoreReadException, StoreWriteException
	{
		if (m_store == null) throw new ControlNotInitializedException(
			"Unable to find free table block for block ID " + blockId);
		int inBlock = findFreeTableBlock(blockId);
		int blockZeroOffset = 0;
		int whichByte = 0;
		int whichBit = 0;
		if (inBlock == 0)
		{
			blockZeroOffset = 87;
			whichByte = blockId / 8;
			whichBit = blockId - (whichByte * 8);
		}
		else
		{
			// position within a control block after the first one
			int blockSize = m_store.getBlockSize();
			int dataSize = blockSize - Block.blockHeaderSize();
			int countRoomInFirstBlock = (dataSize - 87) * 8;
			blockId -= countRoomInFirstBlock;
			int countRoomInNonFirstBlock = dataSize * 8;
			int positionInBlock = (blockId % countRoomInNonFirstBlock);
			whichByte = positionInBlock / 8;
			whichBit = positionInBlock - (whichByte * 8);
		}
		Block blockToSet = new Block(m_store);
		byte[] blockData = blockToSet.getData(inBlock);
		byte origBlockData = blockData[blockZeroOffset + whichByte];
		// A clear bit means the block is free.
		return ((origBlockData & m_bitVals[whichBit]) != m_bitVals[whichBit]);
	}
	
	/**
	 * Figures out which of the control blocks holds the free block table
	 * data for the given block ID.
	 *
	 * @param blockId the block ID we're finding the free block table data for
	 * @return which block can be used for manipulation and re-writing
	 * @throws ControlNotInitializedException if the store is not set
	 */
	private int findFreeTableBlock(int blockId)
	throws ControlNotInitializedException
	{
		if (m_store == null) throw new ControlNotInitializedException(
			"Unable to find free table block for block ID " + blockId);
		int blockSize = m_store.getBlockSize();
		int dataSize = blockSize - Block.blockHeaderSize();
		int countRoomInFirstBlock = (dataSize - 87) * 8;
		// is it in block 0?
		if (blockId < countRoomInFirstBlock) return 0;
		int inBlock = 1;
		blockId -= countRoomInFirstBlock;
		int countRoomInNonFirstBlock = dataSize * 8;
		// This loop gives 1 + (blockId - room in block 0) / room per later block. With a data size
		// of 496, ID 7240 (3272 + 3968) lands in block 2.
		while (blockId >= countRoomInNonFirstBlock)
		{
			blockId -= countRoomInNonFirstBlock;
			inBlock++;
		}
		return inBlock;
	}

	int getBlockSize() { return m_blockSize; }
	int getExtentSize() { return m_extentSize; }
	int getMaxSize() { return m_maxSize; }
	int getMinSize() { return m_minSize; }
	int getCurrentSize() { return m_currentSize; }
	String getSessionId() { return m_sessionId; }
	boolean isExpansionAllowed() { return m_allowExpansion; }

	/**
	 * Retrieves the number of control blocks that it would take to represent
	 * the store's maximum number of blocks.
	 *
	 * @return number of blocks to be used for control data
	 */
	synchronized int getNumberControlBlocks()
	{
		// The count is sized from the maximum number of blocks, not the current one. With a data
		// size of 496, block 0 has room for (496 - 87) * 8 = 3272 flags and each later block for
		// 3968. For 10000 blocks that leaves 6728, so 1 + 1 (6728 / 3968) + 1 (rounding up) = 3
		// control blocks.
		int maxBlocks = m_store.getMaxSize() * m_store.getExtentSize();	// all possible blocks
		int blockSize = m_store.getBlockSize();
		int dataSize = blockSize - Block.blockHeaderSize();
		int countRoomInFirstBlock = (dataSize - 87) * 8;
		int moreBlocksToStore = maxBlocks - countRoomInFirstBlock;
		int countRoomInNonFirstBlock = dataSize * 8;
		int additionalBlocks = moreBlocksToStore / countRoomInNonFirstBlock;
		int toAddForRounding = 0;
		if ((additionalBlocks * countRoomInNonFirstBlock) < moreBlocksToStore) toAddForRounding = 1;
		// This is the same as additionalBlocks + 1 + toAddForRounding, where the 1 is block 0.
		return moreBlocksToStore / countRoomInNonFirstBlock + 1 + toAddForRounding;
	}
}
