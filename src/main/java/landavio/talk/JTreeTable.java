package landavio.talk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A JTable whose column 0 renders and edits through a JTree, the classic Swing tree table.
 * The tree and the table share one selection: the tree's selection model keeps the table's
 * list selection model in step, so callers may read either.
 *
 * The table also keeps the list of expanded groups (cluster ids) that the preferences store
 * in common.expgrps.
 */
public class JTreeTable extends JTable
{
	protected TreeTableCellRenderer m_tree;
	protected TreeTableModelAdapter m_adapter;
	protected LandavioTreeTableModel m_treeTableModel;
	/**
	 * The node of the last selection, kept when the selection is cleared.
	 */
	protected TreeTableNode m_node;
	/**
	 * Cluster ids of the expanded groups.
	 */
	protected Vector m_prefExpanded = new Vector();
	/**
	 * Set while the rows are recounted, when the selection is cleared and put back.
	 */
	protected boolean m_refreshing;

	public JTreeTable(LandavioTreeTableModel treeTableModel)
	{
		super();
		m_treeTableModel = treeTableModel;
		m_tree = new TreeTableCellRenderer(treeTableModel);
		m_tree.setRootVisible(false);
		m_tree.setShowsRootHandles(true);
		m_tree.setOpaque(false);

		m_adapter = new TreeTableModelAdapter();
		super.setModel(m_adapter);

		// The tree's selection model drives the table's list selection model.
		ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
		m_tree.setSelectionModel(selectionWrapper);
		setSelectionModel(selectionWrapper.getListSelectionModel());

		setDefaultRenderer(TreeTableNode.class, m_tree);
		setDefaultEditor(TreeTableNode.class, new TreeTableCellEditor());

		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		if (m_tree.getRowHeight() < 1)
			setRowHeight(18);

		m_tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeExpanded(TreeExpansionEvent e)
			{
				// The hidden root is expanded too, but it is no group.
				String id = ((TreeTableNode) e.getPath().getLastPathComponent()).getStamerId();
				if (e.getPath().getPathCount() > 1 && !m_prefExpanded.contains(id))
					m_prefExpanded.add(id);
				delayedRefreshRows();
			}

			public void treeCollapsed(TreeExpansionEvent e)
			{
				m_prefExpanded.remove(((TreeTableNode) e.getPath().getLastPathComponent()).getStamerId());
				delayedRefreshRows();
			}
		});
		m_tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath path = m_tree.getSelectionPath();
				if (path != null)
					m_node = (TreeTableNode) path.getLastPathComponent();
			}
		});
	}

	public JTree getTree()
	{
		return m_tree;
	}

	/**
	 * The node under the last click or selection.
	 */
	public TreeTableNode getNode()
	{
		return m_node;
	}

	/**
	 * The tree is rebuilt from the model, and the rows are counted again. The watch list model
	 * fires no events, so this is how changes to the nodes are shown.
	 */
	public void updateUI()
	{
		super.updateUI();
		if (m_tree != null)
		{
			m_tree.updateUI();
			m_tree.expandPath(new TreePath(m_treeTableModel.getRoot()));
			refreshRows();
		}
	}

	/**
	 * The row count follows the tree, so the table is told its data changed. That clears the
	 * selection, so the selected paths still shown are selected again.
	 */
	protected void refreshRows()
	{
		TreePath[] sel = m_tree.getSelectionPaths();
		m_refreshing = true;
		try
		{
			m_adapter.fireTableDataChanged();
			if (sel != null)
			{
				Vector keep = new Vector();
				for (int i = 0; i < sel.length; i++)
				{
					if (m_tree.getRowForPath(sel[i]) != -1)
						keep.add(sel[i]);
				}
				m_tree.setSelectionPaths((TreePath[]) keep.toArray(new TreePath[keep.size()]));
			}
		}
		finally
		{
			m_refreshing = false;
		}
	}

	/**
	 * The tree's own expansion handler may run after ours, so the rows are counted later.
	 */
	private void delayedRefreshRows()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				refreshRows();
			}
		});
	}

	/**
	 * The tree's rows are as high as the table's.
	 */
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		if (m_tree != null && m_tree.getRowHeight() != rowHeight)
			m_tree.setRowHeight(getRowHeight());
	}

	/**
	 * Reads the expanded groups from the form toPrefExpandedProperty writes.
	 */
	public void setPrefExpanded(String prefs)
	{
		m_prefExpanded.clear();
		StringTokenizer st = new StringTokenizer(prefs, ",");
		while (st.hasMoreTokens())
		{
			m_prefExpanded.add(st.nextToken());
		}
	}

	/**
	 * Each cluster id followed by a comma, so that even one single-character id gives a value
	 * longer than 1, which is the length the view needs before it applies the value.
	 */
	public String toPrefExpandedProperty()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_prefExpanded.size(); i++)
		{
			sb.append(m_prefExpanded.get(i)).append(',');
		}
		return sb.toString();
	}

	public Vector getPrefExpanded()
	{
		return m_prefExpanded;
	}

	/**
	 * Expands the groups whose cluster ids are in the expanded list. A group inside a collapsed
	 * group is left as it is.
	 */
	public void expandGroups()
	{
		TreePath root = new TreePath(m_treeTableModel.getRoot());
		m_tree.expandPath(root);
		expandGroups(root);
	}

	private void expandGroups(TreePath parent)
	{
		TreeTableNode node = (TreeTableNode) parent.getLastPathComponent();
		for (int i = 0; i < node.getChildCount(); i++)
		{
			TreeTableNode child = node.getChildAt(i);
			if (m_prefExpanded.contains(child.getStamerId()))
			{
				TreePath path = parent.pathByAddingChild(child);
				m_tree.expandPath(path);
				expandGroups(path);
			}
		}
	}

	/**
	 * The tree that renders column 0. It is as high as the whole table, and each cell paints
	 * the tree shifted up to the cell's row.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		protected int m_visibleRow;

		public TreeTableCellRenderer(LandavioTreeTableModel model)
		{
			super(model);
		}

		/**
		 * The nodes show their own icons, and only a selected node fills its background, so the
		 * image behind the table shows through.
		 */
		public void updateUI()
		{
			super.updateUI();
			setCellRenderer(new NodeRenderer());
		}

		public void setRowHeight(int rowHeight)
		{
			if (rowHeight > 0)
			{
				super.setRowHeight(rowHeight);
				if (JTreeTable.this.getRowHeight() != rowHeight)
					JTreeTable.this.setRowHeight(getRowHeight());
			}
		}

		public void setBounds(int x, int y, int w, int h)
		{
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		public void paint(Graphics g)
		{
			g.translate(0, -m_visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
		                                               boolean isSelected, boolean hasFocus, int row, int column)
		{
			m_visibleRow = row;
			return this;
		}
	}

	class NodeRenderer extends DefaultTreeCellRenderer
	{
		NodeRenderer()
		{
			setBackgroundNonSelectionColor(new Color(0, 0, 0, 0));
			setOpaque(false);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
		                                              boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setIcon(((TreeTableNode) value).getIcon());
			return this;
		}
	}

	/**
	 * Column 0 never really edits: a mouse event on it is passed on to the tree, which expands
	 * or collapses the group under it.
	 */
	class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		public Component getTableCellEditorComponent(JTable table, Object value,
		                                             boolean isSelected, int r, int c)
		{
			return m_tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent) e;
				int column = columnAtPoint(me.getPoint());
				MouseEvent newME = new MouseEvent(m_tree, me.getID(), me.getWhen(), me.getModifiers(),
				                                  me.getX() - getCellRect(0, column, true).x, me.getY(),
				                                  me.getClickCount(), me.isPopupTrigger());
				m_tree.dispatchEvent(newME);
			}
			return false;
		}
	}

	/**
	 * The table model: one row per visible tree row.
	 */
	class TreeTableModelAdapter extends AbstractTableModel
	{
		public int getColumnCount()
		{
			return m_treeTableModel.getColumnCount();
		}

		public String getColumnName(int column)
		{
			return m_treeTableModel.getColumnName(column);
		}

		public Class getColumnClass(int column)
		{
			return m_treeTableModel.getColumnClass(column);
		}

		public int getRowCount()
		{
			return m_tree.getRowCount();
		}

		protected Object nodeForRow(int row)
		{
			return m_tree.getPathForRow(row).getLastPathComponent();
		}

		public Object getValueAt(int row, int column)
		{
			return m_treeTableModel.getValueAt(nodeForRow(row), column);
		}

		public boolean isCellEditable(int row, int column)
		{
			return m_treeTableModel.isCellEditable(nodeForRow(row), column);
		}
	}

	/**
	 * A tree selection model that keeps the table's list selection model in step, both ways.
	 */
	class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
	{
		protected boolean m_updatingListSelectionModel;

		public ListToTreeSelectionModelWrapper()
		{
			super();
			listSelectionModel.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					updateSelectedPathsFromSelectedRows();
				}
			});
		}

		ListSelectionModel getListSelectionModel()
		{
			return listSelectionModel;
		}

		/**
		 * Called when the tree selection changes; the list selection follows it.
		 */
		public void resetRowSelection()
		{
			if (!m_updatingListSelectionModel)
			{
				m_updatingListSelectionModel = true;
				try
				{
					super.resetRowSelection();
				}
				finally
				{
					m_updatingListSelectionModel = false;
				}
			}
		}

		protected void updateSelectedPathsFromSelectedRows()
		{
			if (!m_updatingListSelectionModel)
			{
				m_updatingListSelectionModel = true;
				try
				{
					int min = listSelectionModel.getMinSelectionIndex();
					int max = listSelectionModel.getMaxSelectionIndex();
					clearSelection();
					if (min != -1 && max != -1)
					{
						for (int counter = min; counter <= max; counter++)
						{
							if (listSelectionModel.isSelectedIndex(counter))
							{
								TreePath selPath = m_tree.getPathForRow(counter);
								if (selPath != null)
									addSelectionPath(selPath);
							}
						}
					}
				}
				finally
				{
					m_updatingListSelectionModel = false;
				}
			}
		}
	}
}
