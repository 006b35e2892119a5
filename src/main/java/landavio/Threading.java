package landavio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to find a contextual map of objects for the current thread.
 *
 */
public class Threading
{

    public static final String CONTEXT_MAP_LOOKUP_KEY = "$context";

    public static final Object USELESS_OBJECT = new Object();
    private final static int INIT_CAPACITY = 10;
    private final static float LOAD_CAPACITY = 0.75f;

    /**
     * Copy-on-write table keyed by Thread. Writers are synchronized and publish a new table.
     * getMap reads it without locking. An entry stays until its own thread calls removeThreadMap.
     */
    private static volatile HashMap _maps = new HashMap(1);

    /**
     * Remove the map for the current thread.  Should be called by a thread which
     * is about to die and that wants to clean up information associated with itself.
     */
    public static synchronized void removeThreadMap() {
        // Works on a copy and publishes it only if the current thread had an entry.
        HashMap newMap = new HashMap(_maps);
        try {
            Object obj;
            if ((obj = newMap.remove(Thread.currentThread())) != null)
            {
                _maps = newMap;
            }
            else
            {
                // ignore, the map was already removed.
            }
        } catch (Exception ex) {
            // no-op - if we got here then the thread was never registered or was already removed
        }
    }

    /**
     * Returns the map associated with the current thread.  If the current
     * thread is currently unknown to this class, then the current thread
     * is added to the map and a new map is created and returned.
     *
     * @return Map the current thread's map.
     */
    public static Map getMap() {
        // A miss falls through to the synchronized addThread. Only the current thread ever adds
        // its own key, so two threads never create entries for the same key.
        Map ret = (Map) _maps.get(Thread.currentThread());
        return( ret == null ? addThread() : ret );
    }

    /**
     * Convenience method to get a context map from the thread based map
     */
    public static Map getContextMap() {
        // Every map made by addThread holds a context map under this key.
        return (Map)getMap().get(CONTEXT_MAP_LOOKUP_KEY);
    }

    /**
     * Marks a key as removed in every thread's context map by mapping it to USELESS_OBJECT
     */
    public static synchronized void removeFromContextMaps(String key) {
        // put also adds the key to context maps that lacked it. Later lookups return
        // USELESS_OBJECT rather than null.
        Iterator it = _maps.values().iterator();
        while (it.hasNext())
        {
            Map map = (Map)it.next();    // get a threadMap
            map = (Map)map.get(CONTEXT_MAP_LOOKUP_KEY);    // get the context map
            map.put(key, USELESS_OBJECT);                // replace the value with the placeholder
        }
    }

    /**
     * Associates the current thread with a new map, which holds an empty
     * context map.  The thread table is replaced by a copy, so readers
     * never see a table being modified.
     *
     * @return HashMap the map for the current thread.
     */
    private synchronized static Map addThread() {
        // Sized for the existing entries plus the one being added.
        HashMap newMap = new HashMap(_maps.size() + 1);
        newMap.putAll(_maps);
        HashMap ret = new HashMap(INIT_CAPACITY, LOAD_CAPACITY);
        ret.put(CONTEXT_MAP_LOOKUP_KEY, Collections.synchronizedMap(new HashMap()));
        newMap.put(Thread.currentThread(), ret);
        _maps = newMap;
        return ret;
    }
}
