/*
 * Asks the user to confirm removing a contact entirely, with wording that depends on whether the
 * removal was requested directly or because the contact is in no other group. The constructor
 * builds the message and passes it through jbInit to showNonModalDialog, which places a
 * JOptionPane with Remove and Cancel buttons in a child dialog. Choosing Remove tells the
 * controller to remove the node and clears the view's state pane text; any other choice just
 * closes the dialog.
 */
package landavio.talk;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogRemovePrincipal extends JDialog {


  private SSIMController s_controller;
  private JTreeTable     tree;
  private TreeTableNode  node;
  private Object         nodule;

    public DialogRemovePrincipal(SSIMController controller,TreeTableNode principal,boolean isExplicitCall) {
        try {
            s_controller = controller;
            node = principal;
            String msg = "";
            if (isExplicitCall)
                msg = "Do you want to remove " + node.getName() + " completely? " +
                    "\n (You will be removed from "+node.getName() + "'s list as well.)";
            else
                msg = "This user is not in any other group. Do you want " + 
                      "\nto remove " + node.getName() + " completely? " +
                      "\n (You will be removed from "+node.getName() + "'s list as well.)";

            jbInit(msg);
        }
        catch(Exception ex) {
            // Any exception during setup is printed and not rethrown.
            ex.printStackTrace();
        }
    }
    public void jbInit(String msg) throws Exception {
        Object[] options = { "Remove", "Cancel"};
        JOptionPane optionPane; 
        optionPane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
        optionPane.setOptions(options);
        showNonModalDialog(optionPane);
    }

    public void showNonModalDialog(JOptionPane optionPane) {
        final JDialog dialog = new JDialog(this,
                                     "Remove Member",
                                     false); //nonmodal
        optionPane.addPropertyChangeListener( new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName(); 
                    // Reacts only to value changes from this option pane while its dialog is
                    // visible, so other property changes are ignored.
                    if ((dialog.isVisible())
                         && (e.getSource() == optionPane)
                         && JOptionPane.VALUE_PROPERTY.equals(prop)) {
                        Object value = optionPane.getValue();
                        if ("Remove".equals(value)) {
                            System.out.println("About to remove principal");
                            s_controller.removePrincipal(node,true);
                            s_controller.getView().setStatePaneText(null,"");
                            dialog.dispose();
                        }
                        else {
                            dialog.dispose();
                        }
                    }
                }
        });
        // The child dialog is made modal here, so setVisible blocks until a choice disposes it;
        // only then is the outer dialog disposed.
        dialog.setModal(true);
        dialog.setContentPane(optionPane);
        dialog.pack();
        SSIMUtility.centerWindow(dialog);
        dialog.setVisible(true);
        dispose();
    }





}
