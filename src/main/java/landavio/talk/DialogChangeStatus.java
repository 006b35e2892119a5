/*
 * Shows a modal dialog that asks whether to change the user's status, either at login or before
 * signing out. The statuses from Talk fill an editable combo, with the profile's current status
 * preselected. Because the dialog is modal, showing it at the end of createGUI blocks until a
 * button disposes it; callers then read isExit. Each button first calls setPreference. Yes then
 * applies the chosen status, through Talk when signing out or through the controller at login,
 * while No and Cancel only set isExit.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class DialogChangeStatus extends JDialog {

    private List s_list;
    /**
     * Stays false unless No is pressed or Yes is pressed while signing out; Cancel explicitly sets
     * it to false.
     */
    private boolean isExit;
    private boolean islogin;
    private Talk talk;
    private JComboBox statusList;
    private JCheckBox dont;
    private SSIMController app;

    public DialogChangeStatus(SSIMController parent, boolean isLogin) {
        super();
        app = parent;
        islogin = isLogin;
        setModal(true);
        // talk is assigned before createGUI runs, because ActionInOff reads this field when
        // signing out.
        talk = parent.getTalk();
        createGUI(parent);
    }

    /**
     * Returns true after No, or after Yes in sign-out mode. Returns false after Cancel, after Yes
     * at login, or when the window is closed without a button.
     */
    public boolean isExit() {
        return isExit;
    }

    /**
     * This is a reusable dialog for changing user's status when they
     * either login or log out.
     */
    private void createGUI(final SSIMController app) {

        setTitle("Change Status");
        String action = null;
        String cancel = null;

        String msg = null;
        // The font name from preferences, defaulting to "Arial", goes into the face attribute of
        // the HTML message.
        String font = SSIM_Prefs.getProperty("common.font", "Arial");
        if (islogin) {
            msg = "<html><center><br><font face=" + font + " size=3 >Would you like to change your status?</font></center></html>";
        } else {
            msg = "<html><center><font face=" + font + " size=3 >Would you like to change your <br>status before you sign out?</font></center></html>";
        }
        final JButton btnApply = new JButton("Yes");
        final JButton btnNo = new JButton("No");
        final JButton btnCancel = new JButton("Cancel");
        JPanel southPanel = new JPanel();
        JPanel btnPanel = new JPanel();
        JPanel northPanel = new JPanel(new BorderLayout());
        Container c = getContentPane();
        TitledBorder tb = BorderFactory.createTitledBorder("Current Status:");
        statusList = new JComboBox();
        statusList.setBorder(tb);
        // Being editable lets the user type a status that is not in the list.
        statusList.setEditable(true);
        statusList.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    btnApply.doClick();
                }
            } // end keyPresssed
        }); // end addKeyListener 

        dont = new JCheckBox("Don't ask me anymore.");
        SSIMUtility.getImage("sign-out");
        JEditorPane label = new JEditorPane("text/html", msg);
        Talk talk = app.getTalk();
        label.setBorder(new EmptyBorder(4, 4, 4, 4));
        label.setEditable(false);
        label.setFont(app.getView().getFont());
        dont.setOpaque(false);
        // Every list element is cast to String, so an element of any other type throws a
        // ClassCastException.
        s_list = talk.getStatusList();
        Iterator itr = s_list.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();
            String str = (String) obj;
            statusList.addItem(str);

        }

        // Because the combo is editable, a current status missing from the list is still shown as
        // the selection.
        statusList.setSelectedItem(app.getProfile().getStatus());
        statusList.updateUI();
        btnApply.addActionListener(new ActionInOff(islogin));
        final JDialog dlg = this;
        btnNo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setPreference();
                isExit = true;
                dispose();
            }
        });
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setPreference();
                isExit = false;
                dispose();
            }
        });
        northPanel.add(statusList, BorderLayout.NORTH);
        northPanel.add(dont, BorderLayout.SOUTH);
        northPanel.setOpaque(true);
        northPanel.setBackground(Color.white);
        northPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        btnPanel.add(btnApply);
        btnPanel.add(btnNo);
        btnPanel.add(btnCancel);
        btnPanel.setOpaque(true);
        btnPanel.setBackground(Color.white);
        btnPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        c.add(label, BorderLayout.NORTH);
        c.add(northPanel, BorderLayout.CENTER);
        c.add(btnPanel, BorderLayout.SOUTH);
        setSize(250, 200);
        setResizable(false);
        SSIMUtility.centerWindow(this);
        // Since the dialog is modal, this call blocks the constructor until a button disposes the
        // dialog.
        setVisible(true);
        this.toFront();
        
    }
    
    /**
     * Only turns the matching preference off when the box is ticked; leaving it unticked never
     * turns the preference back on.
     */
    public void setPreference() {
        if (dont.isSelected()) 
            if (islogin)
                SSIM_Prefs.setPrefsProperty("user.status_on_login", false);
            else
                SSIM_Prefs.setPrefsProperty("user.status_on_exit", false);
    }

    /**
     * Listener for Yes. It keeps its own copy of the login flag, taken from the outer field when
     * the listener is created.
     */
    public class ActionInOff implements ActionListener {

        private boolean islogin;

        public ActionInOff(boolean isLogin) {
            islogin = isLogin;
        }

        public void actionPerformed(ActionEvent e) {
            String selected = (String) statusList.getSelectedItem();
            setPreference();
            // When signing out, isExit is set to true and the status goes through Talk. At login,
            // the status goes through the controller and isExit is left unchanged.
            if (!islogin) {
                isExit = true;
                talk.setStatus(selected);
            } else {
                app.setStatus(selected);
            }
            dispose();
        }
    }
}
