/*
 * A Swing dialog that sends invitations, either to users and groups picked from a directory tree
 * or to addresses typed into a text area. The tree is made of Invitee nodes built from t.queryLDAP
 * results. The root's children are fetched at construction, and a group's children are fetched
 * when it is first expanded. The "Add >>" handler invites selected users directly, and turns each
 * selected group into a cluster whose members are invited recursively. Invited IDs are recorded in
 * v_InvList. "Invite" sends to the typed addresses, runs the same tree-selection step, closes the
 * dialog and shows a non-modal summary.
 */
package landavio.talk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import landavio.xml.XMLElement;

public class
DialogInvitePrincipals
    extends JDialog
{
    private JPanel          pnl_container, pnl_north, pnl_center, pnl_south,
                            pnl_LDAPList, pnl_addremcntr, pnl_addremove,
			    pnl_invList;
    private JButton         btn_invite, btn_cancel, btn_add, btn_remove;
    private Dimension        btnSize;
    private JTextArea       txt_emails;
    private JLabel          lbl_Info;
    private JTree           tree_LDAP;
    private JList           s_list;
    private JScrollPane     scroll_list, scroll_tree, scroll_emails;
    private ActionListener  invite, cancel, add, remove;
    private DefaultListModel    model;
    /**
     * IDs invited from the directory. s_list reads this Vector directly, so an add or remove here
     * shows only after s_list.updateUI(). inviteFromLDAP also uses it to skip users already
     * listed.
     */
    private Vector v_InvList;
    private SSIMController app;
    /**
     * Hidden root of the tree, with ID "/", set by queryLDAP.
     */
    private Invitee root_LDAP;
    private Talk t;
    private GridBagConstraints  gbc;
    
    /**
     * app and t are assigned before init because init builds the tree, which queries the directory
     * through t.
     */
    public
    DialogInvitePrincipals(SSIMController parent)
    {
       super();
       app = parent;
       t = app.getTalk();
       init();
    }
    
    private void
    init()
    {
        v_InvList = new Vector();
        pnl_container = new JPanel(new BorderLayout());
        pnl_north = new JPanel(new BorderLayout());
        pnl_center = new JPanel(new BorderLayout());
        pnl_south = new JPanel(new BorderLayout());
        pnl_LDAPList = new JPanel(new BorderLayout());
        pnl_addremcntr = new JPanel(new GridLayout(2,1));
        pnl_addremove = new JPanel(new GridLayout(2,1));
        pnl_invList = new JPanel(new BorderLayout());

        lbl_Info = new JLabel();

        btn_add = new JButton("Add >>");
        btn_add.addActionListener(
            new ActionListener()
            {
                public void
                actionPerformed(ActionEvent e)
                {
                    // Clearing the selection after inviting matters because inviteList calls
                    // inviteFromLDAP again; a selection left in place would be invited a second
                    // time on "Invite".
                    inviteFromLDAP();
                    tree_LDAP.clearSelection();
                } 
            });

        btn_cancel = new JButton("Cancel");
        btn_cancel.addActionListener(
            new ActionListener()
            {
                public void
                actionPerformed(ActionEvent e)
                {
                    cancel();
                }
            });

        btn_invite = new JButton("Invite");
        btn_invite.addActionListener(
            new ActionListener()
            {
                public void
                actionPerformed(ActionEvent e)
                {
                    inviteList();
                }
            });

        btn_remove = new JButton("<< Remove");
        btn_remove.addActionListener(
            new ActionListener()
            {
                public void
                actionPerformed(ActionEvent e)
                {
                    removeFromList();
                }
            });
	
        txt_emails = new JTextArea("");
	
        // Only the first directory level is fetched here; deeper levels are fetched in the
        // expansion listener below.
        tree_LDAP = new JTree(queryLDAP());
        // The root is hidden, but root handles are shown so that the top-level groups can still be
        // expanded.
        tree_LDAP.setRootVisible(false);
        tree_LDAP.setShowsRootHandles(true);
        tree_LDAP.setCellRenderer(new LDAPRenderer());
        tree_LDAP.addTreeExpansionListener(

	    new TreeExpansionListener() {
		public void treeCollapsed(TreeExpansionEvent e) {}

		public void treeExpanded(TreeExpansionEvent e) {
		    final TreePath path = e.getPath();
		    final Invitee inv = (Invitee)path.getLastPathComponent();
		    // group children are loaded lazily on first expansion
		    if (!inv.isLeaf() && inv.children.size() == 0) {
			setCursor(Cursor.getPredefinedCursor(
				      Cursor.WAIT_CURSOR));
			// A failed query returns false but still adds the "Directory N/A" placeholder, so
			// getChildCount() is 1 and the refresh still runs to show it. The placeholder also
			// keeps children non-empty, so that group is not queried again on later expansions.
			boolean wchild = extractChildren(inv,inv.getID());
			if (wchild || inv.getChildCount() > 0) {
			    // The tree model is not notified of the new children. updateUI rebuilds the view
			    // and expandPath reopens the node, deferred with invokeLater so they run after the
			    // current expansion event.
			    Runnable updateAComponent = new Runnable() {
				    public void run() {

					tree_LDAP.updateUI();
					tree_LDAP.expandPath(path);
				    }
				};
			    SwingUtilities.invokeLater(updateAComponent);
			}
			// The query above runs synchronously, so the wait cursor is restored as soon as it
			// returns.
			setCursor(Cursor.getDefaultCursor());
		    }
		}
	    });
	
	model = new DefaultListModel();
        s_list = new JList(v_InvList);
        scroll_emails = new JScrollPane();
        scroll_list = new JScrollPane();
        scroll_tree = new JScrollPane();
        createGUI();
    }

   private Invitee
   queryLDAP()
   {
        root_LDAP = new Invitee(null, "ROOT", "/", "group");
        extractChildren(root_LDAP,root_LDAP.getID());
        return root_LDAP;
   }

   /**
    * Each child element of the query result becomes an Invitee appended to parent. The element
    * name is the node type, "dn" becomes the ID and "cn" becomes the display name. Returns true
    * whenever the query returned an element, even one with no children.
    */
   private boolean
   extractChildren(Invitee parent, String path) {
	XMLElement grp = t.queryLDAP(path);
	if (grp != null) {
	    int numChildren = grp.getNumChildren();
	    for(int i=0; i<numChildren; i++) {
		XMLElement child = grp.getChild(i);
		String type = child.getElementName();
		String dn = child.getAttribute("dn");
		String cn = child.getAttribute("cn");
		Invitee invtee = new Invitee(parent,cn, dn, type);
		parent.addChild(invtee);
		if (type.equals("group")) {
		}
	    }
	    return true;
	} else {
	    // On a failed query the placeholder goes under the node that was queried.
	    // Its type "EMPTY" makes it neither a leaf nor a node that allows children.
	    Invitee empty = new Invitee(parent, "Directory N/A","EMPTY","EMPTY");
	    parent.addChild(empty);
	    return false;
	}
    }

    /**
     * Walks up the ancestor chain and returns true if child equals the name of parent or of any
     * ancestor. The walk ends at the root, whose parent is null. For example, a group "Sales"
     * found inside "Sales" returns true, which stops extractChildrenToList from recursing into a
     * group that reappears among its own ancestors. The comparison uses names, not IDs.
     */
    private boolean
    isChildParentMatched(String child, Invitee parent)
    {
        Invitee aParent = parent;
        String childName = child;
        if (childName.equals(aParent.getName())) {
            return true;
        }
        Invitee grandfather = parent.getParentToInvitee();
        if (grandfather == null) {
            return false;
        }
        return (isChildParentMatched(childName,grandfather));
    }

    /**
     * Invites every user under the group at path into cluster CID. Each nested group gets its own
     * cluster under CID and is descended into. The user's own profile ID is never invited.
     */
    private void
    extractChildrenToList(Invitee parent, String path, String CID)
    {
        XMLElement grp = t.queryLDAP(path);
        if (grp != null) {
            int numChildren = grp.getNumChildren();
            for(int i=0; i<numChildren; i++) {
                XMLElement child = grp.getChild(i);
                String type = child.getElementName();
                String dn = child.getAttribute("dn");
                String cn = child.getAttribute("cn");
                // invtee is never added to parent's children, so the visible tree is unchanged.
                // The parent link is used only for the ancestor check.
                Invitee invtee = new Invitee(parent, cn, dn, type);
                if (type.equals("group")) {
                    String name = invtee.getName();
                    // A group whose name matches an ancestor is skipped entirely, with no cluster
                    // created.
                    if (!isChildParentMatched(name,parent)) { 
                        // The new cluster's ID becomes the CID for that group's members.
                        String cid = app.addCluster(name, CID, null);
                        extractChildrenToList(invtee,dn,cid);
                    }
                } else {
                    if (!Objects.equals(invtee.getID(), app.getProfile().getId())) {
                        // There is no check against v_InvList here, so a user found under two
                        // groups is listed and invited once for each cluster.
                        v_InvList.add(invtee.getID());
                        app.sendInvite(invtee.getID(), CID);    
                    }
                }
            }
        }
    }

    /**
     * Lays out instructions above the tree in the north panel, the email area in the center, and
     * the Invite and Cancel buttons in the south. The dialog is made visible at the end, so
     * constructing it also shows it.
     */
    private void
    createGUI()
    {
        btnSize = new Dimension(90,35);
	setTitle("Send Invitations");

	scroll_tree.getViewport().add(tree_LDAP);
	scroll_tree.setPreferredSize(new Dimension(300, 400));

	TitledBorder tb = new TitledBorder(
	    new LineBorder(Color.darkGray,1),
	    "Select from Directory: ");
	pnl_LDAPList.setBorder(tb);
	pnl_LDAPList.setPreferredSize(new Dimension(250, 350));
	pnl_LDAPList.add(scroll_tree);

	gbc = setConstraints(1, 0, 1, 0.8, 1.0, 1, 3, new Insets(2, 2, 2, 2));
	pnl_north.add(pnl_LDAPList, BorderLayout.CENTER);

	pnl_addremcntr.setBorder(new LineBorder(Color.lightGray, 1));

	btn_add.setPreferredSize(btnSize);
	btn_remove.setPreferredSize(btnSize);

	pnl_addremove.setPreferredSize(new Dimension(100, 50));
	gbc = setConstraints(0, 1, 2, 0.0, 0.0, -1, -1, new Insets(2, 2, 2, 2));
	scroll_list.getViewport().add(s_list);
	tb = new TitledBorder(
	    new LineBorder(Color.darkGray,1),
	    "Instructions: ");
	pnl_invList.setBorder(tb);

	String s="<html><body>" +
                 "Invite users from a directory or by entering email addresses. <br> "+
		 "Multiple users or groups can be invited by pressing the 'Ctrl' <br> "+
		 "key while clicking on multiple entries."+
                 "</body></html>";
    	JLabel instrPane = new JLabel(s);
	gbc = setConstraints(1, 0, 0, 0.8, 1.0, 1, 3, new Insets(2, 2, 2, 2));
	pnl_invList.add(instrPane);
	pnl_north.add(pnl_invList, BorderLayout.NORTH);	

	pnl_container.add(pnl_north, BorderLayout.NORTH);

	tb = new TitledBorder(
	    new LineBorder(Color.darkGray,1),
	    "Emails (separate multiple addresses with semicolons): ");
  	txt_emails.setBorder(tb);
	pnl_center.setBorder(new EmptyBorder(4,4,4,4));
	scroll_emails.getViewport().add(txt_emails);
	pnl_center.add(scroll_emails, BorderLayout.CENTER);
	pnl_container.add(pnl_center, BorderLayout.CENTER);

	JPanel buttonpnl = new JPanel();
	btn_invite.setPreferredSize(btnSize);
	btn_cancel.setPreferredSize(btnSize);
	buttonpnl.add(btn_invite);
	buttonpnl.add(btn_cancel);
	pnl_south.add(buttonpnl, BorderLayout.CENTER);
	pnl_container.add(pnl_south, BorderLayout.SOUTH);

	getContentPane().add(pnl_container);
	setSize(new Dimension(400, 550));
	// Centering comes after setSize so that it uses the final window size.
	SSIMUtility.centerWindow(this);
	setResizable(true);
	setVisible(true);
	toFront();
    }

    /**
     * Copies the arguments into a new GridBagConstraints in the order given. For example, (1, 0,
     * 1, 0.8, 1.0, 1, 3, insets) gives fill BOTH, grid cell (0,1), weights 0.8/1.0, width 1 and
     * height 3.
     */
    private GridBagConstraints
    setConstraints(int fill,
		   int gridX, int gridY,
		   double weightX, double weightY,
		   int gridW, int gridH,
		   Insets insets) {
	GridBagConstraints gbcons = new GridBagConstraints();
	gbcons.fill = fill;
	gbcons.gridx = gridX;
	gbcons.gridy = gridY;
	gbcons.weightx = weightX;
	gbcons.weighty = weightY;
	gbcons.gridwidth = gridW;
	gbcons.gridheight = gridH;
	gbcons.insets = insets;
	return gbcons;
    }

    /**
     * Tree node for one directory entry, with the parent fixed at construction. The type string
     * decides its shape: "user" is a leaf, "group" allows children, and any other type, such as
     * "EMPTY", is neither. Children are kept in insertion order, which getChildAt and getIndex
     * rely on.
     */
    public class
    Invitee
        implements TreeNode
    {
        private String s_id, s_dn, nodeType;
        private Invitee parent;
        public int TYPE_GROUP = 0, TYPE_USER = 1;
	private Vector children = new Vector();

        /**
         * Note the argument order: the display name comes second and the ID third. For the root
         * these are "ROOT" and "/".
         */
        public
        Invitee(Invitee p, String displayName, String id, String type)
        {
            s_id = id;
            s_dn = displayName;
            nodeType = type;
            parent = p;
        }
        public String
        getName()
        {
            return s_dn;
        }
        public String
        getID()
        {
            return s_id;
        }
        public String
        getType()
        {
            return nodeType;
        }
	public void
        addChild(Invitee node)
	{
	    children.add(node);
	}
	public void
       	removeChild()
	{
	}
	public String
       	toString()
	{
	    return getName();
	}
	public Invitee
	getParentToInvitee()
	{
	    return parent;
	}
	public Enumeration
	children()
	{
	    return children.elements();
	}
	public boolean
	isLeaf()
	{
	    return (nodeType.equals("user"));
	}
	public TreeNode
	getParent()
	{
	    return parent;
	}
	public boolean
	getAllowsChildren()
	{
	    return (nodeType.equals("group"));
	}
	public int
	getChildCount()
	{
	    return children.size();
	}
	public TreeNode
	getChildAt(int childIndex)
	{
	    return (TreeNode)children.get(childIndex);
	}
	public int
	getIndex(TreeNode node)
	{
	    return children.indexOf(node);
	}
    }

    /**
     * The default renderer first sets the icon and selection colors from the leaf and expanded
     * state; only the text is then replaced with the node name. The cast holds because every tree
     * value descends from root_LDAP.
     */
    public class LDAPRenderer extends DefaultTreeCellRenderer {
	public
	Component getTreeCellRendererComponent(JTree tree,
					       Object value,
					       boolean selected,
					       boolean expanded,
					       boolean leaf,
					       int row,
					       boolean hasFocus)
	{
	    super.getTreeCellRendererComponent(tree,
					       value,
					       selected,
					       expanded,
					       leaf,
					       row,
					       hasFocus);
	    Invitee node = (Invitee)value;
	    setText(node.getName());
	    return this;
	}
    }

    /**
     * Removes the selected IDs from v_InvList by equality. Invitations already sent are not
     * withdrawn.
     */
    private void
    removeFromList()
    {
        Object[] invts = s_list.getSelectedValues();
        int count = invts.length;
        for(int i = 0; count>i; i++)
	{
            v_InvList.remove(invts[i]);
        }
        s_list.updateUI();
    }
    /**
     * Sends invitations for the current tree selection; a null selection means nothing is
     * selected, and the method does nothing. The placeholder is recognized and skipped by its
     * display name.
     */
    private void
    inviteFromLDAP()
    {
        TreePath[] paths = tree_LDAP.getSelectionPaths();
        if (paths != null) { 
            Invitee user;
            int count = paths.length;

            for(int i=0; count>i; i++) {
                TreePath path = paths[i];
                user = (Invitee)path.getLastPathComponent();
                if (!user.getName().equals("Directory N/A")) {
                    // Only a user node not already listed is invited directly. A selected group
                    // gets a new top-level cluster (parent ID "0") and is expanded recursively.
                    if (v_InvList.indexOf(user.getID()) == -1 && user.isLeaf()) {
                        // The user's own profile ID is never invited.
                        if (!user.getID().equals(app.getProfile().getId())) {
                            v_InvList.add(user.getID());
                            app.sendInvite(user.getID());
                        }
                    } else if (!user.isLeaf()) { 
                        String cid = app.addCluster(user.getName(), "0", null);
                        extractChildrenToList(user,user.getID(),cid);
                    }
                }
            }
            // Refreshes s_list so that it shows the IDs just added to v_InvList.
            s_list.updateUI();
        }
    }

    private void
    inviteList()
    {
        String txt = txt_emails.getText();
        String[] emails = txt.split(";");
        int length = emails.length;
        int sent = 0;
	
        for(int i=0; length>i; i++) {
            String id = emails[i].trim();
            if (!id.equals("") && id != null && id.length() > 1) {
                if (!id.equals(app.getProfile().getId())) {
                    app.sendInvite(id);
                    sent++;
                }
            }
        }
        // The tree selection is sent before the dialog closes.
        inviteFromLDAP();
        dispose();
        int count = 0;
        // count is the number of selected paths, including groups and users already listed, so the
        // wording counts paths rather than actual invitations. For example, one address and no
        // selection gives "invitation was", while one address plus one selected path gives a sum
        // of 2 and "invitations were".
        TreePath[] paths = tree_LDAP.getSelectionPaths();
        if (paths != null) {
            count = paths.length;
        }
        if ((sent >= 1 || count >= 1)) {
            String msg;
            if (sent + count <= 1) {
                msg = "invitation was";
            } else {
                msg = "invitations were";
            }
            JOptionPane optionPane = new JOptionPane(
                "Your " + msg + " sent." +
                " You may manage your \n"+
                "pending contacts from the \"Contacts\" menu.",
                JOptionPane.INFORMATION_MESSAGE);
            // The summary is owned by the main view because this dialog has already been disposed.
            SSIMView view = app.getView();
            SSIMUtility.showNonModalDialog(view,
					   optionPane,
					   "Invitation Sent",
					   false,
					   false);
        }
    }
    
    private boolean
    validateInput(String[] es)
    {
        int count = es.length;
        boolean dot = false;
        boolean isValidEnd = false;
        for(int i=0; count>i; i++) {
            String id = es[i].trim();
            boolean aroba = (id.indexOf("@") != -1);
            if (aroba) {
                String[] afterAt = id.split("@");
                if (afterAt.length > 1) {
                    dot = afterAt[1].lastIndexOf(".") != -1;
                }
           	if (dot) {
                    char afterDot = afterAt[1].charAt(afterAt[1].length() - 4);
                    isValidEnd = (afterDot == '.');
                }
            }
            if (!aroba || !dot || !isValidEnd || id.length() == 0 ) {
                JOptionPane optionPane = new JOptionPane(
		    "Cannot recognize " + id + 
		    " as a valid email format. \n"+
		    "Please correct in order to proceed.",
		    JOptionPane.WARNING_MESSAGE);
                SSIMUtility.showNonModalDialog(app.getView(),
					       optionPane,
					       "Input Error",
					       false,
					       false);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Closes without sending anything further; invitations already sent through "Add >>" remain
     * sent.
     */
    private void
    cancel()
    {
        dispose();
    }
}
