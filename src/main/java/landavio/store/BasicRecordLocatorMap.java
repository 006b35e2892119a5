package landavio.store;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import landavio.Assert;
import landavio.xml.XMLElement;

/**
 * Key/BasicRecord
 * Key = id of record
 * BasicRecord = physical record containing the block id and block offset
 * 
 */
class BasicRecordLocatorMap extends HashMap
{
    final int RECORD_LENGTH_OFFSET = 0;    
    final int RECORD_DATA_OFFSET = 4;
    final int OPERATION_OFFSET = 4; // 1 byte operation (add/delete) 8 byte record id
    
    final int RECORD_COUNT_OFFSET = 0;
    /**
     * Op byte written first in every log entry. On replay any value other than DELETE is treated
     * as an add.
     */
    final byte DELETE = 0;
    final byte ADD = 2;
    
    BasicStore        m_store = null;
    XMLElement   m_recordParams;
    
    long         m_lastRecordId;
    boolean      m_persist;
    
    BasicRecordLocatorMap                 m_serializer;
    
    public BasicRecordLocatorMap(BasicStore store, XMLElement recordParams)
    throws StoreReadException
    {
        this(new HashMap(), store, recordParams);
    }
    
    public BasicRecordLocatorMap(Map otherMap, BasicStore store, XMLElement recordParams)
    throws StoreReadException
    {
        this(otherMap, store, recordParams, true); 
    }
    
    /**
     * With load false the log is not replayed. The toByteArray and createRecord hooks are
     * protected, so a subclass can change the entry format.
     */
    public BasicRecordLocatorMap(Map otherMap, BasicStore store, XMLElement recordParams, boolean load)
    throws StoreReadException
    {
        super(otherMap);
        this.m_store = store;
        this.m_recordParams = recordParams; 
        m_serializer = this;
        m_lastRecordId = 0;
        m_persist = true;
        
        if (load)
            loadFromStore();
    }
    
    String getSessionId()
    {
        return this.m_store.getSessionId();
    }
    
    /**
     * Load the map by replaying the record log
     *
     */
    synchronized void loadFromStore() throws StoreReadException
    {
        this.m_store.notifyStoreListeners(new StoreEvent(11, 0L));
        
        
        // Logging is off while replaying, so replayed puts and removes aren't appended again to
        // the log being read. The finally restores it even on failure.
        boolean oldPersist = m_persist;
        m_persist = false;
        try
        {
            boolean deleted = false;
            Vector storedRecords = m_store.loadRLMap();
            for (int i = 0; i < storedRecords.size(); i++)
            {
                BasicRecord wrapperRecord = (BasicRecord)storedRecords.elementAt(i);
                byte[] withOp = wrapperRecord.getRecordData();
                // Entry layout is 1 op byte, then the 24-byte serialized record, whose 8-byte id
                // therefore starts at offset 1.
                byte op = withOp[0];
                long recordId = StoreUtil.readLong(withOp, 1);
                Long recordIdLong = new Long(recordId);
                
                switch (op)
                {
                case DELETE:
                    // Removing an id that is not in the map is harmless here.
                    remove(recordIdLong, false);
                    deleted = true;
                    break;
                    
                default:
                    // strip op byte
                    byte[] noOp = new byte[withOp.length - 1];
                    System.arraycopy(withOp, 1, noOp, 0, noOp.length);
                    
                    BasicRecord record = m_serializer.createRecord();
                    // The serialized record must be at least 24 bytes. Any bytes past 24 are
                    // ignored.
                    m_serializer.createRecord(record, noOp);
                    
                    // ensure counter is moved past last record id
                    if (recordId > m_lastRecordId) 
                    {
                        m_lastRecordId = recordId;
                    }
                    put(recordIdLong, record, false);
                    break;
                }
            }
            
            if (deleted)
            {
                // recreate log to get rid of deleted records & re-write in other operation order
                // so we don't have to handle adds/deletes this way every time
                flushToStore();
            }
       }
       catch (Exception e)
       {
           // Any failure, including one from the compaction flush, surfaces as StoreReadException
           // with the cause embedded.
           StoreReadException storeException = new StoreReadException(e.getMessage());
           storeException.setEmbeddedException(e);
           
           throw storeException;
       }
       finally
       {
           m_persist = oldPersist;
       }
    }
    
    /**
     * Flush the log/map to disk
     * 
     *
     */
    synchronized void flushToStore() throws StoreWriteException
    {
    	this.m_store.notifyStoreListeners(new StoreEvent(12, 0L));
        
        try
        {
        	// recreate underlying record log
        	this.m_store = this.m_store.reinitializeStore();
        	
        	// write the record count
            byte[] countBytes = new byte[8];
            // The first entry is an 8-byte count holding the map size. The stored count is zeroed
            // first and set only after every entry has been appended.
            long numRecords = this.size();
            StoreUtil.writeLong(countBytes, RECORD_COUNT_OFFSET, numRecords);
            this.m_store.updateRLMapCount(0);
            this.m_store.appendRecord(countBytes);
            
            // write out all records
            Collection values = this.values();
            // Works on an array snapshot of the values, so the loop does not hold a live view.
            Object[] valArr = values.toArray();
            
            for (int i = 0; i < valArr.length; i++)
            {
                byte[] bytes = m_serializer.toByteArray((BasicRecord)valArr[i]);
                byte[] withOp = new byte[bytes.length + 1];
                // Every entry is written as ADD, so a compacted log holds no DELETE entries.
                withOp[0] = ADD;
                System.arraycopy(bytes, 0, withOp, 1, bytes.length);
                m_store.appendRecord(withOp);
            }
            m_store.updateRLMapCount(valArr.length);
        }
        catch (Exception e)
        {
            StoreWriteException storeException = new StoreWriteException(e.getMessage());
            storeException.setEmbeddedException(e);            
            throw storeException;
        }
    }
    
    /**
     * Gets the next available record identifier
     * 
     * @return next available record id
     */
    synchronized long getNextRecordId()
    {
        // Pre-increment, so a fresh map hands out 1 first.
        m_lastRecordId++;
        return m_lastRecordId;
    }

    /*
     * Map operations
     */
    
    public synchronized Object put(Object key, Object value) 
    { 
        // Public put and remove log only while m_persist is on; during replay it is off.
        return this.put(key, value, this.m_persist);         
    }
    public synchronized Object remove(Object key)
    {      
        return this.remove(key, this.m_persist);  
    }
    
    /**
     * Add the bastard to the hashMap
     * 
     * plus update the record log too
     */
    protected final synchronized Object put(Object key, Object val, boolean persist)
    {
        // The map change stands even when the log append fails; that exception, or a
        // ClassCastException for a non-BasicRecord value, is only printed. Re-putting an existing
        // key logs another ADD, and replay keeps the last one.
        Object ret = super.put(key,val);
        if (persist)
        {
        	try
        	{
        	    // add the record to the log
        		BasicRecord record = (BasicRecord)val;
        		persistWithOp(record, ADD);
            }
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
                    	
        return ret;
    }
    
    /**
     * Remove the old sport
     * 
     * plus update the record log too
     */
    protected final synchronized Object remove(Object key, boolean persist)
    {
        Object ret = super.remove(key);
        // Removing an absent key writes nothing to the log.
        if (persist && ret != null)
        {
        	try
        	{
        	    // log the deletion
            	BasicRecord record = (BasicRecord)ret;
            	persistWithOp(record, DELETE);
            }
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        
        return ret;
    }
    
	protected synchronized void persistWithOp(BasicRecord record, byte op)
	throws GeneralStoreException
    {
	    // persist as usual
        byte[] recBytes = m_serializer.toByteArray(record);        
        persistWithOp(recBytes, op);
    }
	
	protected synchronized void persistWithOp(byte[] recBytes, byte op) throws GeneralStoreException
    {
	    // add op bytes
	    byte[] withOp = new byte[recBytes.length + 1];
        withOp[0] = op;
        System.arraycopy(recBytes, 0, withOp, 1, recBytes.length);
        
        // write it out
        try
        {
            // When the log is full it is compacted and the append retried once; a second failure
            // propagates. The map already holds the change, so the rewritten log includes it and
            // the retried entry repeats it, which replay tolerates.
            m_store.appendRecord(withOp);
        }
        catch (UnableToAddRecordException e)
        {
            // not enough space for this record
            
            // flush entire map to log, thus removing any deleted records
            // and updating with latest values---as well as replacing deleted with non-deleted
            // (needed for the record count/block id update)
            flushToStore();
            
            //try to append again
            m_store.appendRecord(withOp);
        }
        
        m_store.incrementRLMapCount(1);
    }
	
	/**
	 * Don't normally need to use this outside of this class, look up the record via
	 * it's key.
	 */
	protected byte[] toByteArray(BasicRecord record)
	{
		// Layout: id at 0 (8 bytes), first block id at 8, first block offset at 12, last block id
		// at 16, last block offset at 20.
		byte[] bytes = new byte[24];
		StoreUtil.writeLong(bytes, 0, record.getRecordId());
		StoreUtil.writeInt(bytes, 8, record.getBlockId());
		StoreUtil.writeInt(bytes, 12, record.getBlockOffset());
		StoreUtil.writeInt(bytes, 16, record.getLastBlockId());
		StoreUtil.writeInt(bytes, 20, record.getLastBlockOffset());
		return bytes;
	}
	
	/**
	 * Don't normally need to use this outside of this class, look up the record via
	 * it's key.
	 */
	protected int createRecord(BasicRecord record, byte[] bytes)
	{
		Assert.is(bytes.length >= 24);
		record.setRecordId(StoreUtil.readLong(bytes, 0));
		record.setBlockId(StoreUtil.readInt(bytes, 8));
		record.setBlockOffset(StoreUtil.readInt(bytes, 12));
		record.setLastBlockId(StoreUtil.readInt(bytes, 16));
		record.setLastBlockOffset(StoreUtil.readInt(bytes, 20));
		// Bytes consumed.
		return 24;
	}
	
	/*
	 * for initializing from the stored/serialized format
	 */
	protected BasicRecord createRecord()
	{
		return new BasicRecord();
	}
	
	// moves every record's block ids by shift and rewrites the log
	synchronized void shiftRecords(int shift)
	throws StoreWriteException
	{
		// Records are changed in place; for example, shift 3 moves block 5 to block 8. The log is
		// then rewritten to match.
		Collection values = this.values();
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
		    BasicRecord rec = (BasicRecord)iter.next();
            rec.setBlockId(rec.getBlockId() + shift);
            rec.setLastBlockId(rec.getLastBlockId() + shift);
		}
		this.flushToStore();
	}

    /**
     * Each call holds the map lock, but iterating a returned view or collection happens outside
     * it.
     */
    public synchronized Object get(Object key)
    {
        return super.get(key);
    }

    public synchronized Collection values()
    {
        return super.values();
    }

    public synchronized boolean containsValue(Object value)
    {
        return super.containsValue(value);
    }

    public synchronized boolean containsKey(Object key)
    {
        return super.containsKey(key);
    }

    public synchronized void putAll(Map t)
    {
        super.putAll(t);
    }

    public synchronized void clear()
    {
        super.clear();
    }

    public synchronized Object clone()
    {
        return super.clone();
    }

    public synchronized Set keySet()
    {
        return super.keySet();
    }

    public synchronized Set entrySet()
    {
        return super.entrySet();
    }
    
}
