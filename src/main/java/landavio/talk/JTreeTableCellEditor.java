/*
 * Edits tree node labels through Swing's default tree cell editor, and writes the new text into
 * the tree model when the edited value is read. It also reapplies the current look and feel to the
 * editing component each time editing starts.
 */
package landavio.talk;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

public class JTreeTableCellEditor extends DefaultTreeCellEditor
{
	
	public JTreeTableCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
	{
		super(tree, renderer);
	}
	
	public JTreeTableCellEditor(JTree tree, DefaultTreeCellRenderer renderer, 
	TreeCellEditor editor)
	{
		super(tree, renderer, editor);
	}
	
	protected TreeCellEditor createTreeCellEditor()
	{
		TreeCellEditor t = super.createTreeCellEditor();
		if (t instanceof DefaultTreeCellEditor.DefaultTextField)
		{
			
		}
		return t; 
	}
	
	public Object getCellEditorValue()
	{
		// Expects the wrapped editor to return a String. The value goes to the model only when the
		// last edited path ends in a DefaultMutableTreeNode. Any exception, such as no path yet,
		// is printed, and the text is still returned.
		String editorText = (String) realEditor.getCellEditorValue();
		Object o = editorText;
		
		try
		{
			DefaultMutableTreeNode node = null;
			TreePath path = lastPath;
			if ( path.getLastPathComponent() instanceof DefaultMutableTreeNode )
			{
				node = (DefaultMutableTreeNode) path.getLastPathComponent();
				tree.getModel().valueForPathChanged(path, o);
			}
		}
		catch(Exception e){e.printStackTrace();}
		
		return o;
	}
	
	public Component getTreeCellEditorComponent(JTree tree, Object value,
	boolean isSelected, boolean expanded,
	boolean leaf, int row) 
	{
		Component c = super.getTreeCellEditorComponent(tree, value,
		isSelected, expanded, leaf, row);
		Component test = realEditor.getTreeCellEditorComponent(tree,value, isSelected, 
		expanded, leaf, row);
		// Refreshes the editor's UI delegates so that a look and feel switched after the editor
		// was created takes effect.
		SwingUtilities.updateComponentTreeUI(c);
		System.out.println("c: " + c);
		System.out.println("test: " + test);
		if (test instanceof JTextField)
		{
			System.out.println("Value: " + value.toString());
		}
		
		return c;
	}
	
	public boolean stopCellEditing()
	{
		return super.stopCellEditing();
	}
}
/* EOF */
