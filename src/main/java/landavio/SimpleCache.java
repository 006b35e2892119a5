package landavio;

import java.util.Hashtable;

/**
 * Simple cache implementation that uses the first-in first-out method to
 * expunge cache entries.
 * <p>
 * Multiple requests for the same key value will use the most recently cached
 * object, if one exists.
 *
 */
public class SimpleCache implements Cache {
    private class SimpleCacheEntry {
        public String key;
        public Object entry;
        public SimpleCacheEntry next;

        public SimpleCacheEntry(String key, Object entry,
                                SimpleCacheEntry next)
        {
            this.key = key;
            this.entry = entry;
            this.next = next;
        }
    }

    /**
     * Entries form a singly linked list from newest (m_firstEntry) to oldest (m_lastEntry).
     * m_count tracks the list length, and put keeps it within m_capacity.
     */
    private int m_capacity;
    private Hashtable m_table;
    private SimpleCacheEntry m_firstEntry;
    private SimpleCacheEntry m_lastEntry;
    private int m_count;


    /**
     * Creates a cache with the given capacity.
     *
     * @param capacity   Maximum number of entries to store in the cache.
     *
     * @throws IllegalArgumentException Thrown if capacity is not greater than
     *                                  0.
     */
    public SimpleCache(int capacity) {
        // capacity greater than 0
        if (capacity <= 0) {
            throw new IllegalArgumentException(
                "cache capacity must be greater than zero.");
        }

        m_capacity = capacity;
        m_table = new Hashtable(m_capacity);
        m_firstEntry = null;
        m_lastEntry = null;
        m_count = 0;
    }

    // @see Cache#put(String, Object)
    public void put(String key, Object entry) {
        // All state is guarded by m_table's monitor.
        synchronized (m_table) {
            // When full, the oldest insertion is evicted. get does not reorder entries, so this is
            // first-in first-out, not least-recently-used.
            if (m_count == m_capacity) {
                SimpleCacheEntry prev = null;
                boolean shadowed = false;
                for (SimpleCacheEntry c = m_firstEntry; c != m_lastEntry; c = c.next) {
                    prev = c;
                    shadowed |= c.key.equals(m_lastEntry.key);
                }
                if (!shadowed) {
                    m_table.remove(m_lastEntry.key);
                }
                if (prev == null) {
                    m_firstEntry = null;
                } else {
                    prev.next = null;
                }
                m_lastEntry = prev;
                m_count--;
            }

            SimpleCacheEntry sce = new SimpleCacheEntry(key, entry,
                                                         m_firstEntry);
            // An empty list, including one just emptied by eviction at capacity 1, makes the new
            // entry both first and last.
            if (m_firstEntry == null) {
                m_lastEntry = sce;
            }

            m_firstEntry = sce;
            m_table.put(key, entry);
            m_count++;
        }
    }

    // @see Cache#get(String)
    public Object get(String key) {
        synchronized (m_table) {
            return m_table.get(key);
        }
    }

    // @see Cache#remove(String)
    public void remove(String key) {
        synchronized (m_table) {
            SimpleCacheEntry prev = null;
            SimpleCacheEntry curr;

            // The search starts at the newest entry, so only the first match is unlinked.
            for (curr = m_firstEntry; curr != null && !curr.key.equals(key);
                 curr = curr.next) {
                prev = curr;
            }

            if (curr != null) {
                if (prev == null) {
                    m_firstEntry = curr.next;
                } else {
                    prev.next = curr.next;
                }

                // Removing the tail makes its predecessor, the next newer entry, the new tail, or
                // null when the list empties.
                if (m_lastEntry == curr) {
                    m_lastEntry = prev;
                }

                m_table.remove(key);
                m_count--;
            }
        }
    }

}
