package landavio.talk;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the time and status columns of the watch list. The table lies over a background image,
 * so only a selected cell fills its background. The cells use the font of the tree in column 0.
 */
public class TableRenderer extends DefaultTableCellRenderer
{
	private JTreeTable m_table;

	public TableRenderer(JTreeTable table)
	{
		m_table = table;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	                                               boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		setFont(m_table.getTree().getFont());
		setOpaque(isSelected);
		return this;
	}
}
