/*
 * Cancellation flag; cancel sets it and wakes one thread waiting on this object.
 */
package landavio.im;

class CancelObject
{
    private boolean m_cancelled = false;


    boolean isCancelled ()
    {
        return m_cancelled;
    }


    synchronized void cancel ()
    {
        m_cancelled = true;
        notify();
    }
}
