/*
 * Connects an instant-messaging contact tree to a talk session, a model and a view. Tree edits go
 * to the model, and group changes go to the server through talk and are then mirrored in the
 * model's maps and tree nodes. Chats and sticky notes go through a chat manager that is built on
 * first use. Presence notifications and watch responses are applied later on the Swing thread. All
 * fields are static, so they are shared by every instance, and login must run before methods that
 * rely on the tree root or chat manager.
 */
package landavio.talk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import landavio.chat.ChatManager;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.common.Logger;
import landavio.xml.XMLElement;

/**
 * Registers itself with the talk session in the constructor, so the session can call back into
 * handleNotify and handleResponse. Those callbacks hand their work to the Swing event thread.
 */
public class SSIMController implements
        PresenceClient_Interface, Notification_Interface{

    /**
     * Stays null until setChatManager succeeds; the chat and sticky-note paths try to build it on
     * demand before they use it.
     */
    private static ChatManager cmgr;
    private static landavio.talk.Talk talk;
    private static landavio.talk.SSIMView s_view;
    private static landavio.talk.SSIMModel s_model;
    private static Logger s_logger;
    /**
     * One-shot flag, set true just before a chat frame is requested from this client. The first
     * later call to isMinimizeIMWindows or isNotifySysTray clears it and returns false. Exceptions
     * while opening a frame clear it at once.
     */
    private static boolean s_initFromIn = false;

    /**
     * Root of the contact tree, assigned in login. The one-argument sendInvite and
     * addPendingNodeToTree, renameCluster, addChatGroup and addChatNodeToTree all read it, so they
     * need a completed login.
     */
    private static TreeTableNode top;

    /**
     * Wires the controller to the talk session, view and model,
     * registers for callbacks and initialises the view.
     */
    public SSIMController(Logger logger, landavio.talk.Talk TALK, landavio.talk.SSIMView view, landavio.talk.SSIMModel model) {

        // Static fields are overwritten by each construction, so a later instance replaces the
        // references every earlier instance uses.
        s_logger = logger;
        talk = TALK;
        s_model = model;
        s_view = view;
        //Ready for callback
        talk.registerClient(this);
        //let view have reference to contoller
        s_view.init(this);
    }

    /**
     * This and the next few methods forward their arguments unchanged to the model, which owns the
     * tree data.
     */
    public void refreshRoster() {
        s_model.refreshRoster();
    }

    public void showViewUnavailableUsers(boolean show) {
        s_model.showViewUnavailableUsers(show);
    }

    public void setData() {
        s_model.setData();
    }

    public void sort(TreeTableNode toSort) {
        s_model.sort(toSort);
    }

    public void copyPrincipal(TreeTableNode from, TreeTableNode to,
            TreeTableNode node) {
        s_model.copyPrincipal(from, to, node);
    }

    public void movePrincipal(TreeTableNode from, TreeTableNode to,
            TreeTableNode node) {
        s_model.movePrincipal(from, to, node);
    }

    public void notifyIncomingMessage(String id, String message,
            javax.swing.JFrame frame, int type) {

        // The matched collection may hold several nodes for one id, one per group the principal
        // sits in, and only the first is used for the name. isNotifySysTray is evaluated only when
        // that collection is non-empty; if the one-shot flag is set it returns false, so no
        // balloon appears for that message.
        Collection collection = s_model.getChildrenMatched(id);
        if (collection != null && !collection.isEmpty() && this.isNotifySysTray()) {
            landavio.talk.TreeTableNode him = (landavio.talk.TreeTableNode)
                    collection.toArray()[0];
            // Messages matched to the user's own node raise no balloon.
            if (!him.isSelf()) {
                String from = him.getName();
                String title = "";

                // type 2 is a chat invite
                if (type == 2) {
                    title += "Chat invite from: " + from;
                }
                else {
                    title += "IM from: " + from;
                }

                String inMsg = "Message: ";
                // Long messages are cut for the balloon: a 150-character message shows its first
                // 100 characters plus "...", while one of exactly 100 characters is shown whole.
                if (message.length() > 100) {
                    inMsg += message.substring(0, 100) + "...";
                }
                else {
                    inMsg += message;
                }
                s_view.getSSIMJTray().showBalloon(title,
                        inMsg + "\n[double-click icon to view/reply]", frame);
            }
        }
    }

    public boolean isMinimizeIMWindows() {
        // Returns false once after a chat opened here, then falls back to the
        // "chat.minimize_window" preference, which defaults to false. The flag is shared with
        // isNotifySysTray, so whichever is asked first consumes it.
        if (s_initFromIn) {
            s_initFromIn = false;
            return false;
        }
        return landavio.talk.SSIM_Prefs.getPropertyToBool("chat.minimize_window",
                false);
    }

    public boolean isNotifySysTray() {
        if (s_initFromIn) {
            s_initFromIn = false;
            return false;
        }
        // Without the one-shot flag, the answer is the view's own tray-notification setting.
        return s_view.isNotifySysTray();
    }

    public void sendStickyNote(landavio.chat.WatchListEntry[] recips) {
        // setChatManager leaves cmgr untouched when it fails, so a second null check tells whether
        // the build worked. If it did not, an error dialog is shown and no sticky note is sent.
        if (cmgr == null) {
            setChatManager();
            if (cmgr == null) {
                javax.swing.JOptionPane.showMessageDialog(s_view,
                        "IM Service Error - Please try again later",
                        "IM Service Unavailable",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // The sticky-note dialog is given the view, chat manager and recipients; no reference to
        // it is kept here.
        new DialogSendSticky(s_view, cmgr, recips);
    }

    /**
     * Sends a sticky note to the users selected in the tree.
     */
    public void sendStickyNote() {

        String name = "";
        javax.swing.JTree tree = s_view.getTree().getTree();
        javax.swing.tree.TreePath path = tree.getSelectionPath();
        // The selection count, not the single path, decides the branch: more than one selected row
        // always goes to the multi-recipient route.
        int scount = tree.getSelectionCount();
        TreeTableNode node;

        if (path != null) {
            node = (TreeTableNode) path.getLastPathComponent();
        } else {
            node = null;
        }
        javax.swing.tree.TreePath[] paths = tree.getSelectionPaths();

        if (scount > 1) {
            // Recipient entries for all selected paths come from the talk session.
            landavio.chat.WatchListEntry[] recips = talk.getWatList(paths,
                    false);
            sendStickyNote(recips);
        } else if (node != null && node.isChatNode()) {
            //chat group
            paths[0] = path;
            // A single selected chat group is turned into recipient entries the same way as a
            // multi-selection.
            landavio.chat.WatchListEntry[] recips = talk.getWatList(paths,
                    false);
            sendStickyNote(recips);
        } else if ((node != null && node.isLeaf())) {
            //leaf
            name = node.getFirstName();
            // A single user leaf becomes a one-element recipient array built from the node's id
            // and display name.
            landavio.chat.WatchListEntry[] recips = new landavio.chat.WatchListEntry[1];
            recips[0] = new landavio.chat.WatchListEntry(node.getStamerId(),
                    node.getName());
            sendStickyNote(recips);
        } else {
            //node is not a group or leaf
            javax.swing.JOptionPane.showMessageDialog(s_view,
                    "Please Select User(s) From the List", "No User Selected",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public void login(XMLElement watchlist) {

        // A null watchlist does nothing, leaving the login dialog as it is.
        if (watchlist != null) {
            DialogLogin dlg_login = s_view.getLoginDialog();
            dlg_login.setProgressBar("Building client watchlist...", 90);
            // Order matters: the roster is built, then the tree model, then the view's table. The
            // root is read only after the model exists.
            s_model.buildRosterTree(watchlist);
            s_model.createTreeModel();
            s_view.createTreeTable();
            top = s_model.getTreeRoot();

            dlg_login.setProgressBar("Setting Chat Manager...", 95);
            // If the chat manager cannot be set up, setChatManager has already reported the error.
            // The login dialog stays open and the main GUI is not painted.
            if (setChatManager()) {
                dlg_login.setProgressBar("Complete.", 100);
                dlg_login.dispose();
                s_view.paintGUI();
            }
        }
    }

    protected boolean setChatManager() {

        // The group map under key "0" is the root group. The user's own node is looked up there by
        // the profile id and passed to the chat manager as the local participant.
        TreeMap rootMap = s_model.getGroupListMap("0");
        TreeTableNode local = (TreeTableNode) rootMap.get(s_model.
                getProfileNode().getId());
        STAMRClient stmr = this.talk.getStamrClient();

        try {
            // The chat manager also receives the model's user-list map and this controller, passed
            // in its callback position.
            this.cmgr = new ChatManager(stmr, s_logger, local,
                    s_model.getMapUL(), this);
            return true;
        } catch (landavio.im.CommunicationException e) {
            String error =
                    "There was a problem setting up a chat manager for instant\n" +
                    "messaging. Either close the application and try again or\n" +
                    "contact your Administrator.";
            s_logger.log(Logger.ERROR, "Error setting chat manager: " + e);
            talk.promptError(error, true, true);
            return false;
        }
    }

    /**
     * Returns display name for the provided principal ID
     * @param pid  String
     * @return String
     */
    public String getDisplayNameForPID(String pid) {
        return talk.getDisplayName(pid);
    }

    //tree selection, group or user
    //starts a chat from icon button etc.
    protected void newChatMessage() {

        TreeTableNode node = null;
        javax.swing.JTree tree = s_view.getTree().getTree();
        int selcount = tree.getSelectionCount();
        javax.swing.tree.TreePath path = tree.getSelectionPath();
        javax.swing.tree.TreePath[] paths = tree.getSelectionPaths();
        landavio.chat.WatchListEntry[] entries = null;
        String[] pids = null;

        if (path != null) {
            node = (TreeTableNode) path.getLastPathComponent();
        } else {
            node = null;
        }

        // With several rows selected, the principal ids of the paths go to the array overload.
        // Otherwise the single node, possibly null, is passed.
        if (selcount > 1) {
            //multiple selection: start the chat with the selected members
            entries = talk.getWatList(paths, true);
            pids = talk.getPids(paths);
            newChatMessage(null, pids);
        } else {
            newChatMessage(node, null);
        }
    }

    /**
     * Starts a chat with a single node (user or chat group) or with the
     * given principal IDs.
     */
    protected void newChatMessage(TreeTableNode rcvr, String[] rcvrs) {

        //set again once a chat frame is requested
        s_initFromIn = false;
        //wait cursor until the chat is started
        s_view.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.
                WAIT_CURSOR));

        // The chat manager is built lazily, as in sendStickyNote, with the cursor restored if that
        // fails.
        if (cmgr == null) {
            setChatManager();
            if (cmgr == null) {
                javax.swing.JOptionPane.showMessageDialog(s_view,
                        "IM Service Error - Please try again later",
                        "IM Service Unavailable",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                return;
            }
            s_view.setCursor(java.awt.Cursor.getDefaultCursor());
        }

        //chat group
        if (rcvr != null) {
            if (rcvr.isChatNode()) {

                // A chat group opens one frame for its members as an id array. A null array is
                // reported in the status pane as an empty or fully offline group.
                String[] pids = talk.getChatGroupMembersToStringArray(rcvr);
                try {
                    if (pids != null) {
                        // Set before the frame request so the next minimize or tray query
                        // triggered by the new frame returns false.
                        s_initFromIn = true;
                        cmgr.newChatFrame(pids);
                    } else {
                        s_view.setStatePaneText(SSIMUtility.getImage("info"),
                                "This chat group is empty or none of its " +
                                "members are online.");
                    }
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                } catch(java.security.GeneralSecurityException ex){
                    s_initFromIn = false;
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                    s_logger.log(Logger.ERROR,
                            "Error instantiating a chat: " + ex);
                }catch (landavio.im.CommunicationException ex) {
                    s_initFromIn = false;
                    javax.swing.JOptionPane.showMessageDialog(s_view,
                            "IM Service Error - Please try again later",
                            ex.getMessage(),
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                    return;
                }
            } else {
                //principal leaf
                String state = rcvr.getState();
                String pid = rcvr.getStamerId();
                // A principal whose state is "active-dnd" or "idle-dnd" (case ignored) gets no
                // chat; only the cursor is reset.
                if (state.equalsIgnoreCase("active-dnd") ||
                        (state.equalsIgnoreCase("idle-dnd"))) {
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());

                } else {
                    sendMessage(pid);
                }
            }
        } else {
            //multiple members by pids was specified
            if (rcvrs != null && rcvrs.length > 0) {
                try {
                    s_initFromIn = true;
                    cmgr.newChatFrame(rcvrs);
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                } catch (landavio.im.CommunicationException ex) {
                    s_initFromIn = false;
                    s_logger.log(Logger.ERROR,
                            "Error instantiating a chat: " + ex);
                    javax.swing.JOptionPane.showMessageDialog(s_view,
                            "IM Service Error - Please try again later",
                            ex.getMessage(),
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                    return;
                }catch(java.security.GeneralSecurityException ex){
                    s_initFromIn = false;
                    s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                    s_logger.log(Logger.ERROR,
                            "Error instantiating a chat: " + ex);
                }
            } else {
                //no members to chat with
                s_view.setCursor(java.awt.Cursor.getDefaultCursor());
                s_view.setStatePaneText(SSIMUtility.getImage("info"),
                                        "Members are not accepting messages");
            }
        }
        // Final reset for every branch that reaches the end without returning early.
        s_view.setCursor(java.awt.Cursor.getDefaultCursor());
    }

    /**
     * Sends an IM to the user with the specified IM id
     * 
     * @param pid String
     */
    public void sendMessageInitFromTray(String pid) {
        // Same behaviour as sendMessage; kept as a separate entry point for the tray.
        sendMessage(pid);
    }

    /**
     * Sends an IM to the user with the specified IM id
     * 
     * @param pid String
     */
    public void sendMessage(String pid) {
        //chat was initiated by this client
        s_initFromIn = true;
        try {
            // A null id opens no frame, but the cursor is still reset.
            if (pid != null) {
                cmgr.newChatFrame(pid);
            }
            s_view.setCursor(java.awt.Cursor.getDefaultCursor());
        } catch(java.security.GeneralSecurityException ex){
            s_initFromIn = false;
            s_view.setCursor(java.awt.Cursor.getDefaultCursor());
            s_logger.log(Logger.ERROR,
                    "Error instantiating a chat: " + ex);
            return;
        } catch (landavio.im.CommunicationException ex) {
            s_initFromIn = false;
            s_logger.log(Logger.ERROR,
                    "Error instantiating a chat: " + ex);
            javax.swing.JOptionPane.showMessageDialog(s_view,
                    "IM Service Error - Please try again later",
                    ex.getMessage(),
                    javax.swing.JOptionPane.ERROR_MESSAGE);
            s_view.setCursor(java.awt.Cursor.getDefaultCursor());
            return;
        }
    }

    /**
     * Opens an e-mail to the node, or to all principals of a chat group.
     * @param node TreeTableNode
     */
    protected void sendEmail(TreeTableNode node) {
        // For a chat group, the addresses are the principal ids in its group map, joined with ";".
        // With keys a@x, b@x and c@x the result is "a@x;b@x;c@x", because no separator follows the
        // entry whose id equals the map's last key.
        if (node.isChatNode()) {
            String tos = "";
            TreeMap grp = s_model.getGroupListMap(node.getStamerId());
            if (grp.size() > 0) {
                java.util.Iterator itr = grp.values().iterator();
                while (itr.hasNext()) {
                    landavio.talk.TreeTableNode child = (landavio.talk.
                            TreeTableNode) itr.next();
                    //TBD children groups must be supported here...
                    if (child.isChatNode()) {
                        continue;
                    }
                    String email = child.getStamerId();
                    //last
                    if (email.equals((String) grp.lastKey())) {
                        tos += email;
                    }
                    //first or middle
                    else {
                        tos += email + ";";
                    }
                }
                // The mail is sent only if the joined string contains at least one "@".
                if (tos.indexOf("@") != -1) {
                    SSIMUtility.sendEmail(tos, "");
                }
            } else {
                s_view.setStatePaneText(SSIMUtility.getImage("info"),
                                        "This group is empty");
            }
        } else {
            // A single principal is mailed using its id directly as the address.
            SSIMUtility.sendEmail(node.getStamerId(), "");
        }
    }

    public landavio.talk.Talk getTalk() {
        return talk;
    }

    public ProfileNode getProfile() {
        return s_model.getProfileNode();
    }

    public ChatManager getChatManager() {
        return this.cmgr;
    }

    public SSIMView getView() {
        return s_view;
    }

    public SSIMModel getClientModel() {
        return s_model;
    }

    public String getProperty(String key) {
        // A missing preference comes back as an empty string, not null.
        return SSIM_Prefs.getProperty(key, "");
    }

    public void setProperty(String key, String value) {
        SSIM_Prefs.setPrefsProperty(key, value);
    }

    public void setStatus(String status) {

        // The wait notice brackets a synchronous model call, so the "New Status Set." message
        // follows only after the model returns.
        s_view.notifyWaitEvent("Changing Status...", true, false);
        s_model.setStatus(status);
        s_view.notifyWaitEvent("New Status Set.", false, false);
    }

    public void updateStatusList(List list) {
        talk.updateStatus(list);
    }

    /**
     * Creates a group under the given parent, or returns the id of an
     * existing group with the same name.
     */
    public String addCluster(String clustername, String parentCID,
            Collection PIDs) {

        // The wait notice is started here; every return below replaces it with a final message.
        s_view.notifyWaitEvent("Creating Group...", true, false);

        TreeTableNode group = null;
        TreeTableNode parent = s_model.getGroupFromGroupList(parentCID);

        //empty user list for the new group
        TreeMap userList = new TreeMap();

        //check for an existing group with the same name
        String name = clustername;
        // Names are checked against every group in the tree, not just the parent, with exact
        // case-sensitive matching. If "Friends" already exists anywhere, its id is returned and
        // nothing is created on the server.
        boolean isClusterExists = chatNameExists(name);

        if (isClusterExists) {
            s_model.getMapOfAllClusters();
            String id = this.getCIDForClusterByName(name);
            s_view.notifyWaitEvent("Group " + clustername +
                    " already exists.", false, false);
            return id;
        }
        // The server creates the group and returns its id, or null on failure.
        String id = talk.addCluster(name, parentCID);

        //cluster verified and created server-side
        if (id != null) {
            s_view.notifyWaitEvent("Group Created.", false, false);
            // Row data for the table: the name in column 0 and two empty columns.
            String[] topdata = new String[] { name, "", "" };
            group = new TreeTableNode(parent, id, topdata, 0L);
            group.setNodeType(group.CLUSTER);
            group.setName(name);
            group.setState("CHAT_GROUP");
            group.setStamerId(id);
            group.setIsNotLeaf();
            group.setIsChatNode(true);

            // An empty member map and the node are registered under the new id before the node is
            // linked to its parent, so later lookups by this id succeed.
            s_model.addToGLMap(id, userList); // Add new name map.
            s_model.addToGroupList(id, group);

            // The parent is re-sorted after insertion so the new group lands in its ordered place.
            parent.addChild(group); //adds the node to proper parent
            s_model.sort(parent);
            s_view.updateTreeTableUI();
            // Initial members are added on the server only after the local node exists, then the
            // tree is refreshed.
            if (PIDs != null) {
                talk.addToCluster(id, PIDs);
                s_view.refreshTree();
                return id;
            } else {
                return id;
            }
        }
        s_view.notifyWaitEvent("Error creating group " + clustername + ".",
                false, true);
        return null;
    }

    public void sendInvite(String recipient) {
        // Without a group id, the invite targets the root group.
        this.sendInvite(recipient, this.top.getStamerId());
    }

    public void sendInvite(String recipient, String CID) {

        // A null match is treated as "not yet watched": a pending node is added locally and a
        // request is sent. Otherwise the first existing node is copied into the target group and
        // no request is sent.
        Collection pending = s_model.getChildrenMatched(recipient);
        if (pending == null) {
        	//recipient not already watched by this client
            this.addPendingNodeToTree(recipient, CID);
            this.talk.submitRequest(recipient, CID);
        } else {
        	//recipient is already watched by this client
            TreeTableNode firstInst = (TreeTableNode) pending.toArray()[0];
            TreeTableNode from = firstInst.getParent();
            TreeTableNode to = s_model.getGroupFromGroupList(CID);
            this.copyPrincipal(from, to, firstInst);
            s_view.notifyWaitEvent(recipient + " is already in watchlist.",
                    false, false);
        }
    }

    public void addPendingNodeToTree(String recipient) {
        this.addPendingNodeToTree(recipient, this.top.getStamerId());
    }

    public void addPendingNodeToTree(String recipient, String CID) {

        // The model inserts the pending node into the group's member map. The group is then
        // re-sorted and the table redrawn.
        s_model.addPendingNodeToTree(recipient, CID, s_model.getGroupListMap(CID));
        TreeTableNode cluster = s_model.getGroupFromGroupList(CID);
        this.sort(cluster);
        s_view.updateTreeTableUI();
    }

    public boolean chatNameExists(String chatname) {
        // The check runs against the map of every group in the tree.
        return chatNameExists(chatname, s_model.getMapOfAllClusters());
    }

    private boolean chatNameExists(String chatname, TreeMap map) {

        boolean exists = false;
        // Linear scan over the group nodes; the first exact, case-sensitive name match ends it
        // with true.
        java.util.Iterator it = map.values().iterator();
        //get entire value Collection => inner tree nodes
        String name = chatname;
        while (it.hasNext()) {
            TreeTableNode next = (TreeTableNode) it.next();
            if (next.getName().equals(name)) {
                return true;
            }
        }
        return exists;
    }

    protected String getCIDForClusterByName(String clusterName) {
        //get entire TreeMap's values
        java.util.Iterator it = s_model.getMapOfAllClusters().values().
                                iterator();

        while (it.hasNext()) {
            TreeTableNode next = (TreeTableNode) it.next();
            if (next.getName().equals(clusterName)) {
                return next.getStamerId();
            }
        }
        return null;
    }

    public void renameCluster(String cid, String name) {
        TreeTableNode node;
        // An unknown id changes nothing, neither locally nor on the server.
        Object objNode = s_model.getMapOfAllClusters().get(cid);
        if (objNode != null) {
            node = (TreeTableNode) objNode;
            node.setName(name);
            // Both the node's name and its column-0 cell are updated, then the whole tree is
            // re-sorted from the root before the server rename.
            node.setDataAt(name, 0);
            s_model.sort(top);
            s_view.updateTreeTableUI();
            talk.renameCluster(cid, name);
        }
    }

    //TBD default parent should be top level, accessible via SSIMModel
    public void addChatGroup(String parent, String chatname, ArrayList pids) {
        // The group is always created under the root, with the given ids as initial members.
        this.addCluster(chatname, this.top.getStamerId(), pids);

    }

    public void removeNodeFromTree(String PID) {
        TreeTableNode child;
        // A principal can sit in several groups, so every matching node is detached. The table is
        // redrawn once after the loop; a null match does nothing.
        Collection nodes = s_model.getChildrenMatched(PID);
        if (nodes != null) {
            java.util.Iterator iterator = nodes.iterator();
            while (iterator.hasNext()) {
                child = (TreeTableNode) iterator.next();
                this.removeNodeFromCluster(child);
            }
            s_view.updateTreeTableUI();
        }
    }

    public void removeNodeFromCluster(TreeTableNode child) {

        // The node is removed both from its parent's children and from the parent's member map
        // keyed by its id; these two structures must stay in step.
        TreeTableNode parent = child.getParent();
        String cid = parent.getStamerId();
        TreeMap clustermap = s_model.getGroupListMap(cid);
        parent.removeChild(child);
        clustermap.remove(child.getStamerId());
    }

    public void addNodeToCluster(String CID, TreeTableNode principal) {
        // The mirror of removeNodeFromCluster: children list, parent link and member map are all
        // updated together.
        TreeMap clustermap = s_model.getGroupListMap(CID);
        TreeTableNode cluster = s_model.getGroupFromGroupList(CID);
        cluster.addChild(principal);
        principal.setParent(cluster);
        clustermap.put(principal.getStamerId(), principal);
    }

    public void addChatNodeToTree(String parentId, String gid, String gname) {
        String id = gid;
        String name = gname;
        String state = "GROUP";
        javax.swing.ImageIcon icon = SSIMUtility.getImage("group");
        String status = "";
        long since = 0L;

        // Row data: the name in column 0, a blank second column and the empty status.
        String[] tempdata = new String[] { name, " ", status };

        TreeTableNode n = new TreeTableNode(this.top, id, tempdata, since);

        n.setIsChatNode(true);
        n.setName(name);
        n.setIcon(icon);
        n.setState(state);
        n.setStatus(status);

        // The tooltip is built from the node after its name, icon, state and status are set.
        String tooltip = SSIMUtility.createToolTip(n);
        n.setToolTip(tooltip);

        //top level
        if (parentId.equals("0")) {
            int count = this.top.getChildCount();
            this.top.addChildAt(Math.max(count - 1, 0), n);
        } else {
            //subgroup
            TreeTableNode parent = this.top.indexOf(parentId, true);
            parent.addChild(n);
        }

        s_view.updateTreeTableUI();
    }

    //If all is set, the node is also removed from the group itself,
    //otherwise, the user is just removed from the group, though "present"
    //in the user map (other groups)

    public void removeMultPrincipals(javax.swing.tree.TreePath[] paths,
            boolean all) {
        TreeTableNode n;
        int count = paths.length;

        String message = "Are you sure you want to remove these " + count +
                         " items completely? " +
                         "\n (You will be removed from their list as well.)";
        // The removal runs only if the dialog returns OK_OPTION.
        int answer = javax.swing.JOptionPane.showConfirmDialog(s_view, message,
                "Confirm multiple remove.", javax.swing.JOptionPane.OK_OPTION);

        if (answer == javax.swing.JOptionPane.OK_OPTION) {
            // Paths are processed from the last selected to the first, each through
            // removePrincipal with the same all flag.
            for (int i = (count - 1); i >= 0; i--) {

                n = (TreeTableNode) paths[i].getLastPathComponent();
                this.removePrincipal(n, all);
            }
            // One tree refresh after all removals rather than one per node.
            s_view.refreshTree();
        }

    }

    public void removePrincipal(TreeTableNode nodeObj, boolean all) {

        TreeTableNode node = nodeObj;
        //coming from tree selection
        if (nodeObj == null) {
            // A null node means the row currently selected in the table is used instead.
            int row = s_view.getTree().getSelectedRow();
            javax.swing.tree.TreePath path = (s_view.getTree().getTree()).
                    getPathForRow(
                            row);
            if (path != null) {
                node = (TreeTableNode) path.getLastPathComponent();
            }
        }

        String im_id = node.getStamerId();
        landavio.talk.TreeTableNode parent = node.getParent();
        // The parent's id identifies the group the node is being removed from.
        String CID = parent.getStamerId();

        try {
        	//node is to be deleted from the
            //server watchlist as well as client watchlist
            if (all) {
                //node represents a cluster
                if (node.isChatNode()) {
                    // With all set, a group is dropped together with its contents on the server
                    // side.
                    this.removeCluster(node.getStamerId(), true);
                }
                //node represents a principal
                else {
                    s_view.notifyWaitEvent("Removing " + node.getName() +
                            " ...", true, false);
                    // A principal is removed from the server watch list, from the user-list map,
                    // and from every group it appears in.
                    this.talk.removeFromWatchList(im_id);
                    s_model.getMapUL().remove(im_id);
                    this.removeNodeFromTree(im_id);
                }
                s_view.refreshTree();
                s_view.notifyWaitEvent("Removed " + node.getName() + ".", false, false);
                //node is to be deleted from its group only
            } else {
                //node represents a cluster
                if (node.isChatNode()) {
                    this.removeCluster(node.getStamerId(), false);
                }
                //node represents a principal
                else {
                    Collection matched = s_model.getChildrenMatched(im_id);
                    // If the principal sits in only one group, DialogRemovePrincipal is given the
                    // choice. Otherwise it is dropped from this group only, and the user list is
                    // left alone.
                    if (matched.size() == 1) {
                        new DialogRemovePrincipal(this, node, false);
                    } else {
                        s_view.notifyWaitEvent("Removing " + node.getName() +
                                " ...", true, false);

                        // For id a@x this builds <drop-principal id="a@x" andRemove="false"/>,
                        // which is sent with the group id.
                        String pidToXML = "<drop-principal id=\"" + im_id +
                                          "\" andRemove=\"false\"/>";

                        boolean dropped = this.talk.dropFromCluster(CID, pidToXML);
                        // Local map and tree are changed only after the server confirms the drop.
                        if (dropped) {
                            TreeMap clusterMap = s_model.getGroupListMap(CID);
                            clusterMap.remove(im_id);
                            parent.removeChild(node);
                            s_view.getTree().clearSelection();
                            s_view.updateTreeTableUI();
                            s_view.notifyWaitEvent("Removed " + node.getName() +
                                    ".", false, false);
                        } else {
                            s_view.notifyWaitEvent("Error removing " + node.getName() + " (see log).", false, true);
                        }
                    }
                }
            }
            node = null;
        } catch (Exception ex) {
            // Any exception in the removal ends with an error notice naming the node.
            s_view.notifyWaitEvent("There was an error removing " +
                                   node.getName(),	false, true);
        }
    }

    public void removeCluster(String cid, boolean andRemove) {

        TreeTableNode cluster;
        boolean removed;

        cluster = s_model.getGroupFromGroupList(cid);
        cluster.getParent();

        //remove child first
        if (!andRemove) {
            //iterate subclusters in reverse
            Collection collection = cluster.getSubClusters();
            Object[] subclusters = collection.toArray();
            int count = subclusters.length;
            for (int i = (count - 1); i >= 0; i--) {
                TreeTableNode c = (TreeTableNode) subclusters[i];
                String c_cid = c.getStamerId();
                s_view.notifyWaitEvent("Removing " + c.getName() + "...", true, false);
                removed = talk.dropCluster(c_cid, andRemove);
                if (removed) {
                    this.removeClusterFromTree(c);
                    s_view.notifyWaitEvent("Removed " + c.getName() + "...", false, false);
                }
            }
        }
        s_view.notifyWaitEvent("Removing " + cluster.getName() + "...", true, false);
        // The group itself is dropped last and taken out of the local tree only on success.
        removed = talk.dropCluster(cid, andRemove);
        if (removed) {
            this.removeClusterFromTree(cluster);
            s_view.notifyWaitEvent("Removed " + cluster.getName() + ".", false, false);
            cluster = null;
        }
    }

    public void removeClusterFromTree(TreeTableNode clusterNode) {
        TreeMap clusterMap;
        String cid = clusterNode.getStamerId();
        //snag new parent
        clusterMap = s_model.getGroupListMap(clusterNode.getParent().
                getStamerId());
        //remove cluster from parent's map
        clusterMap.remove(cid);
        //remove entry of itself in groupListMap
        s_model.removeFromGroupList(cid);
        //update exptdList view of dropped cluster
        s_view.removeFromExpandedList(cid);
    }

    protected void exit(boolean promptStatus) {
        boolean exit = true;
        Timer network = talk.getNetworkTimer();
        // A running network timer is stopped instead of prompting or logging off. The exit then
        // continues straight to chat sign-off and shutdown.
        if (network != null) {

            network.stop();
        } else {
            if (promptStatus) {
                boolean flag = SSIM_Prefs.getPropertyToBool(
                        "user.status_on_exit", true);
                //check top level
                if (flag && s_model.getTreeRoot().getChildCount() > 1) {
                    exit = s_view.updateStatusOnExit();
                }
                else {
                    // Otherwise an automatic exit status from "user.autostatus_exit" is applied,
                    // unless it is "--none--" (case ignored).
                    String status =
                            SSIM_Prefs.getProperty("user.autostatus_exit",
                            "--none--");
                    if (!status.equalsIgnoreCase("--none--")) {
                        this.setStatus(status);
                    }
                }
            }
            if (exit) {
                talk.logoff();
            }
        }
        // A cancelled prompt skips everything here and the application keeps running. Otherwise
        // chat sign-off happens before the tray image is released and the JVM ends with status 0.
        if (exit) {
            this.signoffChatManager();
            if (s_view.getSSIMJTray() != null) {
                s_view.getSSIMJTray().releaseImage();
            }
            System.exit(0);
        }
    }

    //Login session termination...
    protected void logOff(String msg, boolean updateStatus) {

        // Works like exit, but the status prompt depends only on this preference and the
        // updateStatus argument, not on the tree.
        boolean flag = SSIM_Prefs.getPropertyToBool("user.status_on_exit", true);
        boolean exit = true;
        Timer network = talk.getNetworkTimer();

        if (network != null) {
            network.stop();
        } else {

            if (flag && updateStatus) {
                exit = s_view.updateStatusOnExit();
            }

            if (exit) {
                if (talk.logoff()) {
                }
            }
        }
        // Instead of ending the JVM, the view is cleaned up and re-initialised with this
        // controller, and the login dialog shows msg.
        if (exit) {
            this.signoffChatManager();
            s_view.cleanUp();
            s_view.init(this);
            s_view.getLoginDialog().showLoginWarningMessage(msg);
        }
    }

    protected void signoffChatManager() {
        // Safe to call before a chat manager exists; the reference itself is left in place.
        if (cmgr != null) {
            cmgr.signOff();
        }
    }

    /*
       Applies a presence notification on the Swing thread: unknown
       principals are added as new members, known ones get their
       state updated.
     */

    public void handleNotify(final String notify_id, final String notify_st,
                             final String notify_n, final String notify_sts,
                             final long notify_s) {

        // The update runs later on the Swing event thread, because it changes model data the tree
        // table shows.
        Runnable updateAComponent = new Runnable() {

            String id = notify_id;
            String state = notify_st;
            String name = notify_n;
            String status;
            long since = notify_s;
            Object snode;

            public void run() {

                // A null status is stored as an empty string.
                if (notify_sts == null) {
                    status = "";
                } else {
                    status = notify_sts;
                }

                Collection children = s_model.getChildrenMatched(id);
                //This is a new user (no watchlist membership) in presence
                if (children == null) {
                    s_model.receivedNewMember(id, state, name, status, since);
                } else {
                    s_model.receivedNotify(id, state, name, status, since);
                }
            }
        };
        SwingUtilities.invokeLater(updateAComponent);
        updateAComponent = null;
    }

    /* Takes the server's response (allow/deny) to a watch request:
       on allow the principal is added to the user list, on deny it is
       removed from the user list and from all groups in the tree.
     */
    public void handleResponse(final String im_rsp, final String im_id,
                               final String im_name) {

        Runnable updateAComponent = new Runnable() {

            String response = im_rsp;

            public void run() {

                if (response.equalsIgnoreCase("ALLOW")) {
                    // On ALLOW, the principal is looked up in the root group map ("0") and added
                    // to the user list only if found there. The allow sound plays either way.
                    TreeMap rootMp = s_model.getGroupListMap("0");
                    TreeTableNode acceptor = (TreeTableNode) rootMp.get(im_id);
                    if (acceptor != null) {
                        s_model.addToUserList(im_id, acceptor);
                    }
                    SSIMUtility.playSound("allow", false);
                } else if (response.equalsIgnoreCase("DENY")) {

                    TreeTableNode cluster;
                    TreeMap clustermap;

                    // On DENY, the principal leaves the user list and every group: each node is
                    // removed from its parent's member map and children, with one redraw at the
                    // end. Other responses change nothing.
                    s_model.getMapUL().remove(im_id);
                    Collection toremCollection = s_model.getChildrenMatched(im_id);

                    if (toremCollection != null) {
                        java.util.Iterator toremItr = toremCollection.iterator();
                        while (toremItr.hasNext()) {
                            TreeTableNode torem = (TreeTableNode) toremItr.next();
                            cluster = torem.getParent();
                            //get parent's tree map, remove entry with torem PID
                            clustermap = s_model.getGroupListMap(cluster.getStamerId());
                            clustermap.remove(torem.getStamerId());
                            //remove node from tree table tree model
                            cluster.removeChild(torem);
                        }
                        s_view.updateTreeTableUI();
                    }
                }
            }
        };
        SwingUtilities.invokeLater(updateAComponent);
        updateAComponent = null;
    }


    public Hashtable getAvailableUsers(String type){
    	// The model filters the full user-list map by the given type.
    	return s_model.getAvailableUsers(type, s_model.getMapUL());
    }


}
