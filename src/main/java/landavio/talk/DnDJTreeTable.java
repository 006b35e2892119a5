package landavio.talk;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The watch list table. Contacts and groups are dragged onto groups to move them there, or to
 * copy them with the copy gesture (Ctrl). A right click opens the actions menu, a double click
 * on a contact opens a chat, and a new selection updates the toolbar and the state pane.
 */
public class DnDJTreeTable extends JTreeTable
{
	private SSIMController m_controller;

	public DnDJTreeTable(LandavioTreeTableModel treeTableModel, SSIMController controller)
	{
		super(treeTableModel);
		m_controller = controller;

		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,
		        DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener()
		{
			public void dragGestureRecognized(DragGestureEvent e)
			{
				TreeTableNode node = getNodeAt(e.getDragOrigin());
				if (node != null && !node.isSelf())
					e.startDrag(null, node, new DragSourceAdapter() {});
			}
		});
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter()
		{
			public void dragOver(DropTargetDragEvent e)
			{
				if (getNodeAt(e.getLocation()) == null)
					e.rejectDrag();
				else
					e.acceptDrag(e.getDropAction());
			}

			public void drop(DropTargetDropEvent e)
			{
				dropNode(e);
			}
		});

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (e.isPopupTrigger())
					showMenu(e);
			}

			public void mouseReleased(MouseEvent e)
			{
				if (e.isPopupTrigger())
					showMenu(e);
			}

			public void mouseClicked(MouseEvent e)
			{
				// A double click on a group expands or collapses it in the tree.
				TreeTableNode node = getNodeAt(e.getPoint());
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
				    && node != null && node.isLeaf())
					m_controller.newChatMessage();
			}
		});

		m_tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// Recounting the rows puts the same selection back; nothing changed for the view.
				if (m_refreshing)
					return;
				SSIMView view = m_controller.getView();
				view.updateToolbarIcons();
				TreePath path = m_tree.getSelectionPath();
				if (path != null)
					view.updateStatePane((TreeTableNode) path.getLastPathComponent(), false);
			}
		});
	}

	/**
	 * The node shown in the row at the point, or null below the last row.
	 */
	TreeTableNode getNodeAt(Point p)
	{
		int row = rowAtPoint(p);
		if (row == -1)
			return null;
		TreePath path = m_tree.getPathForRow(row);
		return path == null ? null : (TreeTableNode) path.getLastPathComponent();
	}

	/**
	 * The group a node is dropped on: the node itself when it is a group, else the group that
	 * holds it.
	 */
	static TreeTableNode dropGroup(TreeTableNode target)
	{
		if (target.isChatNode())
			return target;
		return target.getParent();
	}

	private void dropNode(DropTargetDropEvent e)
	{
		TreeTableNode target = getNodeAt(e.getLocation());
		Transferable t = e.getTransferable();
		if (target == null || !t.isDataFlavorSupported(TreeTableNode.INFO_FLAVOR))
		{
			e.rejectDrop();
			return;
		}
		try
		{
			TreeTableNode node = (TreeTableNode) t.getTransferData(TreeTableNode.INFO_FLAVOR);
			TreeTableNode from = node.getParent();
			TreeTableNode to = dropGroup(target);
			if (to == null || to == from || to == node)
			{
				e.rejectDrop();
				return;
			}
			int action = e.getDropAction();
			e.acceptDrop(action);
			if (action == DnDConstants.ACTION_COPY)
				m_controller.copyPrincipal(from, to, node);
			else
				m_controller.movePrincipal(from, to, node);
			e.dropComplete(true);
		}
		catch (UnsupportedFlavorException ex)
		{
			e.dropComplete(false);
		}
		catch (IOException ex)
		{
			e.dropComplete(false);
		}
	}

	/**
	 * The row under the click is selected first, unless it is already part of the selection.
	 */
	private void showMenu(MouseEvent e)
	{
		int row = rowAtPoint(e.getPoint());
		if (row == -1)
			return;
		if (!isRowSelected(row))
			setRowSelectionInterval(row, row);

		BrowseItemMenu menu = new BrowseItemMenu(m_controller);
		JPopupMenu popup;
		if (m_tree.getSelectionCount() > 1)
			popup = menu.buildMultipleSelection(m_tree.getSelectionPaths());
		else if (getNode().isSelf())
			popup = menu.build("_self");
		else
			popup = menu.build("node");
		popup.show(this, e.getX(), e.getY());
	}

	public String getToolTipText(MouseEvent e)
	{
		TreeTableNode node = getNodeAt(e.getPoint());
		if (node == null)
			return null;
		if (node.isChatNode())
			return node.getName();
		return node.getToolTip(true, true);
	}
}
