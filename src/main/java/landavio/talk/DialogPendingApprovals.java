/*
 * Shows a two-tab Swing window for Watch List permission requests: the first tab lists people
 * asking to add the user, each with Allow, Deny and Defer radio buttons, and the second lists the
 * user's own outstanding requests with a Revoke checkbox. Received rows come either from the
 * children of an XML element or from a single id and name, and sent rows come from the client
 * model's pending watchees. Each received row's buttons share a ButtonGroup stored by id in
 * hButtonGroups, which the Apply action walks to send approvals or denials through the talk object
 * before revoking ticked sent rows. The frame registers itself with the view when shown and clears
 * that registration on every shown close path.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import landavio.util.ASCIIString;
import landavio.xml.XMLElement;

/**
 * The two constructors differ only in where received rows come from; both end in init, which
 * builds and shows the frame at once, so no further call is needed before use.
 */
public class DialogPendingApprovals extends JFrame {

    /**
     * dlgId and dlgName supply the single received row only when pendingList is null, that is,
     * when the id/name constructor was used.
     */
    String dlgName, dlgId;
    String strTitle;
    Dimension szWindow, szTab, szButton, szRadio, szText, szLabel;
    private JTable invtable, rsvptable, scrlTbl;
    /**
     * Maps each received-request id to the ButtonGroup of its row's Allow, Deny and Defer buttons;
     * ApplyAction reads decisions from here, not from the table cells. A repeated id replaces the
     * earlier row's group, so that earlier row's choice is never sent.
     */
    private Hashtable hButtonGroups;
    private Vector booleanGrp;
    private JTabbedPane tabRsvp = new JTabbedPane();
    private JPanel pnlContainer, pnlScroll, pnlButtons;
    private JTextArea lblrsvp, lblinvit;
    private JScrollPane scrlRsvp;
    private Talk talk;
    /**
     * Null selects the single id/name row; otherwise each child element supplies an id attribute
     * and an optional name attribute.
     */
    private XMLElement pendingList;
    private XMLElement wList;
    private JLabel lblName;
    private JCheckBox chkRevk;
    private JRadioButton rbtnAllow, rbtnDeny, rbtnDefer;
    private JCheckBox chkbxRevoke;
    private ButtonGroup a_d_grp;
    private JButton btnApply, btnCancel;
    private JScrollPane scroll_pane;
    private SSIMController application;
    private SSIMView s_view;
    private String group;
    /**
     * When true the Invitations Received tab is always selected first; when false the tab index
     * saved in preferences is used.
     */
    private boolean isRequest;

    ActionListener send;
    WindowListener WLcloseWindow;
    /**
     * Assigned by each tab builder, the second assignment winning, and attached to Cancel in
     * createGUI, so both builders must run before that attachment.
     */
    ActionListener close_window_al;

    /**
     * Builds the received tab from one request; id must be non-null because addRsvpItem uses it as
     * a Hashtable key, and Hashtable rejects null keys.
     */
    public DialogPendingApprovals(SSIMController app, String id, String name, boolean isReqOrLogin) {
        super();
        application = app;
        s_view = application.getView();
        pendingList = null;
        dlgId = id;
        dlgName = name;
        isRequest = isReqOrLogin;
        init();
    }

    /**
     * Builds the received tab with one row per child of pList.
     */
    public DialogPendingApprovals(SSIMController app, XMLElement pList, boolean isReqOrLogin) throws HeadlessException {
        super();
        application = app;
        s_view = application.getView();
        pendingList = pList;
        isRequest = isReqOrLogin;
        init();
    }

    /**
     * Sets fixed component sizes, fetches the talk object, builds and shows the frame, and finally
     * registers it with the view.
     */
    public void init() {
        strTitle = new String("Manage Invitations");
        szWindow = new Dimension(350, 350);
        szTab = new Dimension(350, 300);
        szButton = new Dimension(80, 22);
        szRadio = new Dimension(55, 20);
        szText = new Dimension(10, 15);
        szLabel = new Dimension(80, 100);
        lblName = new JLabel();
        a_d_grp = new ButtonGroup();
        talk = null;
        group = new String();
        // talk must be set before Apply can fire, since ApplyAction sends every access decision
        // through it.
        talk = application.getTalk();
        group = group;
        createGUI();
        this.setVisible(true);
        s_view.setDialogPending(this);
    }

    public void createGUI() {
        this.setSize(szWindow);
        this.setResizable(true);
        this.setTitle(strTitle);
        this.setIconImage(SSIMUtility.getImage("title").getImage());

        Color background_color = Color.white;
        Color foreground_color = Color.blue;
        ((JPanel) this.getContentPane()).setOpaque(true);
        ((JPanel) this.getContentPane()).setBackground(background_color);
        ((JPanel) this.getContentPane()).setForeground(background_color);
        this.pnlButtons = new JPanel(new GridBagLayout());
        pnlButtons.setOpaque(false);
        pnlButtons.setBorder(new EmptyBorder(4, 4, 4, 4));
        btnApply = new JButton("Apply");
        btnCancel = new JButton("Cancel");
        GridBagConstraints c = new GridBagConstraints();
        btnApply.setPreferredSize(szButton);
        ApplyAction apply = new ApplyAction();
        btnApply.addActionListener(apply);
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(2, 2, 2, 2);
        this.pnlButtons.add(btnApply, c);

        // Tab 0 is received and tab 1 is sent; the stored preference value and the getComponent
        // indexes below depend on this order. Building the tabs here also assigns close_window_al
        // and the table fields that Cancel and Apply use later.
        this.tabRsvp.addTab("Invitations Received", createPendingRsvpTab());
        this.tabRsvp.addTab("Invitations Sent", createPendingInvTab());
        application.getClientModel().getProfileNode();

        // Remember the last selected tab in the preferences
        tabRsvp.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JTabbedPane pane = (JTabbedPane) e.getSource();
                int sel = pane.getSelectedIndex();
                if (sel == 0) { //invite received tab selected
                    SSIM_Prefs.setPrefsProperty("common.dialog_pending_tab", 0);
                } else {
                    SSIM_Prefs.setPrefsProperty("common.dialog_pending_tab", 1);
                }
            }
        });

        // Example: with a stored preference of 1 and isRequest false the sent tab opens, while
        // isRequest true forces the received tab. The change listener is already attached, so a
        // programmatic switch also rewrites the stored index, with the same value it was read
        // from.
        if (isRequest) {
            tabRsvp.setSelectedComponent(tabRsvp.getComponent(0));
        } else {
            tabRsvp.setSelectedComponent(tabRsvp.getComponent(SSIM_Prefs.getPropertyToInt("common.dialog_pending_tab", 0)));
        }
        this.tabRsvp.setVisible(true);
        tabRsvp.setPreferredSize(szTab);

        btnCancel.setPreferredSize(szButton);
        // close_window_al is only non-null here because both tab builders above have assigned it.
        btnCancel.addActionListener(close_window_al);
        c.gridx = 1;
        c.insets = new Insets(2, 2, 2, 2);
        this.pnlButtons.add(btnCancel, c);

        getContentPane().add(tabRsvp, BorderLayout.NORTH);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        Dimension sz = getToolkit().getScreenSize();
        SSIMUtility.centerWindow(this);
        // Closing the window clears the view's reference before disposing, like the Cancel and
        // Apply paths.
        WLcloseWindow = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                s_view.setDialogPending(null);
                dispose();
            }
        };
        addWindowListener(WLcloseWindow);

        // pack sizes the frame to the preferred sizes of the tab pane and button panel, replacing
        // the earlier setSize.
        this.pack();
        this.toFront();

    }

    /**
     * Builds the received tab: a description above a four-column table whose first three cells in
     * each row hold live JRadioButton components, drawn by TableRenderer and edited by
     * RadioButtonEditor.
     */
    public JPanel createPendingRsvpTab() {
        // Must exist before any addRsvpItem call, which stores each row's group here; rebuilding
        // this tab discards earlier groups.
        this.hButtonGroups = new Hashtable();
        this.pnlContainer = new JPanel(new BorderLayout());
        this.scroll_pane = new JScrollPane();
        this.lblrsvp =
            new JTextArea("The following people would like to add you to their Watch List. " + "If you accept, they will be added to your list as well.");
        this.lblrsvp.setWrapStyleWord(true);
        this.lblrsvp.setEditable(false);
        this.lblrsvp.setLineWrap(true);
        this.lblrsvp.setPreferredSize(szLabel);
        this.lblrsvp.setMargin(new Insets(5, 5, 5, 5));
        
        DefaultTableModel model = new DefaultTableModel();
        this.rsvptable = new JTable(model) {
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                repaint();
            }
        };

        model.addColumn("Allow");
        model.addColumn("Deny");
        model.addColumn("Defer");
        model.addColumn("Name");

        if (pendingList != null) {
            int numList = pendingList.getNumChildren();
            System.out.println("pending amount : " + numList);
            Object[][] data = new Object[numList][4];
            // An element with an id but no name attribute shows its id in the Name column.
            for (int i = 0; numList > i; i++) {
                XMLElement node = pendingList.getChild(i);
                String id = node.getAttribute("id");
                String name = node.getOptAttribute("name");
                if (name == null)
                    name = id;
                System.out.println("about to add : " + id);
                model.addRow(addRsvpItem(id, name));
            }
        } else {
            model.addRow(addRsvpItem(dlgId, dlgName));
        }

        // TableRenderer paints the cell's own button as the component; the Name column keeps the
        // default renderer.
        this.rsvptable.getColumn("Allow").setCellRenderer(new TableRenderer());
        this.rsvptable.getColumn("Allow").setCellEditor(new RadioButtonEditor(new JCheckBox()));

        this.rsvptable.getColumn("Deny").setCellRenderer(new TableRenderer());
        this.rsvptable.getColumn("Deny").setCellEditor(new RadioButtonEditor(new JCheckBox()));

        this.rsvptable.getColumn("Defer").setCellRenderer(new TableRenderer());
        this.rsvptable.getColumn("Defer").setCellEditor(new RadioButtonEditor(new JCheckBox()));

        this.rsvptable.setVisible(true);
        this.rsvptable.setRowSelectionAllowed(false);
        this.rsvptable.getTableHeader().setReorderingAllowed(false);
        this.rsvptable.getTableHeader().setOpaque(false);
        this.rsvptable.setShowGrid(false);
        this.rsvptable.setOpaque(false);

        // Only the Name column absorbs width changes; the three button columns are pinned at 50
        // pixels each by equal min, max and width.
        rsvptable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumn column = null;

        column = rsvptable.getColumnModel().getColumn(0);
        column.setMaxWidth(50);
        column.setMinWidth(50);
        column.setWidth(50);

        column = rsvptable.getColumnModel().getColumn(1);
        column.setMaxWidth(50);
        column.setMinWidth(50);
        column.setWidth(50);

        column = rsvptable.getColumnModel().getColumn(2);
        column.setMaxWidth(50);
        column.setMinWidth(50);
        column.setWidth(50);

        this.scroll_pane.getViewport().add(rsvptable);
        this.scroll_pane.setVisible(true);
        this.scroll_pane.getViewport().setBackground(Color.WHITE);
        this.scroll_pane.setOpaque(true);
        this.scroll_pane.getViewport().setPreferredSize(new Dimension(400, 200));
        this.scroll_pane.setPreferredSize(new Dimension(400, 200));
        this.pnlContainer.add(lblrsvp, BorderLayout.CENTER);
        this.pnlContainer.add(scroll_pane, BorderLayout.SOUTH);

        this.pnlContainer.setBorder(new EmptyBorder(2, 2, 2, 2));
        this.pnlContainer.setVisible(true);
        this.pnlContainer.setOpaque(false);

        rbtnAllow = new JRadioButton();
        rbtnDeny = new JRadioButton();
        rbtnDefer = new JRadioButton();

        // Disposes the frame after clearing the view's reference to it; createPendingInvTab
        // replaces this listener with an equivalent one.
        close_window_al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("resetting the value of DialogPending to null");
                s_view.setDialogPending(null);
                dispose();
            }
        };

        return this.pnlContainer;
    }
    
    /**
     * Appends a row to the received table. The array should follow the four-column layout;
     * building it with addRsvpItem also registers the id's button group, so Apply acts on the new
     * row. updateUI reinstalls the table's look-and-feel delegate, which also repaints it.
     */
    public void updateRSVPTable(Object []obj){
        DefaultTableModel model = (DefaultTableModel)rsvptable.getModel();
        model.addRow(obj);
        rsvptable.updateUI();    
    }

    /**
     * Builds the sent tab: each pending watchee node from the client model becomes a row holding
     * an unchecked Revoke flag and the node itself. Row order follows the HashSet's iteration
     * order, which is unspecified.
     */
    public JPanel createPendingInvTab() {
        booleanGrp = new Vector();
        GridBagConstraints c = new GridBagConstraints();
        this.pnlContainer = new JPanel(new BorderLayout());
        this.scroll_pane = new JScrollPane();
        lblinvit =
            new JTextArea("You have asked the following people for permission to add them to your Watch List and are awaiting a response.");
        this.lblinvit.setWrapStyleWord(true);
        this.lblinvit.setEditable(false);
        this.lblinvit.setLineWrap(true);
        this.lblinvit.setPreferredSize(szLabel);
        this.lblinvit.setMargin(new Insets(5, 5, 5, 5));

        HashSet v_offline = application.getClientModel().getPendingWatcheesFromWatchList();
        Iterator iter = v_offline.iterator();

        Object[][] data;

        // An empty set yields a zero-row model, so the table shows only its headers.
        if (!v_offline.isEmpty()) {
            data = new Object[v_offline.size()][2];
            int i = 0;

            while (iter.hasNext()) {

                TreeTableNode next = (TreeTableNode) iter.next();
                System.out.println("about to add Invite ID: " + next.getStamerId() + ", With name: " + next.getName());
                data[i] = addInviteItem(next);
                i++;

            }
            i = 0;
        } else {
            data = new Object[0][0];
        }

        final String[] names = new String[] { "Revoke", "Name" };

        // The model keeps this array by reference, so checkbox edits land in data and ApplyAction
        // reads them back through invtable.
        PendingTableModel model = new PendingTableModel(data, names);

        this.invtable = new JTable(model) {
            public void tableChanged(TableModelEvent e) {
                super.tableChanged(e);
                repaint();
            }
        };

        invtable.setVisible(true);
        this.invtable.setRowSelectionAllowed(false);
        // With reordering off, view column 0 stays the Revoke flag and column 1 the node, matching
        // the fixed indexes ApplyAction reads.
        this.invtable.getTableHeader().setReorderingAllowed(false);
        this.invtable.setShowGrid(false);

        TableColumn column = null;

        // Pins the Revoke column at 75 pixels by equal min, max and width.
        column = invtable.getColumnModel().getColumn(0);
        column.setMaxWidth(75);
        column.setMinWidth(75);
        column.setWidth(75);

        invtable.getColumnModel().getColumn(0).setResizable(true);

        this.invtable.getTableHeader().setOpaque(false);
        this.invtable.getTableHeader().setBorder(new EmptyBorder(0, 0, 0, 0));
        this.scroll_pane.getViewport().add(invtable);
        this.scroll_pane.getViewport().setBackground(Color.WHITE);
        this.scroll_pane.setVisible(true);
        this.scroll_pane.setOpaque(false);
        this.scroll_pane.getViewport().setPreferredSize(new Dimension(300, 200));
        this.scroll_pane.setPreferredSize(new Dimension(300, 200));

        this.pnlContainer.add(lblinvit, BorderLayout.CENTER);
        this.pnlContainer.add(scroll_pane, BorderLayout.SOUTH);

        this.pnlContainer.setPreferredSize(szWindow);
        this.pnlContainer.setBorder(new EmptyBorder(2, 2, 2, 2));

        this.pnlContainer.setVisible(true);
        this.pnlContainer.setOpaque(false);

        close_window_al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("resetting the value of DialogPending to null");
                s_view.setDialogPending(null);
                dispose();
            }
        };

        return this.pnlContainer;
    }

    /**
     * Creates a fresh Allow, Deny and Defer trio, names them so ApplyAction can tell them apart,
     * joins them in one ButtonGroup so at most one is selected, and registers that group under id.
     * Returns the row cells: the three buttons, then the display name. The rbtn and a_d_grp fields
     * end up holding only the last row's objects.
     */
    public Object[] addRsvpItem(String id, String name) {
        rbtnAllow = new JRadioButton();
        rbtnAllow.setPreferredSize(szText);
        rbtnAllow.setName("ALLOW");
        rbtnAllow.setOpaque(false);

        rbtnDeny = new JRadioButton();
        rbtnDeny.setPreferredSize(szText);
        rbtnDeny.setName("DENY");
        rbtnDeny.setOpaque(false);

        rbtnDefer = new JRadioButton();
        rbtnDefer.setPreferredSize(szText);
        rbtnDefer.setName("DEFER");
        rbtnDefer.setOpaque(false);

        a_d_grp = new ButtonGroup();
        a_d_grp.add(rbtnAllow);
        a_d_grp.add(rbtnDeny);
        a_d_grp.add(rbtnDefer);
        this.hButtonGroups.put(id, a_d_grp);
        Object[] obj = { rbtnAllow, rbtnDeny, rbtnDefer, name };
        return obj;
    } 

    /**
     * Returns a sent-tab row of Boolean false and the node, so nothing is revoked until the user
     * ticks the box.
     */
    public Object[] addInviteItem(TreeTableNode invited) {
        Boolean b = new Boolean(false);
        Object[] obj = { b, invited };
        return obj;
    }

    public JTable getRSVPTable() {
        return this.rsvptable;
    }

    // Lazily resolved column classes for PendingTableModel
    static Class booleanClass, stringClass;

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as cause, so callers
     * need no checked-exception handling.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }

    /**
     * Fixed-size model over a caller-supplied array: rows cannot be added, only cell values
     * replaced.
     */
    class PendingTableModel extends AbstractTableModel {

        final String[] rsvpColNames;
        final Object[][] data;

        PendingTableModel(Object[][] d, String[] cols) {
            rsvpColNames = cols;
            data = d;
        }

        public int getColumnCount() {
            return rsvpColNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return rsvpColNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        /**
         * Column 0 reports Boolean, so JTable draws and edits it with its default checkbox. Other
         * columns take the class of row 0's value, a TreeTableNode here, and fall back to String
         * when that value is null.
         */
        public Class getColumnClass(int c) {
            if (c == 0)
                return booleanClass == null ? (booleanClass = lookupClass("java.lang.Boolean")) : booleanClass;

            Object obj = getValueAt(0, c);
            if (obj != null)
                return getValueAt(0, c).getClass();
            else
                return stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass;
        }

        public void setValueAt(Object aValue, int row, int column) {
            data[row][column] = aValue;
        }

        // Return true regardless if row is editable or not
        public boolean isCellEditable(int row, int column) {
            return true;
        }

    }

    public class TableRenderer extends DefaultTableCellRenderer {
        /**
         * Discards the label the superclass prepares and returns the cell value itself as the
         * component, so values must be Components, such as the radio buttons from addRsvpItem. A
         * null cell returns null.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value == null)
                return null;

            if (value instanceof JRadioButton) {
                JRadioButton btn = (JRadioButton) value;
                btn.setHorizontalAlignment(JRadioButton.CENTER);
            }

            else if (value instanceof JCheckBox) {
                JCheckBox chk = (JCheckBox) value;
                chk.setHorizontalAlignment(JCheckBox.CENTER);
            }

            return (Component) value;
        }
    }

    class ApplyAction implements ActionListener {
        /**
         * Sends one decision per received request, revokes each ticked sent request, then
         * unregisters from the view and closes the frame.
         */
        public void actionPerformed(ActionEvent e) {

            // Keys and groups are advanced in lockstep, one of each per outer pass, so each group
            // is matched with the id enumerated alongside it.
            Enumeration h = hButtonGroups.elements();
            Enumeration keys = hButtonGroups.keys();

            while (h.hasMoreElements()) {

                Object next = h.nextElement();
                ButtonGroup btngrp = (ButtonGroup) next;
                Enumeration el = btngrp.getElements();
                Object key = keys.nextElement();
                while (el.hasMoreElements()) {

                    JRadioButton jb = (JRadioButton) el.nextElement();
                    // The request id from the Hashtable key is sent, not the display name shown in
                    // the Name column.
                    ASCIIString name = new ASCIIString((String) key);
                    //not currently accessing the NAME field in the Table!!!
                    if (jb.getName().equals("ALLOW") && jb.isSelected()) {
                        //APPROVAL
                        System.out.println("Sending approval");
                        talk.sendAccess(name, true);
                    }
                    else if (jb.getName().equals("DENY") && jb.isSelected()) {
                        //DENIAL
                        System.out.println("Sending deny");

                        talk.sendAccess(name, false);
                    }
                    else
                        System.out.println("doing nothing");
                }
            }

            booleanGrp.elements();
            booleanGrp.iterator();
            // Rows are read through the table, so the Revoke values are the Booleans the checkbox
            // editor wrote into the model array.
            int count = invtable.getRowCount();

            for (int i = 0; count > i; i++) {

                Object nextEl = invtable.getValueAt(i, 0);
                Object obj = invtable.getValueAt(i, 1);
                TreeTableNode xyz = (TreeTableNode) obj;
                String name = xyz.getName();
                String revokeID = xyz.getStamerId();
                Boolean b = (Boolean) nextEl;
                boolean selected = b.booleanValue();
                System.out.println("IS SELECTED: " + selected);
                System.out.println("ID : " + revokeID);
                // Each ticked row passes its whole node to removePrincipal with true; unticked
                // rows are left untouched.
                if (selected) {
                    System.out.println("REVOKING: " + name);
                    application.removePrincipal(xyz, true);
                }
            }

            // Cleared before dispose, as on the Cancel and window-close paths, so the view does
            // not keep a disposed frame.
            s_view.setDialogPending(null);
            dispose();
        }

    }

}
