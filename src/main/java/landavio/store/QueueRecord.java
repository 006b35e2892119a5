/*
 * Extends BasicRecord with a long order number that fixes a record's queue position; compareTo
 * ranks records by that number alone.
 */
package landavio.store;

public class QueueRecord extends BasicRecord 
{
	long m_orderNumber;
	public static final String ORDER_FIELD = "orderNumber";

	public QueueRecord()
	{

	}

	/**
	* Upgrade a BasicRecord to a QueueRecord
	*/
	public QueueRecord( BasicRecord r )
	{
		super( r );
		// Copies the locator and data fields; the order number stays 0 until setOrderNumber is
		// called.
		m_recordId = r.getRecordId();
		m_blockId = r.getBlockId();
		m_blockOffset = r.getBlockOffset();
		m_lastBlockId = r.getLastBlockId();
		m_lastBlockOffset = r.getLastBlockOffset();
		m_recordData = r.getRecordData();
		m_recordLength = r.getRecordLength();
	}

	public void setOrderNumber( long orderNumber )
	{
		m_orderNumber = orderNumber;
	}

	public long getOrderNumber()
	{
		return m_orderNumber;
	}

	public String toString()
	{
		return super.toString() + ";m_orderNumber=" + m_orderNumber;
	}

	/**
	 * Throws ClassCastException unless o is a QueueRecord; for example, order 5 against 9 gives
	 * -1.
	 */
	public int compareTo(Object o) throws ClassCastException
	{
		QueueRecord r = (QueueRecord)o;
		long order = r.getOrderNumber();
		if ( m_orderNumber < order )
		{
			return -1;
		}
		else if ( m_orderNumber > order )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
}
