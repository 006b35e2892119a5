package landavio.db;

import java.sql.Connection;

import landavio.util.pool.PoolException;

/**
 * Interface for all connection pooling.  All classes involved with connection
 * pooling should use this interface so they can easily switch between types
 * of pooling
 */
public interface IConnectionPool {

    /**
     * Each connection taken here is given back through releaseConnection.
     */
    public Connection getConnection() throws PoolException;

    public void releaseConnection (Connection connection)
        throws PoolException;

    public void closeAllConnections ();

    /**
     * Adds connections until getSize reaches the maximum set through setMaxSize.
     */
    public void incrementConnections ()
        throws PoolException;

    public int getSize ();
    public void setMaxSize (int size);
}
