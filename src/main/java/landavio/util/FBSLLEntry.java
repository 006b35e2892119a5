/*
 * Holds the previous and next links that FBSLL relinks when it inserts, touches or evicts entries.
 */
package landavio.util;

abstract class FBSLLEntry
{
	final void setPrev( FBSLLEntry prev )
	{ m_prev = prev; }

	final FBSLLEntry getPrev()
	{ return m_prev; }

	final void setNext( FBSLLEntry next )
	{ m_next = next; }

	final FBSLLEntry getNext()
	{ return m_next; }

	private FBSLLEntry m_prev;
	private FBSLLEntry m_next;
}
