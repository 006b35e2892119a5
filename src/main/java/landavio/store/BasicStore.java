package landavio.store;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * A record oriented read/write store, without traditional DB features such as indexing.
 *
 *   Store is append-only, like a log file, but data is selectively invalidated (to reclaim space).
 *   Store is owned by a single session while it is open.
 *   Record units start with a length indicator (int) and continue from one block to the next as necessary.
 *   Records are located by record id, either through a persistent record locator store or an in-memory map.
 */
public class BasicStore implements IPersistentStore, IStoreListener {
    /**
     * Null until openStore runs, and again after closeStore.
     */
    RawStore m_store;
    /**
     * Sub-store holding the record locators
     */
    BasicStore m_recordLocatorStore;
    /**
     * Assigned only when a persistent record locator store is used.
     */
    BasicRecordLocatorMap m_recordLocatorPersistentMap;
    /**
     * In-memory record locator map, used when no persistent record locator store is configured
     */
    HashMap m_recordLocatorMap;

    /**
     * Holds records appended with leaveOpen, keyed by record id, until closeRecord moves them to
     * the locator map or abortContinuedRecord removes them.
     */
    HashMap m_continuedRecords;

    private long m_lastRecordId = 0L;
    /**
     * Chooses between the persistent and the in-memory locator map. Every createStore and
     * openStore sets it again.
     */
    protected boolean m_usePersistentRL;
    private XMLElement m_rlConfigParams;
    private XMLElement m_configParams;
    private XMLElement m_storeParams;
    private XMLElement m_recordParams;

    /**
     * The id passed to openStore; getStoreSessionId reports the raw store's own session id
     * instead.
     */
    private String m_sessionId;
    private Vector m_storeListeners;

    public BasicStore() {
        m_continuedRecords = new HashMap();
    }

    /**
     * Counts the entries of the persistent locator map.
     */
    public int size() {
        return m_recordLocatorPersistentMap.size();
    }

    /**
     * This method will initialize a set of files required for
     * the store.  This is generally done once, to set up the
     * persistence store and then never again.
     *
     * It may generate one of many exceptions on the way, either
     * if the file exists, misconfigured or some IO Exception occurs.
     *
     * The record locator store is always created by this method.
     */
    public synchronized void createStore(String configParams, String storeType, String recordType) throws InitializationException, StorageException {
        // The public form always creates the persistent record locator store.
        createStore(configParams, storeType, recordType, true);
    }

    /**
     * This method will initialize a set of files required for
     * the store.  This is generally done once, to set up the
     * persistence store and then never again.
     *
     * It may generate one of many exceptions on the way, either
     * if the file exists, misconfigured or some IO Exception occurs.
     */
    protected synchronized void createStore(String configParams, String storeType, String recordType, boolean createRLStore)
    throws InitializationException, StorageException
    {
        // 3: create store
        notifyStoreListeners(new StoreEvent(3, 0L));

        // Event 3 has already been sent at this point, even if the checks below reject the
        // configuration.
        m_usePersistentRL = createRLStore;

        XMLMessage xml = null;
        if (configParams == null) {
            throw new BadConfigurationException("Configuration parameters are null");
        }
        try {
            xml = XMLMessage.parse(configParams);
        }
        catch (XMLSyntaxException e) {
            BadConfigurationException wrapper = new BadConfigurationException("Configuration parameters invalid: "+e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        m_configParams = xml.getDocumentRoot();

        // A null recordType leaves any earlier record parameters in place. These parameters are
        // passed to the record locator map when it is built.
        if (recordType != null) {
            try {
                xml = XMLMessage.parse(recordType);
            }
            catch (XMLSyntaxException e) {
                BadConfigurationException wrapper = new BadConfigurationException("Record parameters invalid: "+e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }
            m_recordParams = xml.getDocumentRoot();
        }

        // The main store is created before the RL store, so if the RL store cannot be created, the
        // main store already exists.
        RawStore.createStore(m_configParams);
        if (m_usePersistentRL) {
            createRecordLocatorStore(m_configParams, m_recordParams);
        }
    }

    /**
     * This method will initialize the sub-store used for storing record locators.
     * It is kept in a separate store from the main store.
     */
    synchronized void createRecordLocatorStore(XMLElement config, XMLElement recordType)
    throws BadConfigurationException, StoreAlreadyExistsException, StoreCannotBeCreatedException, StoreWriteException, StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException, ControlNotInitializedException {
        // 9: create record locator store
        notifyStoreListeners(new StoreEvent(9, 0L));

        if (!config.getElementName().equalsIgnoreCase("landavio-store")) {
            throw new BadConfigurationException("Root element not 'landavio-store'");
        }
        String storeName = null;
        String storePath = null;
        try {
            // The RL store's name is the main store's name with "RL" appended.
            // openRecordLocatorStore derives it the same way, and the two must agree for the
            // opened RL store to be the one created here.
            storeName = config.getAttribute("name");
            storeName = storeName+"RL";
            storePath = config.getAttribute("path");
        }
        catch (NoSuchElementException ex) {
            BadConfigurationException wrapper = new BadConfigurationException(ex.toString());
            wrapper.setEmbeddedException(ex);
            throw wrapper;
        }

        XMLElement dataFile = config.getChild("data-file");
        // These defaults apply when the main store's data-file gives no value: block-size 1024,
        // extent-size 100, max-size 1000, initial-size 10 and no expansion.
        String blockSize      = String.valueOf(RawStore.getParam(dataFile, "block-size", 1024));
        String extentSize     = String.valueOf(RawStore.getParam(dataFile, "extent-size", 100));
        String maxSize        = String.valueOf(RawStore.getParam(dataFile, "max-size", 1000));
        String minSize        = String.valueOf(RawStore.getParam(dataFile, "initial-size", 10));
        boolean allowExp = RawStore.getParam(dataFile, "allow-expansion", false);

        //*** JVM Override parameters
        Properties sysProps = System.getProperties();
        // System properties override both the derived name and path and the main store's settings.
        // openRecordLocatorStore reads the same name and path properties, so a property set here
        // must also be set at every open.
        storeName    = sysProps.getProperty("landavio.store.recordLocator.name", storeName);
        storePath    = sysProps.getProperty("landavio.store.recordLocator.path", storePath);
        blockSize    = sysProps.getProperty("landavio.store.recordLocator.block-size", blockSize);
        extentSize   = sysProps.getProperty("landavio.store.recordLocator.extent-size", extentSize);
        maxSize      = sysProps.getProperty("landavio.store.recordLocator.max-size", maxSize);
        String initialSize = sysProps.getProperty("landavio.store.recordLocator.initial-size", minSize);
        String newAllow = sysProps.getProperty("landavio.store.recordLocator.allow-expansion", String.valueOf(allowExp));
        // Boolean parsing gives true only for the text "true" in any case; any other value turns
        // expansion off.
        allowExp = (new Boolean(newAllow)).booleanValue();
        //*** End JVM override parameters

        String configStr = "<landavio-store name=\"" + storeName + "\" path=\"" + storePath + "\">" +
"\n  <data-file>" +
"\n   <block-size value=\"" + blockSize + "\"/>" +
"\n   <extent-size value=\"" + extentSize + "\"/>" +
"\n   <max-size value=\"" + maxSize + "\"/>" +
"\n   <initial-size value=\"" + initialSize + "\"/>" +
"\n   <allow-expansion value=\"" + allowExp + "\"/>" +
"\n  </data-file>" +
"\n</landavio-store>";
        XMLMessage xml = null;
        try {
            xml = XMLMessage.parse(configStr);
        }
        catch (XMLSyntaxException e) {
            BadConfigurationException wrapper = new BadConfigurationException("Configuration parameters invalid: "+e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        m_rlConfigParams = xml.getDocumentRoot();

        //Create a new store
        RawStore.createStore(m_rlConfigParams);

        //Open the new store and add a blank first record manually
        try {
            // A separate instance with in-memory locators writes the blank first record, so the RL
            // store gets no RL store of its own. Open and close must use the same session id,
            // because closeStore checks ownership.
            BasicStore rlStore = new BasicStore();
            String sessionId = "landavio.store.BasicStore.createRecordLocatorStore";
            rlStore.openStore(m_rlConfigParams, sessionId, false, false, false);
            // These eight bytes become the count slot that loadRLMap reads and updateRLMapCount
            // and incrementRLMapCount write.
            byte[] blankRecord = new byte[8];
            rlStore.appendRecord(blankRecord);
            rlStore.closeStore(sessionId);
        }
        catch (Exception e) {
            StoreReadException wrapper = new StoreReadException("Unable to initialize RL store: "+e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    synchronized void closeRecordLocatorStore(String sessionId) throws InitializationException, StorageException {
        // 13: close record locator store
        notifyStoreListeners(new StoreEvent(13, 0L));
        if (m_recordLocatorStore == null) {
            return;
        }
        m_recordLocatorStore.closeStore(sessionId);
    }

    /**
     * Clears the store and starts a fresh record locator mapping.
     */
    synchronized BasicStore reinitializeStore()
    throws StoreReadException, StoreWriteException, BlockDataCorruptedException, BlockHeaderCorruptedException, IOException, ControlNotInitializedException, StoreAlreadyExistsException, StoreCannotBeCreatedException, BadConfigurationException, StoreAlreadyOpenException, StoreNotFoundException, UnableToRepairException {
        // 6: reinitialize store
        notifyStoreListeners(new StoreEvent(6, 0L));
        // The main store is cleared first, then the locator side is rebuilt to match. With a
        // persistent map, the RL store is cleared, given its blank count record again and
        // reloaded; otherwise the in-memory map is replaced.
        m_store.clearStore();
        if (m_usePersistentRL) {
            // The RL store was opened with in-memory locators, so this call only clears it and
            // replaces its own in-memory map.
            m_recordLocatorStore.reinitializeStore();

            try {
                byte[] blankRecord = new byte[8];
                m_recordLocatorStore.appendRecord(blankRecord);
            }
            catch (Exception e) {
                StoreReadException wrapper = new StoreReadException("Unable to initialize RL store: " + e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }

            // The map is rebuilt from the reseeded RL store, and the previous map object is
            // dropped.
            m_recordLocatorPersistentMap = getRecordLocatorMap(m_recordLocatorStore, m_recordParams);
        } else {
            m_recordLocatorMap = new HashMap();
        }

        return this;
    }

    // Start Continued Records
    synchronized void addContinuedRecord(BasicRecord rec) {
        if (m_continuedRecords == null) {
            m_continuedRecords = new HashMap();
        }
        long thisRecordId = rec.getRecordId();
        Long key = new Long(thisRecordId);
        // Putting an id that is already present replaces its entry. continueRecord relies on this
        // when it stores the same record again.
        m_continuedRecords.put(key, rec);
    }
    synchronized Object removeContinuedRecord(long recordId) {
        if (m_continuedRecords == null) {
            m_continuedRecords = new HashMap();
        }
        Long key = new Long(recordId);
        return m_continuedRecords.remove(key);
    }
    synchronized BasicRecord getContinuedRecord(long recordId) {
        if (m_continuedRecords == null) {
            return null;
        }
        Long key = new Long(recordId);
        BasicRecord rec = (BasicRecord) m_continuedRecords.get(key);
        return rec;
    }
    synchronized boolean recordContinuedRecord(long recordId) {
        if (m_continuedRecords == null) {
            return false;
        }
        BasicRecord rec = (BasicRecord) removeContinuedRecord(recordId);
        if (rec != null) {
            recordRecordToLocatorStore(rec);
        }
        return true;
    }
    public synchronized boolean closeRecord(long recordId) throws StorageException {
        try {
            //Do this to force it to store into the record locator store
            BasicRecord rec = getContinuedRecord(recordId);
            // Returns false when recordId is not an open record, including one that was already
            // closed.
            if (rec == null) {
                return false;
            }
            // While a record is open, the length indicator on disk still holds only the first
            // chunk's length. The in-memory length has grown with each continueRecord and is
            // written out here. Example: appending 100 bytes left open, then continuing with 50
            // and closing, rewrites the indicator from 100 to 150.
            int len = rec.getRecordLength();
            setRecordLength(rec, len);  // Sets the length now that we have it, so we can recover
            return recordContinuedRecord(recordId);
        }
        catch (StoreNotOpenException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    synchronized void recordRecordToLocatorStore(BasicRecord rec) {
        long thisRecordId = rec.getRecordId();
        Long key = new Long(thisRecordId);
        // An existing locator with the same id is replaced.
        if (m_usePersistentRL) {
            m_recordLocatorPersistentMap.put(key, rec);
        } else {
            m_recordLocatorMap.put(key, rec);
        }
    }

    synchronized void removeRecordFromLocatorStore(BasicRecord rec) {
        removeRecordFromLocatorStore(rec.getRecordId());
    }

    synchronized void removeRecordFromLocatorStore(long thisRecordId) {
        Long key = new Long(thisRecordId);
        if (m_usePersistentRL) {
            m_recordLocatorPersistentMap.remove(key);
        } else {
            m_recordLocatorMap.remove(key);
        }
    }

    synchronized BasicRecord loadRecordFromLocatorStore(BasicRecord rec) {
        return loadRecordFromLocatorStore(rec.getRecordId());
    }

    /**
     * Returns null for an unknown id and for a record that is still open.
     */
    synchronized BasicRecord loadRecordFromLocatorStore(long recordId) {
        Long key = new Long(recordId);
        if (m_usePersistentRL) {
            return (BasicRecord) m_recordLocatorPersistentMap.get(key);
        } else {
            return (BasicRecord) m_recordLocatorMap.get(key);
        }
    }

    synchronized void updateRecordInLocatorStore(BasicRecord rec) {
        long thisRecordId = rec.getRecordId();
        Long key = new Long(thisRecordId);
        if (m_usePersistentRL) {
            m_recordLocatorPersistentMap.put(key, rec);
        } else {
            m_recordLocatorMap.put(key, rec);
        }
    }


    /**
     * This method will attempt to append the record to the
     * end of the store and store the information needed to
     * retrieve the data back out.
     *
     * This will automatically allocate enough blocks to fit
     * the record, if expansion is allowed.
     */
    public synchronized long appendRecord(byte[] data)
    throws StorageException
    {
        // Only the whole-array forms check for null data.
        if (data == null) {
            throw new UnableToAddRecordException("Record data is null");
        }
        return appendRecord(data, 0, data.length, false, true).getRecordId();
    }
    public synchronized long appendRecord(byte[] data, boolean leaveOpen)
    throws StorageException
    {
        if (data == null) {
            throw new UnableToAddRecordException("Record data is null");
        }
        return appendRecord(data, 0, data.length, leaveOpen, true).getRecordId();
    }
    public synchronized long appendRecord(byte[] data, int offset, int len)
    throws StorageException
    {
        return appendRecord(data, offset, len, false, true).getRecordId();
    }
    public synchronized long appendRecord(byte[] data, int offset, int len, boolean leaveOpen)
    throws StorageException
    {
        return appendRecord(data, offset, len, leaveOpen, true).getRecordId();
    }

    /**
     * The record locator mapping is only updated if updateRLStore is set.
     */
    protected synchronized BasicRecord appendRecord(byte[] data, int offset, int length, boolean leaveOpen, boolean updateRLStore)
    throws StorageException
    {
        try {
            // The record needs its data plus the 4-byte length indicator.
            int dataLength = length + 4;
            // 16 bytes of every block are never available for data, so a 1024-byte block holds
            // 1008 bytes of a record.
            int blockSize = m_store.getBlockSize() - 16;
            int currentBlocks = m_store.getCurrentSize();
            int realNextFreeBlock = m_store.getFreeBlock();
            if (realNextFreeBlock == -1) {
                throw new UnableToAddRecordException("Record will not fit in store, no free blocks available");
            }

            // Blocks are counted from the one after the free block, so any space left in the free
            // block itself is not included. Example: with 50 blocks, block 40 free and 1024-byte
            // blocks, 9 blocks remain, giving 9 × 1008 = 9072 bytes.
            int nextFreeBlock = realNextFreeBlock + 1;
            if (nextFreeBlock > currentBlocks) {
                nextFreeBlock = currentBlocks;
            }

            //Makes sure there are enough blocks to fit the record
            int remainingBlocks = currentBlocks - nextFreeBlock;
            int remainingBytes = remainingBlocks * blockSize;
            if (remainingBytes < dataLength) {
                // maxBlocks is max-size times extent-size; with the record locator defaults of
                // 1000 and 100 that is 100000 blocks. This limit refuses the record only when
                // expansion is not allowed.
                int maxBlocks = m_store.getMaxSize() * m_store.getExtentSize();
                long maxSize = (maxBlocks - nextFreeBlock) * blockSize;
                if (!m_store.isExpansionAllowed() && maxSize < dataLength) {
                    throw new UnableToAddRecordException("Record will not fit in store (need " + dataLength + " bytes, have " + maxSize + " available)");
                }

                //Increase the number blocks to make enough for the record
                int bytesToGrow = dataLength - remainingBytes;
                // This always adds one block, even when the shortfall divides evenly. A shortfall
                // of 932 bytes at 1008 per block asks for 1 block, and one of 2016 bytes asks for
                // 3.
                int blocksToGrow = (bytesToGrow / blockSize) + 1;
                try {
                    int blockShift = m_store.increaseBlocks(blocksToGrow);
                    // A positive shift means block ids moved during expansion, so the free block
                    // fetched earlier is fetched again.
                    if (blockShift > 0) {
                        realNextFreeBlock = m_store.getFreeBlock();
                    }
                }
                catch (Exception e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException("Unable to expand store: "+e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
            }

            long thisRecordId = 0;

            // With a persistent map the next id comes from that map.
            if (m_usePersistentRL) {
                //Get the recordId and save identifier at the same time
                thisRecordId = m_recordLocatorPersistentMap.getNextRecordId();
            } else {
                // In-memory ids come from a counter held by this instance: the first id is 1, and
                // reinitializeStore does not reset it.
                thisRecordId = ++m_lastRecordId;
            }

            Block block = new Block(m_store);
            //Since we have enough, let's load the next free block
            try {
                block.readBlock(realNextFreeBlock);
            }
            catch (StorageException e) {
                UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }
            int nextOffset = block.getNextOffset();
            // The 4-byte length indicator must sit whole in one block, because getRecordLength,
            // readRecord and setRecordLength access it with a single 4-byte read or write at the
            // stored offset. Blocks with fewer than 4 free bytes are marked full and passed over.
            int availableBytes = m_store.getBlockSize() - nextOffset - 16;

            //Loop until we find one with enough space for the length indicator
            while (availableBytes < 4) {
                //Flip full and flush so blocks are clean
                try {
                    block.setFull();
                    block.flush();
                }
                catch (GeneralStoreException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }

                //Lets check for the next free block
                realNextFreeBlock = m_store.getFreeBlock();
                if (realNextFreeBlock == -1) {
                    throw new UnableToAddRecordException("Record will not fit in store, no free blocks available");
                }

                try {
                    block.readBlock(realNextFreeBlock);
                    nextOffset = block.getNextOffset();
                }
                catch (StorageException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
                availableBytes = m_store.getBlockSize() - nextOffset - 16;
            }

            // Store - next block id and offset
            int thisBlockId = realNextFreeBlock;
            // The locator points at the length indicator, not at the first data byte. Readers skip
            // 4 bytes from this offset.
            int thisOffset = nextOffset;


            byte[] header = new byte[4];
            StoreUtil.writeInt(header, 0, length);

            //If we got here, then we have a block with 4 bytes free and can write the length int
            try {
                block.addData(header, 0, 4).flush();
                // The block holding an open record's header is marked full, so later appends take
                // another free block and leave this one to the record's continuation.
                if (leaveOpen) {
                    //We have to flip full to avoid it from expanding later
                    block.setFull();
                    block.flush();
                }
            }
            catch (GeneralStoreException e) {
                UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }

            //Get our nextOffset and availableBytes again
            nextOffset = block.getNextOffset();
            availableBytes = m_store.getBlockSize() - nextOffset - 16;

            //Write the data for the record, block by block
            BasicRecord appended = appendData(data, offset, length, realNextFreeBlock, nextOffset, leaveOpen);

            Long key = new Long(thisRecordId);

            // appendData fills in only the last block and offset. The start location, id and
            // length are set here.
            appended.setRecordId(thisRecordId);
            appended.setBlockId(thisBlockId);
            appended.setBlockOffset(thisOffset);
            appended.setRecordLength(length);
            if (updateRLStore) {
                // An open record goes only into the continued-record map, so readRecord and
                // getRecordLength cannot find it until closeRecord moves it into the locator map.
                // With updateRLStore false the record is mapped nowhere, and the caller must map
                // it itself, as updateRecord does.
                if (leaveOpen) {
                    addContinuedRecord(appended);
                } else {
                    recordRecordToLocatorStore(appended);
                }
            }

            return appended;
        }
        catch (StoreNotOpenException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }


    /**
     * Replaces the data of the given record.
     * Will also update the record locator map
     */
    public synchronized void updateRecord(long recordId, byte[] data)
    throws StorageException
    {
        updateRecord(recordId, data, 0, data.length);
    }

    /**
     * This method will push it to the end, and then copy it into place
     * - really a relocation operation
     */
    public synchronized void updateRecord(long recordId, byte[] data, int offset, int length)
    throws StorageException
    {
        //This will append it to the end of the store without updating the map
        BasicRecord record = appendRecord(data, offset, length, false, false);

        // map the new record id to the appended record
        Long key = new Long(record.getRecordId());
        // The appended copy has taken its own id from the sequence and is mapped under it only
        // until relocateRecord moves its locator onto recordId. A failure while appending happens
        // before anything is relocated, so the old version stays in place.
        if (m_usePersistentRL) {
            m_recordLocatorPersistentMap.put(key, record, true);
        } else {
            m_recordLocatorMap.put(key, record);
        }

        // The new copy is fully written before relocateRecord wipes the old data.
        relocateRecord(recordId, record);
    }

    /**
     * This method will move the locator of the new copy over the old record id,
     * and then give up the resources of the old copy
     */
    synchronized void relocateRecord(long oldRecordId, BasicRecord newRecord)

    throws StorageException
    {
        if (newRecord == null) {
            throw new UnableToUpdateRecordException("The supplied record is null");
        }
        BasicRecord storedRecord = null;

        // Load the old location
        Long oldRecordL = new Long(oldRecordId);
        // Load the new location
        Long newRecordL = new Long(newRecord.getRecordId());

        if (m_usePersistentRL) {
            storedRecord = (BasicRecord)m_recordLocatorPersistentMap.get(oldRecordL);
        } else {
            storedRecord = (BasicRecord)m_recordLocatorMap.get(oldRecordL);
        }
        // The old block and offset are read from this entry before copyFrom overwrites it with the
        // new copy's location. After that they are the only way to reach the old data.
        if (storedRecord == null) {
            throw new UnableToUpdateRecordException("Unable to recover previous record, new record is id:"+oldRecordId);
        }
        // Save the old location (so we can clear the resources later)
        int oldBlockId = storedRecord.getBlockId();
        int oldBlockOffset = storedRecord.getBlockOffset();

        // Copy the new version into place with its new meta-data
        storedRecord.copyFrom(newRecord);
        // keep the old recordId
        storedRecord.setRecordId(oldRecordId);
        // From here on, the entry for oldRecordId points at the new copy. That is why the old data
        // is removed below with the locator map left untouched; removing the entry would lose the
        // updated record.
        if (m_usePersistentRL) {
            // Move the new locator over the old one
            m_recordLocatorPersistentMap.put(oldRecordL, storedRecord, true);
            // Remove the temporary locator of the new record
            m_recordLocatorPersistentMap.remove(newRecordL, true);
        } else {
            m_recordLocatorMap.put(oldRecordL, storedRecord);
            m_recordLocatorMap.remove(newRecordL);
        }

        //Now delete the old version
        this.removeRecord(oldRecordId, oldBlockId, oldBlockOffset, false);
    }


    /**
     * Appends the data starting at the given block and offset, chaining
     * further free blocks as needed.  Returns a record holding the last
     * block id and offset written.
     */
    protected synchronized BasicRecord appendData(byte[] data, int offset, int length, int blockId, int blockOffset, boolean leaveOpen)
    throws StoreNotOpenException, UnableToAddRecordException
    {
        int nextOffset;
        int availableBytes;
        Block block = new Block(m_store);

        try {
            block.readBlock(blockId);
        }
        catch (GeneralStoreException e) {
            UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        nextOffset = blockOffset;
        availableBytes = m_store.getBlockSize() - nextOffset - 16;

        //Read entire passed-in array starting at offset
        int realNextFreeBlock = m_store.getFreeBlock();
        int lastBlockId = -1;
        int lastBlockOffset = -1;
        int srcOffset = offset;
        int remainingBytes = length;
        int previousFreeBlock = realNextFreeBlock;
        // Each pass fills the current block up to its data limit before chaining to another.
        // readRecord follows a link only once an offset reaches exactly blockSize - 16, so
        // chaining from a partly filled block would send the reader past the record's data.
        while (remainingBytes > 0) {
            //Letting this go down to zero means that on an overflow we just
            //get the next block to keep writing.
            while (availableBytes <= 0) {
                //Lets check for the next free block
                previousFreeBlock = realNextFreeBlock;
                realNextFreeBlock = m_store.getFreeBlock();

                if (realNextFreeBlock == -1) {
                    throw new UnableToAddRecordException("Record will not fit in store, no free blocks available");
                }

                Block nextBlock = new Block(m_store);
                try {
                    nextBlock.readBlock(realNextFreeBlock);
                }
                catch (GeneralStoreException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
                // The link stores the next block's own next offset, so the record continues after
                // any data already in that block, not at its start.
                nextOffset = nextBlock.getNextOffset();
                availableBytes = m_store.getBlockSize() - nextOffset - 16;

                //Now close off the current block with a known good link
                block.setNextBlock(realNextFreeBlock, nextOffset);

                try {
                    block.setFull();
                    block.flush();
                }
                catch (GeneralStoreException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }

                //The next block becomes the 'current' block for the next time through
                block = nextBlock;

                //The next block has no room either, so mark it full
                if (availableBytes <= 0) {
                    try {
                        block.setFull();
                        block.flush();
                    }
                    catch (GeneralStoreException e) {
                        UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                        wrapper.setEmbeddedException(e);
                        throw wrapper;
                    }
                    //Re-read the previous block
                    try {
                        block.readBlock(previousFreeBlock);
                    }
                    catch (GeneralStoreException e) {
                        UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                        wrapper.setEmbeddedException(e);
                        throw wrapper;
                    }
                }
            }

            lastBlockId = block.getBlockId();
            //Write the bytes that we can
            int toWrite = 0;
            toWrite = Math.min(availableBytes, remainingBytes);
            try {
                block.addData(data, srcOffset, toWrite).flush();
            }
            catch (GeneralStoreException e) {
                UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }

            srcOffset += toWrite;
            remainingBytes -= toWrite;
            //Get our nextOffset and availableBytes
            nextOffset = block.getNextOffset();
            // This is the position after the last byte written. continueRecord resumes writing
            // here, so it is kept even when the block is then marked full.
            lastBlockOffset = nextOffset;
            availableBytes = m_store.getBlockSize() - nextOffset - 16;
            // If we are done writing data bytes and the current block has no room for
            // another 4 bytes (size of length indicator), or the record stays open, then mark it full
            if ((remainingBytes <= 0) && (availableBytes < 4) || leaveOpen) {
                try {
                    block.setFull();
                    block.flush();
                }
                catch (GeneralStoreException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException(e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
            }
        }

        BasicRecord rec = null;
        if (m_usePersistentRL) {
            rec = m_recordLocatorPersistentMap.createRecord();
        } else {
            rec = new BasicRecord();
        }

        rec.setLastBlockId(lastBlockId);
        rec.setLastBlockOffset(lastBlockOffset);

        return rec;
    }

    public synchronized void continueRecord(long appendToRecordId, byte data[], int offset, int len, boolean leaveOpen) throws StorageException {
        try {
            //Load an existing record out of the map
            BasicRecord  record = getContinuedRecord(appendToRecordId);
            if (record == null) {
                throw new UnableToAddRecordException("Cannot locate record for continuation");
            }

            //Tack on the data at its end
            int lastBlockId     = record.getLastBlockId();
            int lastBlockOffset = record.getLastBlockOffset();
            // This is the in-memory length, the sum of all chunks so far, not the first-chunk
            // length stored on disk.
            int lastLength = record.getRecordLength();

            // Writing resumes at the saved last block and offset. If that block has no room left,
            // appendData links a new block before writing.
            BasicRecord appended = appendData(data, offset, len, lastBlockId, lastBlockOffset, leaveOpen);
            record.setLastBlockId(appended.getLastBlockId());
            record.setLastBlockOffset(appended.getLastBlockOffset());
            //And increase the length of the record
            record.setRecordLength(lastLength + len);

            addContinuedRecord(record);
            if (!leaveOpen) {
                try {
                    // Closing writes the summed length into the length indicator and moves the
                    // locator from the open-record map into the locator map.
                    closeRecord(appendToRecordId);
                } catch (UnableToReadRecordException e) {
                    UnableToAddRecordException wrapper = new UnableToAddRecordException("Unable to continue record");
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
            }
        }
        catch (StoreNotOpenException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    public synchronized void abortContinuedRecord(IReadRecord record) throws StorageException {
        if (record == null) {
            return;
        }
        abortContinuedRecord(record.getRecordId());
    }
    public synchronized void abortContinuedRecord(long recordId) throws StorageException {
        BasicRecord record = getContinuedRecord(recordId);
        if (record == null) {
            throw new UnableToDeleteRecordException("Cannot locate record for continuation");
        }
        removeContinuedRecord(recordId);

        // The length indicator on disk holds only the first chunk, so the summed length is
        // written first for removeRecord to wipe every chunk.
        try {
            setRecordLength(record, record.getRecordLength());
        }
        catch (StoreNotOpenException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }

        // removeRecord also removes the id from the locator map, where an open record was never
        // put, so that step finds nothing. The data is wiped starting from the record's first
        // block and offset.
        removeRecord(record.getRecordId(), record.getBlockId(), record.getBlockOffset());
    }

    public synchronized int getRecordLength(IReadRecord record) throws StorageException {
        return getRecordLength(record.getRecordId());
    }
    /**
     * Returns -1 for an unknown id, including an open record; readRecord returns null in the same
     * case.
     */
    public synchronized int getRecordLength(long recordId) throws StorageException {
        //Look up the record id
        BasicRecord record = loadRecordFromLocatorStore(recordId);
        if (record == null) {
            return -1;
        }
        int blockId = record.getBlockId();
        int blockOffset = record.getBlockOffset();

        if (m_store == null) {
            throw new UnableToReadRecordException("Store not initialized");
        }
        // Block ids below the control block count belong to control blocks and never hold records.
        if (blockId < m_store.getNumberControlBlocks()) {
            throw new UnableToReadRecordException("Cannot read a control block");
        }
        int blockSize = m_store.getBlockSize();

        Block block = new Block(m_store);
        try {
            block.readBlock(blockId);
        }
        catch (BlockHeaderCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block header is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (BlockDataCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block data is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (StoreReadException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to read from store: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }

        //Read the length (first 4 bytes)
        byte[] lengthBytes = new byte[4];
        block.readData(lengthBytes, 0, 4, blockOffset);

        int recordLength = StoreUtil.readInt(lengthBytes, 0);

        return recordLength;
    }

    /**
     * This method will attempt to read the data from the record locator stored
     * in the block and starting at offset and parsing the record out of the
     * block.  We use the following algorithm:
     *
     *    1) On the passed-in block and offset, read a single int to determine the record length
     *    2) On the same block, read that many bytes, or until the end of the block
     *    3) Read the next block and until the end of the record
     */
    public boolean readRecord(IReadRecord record) throws StorageException, ParseException {
        // Returns false when recordId is not in the locator map.
        byte[] readData = readRecord(record.getRecordId());
        if (readData == null) {
            return false;
        }
        // This lets IReadRecord objects get a crack at the data
        try {
            record.parseRecord(readData, 0, readData.length);
        }
        catch (OutOfMemoryError e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to parse record because out of memory.  Looking for " + readData.length + " bytes.");
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        return true;
    }
    synchronized byte[] readRecord(long recordId) throws StorageException, ParseException {
        //Look up the record id
        BasicRecord record = loadRecordFromLocatorStore(recordId);
        if (record == null) {
            return null;
        }
        long thisRecordId = recordId;
        int blockId = record.getBlockId();
        int blockOffset = record.getBlockOffset();

        if (m_store == null) {
            throw new UnableToReadRecordException("Store not initialized");
        }
        if (blockId < m_store.getNumberControlBlocks()) {
            throw new UnableToReadRecordException("Cannot read a control block");
        }
        int blockSize = m_store.getBlockSize();

        Block block = new Block(m_store);
        try {
            block.readBlock(blockId);
        }
        catch (StorageException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }

        //Read the length (first 4 bytes)
        byte[] lengthBytes = new byte[4];
        block.readData(lengthBytes, 0, 4, blockOffset);

        int recordLength = StoreUtil.readInt(lengthBytes, 0);

        // The length read from disk replaces the length held in the locator.
        record.setRecordLength(recordLength);
        byte[] recordBytes = null;  // Allocated to length of record below
        int remaining;
        int currentOffset;
        int currentBlock;
        try {
            recordBytes = new byte[recordLength];
            //Loop through reading the record from each block
            remaining = recordLength;
            // The data starts right after the 4-byte length indicator.
            currentOffset = blockOffset + 4;
            currentBlock = blockId;
        }
        catch (OutOfMemoryError e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to read record because out of memory.  Record " + record);
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        while (remaining > 0) {
            // A record moves to another block only after filling the current one up to blockSize -
            // 16, so reaching that offset exactly means the rest of the record is at the link
            // stored in this block. Example with 1024-byte blocks: a 20-byte record whose length
            // indicator sits at offset 1000 has data from 1004. It reads 4 bytes here, reaches
            // 1008, and reads the last 16 bytes from the linked block and offset.
            if (currentOffset + 16 == blockSize) {
                //On boundary, read the next block and reset offsets
                currentBlock = block.getNextBlockId();
                currentOffset = block.getNextBlockOffset();

                try {
                    block.readBlock(currentBlock);
                }
                catch (BlockHeaderCorruptedException e) {
                    UnableToReadRecordException wrapper = new UnableToReadRecordException("Block header is corrupt: " + e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
                catch (BlockDataCorruptedException e) {
                    UnableToReadRecordException wrapper = new UnableToReadRecordException("Block data is corrupt: " + e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
                catch (StoreReadException e) {
                    UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to read from store: " + e.getMessage());
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
            }

            int toRead = Math.min(remaining, blockSize - 16 - currentOffset);

            block.readData(recordBytes, recordLength - remaining, toRead, currentOffset);
            remaining -= toRead;
            currentOffset += toRead;

        }
        return recordBytes;

    }

    public synchronized void removeRecord(IReadRecord record) throws StorageException {
        removeRecord(record, true);
    }

    protected synchronized void removeRecord(IReadRecord record, boolean updateRLStore) throws StorageException {
        BasicRecord stored = loadRecordFromLocatorStore(new BasicRecord(record));
        if (stored == null) {
            throw new UnableToDeleteRecordException("Record not found");
        }
        int blockId = stored.getBlockId();
        int blockOffset = stored.getBlockOffset();

        removeRecord(stored.getRecordId(), blockId, blockOffset, updateRLStore);
    }
    protected synchronized void removeRecord(long recordId, int blockId, int blockOffset) throws StorageException {
        removeRecord(recordId, blockId, blockOffset, true);
    }
    protected synchronized void removeRecord(long recordId, int blockId, int blockOffset, boolean updateRLStore) throws StorageException {
        try {
            //Read the length into the record, so we can wipe the bytes
            int recordLength = -1;
            try {
                // Writes 0 into the length indicator and returns the previous value in one step.
                // The old value decides how many bytes to wipe.
                recordLength = setRecordLength(blockId, blockOffset, 0);  //Wipe it on disk
            } catch (UnableToReadRecordException e) {
                UnableToDeleteRecordException wrapper = new UnableToDeleteRecordException("Record not found");
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }
            // The total includes the 4-byte length indicator.
            int totalLength = recordLength + 4;
            int dataSize = m_store.getBlockSize() - 16;
            int remainingBytes;

            Block block = new Block(m_store);
            try {
                block.readBlock(blockId);
            }
            catch (StorageException e) {
                UnableToDeleteRecordException wrapper = new UnableToDeleteRecordException(e.getMessage());
                wrapper.setEmbeddedException(e);
                throw wrapper;
            }
            int bytesToRemove = -1;
            int nextBlockId=-1;
            int nextBlockOffset = -1;
            try {
                // With 1024-byte blocks (1008 for data), a 20-byte record at offset 1000 spans 24
                // bytes and runs past 1008. So 8 bytes are removed from this block and the
                // remaining 16 from the linked block.
                if (blockOffset + totalLength > dataSize) {
                    //This is more than fits into the block and should be chunked
                    remainingBytes = totalLength;
                    //Loop, removing data by chunks
                    bytesToRemove = dataSize - blockOffset;
                    int recordBytesInBlock;
                    while (remainingBytes > 0) {
                        //Get the next-block id, delete the data on disk (wipe it), then flush it back out
                        nextBlockId = block.getNextBlockId();
                        block.removeData(bytesToRemove).flush();
                        remainingBytes -= bytesToRemove;
                        // Stops before following the last block's link, which does not belong to
                        // this record.
                        if (remainingBytes == 0) {
                            break;
                        }

                        nextBlockOffset = block.getNextBlockOffset();
                        block.readBlock(nextBlockId);

                        // In each later block the record starts at the linked offset and runs to
                        // the data limit or to its own end.
                        recordBytesInBlock = dataSize - nextBlockOffset;
                        bytesToRemove = Math.min(recordBytesInBlock, remainingBytes);
                    }

                }
                else {
                    block.removeData(totalLength).flush();
                }
            }
            catch (Throwable throwable) {
                //catch-all
                UnableToDeleteRecordException wrapper = new UnableToDeleteRecordException("Unable to delete record");
                wrapper.setEmbeddedException(throwable);
                throw wrapper;
            }

            // relocateRecord passes false here, because the locator for recordId already names the
            // new copy.
            if (updateRLStore) {
                try {
                    removeRecordFromLocatorStore(recordId);
                }
                catch (Exception e) {
                    UnableToDeleteRecordException wrapper = new UnableToDeleteRecordException("Unable to remove record from locator store");
                    wrapper.setEmbeddedException(e);
                    throw wrapper;
                }
            }

            return;
        }
        catch (StoreNotOpenException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * Overwrites the stored length of a record and returns the previous length
     */
    synchronized int setRecordLength(BasicRecord record, int newLength) throws StoreNotOpenException, UnableToReadRecordException {
        int blockId = record.getBlockId();
        int blockOffset = record.getBlockOffset();
        // Callers pass 0 to mark a record deleted and the summed length to close an open record.
        // The returned old length tells removeRecord how much to wipe.
        return setRecordLength(blockId, blockOffset, newLength);
    }
    /**
     * Overwrites the stored length of a record and returns the previous length
     */
    synchronized int setRecordLength(int blockId, int blockOffset, int newLength) throws StoreNotOpenException, UnableToReadRecordException {
        if (m_store == null) {
            throw new StoreNotOpenException("Store not initialized");
        }
        if (blockId < m_store.getNumberControlBlocks()) {
            throw new UnableToReadRecordException("Cannot delete a record in a control block");
        }

        Block block = new Block(m_store);
        try {
            block.readBlock(blockId);
        }
        catch (BlockHeaderCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block header is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (BlockDataCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block data is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (StoreReadException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to read from store: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }

        //Read the length (first 4 bytes)
        byte[] lengthBytes = new byte[4];

        // The indicator is read and rewritten in place within this one block; appendRecord never
        // splits its 4 bytes across blocks.
        block.readData(lengthBytes, 0, 4, blockOffset);

        int recordLength = StoreUtil.readInt(lengthBytes, 0);

        //Write the new lengthBytes
        StoreUtil.writeInt(lengthBytes, 0, newLength);

        //Update the existing data with the new length
        try {
            block.updateData(lengthBytes, 0, 4, blockOffset).flush();
        }
        catch (ControlNotInitializedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Store not initialized: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (BlockHeaderCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block header is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (BlockDataCorruptedException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Block data is corrupt: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (StoreReadException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to read from store: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        catch (StoreWriteException e) {
            UnableToReadRecordException wrapper = new UnableToReadRecordException("Unable to write to store: " + e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        return recordLength;
    }

    public synchronized void openStore(String storeName, String storePath, String sessionId, boolean andVerify)
    throws InitializationException, StorageException {
        // These public forms always use a persistent record locator store.
        openStore(storeName, storePath, sessionId, andVerify, false, true);
    }
    public synchronized void openStore(String storeName, String storePath, String sessionId, boolean andVerify, boolean forceOpen)
    throws InitializationException, StorageException {
        openStore(storeName, storePath, sessionId, andVerify, forceOpen, true);
    }
    /**
     * This method opens the store for the given session.  The store stays
     * owned by this session until it is closed; opening a store that is
     * already open fails unless forceOpen is set, in which case the store
     * is reset and opened again.
     *
     * If andVerify is set, the store is verified after opening.
     */
    protected synchronized void openStore(String storeName, String storePath, String sessionId, boolean andVerify, boolean forceOpen, boolean createRLStore)
    throws BadConfigurationException, StoreWriteException, StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException, ControlNotInitializedException, UnableToRepairException, StoreNotFoundException, StoreAlreadyOpenException {
        m_usePersistentRL = createRLStore;

        if (storeName == null) {
            throw new BadConfigurationException("Store name is null");
        }
        if (storePath == null) {
            throw new BadConfigurationException("Store path is null");
        }

        // Only name and path are given. The store's real parameters come from the store itself and
        // are taken back through getConfigXML once it is open.
        String config = "<landavio-store name=\"" + storeName + "\" path=\"" + storePath + "\">" +
"\n  <data-file>" +
"\n  </data-file>" +
"\n</landavio-store>";
        XMLElement configXml = null;
        XMLMessage xml = null;
        try {
            xml = XMLMessage.parse(config);
        }
        catch (XMLSyntaxException e) {
            BadConfigurationException wrapper = new BadConfigurationException("Configuration parameters invalid: "+e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        configXml = xml.getDocumentRoot();

        openStore(configXml, sessionId, andVerify, forceOpen, createRLStore);
    }

    protected synchronized void openStore(XMLElement config, String sessionId, boolean andVerify, boolean forceOpen, boolean createRLStore)
    throws BadConfigurationException, StoreWriteException, StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException, ControlNotInitializedException, UnableToRepairException, StoreNotFoundException, StoreAlreadyOpenException
    {
        // 4: open store
        notifyStoreListeners(new StoreEvent(4, 0L));

        // The id is stored before the open is attempted, so getSessionId returns it even if
        // opening fails.
        m_sessionId = sessionId;

        try {
            m_store = RawStore.openStore(config, sessionId);
        }
        catch (StoreAlreadyOpenException e) {
            // Only with forceOpen is an already open store reset and opened again. A failure on
            // the second attempt propagates.
            if (!forceOpen) {
                throw e;
            }
            //Reset the store
            try {
                PersistentStore.resetStore(config.toXMLString());
            }
            catch (Exception ex) {
                StoreWriteException wrapper = new StoreWriteException("Unable to automatically reset store");
                wrapper.setEmbeddedException(ex);
                throw wrapper;
            }
            //And try again
            m_store = RawStore.openStore(config, sessionId);
        }
        // This instance listens to the raw store so that event 14 can shift the locators when
        // blocks move.
        m_store.addStoreListener(this);

        m_configParams = m_store.getConfigXML();

        if (m_usePersistentRL) {
            String rlStoreName = config.getAttribute("name");
            String rlStorePath = config.getAttribute("path");

            // The main store's name and path are passed; the RL store's name and path are derived
            // from them.
            openRecordLocatorStore(rlStoreName, rlStorePath, sessionId);
        } else {
            m_recordLocatorMap = new HashMap();
        }

        //If andVerify is passed in, then verify the store
        if (andVerify) {
            verifyStore(false);
        }
    }

    /**
     * This method will open the sub-store used for storing record locators.
     * Its name is the main store name with "RL" appended, unless overridden
     * by system properties.
     */
    synchronized void openRecordLocatorStore(String storeName, String storePath, String sessionId)
    throws BadConfigurationException, StoreWriteException, StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException, ControlNotInitializedException, UnableToRepairException, StoreNotFoundException, StoreAlreadyOpenException {
        if (storeName == null) {
            throw new BadConfigurationException("Store name is null");
        }
        if (storePath == null) {
            throw new BadConfigurationException("Store path is null");
        }

        storeName = storeName+"RL";

        //*** JVM Override parameters
        Properties sysProps = System.getProperties();
        // These are the same overrides that createRecordLocatorStore applies, so both resolve to
        // the same store.
        storeName    = sysProps.getProperty("landavio.store.recordLocator.name", storeName);
        storePath    = sysProps.getProperty("landavio.store.recordLocator.path", storePath);
        //*** End JVM override parameters

        String config = "<landavio-store name=\"" + storeName + "\" path=\"" + storePath + "\">" +
"\n  <data-file>" +
"\n  </data-file>" +
"\n</landavio-store>";

        XMLMessage xml = null;
        try {
            xml = XMLMessage.parse(config);
        }
        catch (XMLSyntaxException e) {
            BadConfigurationException wrapper = new BadConfigurationException("Configuration parameters invalid: "+e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
        m_rlConfigParams = xml.getDocumentRoot();

        openRecordLocatorStore(m_rlConfigParams, sessionId);
    }
    private synchronized void openRecordLocatorStore(XMLElement configXml, String sessionId)
    throws BadConfigurationException, StoreWriteException, StoreReadException, BlockHeaderCorruptedException, BlockDataCorruptedException, ControlNotInitializedException, UnableToRepairException, StoreNotFoundException, StoreAlreadyOpenException {
        // 10: open record locator store
        notifyStoreListeners(new StoreEvent(10, 0L));

        m_rlConfigParams = configXml;
        // we assume "this" is open here since the main store is the one that
        // opens the rl store
        m_recordLocatorStore = new BasicStore();
        // The RL store is opened with verification on and with in-memory locators of its own.
        m_recordLocatorStore.openStore(m_rlConfigParams, sessionId, true, false, false);
        m_recordLocatorPersistentMap = getRecordLocatorMap(m_recordLocatorStore, m_recordParams);
    }

    /**
     * This method will update the count of records in the RL store.
     */
    synchronized void updateRLMapCount(long count)
    throws StoreWriteException
    {
        try {
            byte[] countBytes = new byte[8];
            StoreUtil.writeLong(countBytes, 0, count);

            // This slot is the 8-byte data of the blank first record, just after its 4-byte length
            // indicator. It lives in this instance's own raw store.
            int currentBlock = m_store.getNumberControlBlocks();
            Block block = new Block(m_store);
            block.readBlock(currentBlock);
            int nextOffset = block.getNextOffset();
            int blockOffset = 4;
            block.updateData(countBytes, 0, 8, blockOffset).flush();
        }
        catch (Exception e) {
            StoreWriteException wrapper = new StoreWriteException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * This method will increment the count of records in the RL store.
     */
    synchronized void incrementRLMapCount(int incrementBy)
    throws StoreWriteException
    {
        try {
            int currentBlock = m_store.getNumberControlBlocks();
            Block block = new Block(m_store);
            block.readBlock(currentBlock);

            byte[] oldCountBytes = new byte[8];
            block.readData(oldCountBytes, 0, 8, 4);
            long oldCount = StoreUtil.readLong(oldCountBytes, 0);

            byte[] countBytes = new byte[8];
            // Example: a stored count of 5 incremented by 2 is written back as 7.
            StoreUtil.writeLong(countBytes, 0, incrementBy+oldCount);
            int blockOffset = 4;
            block.updateData(countBytes, 0, 8, blockOffset).flush();
        }
        catch (Exception e) {
            StoreWriteException wrapper = new StoreWriteException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * Adds shift to the first and last block id of every known locator, open records included;
     * offsets within blocks are unchanged. Example: a shift of 3 moves a record from blocks 12 to
     * 14 onto blocks 15 to 17.
     */
    synchronized void shiftRLMap(int shift) throws StoreWriteException {
        if (m_usePersistentRL) {
            m_recordLocatorPersistentMap.shiftRecords(shift);
        }
        else {
            // Shift the block positions in the in-memory map
            Collection values = m_recordLocatorMap.values();
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                BasicRecord rec = (BasicRecord) iter.next();
                rec.setBlockId(rec.getBlockId() + shift);
                rec.setLastBlockId(rec.getLastBlockId() + shift);
            }
        }
        // And any open records
        if (m_continuedRecords != null && m_continuedRecords.size() > 0) {
            Collection values = m_continuedRecords.values();
            Iterator iter = values.iterator();
            while (iter.hasNext()) {
                BasicRecord rec = (BasicRecord) iter.next();
                rec.setBlockId(rec.getBlockId() + shift);
                rec.setLastBlockId(rec.getLastBlockId() + shift);
            }
        }
    }

    /**
     * This method will read the records from the RL store into
     * memory so that they can be efficiently accessed later.
     */
    protected synchronized Vector loadRLMap() throws StoreReadException {
        long recordCount = 0;  // Read from store below
        Vector records = new Vector();
        long recordId = 0L;
        // Records are read in order, starting after the record count
        int blockOffset = 4;
        // The count is the data of the first record in the first block after the control blocks;
        // offset 4 skips that record's length indicator. createRecordLocatorStore and
        // reinitializeStore write an 8-byte blank record there to hold it.
        int currentBlock = m_store.getNumberControlBlocks();
        try {
            int maxOffset = m_store.getBlockSize() - 16;

            Block block = new Block(m_store);
            block.readBlock(currentBlock);

            byte[] countBytes = new byte[8];
            block.readData(countBytes, 0, 8, blockOffset);
            recordCount = StoreUtil.readLong(countBytes, 0);
            // Locator records start right after the count, at offset 12. They are read back to
            // back in append order, and each record's id is its position, from 0 to count - 1.
            blockOffset += 8;

            // temp vars
            BasicRecord r = null;
            byte[] recordData = null;
            while (recordId < recordCount) {
                r = new BasicRecord();
                r.setRecordId(recordId);
                r.setBlockId(currentBlock);
                // The locator must be registered before readRecord, which finds records only
                // through the locator map.
                r.setBlockOffset(blockOffset);

                // Store the record in my list so I can lookup locator quickly later
                recordRecordToLocatorStore(r);

                // Read in the data
                readRecord(r);

                // The length of the data parsed during readRecord decides where the next locator
                // record starts.
                recordData = r.getRecordData();
                records.addElement(r);

                recordId++;

                // Need to adjust the block and offset so we can continue on
                if (recordData.length + blockOffset + 8 > maxOffset) {
                    currentBlock++;
                    blockOffset = recordData.length + blockOffset + 4 - maxOffset;
                    if (blockOffset < 0) {
                        blockOffset = 0;
                    }
                } else {
                    blockOffset += recordData.length + 4;
                }
            }
            return records;
        }
        catch (Exception e) {
            StoreReadException wrapper = new StoreReadException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * This method will close the current store, if it is open, and then
     * its record locator store.
     */
    public synchronized void closeStore(String sessionId) throws InitializationException, StorageException {
        // The public form always flushes the persistent locator map before closing.
        closeStore(sessionId, true);
    }
    /**
     * This method will close the current store, if it is open, and then
     * its record locator store.  The persistent record locator map is
     * flushed first if compressRL is set.
     */
    public synchronized void closeStore(String sessionId, boolean compressRL)
    throws InitializationException, StorageException {
        try {
            // 5: close store
            notifyStoreListeners(new StoreEvent(5, 0L));

            // When the main store is not open, this returns without closing the RL store.
            if (m_store == null) {
                return;
            }

            // Flush the map to the rl store
            if (m_recordLocatorPersistentMap != null && compressRL) {
                m_recordLocatorPersistentMap.flushToStore();
            }

            String currentSessionId = m_store.getSessionId();
            // A store whose session id is null or empty can be closed by any caller. Otherwise
            // only the owning session may close it.
            if (currentSessionId != null && currentSessionId.length() != 0 && !currentSessionId.equals(sessionId)) {
                throw new NotStoreOwnerException("Cannot close a store owned by another session ("+currentSessionId+" != "+sessionId+")");
            }

            m_store.closeStore();
            // m_store is cleared before the RL store is closed, so if that close fails, the main
            // store stays closed.
            m_store = null;

            closeRecordLocatorStore(sessionId);
        }
        catch (IOException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * This method will close the current store, if it is held by this
     * instance, and reset the record locator store.
     */
    public synchronized void resetStore() throws InitializationException, StorageException {
        try {
            // 7: reset store
            notifyStoreListeners(new StoreEvent(7, 0L));

            if (m_store == null) {
                return;
            }

            m_store.closeStore();
            // The reset cascades to the RL store only when a persistent map is used.
            if (m_usePersistentRL) {
                m_recordLocatorStore.resetStore();
            }
        }
        catch (IOException e) {
            StorageException wrapper = new StorageException(e.getMessage());
            wrapper.setEmbeddedException(e);
            throw wrapper;
        }
    }

    /**
     * This method will verify the store and the record locator store,
     * returning the total number of errors found.
     */
    public synchronized int verifyStore(boolean andRepair) throws UnableToRepairException {
        // 8: verify store
        notifyStoreListeners(new StoreEvent(8, 0L));

        int totalErrors = 0;
        if (m_store != null) {
            totalErrors += m_store.verifyStore(andRepair);
        }
        // RL store errors are counted only when a persistent map is used.
        if (m_recordLocatorStore != null && m_usePersistentRL) {
            totalErrors += m_recordLocatorStore.verifyStore(andRepair);
        }

        return totalErrors;
    }

    /**
     * Returns true if the store is open either by this session or
     * another session
     */
    public synchronized boolean isStoreOpen() {
        if (m_store == null) {
            return false;
        }
        return m_store.getSessionId() != null;
    }

    /**
     * Returns the sessionID which currently controls the store
     */
    public synchronized String getStoreSessionId() {
        if (m_store == null) {
            return null;
        }
        return m_store.getSessionId();
    }
    /**
     * Returns the sessionID this instance opened the store with
     */
    public synchronized String getSessionId() {
        return m_sessionId;
    }

    protected BasicRecordLocatorMap getRecordLocatorMap(BasicStore store, XMLElement recordParams) throws StoreReadException {
        return new BasicRecordLocatorMap(store, recordParams);
    }

    /**
     * Listeners are notified of the lifecycle events of the store
     */
    public synchronized void addStoreListener(IStoreListener listener) {
        if (m_storeListeners == null) {
            m_storeListeners = new Vector(10);
        }
        m_storeListeners.addElement(listener);
    }

    public synchronized void removeStoreListener(IStoreListener listener) {
        if (m_storeListeners == null) {
            return;
        }
        m_storeListeners.removeElement(listener);
    }

    protected void notifyStoreListeners(StoreEvent event) {
        if (m_storeListeners == null) {
            return;
        }
        // Listeners run in registration order on the caller's thread. One that throws stops the
        // rest, and the exception reaches the operation that fired the event.
        for (int i = 0; i < m_storeListeners.size(); i++) {
            IStoreListener listener = (IStoreListener) m_storeListeners.elementAt(i);
            listener.action(event);
        }
    }

    public synchronized void action(StoreEvent event) {
        // 14: records were compressed, so shift the record locators by the event value
        if (event.getEventCode() == 14) {
            // Event 14 means blocks moved, so locators are shifted first and the event is then
            // passed on to this store's own listeners. The event is relayed whether or not the
            // shift succeeded.
            try {
                shiftRLMap((int)event.getEventValue());
            } catch (Exception e) {
            }
        }
        // Relay the event
        notifyStoreListeners(event);
    }
}
