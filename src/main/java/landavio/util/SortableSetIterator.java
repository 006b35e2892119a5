/*
 * Walks a shared Vector by index and can remove the element last returned, changing the Vector it
 * was given.
 */
package landavio.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

class SortableSetIterator implements Iterator {

    Vector m_contents = null;
    int index = 0;
    boolean removeCalled;

    SortableSetIterator(Vector v) {
	m_contents = v;
    }
    
    public boolean hasNext() {
	if (m_contents == null)
	    return false;
	return index <= m_contents.size() - 1;
    }

    public Object next() {
	if (m_contents == null)
	    throw new NoSuchElementException();
	if (index > m_contents.size() - 1)
	    throw new NoSuchElementException();
	removeCalled = false;
	Object o = m_contents.elementAt(index);
	index++;
	return o;
    }

    /**
     * Deletes the element at index - 1 and steps index back so the next element is not skipped;
     * allowed once per call to next.
     */
    public void remove() {
	if (removeCalled)
	    throw new IllegalStateException("remove() already called");
	if (index == 0)
	    throw new IllegalStateException("next() has not yet been called");
	m_contents.removeElementAt(index - 1);
	index--;
	removeCalled = true;
    }

}
