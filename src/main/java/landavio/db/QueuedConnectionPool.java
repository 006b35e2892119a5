package landavio.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import landavio.Log;
import landavio.LandavioServices;
import landavio.util.pool.PoolException;
import landavio.util.pool.QueuedObjectPool;

/**
 * This connection pool uses a QueuedObjectPool to manage a pool of database
 * connections
 *
 * @see landavio.util.pool.QueuedObjectPool
 * @see java.sql.Connection
 */
public class QueuedConnectionPool
    extends QueuedObjectPool
    implements IConnectionPool {


    /** The name of this pool for logging purposes */
    public static final String SERVICE_NAME = "QueuedConnectionPool";


    String driverClass = null;
    String connectionUrl = null;
    String userName = null;
    String password = null;
    String testSQL = null;
    boolean traceJdbc = false;
    String name = null;
    Log m_log = null;

    QueuedConnectionPool () {
    }

    /**
     * Constructor
     *
     * @param properties Properties object containing the following relevant
     * properties:
     * landavio.database.pool.[name].numberConnections
     * landavio.database.pool.[name].driverClass
     * landavio.database.pool.[name].connectionUrl
     * landavio.database.pool.[name].userName
     * landavio.database.pool.[name].password
     * landavio.database.pool.[name].testConnectionSQL
     *
     * @param name Name of this pool for logging purposes
     */
    public QueuedConnectionPool (Properties properties, String name)
        throws PoolException {

        this(properties, name, null);
    }

    /**
     * Constructor
     *
     * @param properties Properties object containing the following relevant
     * properties:
     * landavio.database.pool.[name].numberConnections
     * landavio.database.pool.[name].driverClass
     * landavio.database.pool.[name].connectionUrl
     * landavio.database.pool.[name].userName
     * landavio.database.pool.[name].password
     * landavio.database.pool.[name].testConnectionSQL
     *
     * @param name Name of this pool for logging purposes
     * @param log instance of a LANDAVIO Log for logging pool events
     * @see landavio.Log
     */
    public QueuedConnectionPool (Properties properties, String name, Log log)
        throws PoolException {

        this();

        this.name = name;

        // initialize the logger
        if (log == null) {
            m_log = LandavioServices.getLandavioServices().getLog(SERVICE_NAME);
        }
        else {
            m_log = log;
        }

        // get the number of connections that this pool should maintain
        String numConnStr = properties.getProperty (
            "landavio.database.pool." + name +".numberConnections");

        // get the details about the database that this pool points to
        driverClass = properties.getProperty (
            "landavio.database.pool." + name +".driverClass");
        connectionUrl = properties.getProperty (
            "landavio.database.pool." + name +".connectionUrl");
        userName = properties.getProperty (
            "landavio.database.pool." + name +".userName");
        password = properties.getProperty (
            "landavio.database.pool." + name +".password");
        testSQL = properties.getProperty (
            "landavio.database.pool." + name +".testConnectionSQL");

        String traceJdbcStr = properties.getProperty (
            "landavio.database.pool." + name +".traceJdbc");
        // Boolean parsing gives true only for "true" in any case; any other text gives false.
        traceJdbc = traceJdbcStr==null? false : new Boolean(traceJdbcStr).
            booleanValue();


        int numConn = -1;

        // store the max size
        try {
            // A missing or non-numeric numberConnections makes this throw, and the constructor
            // fails with PoolException.
            numConn = java.lang.Integer.parseInt(numConnStr);
        }
        catch (Exception ex) {
            throw new PoolException("Error parsing numConnections");
        }

        // Must come before incrementConnections, which adds getMaxSize() minus getSize()
        // connections.
        this.setMaxSize(numConn);

        // instantiate the driver
        Class clazz = null;
        try {
            // Loading and instantiating the driver class lets a JDBC driver register with
            // DriverManager before the first getConnection. A missing property also ends here as
            // "Cannot locate driver class".
            clazz = Class.forName (driverClass);
        }
        catch (Exception ex) {
            throw new PoolException("Cannot locate driver class");
        }

        try {
            clazz.newInstance();
        }
        catch (Throwable t) {
            throw new PoolException(t, t.getMessage());
        }


        // build the maximum number of connections
        try {
            this.incrementConnections();
        }
        catch (PoolException ex) {
            // close the connections already added before the failure
            try {
                Object[] conns = this.getAllResources();
                for (int i=0; i<conns.length; i++) {
                    try {
                        ((Connection)conns[i]).close();
                    }
                    catch (Throwable t) {
                        // ignore failures closing a single connection
                    }
                }
            }
            catch (Exception e) {
                // ignore failures while closing the pool
            }
            throw ex;
        }
    }


    public void incrementConnections ()
        throws PoolException {

        // Zero or a negative difference adds nothing. With max 10 and size 7, three connections
        // are tried, logged as 0 to 2.
        int numToAdd = this.getMaxSize() - this.getSize();
        for (int i=0; i<numToAdd; i++) {
            Connection newConn = null;
            Statement stmt = null;
            try {
                if (traceJdbc) {

                    PrintWriter pw = new PrintWriter(System.err);
                    // DriverManager's log writer applies to the whole JVM, so tracing one pool
                    // traces every DriverManager call.
                    DriverManager.setLogWriter(pw);
                }

                newConn =
                    DriverManager.getConnection (connectionUrl, userName,
                    password);

                // make sure that the connection is useable
                stmt = newConn.createStatement();
                // The test statement must return at least one row for the connection to join the
                // pool.
                stmt.execute(testSQL);
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    this.addResource(newConn);
                    // the pool now owns this connection
                    newConn = null;

                    m_log.info ("Pool " + name +
                        ", Connection " + i + " initialized successfully, " +
                        "added to pool");
                }
                else {
                    // A connection whose test returns no rows is skipped and the loop moves on, so
                    // the pool can end up below its maximum.
                    m_log.info ("Pool " + name +
                        ", Connection " + i + " failed to initialize " +
                        "successfully, not added to pool");
                }

                // close the test objects
                rs.close();
                stmt.close();

                // a connection that was not added to the pool is closed
                if (newConn != null) {
                    newConn.close();
                }
            }
            catch (Exception ex) {
                // The first exception ends the loop; connections added earlier in this call stay
                // in the pool.
                if (stmt != null) {
                    try {
                        stmt.close();
                    }
                    catch (Exception ignore) {
                        // ignore failures closing the test statement
                    }
                }
                if (newConn != null) {
                    try {
                        newConn.close();
                    }
                    catch (Exception ignore) {
                        // ignore failures closing the unused connection
                    }
                }
                throw new PoolException(ex, ex.getMessage());
            }
        }
    }


    public Connection getConnection ()
        throws PoolException {

        return (Connection)this.getResource();
    }


    public void releaseConnection (Connection connection)
        throws PoolException {

        try {
            // Rolling back first discards the borrower's uncommitted work. Turning auto-commit on
            // during an open transaction would commit it instead.
            connection.rollback();
        }
        catch (Exception ignore) {
            // ignore, probably because auto commit is true
        }

        try {
            // Gives the next borrower a connection in the JDBC default auto-commit mode.
            connection.setAutoCommit(true);
        }
        catch (Exception ignore) {
            // ignore, if setting autocommit again fails then there's probably
            // nothing we can do anyway
        }

        this.releaseResource(connection);
    }


    /**
     * Only the last holder, with a count of 1 or less, closes the connections and resets the count
     * to 0. Earlier holders only give back their reference.
     */
    public void closeAllConnections () {

        // find out if anyone else is using this pool
        if (ConnectionPoolHome.getRefCount(name) <= 1) {

            // close all of the connections in the pool
            try {
                // Failures closing one connection are ignored so the rest still get closed.
                Object[] conns = this.getAllResources();
                for (int i=0; i<conns.length; i++) {
                    try {
                        Connection conn = (Connection)conns[i];
                        conn.close();
                    }
                    catch (Throwable t) {
                        // ignore failures closing a single connection
                    }
                }
            }
            catch (Exception e) {
                // ignore failures while closing the pool
            }

            // set the reference count to 0, we're closing all connections
            ConnectionPoolHome.setRefCount (name, 0);
            // a pool built without ConnectionPoolHome finds no table there
            if (ConnectionPoolHome.pools != null) {
                ConnectionPoolHome.pools.remove (name);
            }
        }
        // others are still using this pool
        else {
            // decrement the reference count
            ConnectionPoolHome.decrementRefCount (name);

            // do NOT close the connections, the pool will continue to be used
        }
    }


}
