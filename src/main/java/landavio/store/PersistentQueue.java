package landavio.store;

import landavio.xml.XMLElement;

/**
 * <p>
 * This is the completion of the class PriorityQueue and represents a normal,
 * ordinary queue.  Records are registered in the locator store with unique,
 * increasing time-based values.
 * </p>
 */
public class PersistentQueue extends PriorityQueue implements IPersistentStore
{
	/** to ensure unique times */
	private static long m_lastTime = 0;

	/**
	 * <p>
	 * Time-based record registration that overrides the default behavior.
	 * </p>
	 *
	 * @param rec which record we're creating a value for
	 */
	void recordRecordToLocatorStore(BasicRecord rec)
	{
		long num = 0;
		// This spins until the clock passes the last number handed out, so numbers strictly
		// increase in milliseconds. If the clock steps back, the loop waits until it catches up.
		// m_lastTime is static and shared by every queue in the JVM.
		synchronized (PersistentQueue.class)
		{
			while (num <= m_lastTime)
				num = System.currentTimeMillis();
			m_lastTime = num;
		}
		super.recordRecordToLocatorStore(rec, num);
	}

	/*****************************
	 * append methods, delegating to the super classes
	 *****************************/
	
	public long appendRecord(byte[] r)
	throws StorageException
	{ return appendRecord(r, 0, r.length, false); }

	public long appendRecord(byte[] r, boolean leaveOpen)
	throws StorageException
	{ return super.appendRecord(r, 0, r.length, leaveOpen); }
	
	public long appendRecord(byte[] r, int offset, int len)
	throws StorageException
	{ return super.appendRecord(r, offset, len); }
	
	public long appendRecord(byte[] r, int offset, int len, boolean leaveOpen)
	throws StorageException
	{ return super.appendRecord(r, offset, len, leaveOpen); }

	protected BasicRecordLocatorMap getRecordLocatorMap(BasicStore store, XMLElement recordParams)
	throws StoreReadException
	{ return new QueueRecordLocatorMap(store, recordParams, true); }
}


// eof
