/*
 * Builds, before each test, a TreeTableNode tree with a hidden root, a cluster group "7" holding
 * Ann, and Bob directly under the root, all wrapped in one LandavioTreeTableModel that the
 * JTreeTable instances of a test share. The tests check sorting, the three columns, which rows are
 * visible as the group expands, the round trip of expanded groups through a preference string, and
 * that the selection follows its node when the model changes without events. Counts are taken only
 * after flush has run the work queued on the event thread.
 */
package landavio.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
  * The watch list table over a root holding a group "7" (with Ann) and Bob; the root is hidden.
  */
public class JTreeTableTest
{
    private TreeTableNode m_top, m_group, m_ann, m_bob;
    private LandavioTreeTableModel m_model;

    @Before
    public void buildTree()
    {
        // The second argument is the node's id ("0", "7", "ann@R") and the array holds its three
        // column values: name, time and status.
        m_top = new TreeTableNode(null, "0", new String[] {"Watch List", " ", " "}, 0);
        m_group = new TreeTableNode(m_top, "7", new String[] {"Friends", "", ""}, 0);
        m_group.setNodeType(m_group.CLUSTER);
        m_group.setIsChatNode(true);
        m_top.addChild(m_group);
        m_ann = new TreeTableNode(m_group, "ann@R", new String[] {"Ann", "5m", "busy"}, 0);
        m_group.addChild(m_ann);
        m_bob = new TreeTableNode(m_top, "bob@R", new String[] {"Bob", "1h 2m", "away"}, 0);
        m_top.addChild(m_bob);
        m_model = new LandavioTreeTableModel(m_top, null, null);
    }

    /** Runs what the tree's expansion events queued on the event thread. */
    private static void flush() throws Exception
    {
        // invokeAndWait returns only after this empty task has run, and by then every task queued
        // before it has run too.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    @Test
    public void sortWithoutAComparatorPutsContactsAheadOfGroups()
    {
        // With no comparator, Bob, a contact, moves ahead of the group even though he was added
        // after it.
        m_top.sort();
        assertSame(m_bob, m_top.getChildAt(0));
        assertSame(m_group, m_top.getChildAt(1));
    }

    @Test
    public void columnsAndRowsFollowTheTree() throws Exception
    {
        JTreeTable table = new JTreeTable(m_model);
        // the View menu looks for these header names
        assertEquals(3, table.getColumnCount());
        assertEquals("Contacts", table.getColumnName(0));
        assertEquals("Time", table.getColumnName(1));
        assertEquals("Status", table.getColumnName(2));

        // The hidden root leaves two rows, the group and then Bob, until the group expands; column
        // 0 holds the node itself.
        assertEquals(2, table.getRowCount());
        assertSame(m_bob, table.getValueAt(1, 0));
        assertEquals("1h 2m", table.getValueAt(1, 1));
        assertEquals("away", table.getValueAt(1, 2));

        table.getTree().expandRow(0);
        flush();
        // Expanding row 0 puts Ann at row 1 and moves Bob to row 2.
        assertEquals(3, table.getRowCount());
        assertSame(m_ann, table.getValueAt(1, 0));
        assertEquals("busy", table.getValueAt(1, 2));
    }

    @Test
    public void expandedGroupsRoundTripThroughThePreference() throws Exception
    {
        JTreeTable table = new JTreeTable(m_model);
        table.getTree().expandRow(0);
        flush();
        // The property records expanded groups by their ids; the check on "7" below shows the
        // group's id is what gets recorded.
        String pref = table.toPrefExpandedProperty();
        // the view applies common.expgrps only when it is longer than 1
        assertTrue(pref.length() > 1);

        JTreeTable next = new JTreeTable(m_model);
        // A second table on the same model restores expansion from the string, and expandGroups
        // applies it.
        next.setPrefExpanded(pref);
        next.expandGroups();
        flush();
        TreePath group = new TreePath(new Object[] {m_top, m_group});
        assertTrue(next.getTree().isExpanded(group));
        assertEquals(3, next.getRowCount());

        next.getTree().collapsePath(group);
        flush();
        // Collapsing removes "7" from the expanded set, and with nothing expanded the property is
        // the empty string.
        assertFalse(next.getPrefExpanded().contains("7"));
        assertEquals("", next.toPrefExpandedProperty());
    }

    @Test
    public void selectionIsSharedAndKeptWhenTheModelChanges() throws Exception
    {
        JTreeTable table = new JTreeTable(m_model);
        table.setRowSelectionInterval(1, 1);
        // Selecting a table row selects the same node in the tree, and getNode returns it.
        assertSame(m_bob, table.getTree().getSelectionPath().getLastPathComponent());
        assertSame(m_bob, table.getNode());

        // SSIMModel changes the nodes without events, then the view calls updateUI
        TreeTableNode cy = new TreeTableNode(m_top, "cy@R", new String[] {"Cy", "2m", ""}, 0);
        // Cy is inserted at position 0 with no model event; after updateUI there are three rows,
        // and Bob stays selected as he moves from row 1 to row 2.
        m_top.addChildAt(0, cy);
        table.updateUI();
        assertEquals(3, table.getRowCount());
        assertSame(m_bob, table.getTree().getSelectionPath().getLastPathComponent());
        assertEquals(2, table.getSelectedRow());
    }
}
