package landavio.store;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.Vector;

import landavio.xml.XMLElement;

// Implements the base functions of the RawStore.
// It allows for the creation and initialization of a new RawStore.
// It allows for the opening of an existing RawStore and testing to
// see if it is already open.
// It allows for the validation of an open RawStore.
// It allows for the resetting of a RawStore.
// It provides the logic to tie a configuration XML definition to the
// underlying raw store implementation.
class RawStore {
    /**
     * maxSize and minSize count extents, not blocks; m_numBlocks counts blocks. Defaults give 10
     * extents of 100 blocks, so 1000 blocks.
     */
    private int
        m_blockSize,
        m_extentSize,
        m_maxSize,
        m_minSize,
        m_numBlocks;

    private final String
        m_storeName,
        m_storePath;

    private boolean m_allowExpansion;
    private ControlSection m_control;
    private XMLElement     m_configXML;
    private Vector         m_storeListeners;
    private BlockFile      m_file;

    // Create a new store, subject to the configuration in file 'config'
    // throws StoreAlreadyExistsException if the store exists already
    // throws StoreCannotBeCreated if the store cannot be created for some reason
    static RawStore createStore(XMLElement config)
        throws BadConfigurationException,
               StoreAlreadyExistsException,
               StoreCannotBeCreatedException,
               StoreWriteException,
               StoreReadException,
               BlockHeaderCorruptedException,
               BlockDataCorruptedException,
               ControlNotInitializedException {
            // The constructor only parses the config; the file is first touched in initNewStore.
            RawStore store = new RawStore(config);
            store.initNewStore();
            return store;
    }

    // Open an existing store, subject to the configuration in file 'config'
    // throws StoreNotFoundException if store does not exist in location specified in config
    // throws StoreAlreadyOpenException if store is already open
    // throws BadConfigurationException if config has a bad config
    static RawStore openStore(XMLElement config, String sessionId)
        throws StoreNotFoundException,
               StoreAlreadyOpenException,
               BadConfigurationException,
               BlockHeaderCorruptedException,
               StoreReadException,
               BlockDataCorruptedException,
               StoreWriteException,
               ControlNotInitializedException {
            // The file is opened and its control data loaded before the session check, because the
            // session id lives in the control section.
            RawStore store = new RawStore(config);
            store.openExistingStore();
            try {
                store.completeOpen(sessionId);
            } catch (StoreAlreadyOpenException ex) {
                store.closeFile();
                throw ex;
            }
            return store;
    }

    // Returns true if the store is "open" as defined by it's sessionId field
    static boolean isStoreOpen(XMLElement config)
        throws StoreNotFoundException,
               BadConfigurationException,
               StoreReadException,
               StoreWriteException,
               BlockDataCorruptedException,
               BlockHeaderCorruptedException,
               java.io.IOException {

        RawStore store = new RawStore(config);

        // Opening here leaves the store unclaimed; no session id is written.
        try {
            store.openExistingStore();
        } catch (StoreAlreadyOpenException saoe) {
            return true;
        }

        // Returns false once closeStore has nulled the control section.
        try {
            return (store.getSessionId() != null);
        } finally {
            store.closeFile();
        }
    }

    static String getSessionId(XMLElement config)
        throws StoreNotFoundException,
               BadConfigurationException,
               StoreReadException,
               BlockDataCorruptedException,
               BlockHeaderCorruptedException,
               java.io.IOException {

        RawStore store = new RawStore(config);

        try {
            store.openExistingStore();
        } catch (StoreAlreadyOpenException saoe) { }

        // The control data is read afresh, so an id is still returned when opening reports the
        // store as already open.
        ControlSection control = new ControlSection(store);
        try {
            control.get();
            return control.getSessionId();
        } finally {
            store.closeFile();
        }
    }

    //
    // The size of each block in this store, in bytes
    //
    int getBlockSize()    {   return m_blockSize;         }
    /**
     * This returns blocks, while ControlSection.getCurrentSize counts extents.
     */
    int getExtentSize()   {   return m_extentSize;        }
    int getMaxSize()      {   return m_maxSize;           }
    int getMinSize()      {   return m_minSize;           }
    int getCurrentSize()  {   return m_numBlocks;         }
    boolean isExpansionAllowed() { return m_allowExpansion; }
    
    synchronized void closeStore()
        throws StoreReadException,
               StoreWriteException,
               BlockDataCorruptedException,
               BlockHeaderCorruptedException,
               java.io.IOException {

        // The id is cleared while the file is still open, so the cleared value can be written to
        // it.
        m_control.setSessionId("");
        m_file.close();
        // After this getSessionId() and isStoreOpen() report the store as not open.
        m_control = null;
    }

    // Delete the store file
    synchronized void deleteStore()
        throws
               java.io.IOException {
        
        m_file.delete();
    }

    // Close the underlying file, ignoring any failure to do so
    private void closeFile() {
        try {
            if (m_file != null)
                m_file.close();
        } catch (Exception ex) {
        }
    }

    // Reset the given config file
    // throws same exceptions as open()
    static void resetStore(XMLElement config)
        throws StoreNotFoundException,
               BadConfigurationException,
               StoreReadException,
               StoreWriteException,
               BlockDataCorruptedException,
               BlockHeaderCorruptedException,
               java.io.IOException {

        RawStore store = new RawStore(config);

        try {
            store.openExistingStore();
        } catch (StoreAlreadyOpenException saoe) { }

        ControlSection control = new ControlSection(store);
        try {
            control.get();
            // Only the session id is cleared; block contents are left as they are.
            control.setSessionId("");
        } finally {
            store.closeFile();
        }
        try {
            // This moves on to the companion store named with an "RL" suffix. It recurses until a
            // name has no file, whose StoreNotFoundException is swallowed here. The caller's
            // config name is restored afterwards.
            String storeName = config.getAttribute("name");
            config.setAttribute("name", storeName + "RL");
            try {
                resetStore(config);
            } finally {
                config.setAttribute("name", storeName);
            }
        } catch (StoreNotFoundException ex) {
        }
    }

    synchronized int getFreeBlock()
    {
        // The store grows in whole extents until the free block id fits. For example, with 1000
        // blocks, an extent of 100 and a free id of 1050, it grows to 1100 by adding 100 blocks.
        int nextFreeBlock = m_control.getFreeBlock();
        if (nextFreeBlock >= m_numBlocks) {
            int newNumBlocks = m_numBlocks;
            while (nextFreeBlock >= newNumBlocks) {
                newNumBlocks += m_extentSize;
            }
            try {
                nextFreeBlock += increaseBlocks(newNumBlocks - m_numBlocks);
            } catch (Exception ex) {
                // On a failed growth the caller gets -1 instead of an exception.
                ex.printStackTrace();
                return -1;
            }
        }
        return nextFreeBlock;
    }

    // Open this store based on the config
    // throws StoreNotFoundException if file cannot be found
    // throws BadConfigurationException if config is bad
    // throws StoreAlreadyOpenException if store is already open
    private synchronized void openExistingStore()
        throws StoreNotFoundException,
               BadConfigurationException,
               StoreAlreadyOpenException,
               StoreReadException,
               BlockDataCorruptedException,
               BlockHeaderCorruptedException {
            File storeFile = new File(m_storePath, m_storeName);
            if (!storeFile.exists())
                throw new StoreNotFoundException(storeFile.getName() + " not found");

            try {
                // The file is first opened with the configured block size, only so the control
                // section can be read.
                m_file = new BlockFile(storeFile, m_blockSize);
            } catch (java.io.IOException ex) {
                StoreNotFoundException s =
                        new StoreNotFoundException(  ex.toString()
                                                            + " when creating " + storeFile.getName());
                s.setEmbeddedException(ex);
                throw s;
            }

            m_control = new ControlSection(this);
            m_control.get();
            int oldBlockSize = m_blockSize;
            m_blockSize = m_control.getBlockSize();
            m_extentSize = m_control.getExtentSize();
            m_maxSize = m_control.getMaxSize();
            m_minSize = m_control.getMinSize();
            m_allowExpansion = m_control.isExpansionAllowed();
            // The stored current size is in extents, so it is multiplied out to blocks.
            m_numBlocks = m_extentSize * m_control.getCurrentSize();
            // The stored block size wins over the config, and the file is reopened with it.
            if (oldBlockSize != m_blockSize) {
                try {
                    closeFile();
                    m_file = new BlockFile(storeFile, m_blockSize);
                } catch (java.io.IOException ex) {
                    StoreReadException s =
                            new StoreReadException(  ex.toString()
                                                            + " when creating " + storeFile.getName());
                    s.setEmbeddedException(ex);
                    throw s;
                }
            }

            // Make sure the config file matches the data file
            XMLElement dataFile = m_configXML.getChild("data-file");
                // The values read from the data file are written back into the config. Any element
                // that is missing is added.
                try {
                    dataFile.getChild("block-size").setAttribute("value", String.valueOf(m_blockSize));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "block-size");
                    sub.setAttribute("value", String.valueOf(m_blockSize));
                    dataFile.addChild(sub);
                }
                try {
                    dataFile.getChild("extent-size").setAttribute("value", String.valueOf(m_extentSize));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "extent-size");
                    sub.setAttribute("value", String.valueOf(m_extentSize));
                    dataFile.addChild(sub);
                }
                try {
                    dataFile.getChild("max-size").setAttribute("value", String.valueOf(m_maxSize));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "max-size");
                    sub.setAttribute("value", String.valueOf(m_maxSize));
                    dataFile.addChild(sub);
                }
                try {
                    dataFile.getChild("min-size").setAttribute("value", String.valueOf(m_minSize));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "min-size");
                    sub.setAttribute("value", String.valueOf(m_minSize));
                    dataFile.addChild(sub);
                }
                // initial-size gets the stored min size, because the constructor reads
                // initial-size rather than min-size.
                try {
                    dataFile.getChild("initial-size").setAttribute("value", String.valueOf(m_minSize));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "initial-size");
                    sub.setAttribute("value", String.valueOf(m_minSize));
                    dataFile.addChild(sub);
                }
                try {
                    dataFile.getChild("allow-expansion").setAttribute("value", String.valueOf(m_allowExpansion));
                } catch (Exception ex) {
                    XMLElement sub = new XMLElement(null, "allow-expansion");
                    sub.setAttribute("value", String.valueOf(m_allowExpansion));
                    dataFile.addChild(sub);
                }
    }

    // throws StoreAlreadyOpenException if store is already open

    private synchronized void completeOpen(String sessionId)
        throws StoreAlreadyOpenException,
               StoreWriteException,
               StoreReadException,
               BlockHeaderCorruptedException,
               BlockDataCorruptedException,
               ControlNotInitializedException {
            // throw an exception if this store is already opened
            if (m_control.getSessionId() != null)
                throw new StoreAlreadyOpenException(  m_storeName,
                                    m_control.getSessionId());

            // This is reached only when no session id was recorded.
            m_control.setSessionId(sessionId);
    }

            private RawStore(XMLElement config) throws BadConfigurationException
            {
                m_configXML = config;

                // Extract values from configuration
                if (  !config.getElementName().equalsIgnoreCase("landavio-store"))
                    throw new BadConfigurationException(  "Root element"
                                                                 + " not 'landavio-store'");

                try {
                    // The store file is always the name attribute plus ".dat", placed in the
                    // directory given by path.
                    m_storeName = config.getAttribute("name") + ".dat";
                    m_storePath = config.getAttribute("path");
                    // A missing name, path or data-file becomes a BadConfigurationException.
                    // Missing size parameters take the defaults below.
                    XMLElement dataFile = config.getChild("data-file");
                    m_blockSize = getParam(dataFile,
                                           "block-size",
                                           1024);
                    m_extentSize = getParam(dataFile,
                                            "extent-size",
                                            100);
                    m_maxSize = getParam(dataFile, "max-size", 1000);
                    m_minSize = getParam(dataFile,
                                         "initial-size",
                                         10);
                    m_allowExpansion = getParam(dataFile,
                                         "allow-expansion",
                                         false);
                    // Initial size in blocks: 100 blocks per extent * 10 extents = 1000 blocks.
                    m_numBlocks = m_extentSize * m_minSize;            
                } catch (NoSuchElementException ex) {
                    BadConfigurationException s = new BadConfigurationException(  ex.toString());
                    s.setEmbeddedException(ex);
                    throw s;
                }
            }

            private synchronized void initNewStore()
                throws StoreAlreadyExistsException,
                       StoreCannotBeCreatedException,
                       StoreWriteException,
                       StoreReadException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       ControlNotInitializedException {

                // An existing file is never overwritten; creation fails instead.
                File storeFile = new File(m_storePath, m_storeName);

                // throw an exception if this store already exists
                if (storeFile.exists())
                    throw new StoreAlreadyExistsException(storeFile.getName());

                // try to create the store with the correct number of blocks

                try {
                    m_file = new BlockFile(storeFile, m_blockSize);

                    // The file is preallocated in full, for example 1024 bytes * 1000 blocks =
                    // 1,024,000 bytes.
                    long numBytes = (long) m_blockSize * m_numBlocks;
                    m_file.setLength(numBytes);
                    clearStore();
                } catch (java.io.IOException ex) {
                    StoreCannotBeCreatedException s = new StoreCannotBeCreatedException(  ex.toString()
                                                                                                 + " when creating " + storeFile.getName());
                    s.setEmbeddedException(ex);
                    throw s;
                }
            }

            protected synchronized void clearStore()
                throws StoreAlreadyExistsException,
                       StoreCannotBeCreatedException,
                       StoreWriteException,
                       StoreReadException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       ControlNotInitializedException {

                // initialize the control block
                m_control = new ControlSection(this);
                // init returns how many blocks the control section occupies. Data blocks begin
                // right after it.
                int controlSize = m_control.init();
                initBlocks(controlSize);
            }

            protected void initBlocks(int startBlock)
                throws StoreWriteException,
                       StoreReadException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       ControlNotInitializedException {
                            // By default every block is reinitialized, whether or not it reads
                            // cleanly.
                            initBlocks(startBlock, true);
            }

            protected synchronized void initBlocks(int startBlock, boolean forceClear)
                throws StoreWriteException,
                       StoreReadException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       ControlNotInitializedException {
                            // One Block object is reused for every id in the range.
                            Block b = new Block(this);
                            for (int i = startBlock; i < m_numBlocks; i++) {
                                    // empty each block after a corruption
                                    if (!forceClear) {
                                        // Without forceClear, blocks that read cleanly are kept
                                        // and only corrupt ones are reinitialized. A
                                        // StoreReadException still aborts the loop.
                                        try {
                                            b.readBlock(i);
                                            continue;
                                        } catch (BlockHeaderCorruptedException bh) {
                                            // corruption is okay, we're clearing
                                        } catch (BlockDataCorruptedException bh) {
                                            // corruption is okay, we're clearing
                                        }
                                    }
                                    b.initBlock(i);
                                    b.flush();
                            }
            }

    
            // Flush the given block to disk
            synchronized void flushBlock(int bid, byte[] data)
                throws StoreWriteException {
                    try {
                        m_file.write(bid, data);
                        // Each write is flushed before returning, so a block is on disk once this
                        // call completes.
                        m_file.flush();
                    } catch (java.io.IOException ex) {
                        StoreWriteException s = new StoreWriteException(  "unable to write block " + bid
                                                                                 + " to "
                                                                                 + m_storeName
                                                                                 + ": "
                                                                                 + ex.toString());
                        s.setEmbeddedException(ex);
                        throw s;
                    }
            }

            // Read the given block from disk
            synchronized void readBlock(int bid, byte[] data)
                throws StoreReadException {
                    try {
                        m_file.read(bid, data);
                    } catch (java.io.IOException ex) {
                        StoreReadException s = new StoreReadException(  "unable to read block " + bid
                                                                               + " from "
                                                                               + m_storeName
                                                                               + ": "
                                                                               + ex.toString());
                        s.setEmbeddedException(ex);
                        throw s;
                    }
            }

            // Read a parameter from the XMLElement, returning defaultVal if the
            // parameter cannot be read

            public static boolean getParam(XMLElement element,
                                    String paramName,
                                    boolean defaultVal) {
                            boolean value;

                            try {
                                    XMLElement configParam = element.getChild(paramName);
                                    // Only "true", in any case, gives true; any other present
                                    // value gives false rather than the default.
                                    value = new Boolean(configParam.getAttribute("value")).booleanValue();
                            } catch (NoSuchElementException ex) {
                                    value = defaultVal;
                            }

                            return value;
            }

            public static int getParam(XMLElement element,
                                    String paramName,
                                    int defaultVal) {
                            int value;

                            try {
                                    XMLElement configParam = element.getChild(paramName);
                                    // Only a missing element falls back to the default. A present
                                    // but non-numeric value lets parseInt's NumberFormatException
                                    // through.
                                    value = Integer.parseInt(configParam.getAttribute("value"));
                            } catch (NoSuchElementException ex) {
                                    value = defaultVal;
                            }

                            return value;
            }

            // The following are used by the Block class to keep track of
            // the allocation of blocks
            synchronized void setBlockFree(int blockId)
                throws ControlNotInitializedException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       StoreReadException,
                       StoreWriteException {
                            // The free/full map is kept in the control section, not here.
                            m_control.setBlockFree(blockId);
            }

            synchronized void setBlockFull(int blockId)
                throws ControlNotInitializedException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       StoreReadException,
                       StoreWriteException {
                            m_control.setBlockFull(blockId);
            }

            boolean isBlockFree(int blockId)
                throws ControlNotInitializedException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       StoreReadException,
                       StoreWriteException {
                            return m_control.isBlockFree(blockId);
            }

            // Updates the size of the store; be careful!
            synchronized int increaseBlocks(int blocks)
                throws java.io.IOException,
                       StoreIsFullException,
                       ControlNotInitializedException,
                       BlockHeaderCorruptedException,
                       BlockDataCorruptedException,
                       StoreReadException,
                       StoreWriteException {
                            int totalShift = 0;
                            int extentSize = getExtentSize();
                            // The request is rounded up to whole extents. For example, 150 blocks
                            // with an extent of 100 gives 2 extents, or 200 blocks.
                            int moreExtents = blocks / extentSize;
                            if (moreExtents * extentSize < blocks)
                                moreExtents++;

                            int moreBlocks = moreExtents * extentSize;
                            // The limit is maxSize extents * extentSize blocks. Past it, the store
                            // either fails or enlarges its control area.
                            while (m_numBlocks + moreBlocks > (m_maxSize * m_extentSize)) {
                                if (!m_allowExpansion)
                                    throw new StoreIsFullException(  "Cannot grow the store past the maximum"
                                                                               + " size");
								// Increase the size of the free map table
								// here. Save away current parameters and then
								// move the blocks making room for the new
								// control blocks.
								// After the move, re-init the control blocks
								// and insert the stored up free memory map.
			        			// Save off the free memory map table
			        			// Save off the current blockCount
			        			int numBlocks = m_numBlocks;
			        			// Grow the free memory map table by 8 blocks
			        			int currentControlBlocks =
			        				m_control.getNumberControlBlocks();
			        			// The free table and session id are saved before the control
			        			// section is rebuilt and rewritten by init(false).
			        			byte[][] currentFreeBlockTable = m_control.getFreeBlockTable();
			        			String currentSessionId = m_control.getSessionId();
								int currentNumberControlBlocks =
									m_control.getNumberControlBlocks();
								int newNumberControlBlocks = currentNumberControlBlocks + 8;
								// This many blocks are added to the limit each round, and
								// m_maxSize grows by that amount divided by extentSize extents,
								// truncated.
								int blockIncrease = (8*8) * (m_blockSize - Block.blockHeaderSize());
								long byteIncrease =
									((long)blockIncrease) * m_blockSize;

								// Increase maxSize by 64 * (block size - headersize)
								// Increase maxSize and save config info
								m_maxSize += (blockIncrease/m_extentSize);

								// Tell the world about it...
								notifyStoreListeners(new StoreEvent(StoreEvent.INCREASE_MAX_SIZE, m_maxSize));

								m_control.setMaxSize(m_maxSize);

								// Shift the blocks up 8 blocks to make room for new control block data
								int shift = newNumberControlBlocks - currentNumberControlBlocks;
								// shift is always exactly 8 here, so this branch always runs and
								// the rounding below changes nothing.
								if (shift > 0) {
									// Re-init control blocks to get ready for new values
									m_control = new ControlSection(this);
									// Always generate an integral number of control blocks
									if (shift % 8 > 0)
										shift += (8 - shift % 8);
									// Increase totalShift
									totalShift += shift;
									// Expand storefile to make room for new blocks
									long expand = shift*m_blockSize;
									// The file grows by shift blocks, for example 8 * 1024 = 8192
									// bytes.
									m_file.setLength(m_file.getLength() + expand);
									// Shift block data up by shift blocks, moving the last block first
									Block oldLoc = new Block(this);
									Block newLoc = new Block(this);
									// Blocks are copied from the last one down, so the upward copy
									// never overwrites a block that has not yet moved. Only blocks
									// past the old control area move.
									for (int i=numBlocks-1;i>=currentControlBlocks;i--) {
										newLoc.setBlockId(i+shift);
										newLoc.setBlock(oldLoc.getBlock(i)).flush();
										try {
										// The old copy is re-read to get its chain link. A corrupt
										// header is ignored here.
										oldLoc.readBlock(i);
										} catch (BlockHeaderCorruptedException h) {
										}
										int nextBlock = oldLoc.getNextBlockId();
										int nextBlockOffset = oldLoc.getNextBlockOffset();
										// Every data block moved up by shift, so positive
										// next-block ids are rebased by the same amount.
										if (nextBlock > 0) {
											newLoc.setNextBlock(nextBlock+shift,nextBlockOffset);
											newLoc.flush();
										}
									}
									// initialize new control blocks
									for(int i=currentControlBlocks;i<currentControlBlocks+shift;i++) {
										// The vacated slots become the new control blocks and are
										// initialized before the control section is set up.
										oldLoc.initBlock(i);
										oldLoc.flush();
									}

									// Re-init control ajusting blockSize parameters & init table as needed
									// Note: make sure to write out info after setting it in order for
									// new ControlSection system to work properly.
									m_control.init(false);
									// This puts back the session id saved before the control
									// section was rebuilt.
									m_control.setSessionId(currentSessionId);

									// Construct new free allocation table
									int insertCount = shift/8;
									// The new table is shift/8 bytes of 0xff followed by the old
									// rows. For example, 3 rows of 100 bytes with a shift of 8
									// give 1 + 300 = 301 bytes.
									int totalControlBytesCount = insertCount;
									for(int i=0;i<currentFreeBlockTable.length;i++)
										totalControlBytesCount += currentFreeBlockTable[i].length;
									byte[] totalControlBytes = new byte[totalControlBytesCount];
									for (int i=0;i<insertCount;i++) {
										// Mark as free
										totalControlBytes[i] = (byte) 0xff;
									}
									int offset = insertCount;
									for(int i=0;i<currentFreeBlockTable.length;i++) {
										System.arraycopy(currentFreeBlockTable[i],0,totalControlBytes,offset,currentFreeBlockTable[i].length);
										offset += currentFreeBlockTable[i].length;
									}
									// Save the free table
									m_control.setFreeBlockTable(totalControlBytes);
									// Make sure m_numBlocks is reset correctly;
									m_numBlocks = numBlocks + shift;
								}
                            }

                            // Append the extra reserved to the end
                            if (moreBlocks > 0) {
                                // Listeners hear about the added blocks before the file is
                                // extended.
                                notifyStoreListeners(new StoreEvent(StoreEvent.ADD_BLOCKS, moreBlocks));
                                int origNumBlocks = m_numBlocks;
                                m_numBlocks += moreBlocks;
                                m_file.setLength((long) m_numBlocks * m_blockSize);
                                // Only the appended range is visited; blocks there that already
                                // read cleanly are kept.
                                initBlocks(origNumBlocks, false);
                            }

                            if (moreExtents > 0) {
								// Get currentSize and increase by moreExtents & save
								int currentExtentSize = m_control.getCurrentSize();
								// The current size is stored in extents, not blocks.
								m_control.setCurrentSize(currentExtentSize + moreExtents);
							}
                            
                            if (totalShift > 0)
                            	notifyStoreListeners(new StoreEvent(StoreEvent.SHIFT_BLOCKS, totalShift));
                            // Every data block at or above the old control area moved up by this
                            // many ids.
                            return totalShift;
            }
            
            int getNumberControlBlocks() {
            	return m_control.getNumberControlBlocks();
            }
    
            String getSessionId() {

                    if (m_control == null)
                            return null;

                    return m_control.getSessionId();
            }

            // Compares the free table against each block's header; optionally repairs mismatches.
            public synchronized int verifyStore(boolean andRepair) throws UnableToRepairException {
				int corruptCount = 0;		    	
				try {
					// Run through each block and compare Block table allocation to allocation in
					// BlockHeader.
					int currentSize = getCurrentSize();
					// Data blocks start after the control area. getCurrentSize() here counts
					// blocks.
					int dataStartBlock = getNumberControlBlocks();
					Block b = new Block(this);
					for (int i=dataStartBlock;i<currentSize;i++) {
						b.readBlock(i);
						boolean tableShowsFree = isBlockFree(i);
						boolean blockShowsFree = !b.getFull();
						// A block counts as corrupt when the free table and its own header
						// disagree.
						if (tableShowsFree != blockShowsFree) {
							corruptCount++;
							if (andRepair) {
								if (blockShowsFree) {
									b.setNotFull();
								} else {
									b.setFull();
								}
								// A mismatch is rewritten and counted only when andRepair is set;
								// otherwise it is only counted.
								b.flush();
							}
						}
					}	
				} catch (StoreReadException bhc) {
					// a read failure ends the scan
				} catch (Exception ex) {
					// Any other failure is wrapped, and the partial count is lost.
					UnableToRepairException s = new UnableToRepairException( ex.getMessage());
					s.setEmbeddedException(ex);
					throw s;
				}
				return corruptCount;
            }

            public boolean isStoreOpen() {
                return (this.getSessionId() != null);
            }

            public XMLElement getConfigXML() {
                return m_configXML;
            }
            
            public void addStoreListener(IStoreListener listener) {
                if (m_storeListeners == null) {
                    // The listener list is created only on the first add.
                    m_storeListeners = new Vector(10);
                }
                m_storeListeners.addElement(listener);
            }

            public void removeStoreListener(IStoreListener listener) {
                m_storeListeners.removeElement(listener);
            }
            
            protected void notifyStoreListeners(StoreEvent event) {
                if (m_storeListeners == null) {
                    return;
                }
                // Listeners run in the order they were added, on the calling thread. Events from
                // increaseBlocks arrive while this store's lock is held, and an exception thrown
                // by one listener skips the rest.
                for (int i=0;i<m_storeListeners.size();i++) {
                    IStoreListener listener = (IStoreListener) m_storeListeners.elementAt(i);
                    listener.action(event);
                }
            }
    }
