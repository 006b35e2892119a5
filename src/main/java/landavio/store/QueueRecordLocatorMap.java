package landavio.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import landavio.Assert;
import landavio.xml.XMLElement;

/**
* A derivation of a persistent map for priority queue operation.
* Records against which ordering is done must derive from QueueRecord.
* Besides that, the other big difference between this and
* BasicRecordLocatorMap is that this class keeps a list of the
* records in the map, which it keeps sorted by the order number
* of each QueueRecord.
*/
class QueueRecordLocatorMap extends BasicRecordLocatorMap
{
	/**
	 * Holds the same objects as the map values, and is in order-number order only right after
	 * sort().
	 */
	LinkedList m_sortedList;
	int m_currentSortIndex;
	int m_increaseBy = 10;
	/**
	 * Keyed by the record objects stored in the map, both as key and as value.
	 */
	HashMap m_inUse;
	boolean m_needsSort;
	boolean m_optimizeFIFO;
	/**
	 * Readers wait on this lock; put, remove and replaceRecord each wake one.
	 */
	private Object m_newElementLock = new Object();
	/** Counts the wake-ups sent on m_newElementLock by put and replaceRecord. */
	private int m_newElementCount;

	public QueueRecordLocatorMap( BasicStore store, XMLElement recordParams, boolean optimizeFIFO )
		throws StoreReadException
	{
		this( new HashMap(), store, recordParams, optimizeFIFO );
	}

	/**
	* Creates a new QueueRecordLocatorMap.
	* @param otherMap The existing Map on which its contents are to be based.
	* @param store The store associated with this map.
	* @param recordParams The parameters used to create records.
	* @param optimizeFIFO If true, elements are added to the queue in FIFO
	*        order, so adding an element does not require a resort.
	*/
	public QueueRecordLocatorMap( Map otherMap, BasicStore store, XMLElement recordParams,
		boolean optimizeFIFO ) throws StoreReadException
	{
		super( otherMap, store, recordParams, false );
		m_inUse = new HashMap();
		m_needsSort = false;
		m_optimizeFIFO = optimizeFIFO;
		// The map serializes through this class, so the order number is written and read with
		// every record.
		m_serializer = this;
		loadFromStore();
	}

	/**
	* Moves a record to the head of the queue by manipulating the records
	* order number.
	*/
	public synchronized void moveToNext( long recordId )
	{
		// Sorting first makes listArr[0] the record with the lowest order number. An empty list or
		// an unknown id changes nothing.
		sort();
		synchronized (m_sortedList)
		{
			Object[] listArr = m_sortedList.toArray();
			if ( listArr.length == 0 ) {
				return;
			}
			QueueRecord rec = (QueueRecord)listArr[0];
			long topNumber = rec.getOrderNumber();
			for (int i=0; i<listArr.length; i++)
			{
				rec = (QueueRecord)listArr[i];
				if ( rec.getRecordId() == recordId )
				{
					rec.setOrderNumber( topNumber -1 );
					m_sortedList.remove( i );
					m_sortedList.addFirst( rec );
					Long l = new Long( recordId );
					// put persists the new order number under the same id.
					super.put( l, rec );
				}
			}
		}
	}

	/**
	* Moves a record to the end of the queue by manipulating the records
	* order number.
	*/
	public synchronized void moveToLast(long recordId)
	{
		sort();
		synchronized (m_sortedList)
		{
			Object[] listArr = m_sortedList.toArray();
			if ( listArr.length == 0 ) {
				return;
			}
			QueueRecord rec = (QueueRecord)listArr[listArr.length - 1];
			long topNumber = rec.getOrderNumber();
			for (int i=0; i<listArr.length; i++)
			{
				rec = (QueueRecord)listArr[i];
				if ( rec.getRecordId() == recordId )
				{
					rec.setOrderNumber( topNumber+1 );
					m_sortedList.remove( i );
					m_sortedList.addLast( rec );
					Long l = new Long( recordId );
					super.put( l, rec );
				}
			}
		}
	}

	/**
	* Load the map from the given store's header,
	* and make sure that the map is sorted for the
	* first record read.
	*/
	void loadFromStore() throws StoreReadException
	{
		super.loadFromStore();
		// Forces a full sort after loading, so the first read sees the records in order.
		m_needsSort = true;
		sort();
	}

	/** Rebuilds the sorted list of records from the map if a sort is needed. */
	synchronized void sort()
	{
		if ( !m_needsSort ) {
			return;
		}
		if ( m_sortedList == null ) {
			m_sortedList = new LinkedList();
		}
		// The list is always rebuilt from the map values, so anything in the old list is dropped.
		m_sortedList = new LinkedList( values() );
		Collections.sort( m_sortedList );
		m_needsSort = false;
	}

	/**
	* Finds the first record in sorted order that is not in use and marks it as in use.
	* Sorts the list first if needed.
	* @param r Filled in with the id and order number of the record found.
	* @param block If true, waits until a record becomes available.
	* @return true if a record was found, false if none was available and block is false.
	*/
	boolean readNextRecord( QueueRecord r, boolean block ) throws StoreNotOpenException, UnableToReadRecordException, InterruptedException
	{
		// After each wake-up the search starts again with a fresh sort, because the list or the
		// in-use marks may have changed meanwhile.
		while( true )
		{
			int seenCount;
			synchronized( m_newElementLock )
			{
				seenCount = m_newElementCount;
			}
			sort();
			QueueRecord rec = null;
			synchronized (m_inUse)
			{
				synchronized (m_sortedList)
				{
					Object[] listArr = m_sortedList.toArray();
					for (int i=0; i<listArr.length; i++)
					{
						// The first record in sorted order without an in-use mark is chosen.
						if ( m_inUse.get(listArr[i]) == null ) {
							rec= (QueueRecord)listArr[i];
							break;
						}
					}
				}
				if ( rec != null )
				{
					// The record is marked while m_inUse is held, so two readers cannot take the
					// same record.
					m_inUse.put( rec, rec );
					// Only the id and order number are copied into r; the caller reads the data
					// separately.
					r.setRecordId( rec.getRecordId() );
					r.setOrderNumber( rec.getOrderNumber() );
					return true;
				}
				else if ( rec == null && !block ) {
					return false;
				}
			}
			// The wait happens outside the m_inUse and m_sortedList locks, so put and
			// replaceRecord can run while a reader waits.
			synchronized( m_newElementLock )
			{
				if ( seenCount == m_newElementCount ) {
					m_newElementLock.wait();
				}
			}
		}
	}

	/**
	* Marks a record as in use so that readNextRecord() skips it.
	*/
	public void lockRecord( long rid )
	{
		synchronized (m_inUse)
		{
			Object ret = get(new Long(rid));
			if ( ret == null ) {
				return;
			}
			m_inUse.put( ret, ret );
		}
	}

	/**
	* Removes a record from the hash table and the sorted set.
	*/
	public void removeRecord( long rid )
		throws StoreNotOpenException, UnableToDeleteRecordException
	{
		synchronized ( m_inUse )
		{
			// The record leaves both the map and the in-use set, so no stale mark remains.
			Object ret = this.remove( new Long(rid) );
			if ( ret != null ) {
				m_inUse.remove( ret );
			}
		}
	}

	/**
	* Clears a record's in-use mark and wakes a waiting reader.
	* @param rid The id of the record to be released.
	*/
	public void replaceRecord( long rid )
			throws StoreNotOpenException, UnableToUpdateStoreException
	{
		synchronized (m_inUse)
		{
			Object ret = this.get(new Long(rid));
			if ( ret == null ) {
				return;
			}
			m_inUse.remove( ret );
			// The released record can be read again, so one waiting reader is woken.
			synchronized( m_newElementLock )
			{
				m_newElementCount++;
				m_newElementLock.notify();
			}
		}
	}

	/**
	* Converts the record to a byte array, which can be deserialized by <code>createRecord()</code>.
	* For a QueueRecord the order number is appended.
	* @param rec The record.
	**/
	protected byte[] toByteArray(BasicRecord rec) 
	{
		byte[] s = super.toByteArray( rec );
		if ( rec instanceof QueueRecord )
		{
			QueueRecord qrec = (QueueRecord)rec;
			long orderNumber = qrec.getOrderNumber();
			// The order number is stored as 8 bytes after the base fields. createRecord reads them
			// back in the same place; for example, 20 base bytes give 28 in total.
			byte[] orderBytes = new byte[8];
			StoreUtil.writeLong( orderBytes, 0, orderNumber );
			byte[] ret = new byte[ s.length + orderBytes.length ];
			System.arraycopy( s, 0, ret, 0, s.length );
			System.arraycopy( orderBytes, 0, ret, s.length, orderBytes.length );
			return ret;
		}
		return s;
	}

	/**
	* Fills in a record from its serialized bytes; for a QueueRecord the order number
	* is read after the base fields.
	* @param r The record to fill in.
	* @param b The serialized record.
	* @return The offset in b of the next field that needs to be read.
	*/
	protected int createRecord(BasicRecord r, byte[] b) 
	{
		int nextOffset = super.createRecord( r, b );
		if ( r instanceof QueueRecord )
		{
			QueueRecord q = (QueueRecord)r;
			// At least 8 bytes must remain after the base fields for the order number.
			Assert.is( b.length >= nextOffset + 8 );
			q.setOrderNumber( StoreUtil.readLong( b, nextOffset ) );
			return nextOffset + 8;
		}
		return nextOffset;
	}

	protected BasicRecord createRecord()
	{
		// Records loaded from the store are QueueRecords, so createRecord(r, b) restores their
		// order numbers.
		return new QueueRecord();
	}

	/**
	* Override BasicRecordLocatorMap since we also need to add the value
	* to the sorted list, wake a waiting reader and, unless FIFO-optimized,
	* mark the list for resorting.
	*/
	public synchronized Object put( Object key, Object value )
	{
		Object ret = null;
		ret = super.put( key, value );
		appendToSortedSet( value );
		synchronized ( m_newElementLock )
		{
			m_newElementCount++;
			m_newElementLock.notify();
		}
		// With FIFO optimization, records are assumed to arrive in order, so appending keeps the
		// list sorted without a resort.
		if ( !m_optimizeFIFO ) {
			m_needsSort = true;
		}
		return ret;
	}

	/**
	* Override BasicRecordLocatorMap since we also
	* need to remove the value from the sorted list
	*/
	public synchronized Object remove( Object key )
	{
		Object ret = null;
		ret = super.remove( key );
		// removeFromSortedSet ignores null, so removing a key that is not in the map leaves the
		// list untouched.
		removeFromSortedSet( ret );
		synchronized ( m_newElementLock )
		{
			m_newElementLock.notify();
		}
		return ret;
	}

	/** Appends a record to the sorted list */
	private void appendToSortedSet( Object value )
	{
		synchronized( m_sortedList )
		{
			m_sortedList.add( value );
		}
	}

	/** Removes a record from the sorted list */
	private void removeFromSortedSet( Object value )
	{
		if ( value == null ) return;

		synchronized (m_sortedList)
		{
			m_sortedList.remove( value );
		}
	}

}
