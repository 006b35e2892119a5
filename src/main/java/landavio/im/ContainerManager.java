/*
 * Keeps two indexes of MessageContainers for one client: one by call id for bound calls, and one
 * by a fixed key derived from the participant set. The fixed key is the body an IMPacket formats
 * from the sorted pids, so the same set in any order gives the same key. Each fixed-key bucket is
 * a list with the newest container first. Most methods synchronize on the manager, and callers
 * such as the inbound open handler also lock it so that finding and creating a container happen as
 * one step.
 */
package landavio.im;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import landavio.im.common.IMPacket;
import landavio.util.ASCIIString;

class ContainerManager
{
    private SigIMClient m_client;
    private HashMap m_idtable;
    private HashMap m_fixtable;


    ContainerManager (SigIMClient client)
    {
        m_client = client;
        m_idtable = new HashMap();
        m_fixtable = new HashMap();
    }


    /**
     * The new container goes only into the fixed-key table; it enters the call-id table later
     * through bindContainer.
     */
    synchronized MessageContainer newContainer (Set pids)
    {
        ASCIIString fixed = computeFixedKey(pids);

        MessageContainer mc = new MessageContainer(m_client, pids, fixed);
        addFixed(mc, fixed);
        return mc;
    }


    synchronized MessageContainer findContainerByCallId (ASCIIString callid)
    {
        return (MessageContainer) m_idtable.get(callid);
    }


    /**
     * Prefers an unbound container with this roster, else the newest one.
     */
    synchronized MessageContainer findContainerByRoster (Set pids)
    {
        ASCIIString fixed = computeFixedKey(pids);
        LinkedList entry = (LinkedList) m_fixtable.get(fixed);
        if (entry == null) {
            return null;
        }

        // Buckets are never removed from the map, so a bucket can be empty after removeFixed takes
        // its last container.
        if (entry.isEmpty()) {
            return null;
        }

        Iterator i = entry.iterator();
        while (i.hasNext()) {
            MessageContainer mc = (MessageContainer) i.next();
            if (! mc.isBound()) return mc;
        }

        // Every container here is bound, so this returns the most recently added one, because
        // addFixed inserts at the front.
        return (MessageContainer) entry.getFirst();
    }


    /**
     * Moves mc between buckets when its roster key changes; removeFixed does nothing if mc is not
     * under oldkey.
     */
    synchronized void setFixed (MessageContainer mc, ASCIIString oldkey, ASCIIString newkey)
    {
        removeFixed(mc, oldkey);
        addFixed(mc, newkey);
    }


    synchronized void bindContainer (MessageContainer mc, ASCIIString callid)
    {
        // A second put with the same call id replaces the earlier container.
        m_idtable.put(callid, mc);
    }


    synchronized void unbindContainer (MessageContainer mc, ASCIIString callid)
    {
        m_idtable.remove(callid);
    }


    synchronized MessageContainer[] getAllBoundContainers ()
    {
        // The array is filled under the lock, so callers can iterate it after the lock is
        // released.
        Collection mcs = m_idtable.values();
        MessageContainer[] mcarr = new MessageContainer[mcs.size()];
        return (MessageContainer[]) mcs.toArray(mcarr);
    }


    synchronized void dropContainer (MessageContainer mc)
    {
        // Removes mc from both indexes using the call id and fixed key it currently reports.
        m_idtable.remove(mc.getCallId());
        removeFixed(mc, mc.getFixedKey());
    }


    private void addFixed (MessageContainer mc, ASCIIString key)
    {
        LinkedList entry = (LinkedList) m_fixtable.get(key);
        if (entry == null) {
            entry = new LinkedList();
            m_fixtable.put(key, entry);
        }

        // Newest first, which findContainerByRoster relies on for its fallback.
        entry.addFirst(mc);
    }


    private void removeFixed (MessageContainer mc, ASCIIString key)
    {
        LinkedList entry = (LinkedList) m_fixtable.get(key);
        if (entry == null) return;

        Iterator i = entry.iterator();
        while (i.hasNext()) {
            MessageContainer c = (MessageContainer) i.next();
            // Uses an identity comparison, so only this exact instance is removed, and at most one
            // entry.
            if (mc == c) {
                i.remove();
                return;
            }
        }
    }


    Set cleansePids (String[] pids)
    {
        // Drops this client's own pid, and the set removes duplicates; e.g. ["a", me, "a"] gives
        // {a}.
        ASCIIString mypid = m_client.getMyPid();

        Set clean = new HashSet();
        for (int i = 0;  i < pids.length;  i++) {
            ASCIIString pid = new ASCIIString(pids[i]);
            if (! pid.equals(mypid)) {
                clean.add(pid);
            }
        }
        return clean;
    }


    ASCIIString computeFixedKey (Collection pids)
    {
        // Sorts a copy, so the caller's collection is left unchanged and input order cannot change
        // the key; {b, a} and {a, b} both become [a, b]. The elements must be mutually comparable.
        LinkedList ordered = new LinkedList(pids);
        Collections.sort(ordered);
        IMPacket impkt = new IMPacket();
        impkt.formatBodyList(ordered);
        return new ASCIIString(impkt.getBody());
    }
}
