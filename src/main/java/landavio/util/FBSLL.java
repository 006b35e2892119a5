package landavio.util;

/**
 A fixed-capacity linked list class that uniquely supports a common access/removal
 algorithm:
 <UL>
  <LI>When inserting, if we are over our maximum capacity, return the
  last element in the list.
  <LI>If the caller fails to use the underlying element within the max
  amount of time in which it should be used/touched again, the element
  gets removed when the caller realizes that the list is at maximum
  capacity; otherwise the element can be touched and it is moved to the
  front of the list.
 </UL>
<P>

*/

class FBSLL
{
	// Pointers to head & tail of the list.
	FBSLLEntry m_head; FBSLLEntry m_tail;

	// Maximum capacity & current size of FBSLL.
	int m_maxCapacity, m_currentSize;

	/**
	 * A capacity of zero or less makes insert hand every entry straight back.
	 */
	FBSLL( int capacity )
	{
		super();
		m_maxCapacity = capacity;
		m_currentSize = 0;
	}

	// Inserts entry at head of list.
	private void linkInsert(FBSLLEntry entry)
	{ 
		entry.setNext(m_head);
		entry.setPrev(null);

		// If list's previous size wasn't 0, tell previous head to
		// point back to 'entry'.
		if ( m_head != null )
			m_head.setPrev(entry);

		// Entry is now top of world.
		m_head = entry;

		// If the list was empty, make 'tail' point to 'entry'.
		if ( m_tail == null )
			m_tail = entry;
	}

	// Removes entry from list.
	private void linkRemove(FBSLLEntry entry)
	{
		// If entry's prev isn't null, change its next.
		// Otherwise, it's head so we just point to its next.
		if ( entry.getPrev() != null )
			entry.getPrev().setNext( entry.getNext() );
		else
			m_head = entry.getNext();

		// If entry's next isn't null, change its prev.
		// Otherwise, it is tail so just point tail to its previous.
		if ( entry.getNext() != null )			
			entry.getNext().setPrev( entry.getPrev() );
		else
			m_tail = entry.getPrev();

		// Now take entry out of the list.
		entry.setNext( null );
		entry.setPrev( null );
	}

	// Touches an item, putting it in the front of the list.
	void touch( FBSLLEntry entry )
	{
		// The entry must already be in this list. The size is unchanged because this is a remove
		// plus a reinsert.
		linkRemove( entry );
		linkInsert( entry );
	}

	/**
	 * Returns null while within capacity; otherwise it unlinks and returns the tail, the entry
	 * least recently inserted or touched. An entry already in the list must not be inserted again.
	 */
	FBSLLEntry insert( FBSLLEntry entry )
	{
		if ( m_maxCapacity <= 0 )
			return entry;

		// Same linking as linkInsert, but this path also counts the entry.
		entry.setNext( m_head );
		entry.setPrev( null );

		// If list's previous size wasn't 0, tell previous head to
		// point back to 'entry'.
		if ( m_head != null )
			m_head.setPrev( entry );

		// The inserted entry is now the head.
		m_head = entry;

		// If the list was empty, make our tail the entry.
		if ( m_tail == null )
			m_tail = entry;

		// OK, increase the size of the list.
		m_currentSize++;

		// If we're over capacity, return the element.
		if ( m_currentSize > m_maxCapacity )
		{
			// We have to store a temp return value, so that we can
			// get it after we call the linkRemove function (which
			// moves the tail pointer).
			FBSLLEntry ret = m_tail;

			// Now we just remove the last element & exit.
			linkRemove( m_tail );

			// m_currentSize is not decremented on eviction. After the first eviction, every insert
			// therefore evicts exactly one entry, and the list length stays at m_maxCapacity.
			return ret;
		}

		return null;
	}
}
