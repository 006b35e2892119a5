package landavio.talk;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree-table model over the watch list's TreeTableNodes. The tree side reads the nodes' children;
 * the table side has three columns, "Contacts" (the tree), "Time" and "Status", whose cells are
 * the node's data() row.
 *
 * SSIMModel edits the nodes in place and fires no events; the view shows the changes by calling
 * updateUI on the JTreeTable, which rebuilds the tree's layout from this model.
 */
public class LandavioTreeTableModel implements TreeModel
{
	/**
	 * The View menu tests these header names, so they must stay exactly as they are.
	 */
	static final String[] s_columnNames = { "Contacts", "Time", "Status" };

	private TreeTableNode m_root;

	public LandavioTreeTableModel(TreeTableNode root, SSIMModel model, SSIMView view)
	{
		m_root = root;
	}

	//
	// Table side
	//

	public int getColumnCount()
	{
		return s_columnNames.length;
	}

	public String getColumnName(int column)
	{
		return s_columnNames[column];
	}

	/**
	 * Column 0 holds the node itself, which the tree renders.
	 */
	public Class getColumnClass(int column)
	{
		if (column == 0)
			return TreeTableNode.class;
		return String.class;
	}

	public Object getValueAt(Object node, int column)
	{
		if (column == 0)
			return node;
		return ((TreeTableNode) node).data()[column];
	}

	/**
	 * Only the tree column is editable: its editor passes mouse clicks on to the tree, which
	 * expands and collapses the groups.
	 */
	public boolean isCellEditable(Object node, int column)
	{
		return column == 0;
	}

	//
	// Tree side
	//

	public Object getRoot()
	{
		return m_root;
	}

	public Object getChild(Object parent, int index)
	{
		return ((TreeTableNode) parent).getChildAt(index);
	}

	public int getChildCount(Object parent)
	{
		return ((TreeTableNode) parent).getChildCount();
	}

	public boolean isLeaf(Object node)
	{
		return ((TreeTableNode) node).isLeaf();
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		return ((TreeTableNode) parent).getIndex((TreeTableNode) child);
	}

	/**
	 * Names are not edited in the tree.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	/**
	 * No events are fired (see the class comment), so listeners are not kept.
	 */
	public void addTreeModelListener(TreeModelListener l)
	{
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
	}
}
