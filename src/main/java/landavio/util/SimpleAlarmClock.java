package landavio.util;

import landavio.Executable;
import landavio.ExecutePool;
import landavio.Log;
import landavio.SigThreadEntry;
import landavio.LandavioServices;
import landavio.UnexpectedJavaException;

/**
 * A very simple implementation of the AlarmClock interface.
 *
 */

public class SimpleAlarmClock implements AlarmClock, Runnable
{
    private ExecutePool m_execPool;
    private AlarmClockEntryImplQueue m_entriesQueue;
    private boolean m_stop;
    private Log m_log;
    /**
     * Ripe means due less than 2 ms from now, past times included; nextTime = now + 1 runs at
     * once. It also keeps wait(diff) in run() at 2 ms or more, never wait(0), which would block
     * until notified.
     */
    private long SLOP_WINDOW = 2; // minor difference in timing we don't care about (records ready within 2ms of next MUST be executed)
    private String m_name;
    private static int s_instanceCount = 0;
            
    public SimpleAlarmClock(ExecutePool execPool)
    {
        // The first unnamed clock is "AlarmClock0", running on thread "TimerThreadAlarmClock0".
        this(execPool, "AlarmClock" + (s_instanceCount++));
    }
    
    public SimpleAlarmClock(ExecutePool execPool, String name)
    {
        m_execPool = null;
        m_entriesQueue = null;
        m_stop = false;
        m_log = null;
        m_name = null;

        m_execPool = execPool;
        m_name = name;
        m_log = LandavioServices.getLandavioServices().getLog(getClass().getName());
        
        m_entriesQueue = new AlarmClockEntryImplQueue();
        
        // The timer thread starts here, so the queue and log must be set before this line.
        new Thread(new SigThreadEntry(this), "TimerThread" + m_name).start();

    }    
    
    public AlarmClockEntry addEntry(AlarmClockWatcher watcher, long firstTime)
    {
        AlarmClockEntryImpl ret = new AlarmClockEntryImpl(watcher, firstTime);
        addImpl(ret);
        
        return ret;
    }


    /**
     * If it's time (or really really close) for the entry execute it.  Otherwise
     * back on the queue you go!
     *
     * @param entry the entry to schedule
     */
    protected void addImpl(AlarmClockEntryImpl entry)
    {    
        // Times are absolute System.currentTimeMillis() values. Ripe entries skip the queue and go
        // straight to the pool.
        if(entry.getNextTime()-System.currentTimeMillis() < SLOP_WINDOW)
        {
            // it's ripe!  Push it out the pool
            m_execPool.pushExecutable(entry);
            return;
        }
            
        // else insert into the timeout queue.  This will wake the thread up if necessary.
        synchronized(m_entriesQueue)
        {    
            if(!m_entriesQueue.isEmpty())
            {
                long currentShortest = m_entriesQueue.peek().getNextTime();
                m_entriesQueue.push(entry);
                // Only an entry earlier than the current head changes how long the timer thread
                // should sleep, so only then is it woken.
                if(currentShortest > entry.getNextTime())
                {
                    m_entriesQueue.notify();
                }                    
            }
            else
            {
                m_entriesQueue.push(entry);
                // The timer thread may be waiting on an empty queue with no timeout, so it must be
                // woken.
                m_entriesQueue.notify();
            }            
        }            
    }
    
    public int numEntriesInClock()
    {
        return m_entriesQueue.size();
    }
    
    
    public void stop()
    {
        synchronized(m_entriesQueue)
        {
            // Set under the queue lock and followed by notify, so a waiting timer thread wakes and
            // sees it.
            m_stop = true;
            m_entriesQueue.notify();
        }
    }

    public AlarmClockWatcher[] stopClock()
    {
        stop();
           
        AlarmClockWatcher[] ret = null;
        synchronized(m_entriesQueue)
        {
            // Pops in time order, earliest first. Entries already handed to the pool are not
            // included; canceled ones still are.
            ret = new AlarmClockWatcher[m_entriesQueue.size()];
            for(int i = 0; i < ret.length; i++)
            {
                ret[i] = m_entriesQueue.pop().getWatcher();
            }
        }
        
        return ret;
    }
    
    /**
     * Execute the queue, pulling items off as they become valid
     */
    public void run()
    {
        m_log.info("AlarmClock " + m_name + " running");
        try
        {
        while(!m_stop)
        {
            // wait until there is something in the queue
            AlarmClockEntryImpl entry = null;
            synchronized(m_entriesQueue)
            {
                while(m_entriesQueue.isEmpty())
                {
                    if(m_stop) return;
                    
                    m_entriesQueue.wait();
                    if(m_stop) return;
                }
            }
            
            do
            {
                entry = null;
                synchronized(m_entriesQueue)
                {
                    if(m_entriesQueue.isEmpty())
                    {
                        break;
                    }
                    
                    entry = m_entriesQueue.peek();
                    long diff = entry.getNextTime()-System.currentTimeMillis();
                    if(diff < SLOP_WINDOW)
                    {
                        // it's ripe, ready to run!
                        entry = m_entriesQueue.pop();
                    }
                    else
                    {
                        // not yet, go back to sleep 'til the diff is there...
                        if(m_stop) return;
                        
                        // diff is at least SLOP_WINDOW here, so this is always a bounded wait.
                        m_entriesQueue.wait(diff);
                        if(m_stop) return;
                        // After any wake-up the head is checked again, since an earlier entry may
                        // have been pushed or the clock may have run past it.
                        entry = null; // recheck the queue, we may have been woken early or slept longer
                    }
                }            
                
                if(entry == null)
                {
                    // we waited or the queue cleared out, start over
                    break;
                }
                
                // Pushed outside the lock so addImpl() callers are not held up while the pool
                // takes the entry.
                m_execPool.pushExecutable(entry);
                
            } while(m_entriesQueue.size() > 0);
        }
        }
        catch(Exception ex)
        {
            // Exceptions, including InterruptedException from wait(), are reported only if the
            // clock wasn't stopped.
            if(!m_stop)
            {
                m_log.panic(new UnexpectedJavaException(ex));
            }
        }
        
    }

    class AlarmClockEntryImpl implements AlarmClockEntry, Executable
    {
        private boolean _canceled = false;
        public long _nextTime;
        private AlarmClockWatcher _watcher;
        
        public AlarmClockEntryImpl(AlarmClockWatcher watcher, long nextTime)
        {
            _nextTime = 0;
            _watcher = null;

            _nextTime = nextTime;
            _watcher = watcher;        
        }
        
        public long getNextTime()
        {
            return _nextTime;
        }
        
        public void execute()
        {
            // Cancel takes effect only here; a canceled entry stays queued until due and is then
            // dropped.
            if(_canceled)
            {
                return;
            }
            
            // timeReached() gives the next absolute time. Returning System.currentTimeMillis() +
            // 1000 repeats one second on, and 0 or less ends the entry.
            _nextTime = _watcher.timeReached();
            if(_nextTime <= 0)
            {
                // don't reschedule events that are 0 or a negative number from now!
                return;
            }
                
            // Goes back through addImpl(), so a time that is already ripe is pushed straight to
            // the pool.
            addImpl(this);
        }
    
        public void cancel()
        {
            _canceled = true;
        }
        
        AlarmClockWatcher getWatcher()
        {
            return _watcher;
        }
    }

    /**
     * What it says it is, a queue of AlarmClockEntries
     */
    class AlarmClockEntryImplQueue
    {
        /**
         * Kept sorted ascending by next time in slots 0.._nextSlot-1. The queue does no locking
         * itself; callers hold the lock on the queue object.
         */
        private AlarmClockEntryImpl[] _entries = null;
        private int _nextSlot = 0;
        
        public AlarmClockEntryImplQueue()
        {
            // Starts at 20 slots and doubles when full: 20, 40, 80.
            _entries = new AlarmClockEntryImpl[20];
        }
        
        /**
         * Are there any entries on this deck?
         *
         * @return true if there's nothing to return, false if there's an AlarmItem to return with peek() or pop()
         */
        public boolean isEmpty()
        {
            return _nextSlot == 0;
        }
        
        /**
         * Return the number of elements in the queue
         */
        int size()
        {
            return _nextSlot;
        }
        
        /**
         * Return the first item from the deck without removing it
         */
        public AlarmClockEntryImpl peek()
        {
            // Returns null when empty, so callers check isEmpty() first.
            return _entries[0];
        }
        
        /**
         * Return the first item from the deck and remove it from the deck
         */
        public AlarmClockEntryImpl pop()
        {
            AlarmClockEntryImpl ret = _entries[0];
            // Callers must check isEmpty() first; with no entries the copy length would be -1.
            System.arraycopy(_entries, 1, _entries, 0, _nextSlot - 1); // shift the array down
            _nextSlot--;
            _entries[_nextSlot] = null;
            
            return ret;
        }
    
        /**
         * Add the entry to the end of the queue, swap it to it's correct spot based on its time
         */
        public AlarmClockEntryImpl push(AlarmClockEntryImpl entry)
        {
            if(_nextSlot >= _entries.length)
            {
                expandEntries();
            }
            
            AlarmClockEntryImpl temp = null;
            // Insertion sort from the end. The strict < keeps entries with equal times in the
            // order they were pushed.
            _entries[_nextSlot++] = entry;
            
            // swap the one we just wrote to the correct spot within the queue
            for(int i = _nextSlot-1;
                i > 0 && (_entries[i].getNextTime() < _entries[i-1].getNextTime()); 
                i--)
            {
                temp = _entries[i];
                _entries[i] = _entries[i-1];
                _entries[i-1] = temp;
            }
            
            return entry;
        }

        private void expandEntries()
        {
            AlarmClockEntryImpl[] newEntries =
            new AlarmClockEntryImpl[_entries.length*2];
            
            System.arraycopy(_entries, 0, newEntries, 0, _entries.length);
            _entries = newEntries;
        }
    }
}
