/*
 * Runs each store driver in a child JVM with the temporary folder as working directory, then
 * checks its exit code, its printed output and the two data files it leaves. PersistentQueueDebug
 * is then run on the queue that the queue driver left. A second test drives PersistentQueue
 * directly to check that a record moved with moveToNext and then removed drops out of the read
 * order.
 */
package landavio.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import landavio.test.ChildJVM;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The persistent store, queue and priority queue drivers (landavio.store.ut), as their user
 * starts them (they call System.exit on failure), and PersistentQueueDebug on the queue they leave.
**/
public class StoreDriversTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void driversPassAndDebugReadsTheQueue() throws Exception
    {
        String[] drivers = {"BasicStoreUT", "PersistentQueueUT", "PriorityQueueUT"};
        String[] stores = {"basicStore", "persistentQueue", "priorityQueue"};
        for (int i = 0; i < drivers.length; i++)
        {
            // A separate JVM keeps a driver's System.exit from ending the test run, with 60000 as
            // its time limit.
            ChildJVM ut = ChildJVM.run(m_tmp.getRoot(), 60000, new String[] {"landavio.store.ut." + drivers[i]});
            String out = ut.getOutput();
            assertEquals(out, 0, ut.getExitCode());
            // The output doubles as the assertion message, so a failure shows what the driver
            // printed; any of these three markers counts as failure even when the exit code is 0.
            assertTrue(out, out.indexOf("FAILED") < 0 && out.indexOf("status=false") < 0 && out.indexOf("Exception") < 0);
            assertTrue(out, out.matches("(?s).*Retrieval of id \\d+ successful.*"));
            // A passing run ends with the session id check as its last line.
            assertTrue(out, out.endsWith("Session id test status=true\n"));
            // Each driver leaves a data file and an RL file named after its store.
            assertTrue(new File(m_tmp.getRoot(), stores[i] + ".dat").isFile());
            assertTrue(new File(m_tmp.getRoot(), stores[i] + "RL.dat").isFile());
        }

        // Has to run after the loop: it opens the persistentQueue files that the queue driver left
        // in the same folder.
        ChildJVM debug = ChildJVM.run(m_tmp.getRoot(), 20000, new String[] {"landavio.store.PersistentQueueDebug", "persistentQueue"});
        String out = debug.getOutput();
        assertEquals(out, 0, debug.getExitCode());
        // Both the record locator and the store sections report a block size of 1024.
        assertTrue(out, out.startsWith("Record Locator Control Information:\n\tBlock Size\t\t1024\n"));
        assertTrue(out, out.indexOf("Store Control Information:\n\tBlock Size\t\t1024\n") >= 0);
    }

    @Test
    public void queueRecordMovedToTheHeadIsGoneOnceRemoved() throws Exception
    {
        String path = m_tmp.getRoot().getPath();
        // Creates a queue store named moved in the temporary folder with 1024-byte blocks and an
        // initial size of 10, typed as PersistentQueue.
        PersistentStore.createStore("<landavio-store name=\"moved\" path=\"" + path + "\"><data-file>"
            + "<block-size value=\"1024\"/><extent-size value=\"100\"/><max-size value=\"100\"/>"
            + "<initial-size value=\"10\"/></data-file></landavio-store>",
            "<landavio-store-type class=\"landavio.store.PersistentQueue\"/>", null);
        PersistentQueue queue = new PersistentQueue();
        queue.openStore("moved", path, "test", false);
        long first = queue.appendRecord(new byte[] {1});
        long second = queue.appendRecord(new byte[] {2});
        long third = queue.appendRecord(new byte[] {3});
        // Moves the second record to the head and then removes it; the fourth append afterwards
        // checks that the queue still takes records at its tail.
        queue.moveToNext(second);
        queue.removeRecord(second);
        long fourth = queue.appendRecord(new byte[] {4});

        QueueRecord r = new QueueRecord();
        // Order first, third, fourth: the removed record leaves no trace, neither at the head nor
        // in its old place.
        long[] expected = {first, third, fourth};
        for (int i = 0; i < expected.length; i++)
        {
            assertTrue(queue.readNextRecord(r, false));
            assertEquals(expected[i], r.getRecordId());
        }
        // After the three records the queue has nothing left to read, and readNextRecord returns
        // false.
        assertFalse(queue.readNextRecord(r, false));
        queue.closeStore("test");
    }
}
