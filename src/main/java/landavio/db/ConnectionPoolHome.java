package landavio.db;

import java.util.Hashtable;
import java.util.Properties;

import landavio.Log;
import landavio.util.pool.PoolException;

/**
 * ConnectionPool factory.  Manages some reference counting between open pools
 * so that we close, destroy and release unused pools.
 *
 * To get a pool:
 * IConnectionPool pool = ConnectionPoolHome.create(properties, "pool-name");
 */
public class ConnectionPoolHome {

    /**
     * Both tables are keyed by pool name. refCounts counts create calls per name, and
     * closeAllConnections reads it to decide when to close.
     */
    static Hashtable refCounts = null;
    static Hashtable pools = null;

    public static IConnectionPool create (Properties properties)
        throws PoolException {

        return ConnectionPoolHome.create(properties, "master");
    }


    public static IConnectionPool create (Properties properties, Log log)
        throws PoolException {

        return ConnectionPoolHome.create(properties, "master", log);
    }

    /**
     * Every pool name selects its own "landavio.database.pool.<name>.*" property keys; the overloads
     * without a name use "master".
     */
    public static IConnectionPool create (Properties properties, String pool)
        throws PoolException {

        return ConnectionPoolHome.create(properties, pool, null);
    }

    /**
     * Returns the one shared pool for this name, building it on first use. Every call adds one
     * reference, which closeAllConnections later gives back.
     */
    public static IConnectionPool create (Properties properties, String pool,
        Log log)
        throws PoolException {

        IConnectionPool poolObj = null;
        int numConn = -1;

        if (refCounts == null) {
            refCounts = new Hashtable();
        }

        if (pools == null) {
            pools = new Hashtable();
        }

        // if a pool with the given parameters is already being used, use
        // that pool.  Also, increase its maximum-size if necessary to
        // match that which is specified in the properties
        poolObj = (IConnectionPool)pools.get(pool);

        // increase the reference count
        ConnectionPoolHome.incrementRefCount(pool);

        // A new pool reads its size from the properties itself. An existing pool only grows: a
        // smaller numberConnections leaves it unchanged.
        if (poolObj == null) {

            // create the new pool
            poolObj = new QueuedConnectionPool(properties, pool, log);

            // add an entry for reference counting
            pools.put(pool, poolObj);
        }
        // if we already have a pool instance, adjust its size if necessary
        else {
            // get the number of connections that this pool should maintain
            String numConnStr = properties.getProperty (
                "landavio.database.pool." + pool +".numberConnections");

            numConn = -1;
            try {
                // A missing or non-numeric numberConnections fails the call with PoolException,
                // even though the pool already exists.
                numConn = java.lang.Integer.parseInt(numConnStr);
            }
            catch (Exception ex) {
                throw new PoolException("Error parsing numConnections");
            }

            // if we need to, set a new max size for the pool
            if (numConn > poolObj.getSize()) {

                // set the new size
                poolObj.setMaxSize(numConn);

                // create enough connections to reach the max size
                poolObj.incrementConnections();
            }
        }

        return poolObj;
    }

    public static void incrementRefCount (String pool) {

        if (refCounts == null) {
            refCounts = new Hashtable();
        }

        // A name with no entry counts as 0, so the first create gives 1.
        Integer intObj = (Integer)refCounts.get(pool);
        if (intObj == null) {
            intObj = new Integer(0);
        }
        int newInt = intObj.intValue();
        newInt ++;

        intObj = new Integer(newInt);
        refCounts.put(pool, intObj);
    }

    public static void decrementRefCount (String pool) {

        if (refCounts == null) {
            refCounts = new Hashtable();
        }

        Integer intObj = (Integer)refCounts.get(pool);
        if (intObj == null) {
            intObj = new Integer(0);
        }
        int newInt = intObj.intValue();
        // A name with no entry drops to -1.
        newInt --;

        intObj = new Integer(newInt);
        refCounts.put(pool, intObj);
    }


    public static int getRefCount (String pool) {

        if (refCounts == null) {
            refCounts = new Hashtable();
        }

        // Reading does not add an entry for an unknown name.
        Integer intObj = (Integer)refCounts.get(pool);
        if (intObj == null) {
            intObj = new Integer(0);

        }

        return intObj.intValue();
    }

    public static void setRefCount (String pool, int value) {

        if (refCounts == null) {
            refCounts = new Hashtable();
        }

        // Overwrites any count, with no check for negative values.
        Integer intObj = new Integer(value);
        refCounts.put(pool, intObj);

    }
}
