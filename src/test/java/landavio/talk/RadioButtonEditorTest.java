package landavio.talk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class RadioButtonEditorTest {
  /** DialogPendingApprovals reads the choice from the buttons in the cells. */
  @Test
  public void theCellsButtonEditsAndEditingStopsWhenItChanges() {
    JRadioButton allow = new JRadioButton();
    JRadioButton deny = new JRadioButton();
    ButtonGroup row = new ButtonGroup();
    row.add(allow);
    row.add(deny);
    DefaultTableModel model = new DefaultTableModel(new Object[][] {{allow, deny}},
                                                    new Object[] {"Allow", "Deny"});
    JTable table = new JTable(model);
    table.getColumn("Allow").setCellEditor(new RadioButtonEditor(new JCheckBox()));

    assertTrue(table.editCellAt(0, 0));
    assertSame(allow, table.getEditorComponent());
    allow.setSelected(true);

    assertFalse(table.isEditing());
    assertSame(allow, model.getValueAt(0, 0));
    assertTrue(allow.isSelected());
  }
}
