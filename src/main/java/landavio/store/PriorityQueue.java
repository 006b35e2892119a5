package landavio.store;

import landavio.xml.XMLElement;

/**
* A <code>BasicStore</code> with explicitly specified record priority.
* Priority is specified by the caller using <code>appendRecord(byte[] rec, long priority)</code>,
* and records are sorted and accessed using <code>readNextRecord()</code>.
* <p>
* The priority of an existing record in the store can also be
* changed by calling <code>moveToNext()</code> or <code>moveToLast()</code>.
* Calling <code>moveToNext()</code> moves the record to the beginning
* of the queue (with the smallest priority), and <code>moveToLast()</code>
* moves the record to the end of the queue (with the largest priority).
*/
public class PriorityQueue extends BasicStore implements IPersistentStore {

	/**
	* Records a record to the map, using its order number if it is a
	* <code>QueueRecord</code> and zero otherwise.
	* @param rec the record
	*/
	synchronized void recordRecordToLocatorStore( BasicRecord rec )
	{
		// A record that is not a QueueRecord gets priority 0.
		long priority = 0;
		if ( rec instanceof QueueRecord ) {
			priority = ((QueueRecord)rec).getOrderNumber();
		}
		recordRecordToLocatorStore( rec, priority );
	}

	/**
	* Records a record in the record/locator map.
	* @param rec the record
	* @param priority the record's priority
	*/
	synchronized void recordRecordToLocatorStore( BasicRecord rec, long priority )
	{
		// The record is always wrapped in a new QueueRecord, even if rec already is one. Only the
		// copy gets the priority; rec's own order number is left alone.
		QueueRecord qrec = new QueueRecord( rec );
		qrec.setOrderNumber( priority );
		super.recordRecordToLocatorStore( qrec );
	}

	/**
	* Moves the given record to the head of the queue.
	* @param rec the record to move.
	*/
	public synchronized void moveToNext( QueueRecord rec ) 
	{
		// The record goes to the head by getting an order number one below the current head; for
		// example, head 7 gives 6.
		moveToNext( rec.getRecordId() );
	}

	/**
	* Moves the record with the given id to the head of the queue.
	* @param recordId the record to move.
	*/
	public synchronized void moveToNext( long recordId ) 
	{
		((QueueRecordLocatorMap)m_recordLocatorPersistentMap).moveToNext( recordId );
	}

	/**
	* Moves the given record to the last position in the queue.
	* @param rec the record to move.
	*/
	public synchronized void moveToLast( QueueRecord rec ) 
	{
		moveToLast( rec.getRecordId() );
	}

	/**
	* Moves the record with the given id to the last position in the queue.
	* @param recordId the record to move.
	*/
	public synchronized void moveToLast( long recordId ) 
	{
		((QueueRecordLocatorMap)m_recordLocatorPersistentMap).moveToLast( recordId );
	}

	/**
	* Appends a record to the store with the given priority.
	* @param r The record to be appended.
	* @param priority - The priority of the record being appended.
	* @return The id of the newly-added record.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized long appendRecord( byte[] r, long priority ) throws StorageException {
		// The whole array is used, so a null r throws NullPointerException here.
		return appendRecord( r, 0, r.length, priority );
	}

	/**
	* Appends a record to the store with the given priority.
	* @param r The record to be appended.
	* @param priority - The priority of the record being appended.
	* @param leaveOpen If true, the record is left open so that further data
	* can be appended to it.  If false, the record is immediately
	* committed when this method returns.
	* @return The id of the newly-added record.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized long appendRecord( byte[] r, long priority, boolean leaveOpen ) throws StorageException {
		return appendRecord( r, 0, r.length, priority, leaveOpen );
	}

	/**
	* Appends a record to the store with the given priority.
	* @param r The record to be appended.
	* @param offset The record starting offset.
	* @param len The number of bytes of the record that are valid.
	* @param priority - The priority of the record being appended.
	* @return The id of the newly-added record.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized long appendRecord( byte[] r, int offset, int len, long priority ) 
		throws StorageException {
		// The record is committed at once and then put in the locator map, which wakes a reader
		// blocked in readNextRecord.
		BasicRecord rec = super.appendRecord( r, offset, len, false, false );
		recordRecordToLocatorStore( rec, priority );
		return rec.getRecordId();
	}

	/**
	* Appends a record to the store with the given priority.
	* @param r The record to be appended.
	* @param offset The record starting offset.
	* @param len The number of bytes of the record that are valid.
	* @param priority - The priority of the record being appended.
	* @param leaveOpen If true, the record is left open so that further data
	* can be appended to it.  If false, the record is immediately
	* committed when this method returns.
	* @return The id of the newly-added record.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized long appendRecord( byte[] r, int offset, int len, long priority, boolean leaveOpen ) 
		throws StorageException {
		BasicRecord rec = super.appendRecord( r, offset, len, leaveOpen, false );
		// A left-open record is kept out of the locator map, so readNextRecord cannot hand it out
		// yet. Its priority travels on the QueueRecord given to addContinuedRecord.
		if ( leaveOpen ) {
			// Save the continued record
			QueueRecord qRec = new QueueRecord(rec);
			qRec.setOrderNumber( priority );
			addContinuedRecord( qRec );
		} else {
			recordRecordToLocatorStore( rec, priority );
		}
		return rec.getRecordId();
	}

	/**
	* Marks the next available record as in use and returns its length.
	* @param rec Filled in with the id and order number of the record found.
	* @param block If true, waits until a record is available.
	* @return The record's length, or -1 if no record was available.
	* @throws StorageException If a storage error occurs.
	* @throws InterruptedException If interrupted while waiting.
	*/
	public int getNextRecordLength( QueueRecord rec, boolean block ) throws StorageException, InterruptedException
	{
		try {
			// The record found is marked in use even though only its length is returned. Later
			// reads skip it until replaceRecord releases it.
			boolean found = ((QueueRecordLocatorMap)m_recordLocatorPersistentMap).readNextRecord( rec, block );
			if ( !found )
				return -1;
			return getRecordLength( rec );
		} catch (StoreNotOpenException e) {
			// StoreNotOpenException is turned into StorageException so callers deal with one
			// storage failure type.
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Fills in the <code>r</code> parameter with the data and metadata of the next
	* record in the queue that is not in use, and marks it as in use.
	* @param r The record to be filled in.
	* @param block If true, the method waits until a record is available.
	* @return true if a record was read, false if none was available and block is false.
	* @throws StorageException If a storage error occurs.
	* @throws ParseException If the record found cannot be parsed.
	* @throws InterruptedException If interrupted while waiting.
	*/
	public synchronized boolean readNextRecord( QueueRecord r, boolean block ) throws StorageException, ParseException, InterruptedException
	{
		try {
			boolean found = ((QueueRecordLocatorMap)m_recordLocatorPersistentMap).readNextRecord( r, block );
			if ( !found ) {
				// This is false only when block is false; with block true the map waits until a
				// record becomes free.
				return found;
			}

			return readRecord( r );
		} catch (StoreNotOpenException e) {
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Removes a record from the store.
	* @param rid The record id to be removed.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized void removeRecord(long rid) throws StorageException {
		// Only the id is set on this temporary record before it is passed to the base removal.
		QueueRecord r = new QueueRecord();
		r.setRecordId( rid );
		super.removeRecord(r);
	}

	/**
	* Releases a record so that it may be read again, waking a reader
	* waiting in readNextRecord().
	* @param rid The id of the record being released.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized void replaceRecord( long rid) throws StorageException {
		try {
			QueueRecordLocatorMap qm = (QueueRecordLocatorMap)m_recordLocatorPersistentMap;
			// An id that is not in the map is ignored.
			qm.replaceRecord( rid );
		} catch (StoreNotOpenException e) {
			StorageException s = new StorageException(e.getMessage());
			s.setEmbeddedException(e);
			throw s;
		}
	}

	/**
	* Releases a record so that it may be read again, waking a reader
	* waiting in readNextRecord().
	* @param r The record being released.
	* @throws StorageException If a storage error occurs.
	*/
	public synchronized void replaceRecord( QueueRecord r ) throws StorageException {
		replaceRecord( r.getRecordId() );
	}

	/**
	* Marks a record as in use so that readNextRecord() skips it.
	* @param rid The record id.
	*/
	public synchronized void lockRecord( long rid )
	{
		QueueRecordLocatorMap qm = (QueueRecordLocatorMap)m_recordLocatorPersistentMap;
		// An id that is not in the map is ignored.
		qm.lockRecord( rid );
	}

	protected BasicRecordLocatorMap getRecordLocatorMap( BasicStore store, XMLElement recordParams )
		throws StoreReadException 
	{
		// The map is built without FIFO optimization, so each insert marks the list for resorting
		// before the next read.
		return new QueueRecordLocatorMap( store, recordParams, false );
	}
}
