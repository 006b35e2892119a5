package landavio.util;

/**
 * Thread safe Queue - FIFO
 *  Extension of a SimpleQueue that blocks in pop() while the queue is empty
 */
public class BlockingQueue extends SimpleQueue {
    /**
     * Set only by punt(). Once it is set, pop() and pop(long) return null, while popNoBlock()
     * ignores it.
     */
    private boolean _punt = false; // Shutting down...
    
    /**
     * Kept equal to the queue size by push, every pop path and punt().
     */
    private int m_depth = 0;
    private int m_waiters;
    private long m_totalPushes;

    public BlockingQueue() { super(); }
    public BlockingQueue(int initCapacity) {
        super(initCapacity);
        m_waiters = 0;
        m_totalPushes = 0;
    }

    public int depth() { return m_depth; }
    public int waiterCount() { return m_waiters; }
    public long totalPushes() { return m_totalPushes; }

    /**
     * Push an item onto the end of the queue (FIFO)
     *
     * @param obj the object to add to the end of the queue
     */
    public synchronized void push(Object obj) {
        super.push(obj);
        m_depth++;
        m_totalPushes++;
        // Each push adds one item, so waking one waiter is enough.
        notify();
    }

    /**
     * Pop a object off the top of the queue (FIFO), waiting if
     * the queue is currently empty 
     *
     * @returns an object, or null
     */
    public synchronized Object pop() {
        if(_punt)
            return null;

        // Counted before waiting and decremented on every return path.
        m_waiters++;

        while(isEmpty()) {
            try {
                // punt() empties the queue before notifyAll(), so woken waiters stay in this loop
                // and leave here.
                if(!_punt)
                    wait();
                else {
                    m_waiters--;
                    return null;
                }
            } catch(Exception ex) {
                // interrupted: check the queue again
            }
        }

        // Items pushed after punt() stay in the queue rather than being handed out here.
        if(_punt) {
            m_waiters--;
            return null;
        }

        m_depth--;
        m_waiters--;

        return super.pop();
    }

    /**
     * Pop a object off the top of the queue (FIFO), waiting timeout
     * milliseconds if the queue is currently empty.
     *
     * @param timeout the amount of time to wait for a push
     * 
     * @returns an object, or null
     */
    public synchronized Object pop(long timeout) {
        if(_punt)
            return null;

        m_waiters++;

        // A timeout of 0 or less returns null at once when the queue is empty, and wait(0), which
        // has no limit, is never reached.
        long then = System.currentTimeMillis()+timeout;
        long timeToWait = 0;

        while(isEmpty()) {
            try {
                timeToWait = then-System.currentTimeMillis();
                // Recomputed after each wake so interrupts and early wakes do not extend the
                // deadline. _punt is not checked here, so a waiter woken by punt() waits out the
                // rest of its timeout.
                if(timeToWait > 0)
                    wait(timeToWait);
                else {
                    m_waiters--;
                    return null;
                }
            } catch(Exception ex) {
                // interrupted: check the queue again
            }
        }

        if(_punt) {
            m_waiters--;
            return null;
        }

        m_depth--;
        m_waiters--;

        return super.pop();
    }

    /**
     * Pop a object off the top of the queue (FIFO), immediately returning null
     * if no object currently exists.
     *
     * @returns an object, or null
     */
    public synchronized Object popNoBlock() {
        if(super.isEmpty())
            return null;
    
        m_depth--;
        return super.pop();
    }
    
    /**
     * Return the true number of contained in the queue
     *
     * @return the number of items following being pushed, but
     *   not yet popped.
     */
    public synchronized int trueSize() { return super.size(); }

    public boolean isShutdown() { return _punt; }

    /**
     * Stop the queue - and return any pending objects that have not yet
     * been popped (since no more objects will ever be popped from the 
     * queue).  This also has the effect of waking up any waiting objects 
     * which are to blow off out of the pop() method.
     *
     * @return a bare Object[] of any objects left in the queue.
     */
    public synchronized Object[] punt() {
        Object[] ret;
        
        _punt = true;
        ret = new Object[trueSize()];

        int slot = 0;
        while(!super.isEmpty()) 
            ret[slot++] = super.pop();
        
        m_depth -= ret.length;
            
        // Wakes every waiter so untimed pop() calls return null.
        notifyAll();
        return ret;
    }       
}
