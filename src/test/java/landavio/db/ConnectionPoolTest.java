/*
 * Exercises the JDBC pool that ConnectionPoolHome builds from a Properties object keyed by pool
 * name, with connections borrowed by getConnection, returned by releaseConnection and shut by
 * closeAllConnections. The first test follows one pool through lending, rollback on return,
 * sharing between two create calls and re-creation after the last close. The second expects
 * PoolException for bad settings, or an empty pool when the test statement finds no row. Each pool
 * name is also its database name, so the tests never see each other's tables.
 */
package landavio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import landavio.util.pool.PoolException;

import org.junit.Test;

/**
 * The JDBC connection pool against an in-memory H2 database, driver and URL given by the pool's
 * own properties.
**/
public class ConnectionPoolTest
{
    @Test
    public void poolHandsOutWorkingConnections() throws Exception
    {
        Properties props = props("orders", "2", "SELECT 1");
        IConnectionPool pool = ConnectionPoolHome.create(props, "orders");
        assertEquals(2, pool.getSize());

        Connection c1 = pool.getConnection();
        // Autocommit is still on here, so the "pen" row is committed and must survive the rollback
        // on release below.
        c1.createStatement().execute("CREATE TABLE item (name VARCHAR(20))");
        PreparedStatement ins = c1.prepareStatement("INSERT INTO item VALUES (?)");
        ins.setString(1, "pen");
        ins.executeUpdate();
        ins.close();

        // work left uncommitted is rolled back when the connection goes back
        c1.setAutoCommit(false);
        ins = c1.prepareStatement("INSERT INTO item VALUES (?)");
        ins.setString(1, "ink");
        ins.executeUpdate();
        ins.close();
        // Releasing with autocommit off and the "ink" insert uncommitted is the case under test:
        // afterwards autocommit must be back on and "ink" gone.
        pool.releaseConnection(c1);
        assertTrue(c1.getAutoCommit());

        Connection c2 = pool.getConnection();
        Connection c3 = pool.getConnection();
        // Every pooled connection opens the same in-memory database, so either connection would
        // show "ink" if it had been committed.
        assertEquals("pen", names(c2));
        assertEquals("pen", names(c3));
        pool.releaseConnection(c2);
        pool.releaseConnection(c3);

        // a second user of the same pool shares it; only the last close closes the connections
        assertSame(pool, ConnectionPoolHome.create(props, "orders"));
        pool.closeAllConnections();
        assertTrue(!c2.isClosed() && !c3.isClosed());
        pool.closeAllConnections();
        assertTrue(c2.isClosed() && c3.isClosed());

        // created again after the last close, the pool lends open connections
        pool = ConnectionPoolHome.create(props, "orders");
        assertTrue(!pool.getConnection().isClosed());
        pool.closeAllConnections();
    }

    @Test
    public void badSettingsFailThePool() throws Exception
    {
        try
        {
            // "many" cannot be parsed as numberConnections, so create must throw instead of
            // picking a size.
            ConnectionPoolHome.create(props("nosize", "many", "SELECT 1"), "nosize");
            fail("numberConnections not a number");
        }
        catch (PoolException expected)
        {
        }
        Properties noDriver = props("nodriver", "1", "SELECT 1");
        noDriver.setProperty("landavio.database.pool.nodriver.driverClass", "no.such.Driver");
        try
        {
            ConnectionPoolHome.create(noDriver, "nodriver");
            fail("driver class missing");
        }
        catch (PoolException expected)
        {
        }
        // a test statement that gives no row keeps the connection out of the pool
        IConnectionPool empty = ConnectionPoolHome.create(props("norows", "2", "SELECT 1 WHERE 1 = 0"), "norows");
        assertEquals(0, empty.getSize());
        empty.closeAllConnections();
    }

    /**
     * For name "orders", keys start with landavio.database.pool.orders. and the URL becomes
     * jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1.
     */
    private static Properties props(String name, String size, String testSQL)
    {
        String pre = "landavio.database.pool." + name + ".";
        Properties p = new Properties();
        p.setProperty(pre + "numberConnections", size);
        p.setProperty(pre + "driverClass", "org.h2.Driver");
        p.setProperty(pre + "connectionUrl", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        p.setProperty(pre + "userName", "sa");
        p.setProperty(pre + "password", "");
        p.setProperty(pre + "testConnectionSQL", testSQL);
        return p;
    }

    /**
     * Joins the names sorted and comma-separated: rows pen and ink would give "ink,pen".
     */
    private static String names(Connection c) throws Exception
    {
        ResultSet rs = c.createStatement().executeQuery("SELECT name FROM item ORDER BY name");
        StringBuffer ret = new StringBuffer();
        while (rs.next())
            ret.append(ret.length() == 0 ? "" : ",").append(rs.getString(1));
        rs.close();
        return ret.toString();
    }
}
