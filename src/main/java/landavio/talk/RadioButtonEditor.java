package landavio.talk;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;

/**
 * Edits a cell whose value is a JRadioButton: the button itself is the editor, and editing stops
 * as soon as its state changes, so the button's group and isSelected() hold the choice.
 */
public class RadioButtonEditor extends DefaultCellEditor implements ItemListener
{
	private JRadioButton m_button;

	public RadioButtonEditor(JCheckBox checkBox)
	{
		super(checkBox);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
	                                             int row, int column)
	{
		if (value == null)
			return null;
		if (m_button != null)
			m_button.removeItemListener(this);
		m_button = (JRadioButton) value;
		m_button.addItemListener(this);
		return m_button;
	}

	public Object getCellEditorValue()
	{
		m_button.removeItemListener(this);
		return m_button;
	}

	public void itemStateChanged(ItemEvent e)
	{
		super.fireEditingStopped();
	}
}
