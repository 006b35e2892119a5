/*
 * Keeps the roster behind a tree table: a root node with cluster and principal nodes built from a
 * watch-list XML element, plus lookup maps keyed by cluster id and principal id. setData clears
 * those maps, fetches the watch list through Talk, builds the tree, then wraps it in a tree table
 * model, so registerView and setProfileNode must be called first. Presence callbacks find every
 * node for an id through the per-cluster maps, update their columns and icons, and delay hiding a
 * user who goes offline with a one-shot Swing timer. Move and copy send the change through Talk
 * first and then update the local maps and tree. Offline and pending nodes share one set, which
 * drives showing or hiding them globally or per cluster.
 */
package landavio.talk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import landavio.xml.XMLElement;

/**
 * Receives presence notifications; the view and Talk references are static, so every instance uses
 * the last view registered and the Talk passed to the most recent constructor.
 */
class SSIMModel
implements Notification_Interface {
	
    /**
     * Root node built by buildRosterTree; it is null until then, so sort, receivedNewMember and
     * clear need setData to have run.
     */
    private TreeTableNode top;
    /**
     * Scratch holder for the last top-level principal created in buildRosterTree.
     */
    private TreeTableNode ttn;
    /**
     * Replaced on each createTreeModel call, so a rebuild yields a new model object.
     */
    private LandavioTreeTableModel model;
    /**
     * Created in buildRosterTree; sorting before that passes a null comparator.
     */
    private WatchListComparator comparator;

    private Hashtable mapPresence;   
    /**
     * Principal id to node; a later put for the same id replaces the earlier node, and createNode
     * never puts the self node here.
     */
    private TreeMap mapUL;
    /**
     * Cluster id to cluster node, with top registered under its own id.
     */
    private TreeMap map_all_clusters;
    /**
     * Cluster ids whose offline members stay visible, read from the "user.view_offline_by_cluster"
     * preference before each build.
     */
    private Vector offlineByCluster;
    /**
     * Cluster id to a TreeMap of principal id to node; one principal can sit in several cluster
     * maps, which getChildrenMatched and receivedNotify rely on.
     */
    private TreeMap mapGLMaps;
    private OptionsTable optionsTable;
    /**
     * Nodes that are offline or pending, whether or not they are currently attached to their
     * parent's visible children.
     */
    private HashSet offline_list;
    
    /**
     * Node of the signed-in user; isProfileMatch, updateProfileNode, setStatus and createNode
     * dereference it, so it must be set before any of them run.
     */
    private ProfileNode profileNode;    
    
    /**
     * Last text passed to setStatus; null until then.
     */
    private String status;
  
    private static SSIMView s_view;
    private static Talk s_talk;
    

    /**
     * Only the collections are created here; top, comparator and the tree model come later from
     * setData.
     */
    public SSIMModel(Talk talk) {

                s_talk = talk;

                map_all_clusters = new TreeMap();
                mapUL = new TreeMap();
                mapGLMaps = new TreeMap();
                offline_list = new HashSet();
                offlineByCluster = new Vector();
                
    }

    /**
     * Clearing first keeps a rebuild from mixing stale nodes into the new tree; the order clear,
     * fetch, build, wrap is needed because createTreeModel wraps whatever top buildRosterTree just
     * made.
     */
    public void setData() {
        mapGLMaps.clear();
        mapUL.clear();
        map_all_clusters.clear();
        offline_list.clear();
        offlineByCluster.clear();

	// The view's login dialog is handed to Talk along with the request, so s_view must already be
	// registered.
	XMLElement watchList = s_talk.getWatchList(s_view.getLoginDialog());
        buildRosterTree(watchList);
        createTreeModel();
        }


    public void registerView(SSIMView view) {
        s_view = view;

    }
   
    public void setProfileNode(ProfileNode node) {
    	profileNode = node;
    }


    /**
     * Returns true only when the profile id equals the given id; a null id gives false.
     */
    public boolean isProfileMatch(String id) {
                if (profileNode.getId().equals(id)) 
                    return true;
                else
                    return false;
    }


    public void addToGroupList(String cid, TreeTableNode group) {
        map_all_clusters.put(cid, group);
    }   
 
    public void addToGLMap(String cid, TreeMap groupMap) {
        mapGLMaps.put(cid, groupMap);
    }  

    public void addToUserList(String pid, TreeTableNode node) {
        mapUL.put(pid, node);
    }  

    /**
     * Applies one presence update to every node for this id across all cluster maps, then
     * refreshes, sorts and repaints once after the loop.
     */
    public void receivedNotify(String id, String state, String name,
                                String status, long since) {

        boolean offToOn = false;
        boolean isFirstChild;
        TreeTableNode toModify;
        TreeTableNode parent;
        // A null result means the id is in no cluster map, so updates for unknown ids are dropped.
        Collection children = getChildrenMatched(id);
        if (children == null)
            return;
        Iterator iterator = children.iterator();
        // The array snapshot lets the loop spot the first match; sound, view callback and popup
        // happen only for it, so a user listed in three clusters is announced once.
        Object [] list = children.toArray();
                
        while (iterator.hasNext()) {

            toModify = null;        
            parent = null;

            offToOn = false;
            
            toModify = (TreeTableNode)iterator.next();
                
            // Identity comparison against list[0]; the iterator and toArray of the same ArrayList
            // walk the same order.
            isFirstChild = (toModify == list[0]);
        
            ImageIcon icon;
            if (toModify != null) {
   
                icon = SSIMUtility.getImage(state);
      
                // The since value is stored before the state checks, so the popup below shows the
                // new time.
                toModify.setSince(since);

                /* Coming online: */
                if ((toModify.getState().equals("OFF-LINE") || 
		     toModify.getState().equals("PENDING")) &&  
		     (state.indexOf("ACTIVE") != -1 ||
		      state.indexOf("IDLE") != -1) &&
			!toModify.isSelf() ) {

                    // Reached only when the stored state is exactly OFF-LINE or PENDING, the new
                    // state contains ACTIVE or IDLE, and the node is not self; for example
                    // OFF-LINE to IDLE qualifies, while ACTIVE to IDLE does not.
                    offToOn = true;
                    
                    if (isFirstChild) {
                        SSIMUtility.playSound("active", toModify.NOTIFY_ACTIVE);
			s_view.handleUserActive(id, name);
                     }
                         
                        // Every matched node leaves the offline set, not just the first.
                        offline_list.remove(toModify);                 

                        // The parent is captured so the node can be re-attached at the end of this
                        // loop pass.
                        parent = toModify.getParent();

                        // NOTIFY_ACTIVE acts as a one-shot flag: the popup appears for the first
                        // node, then the flag is cleared on each matched node so later transitions
                        // stay silent until something sets it again.
                        if (toModify.NOTIFY_ACTIVE) {
                                if (isFirstChild) {
                                        JOptionPane optionPane = new JOptionPane(toModify.getName() + 
                                                " came online at " + toModify.getSince(1),
                                                    JOptionPane.INFORMATION_MESSAGE);
                                        SSIMUtility.showNonModalDialog(s_view, optionPane, 
                                                "Online Notification",
                                                false, true);
                                }

                                toModify.NOTIFY_ACTIVE = false;
                        }

                } else if (((toModify.getState().indexOf("OFF-LINE") == -1) &&
                            (toModify.getState().indexOf("PENDING") == -1) &&
			    (state.equals("OFF-LINE")))) {
	
/*
*	This user just went offline.  Rather than removing them from the list
* 	immediately, a 30 second timer is started.  When it fires, the user is
*	checked to still be offline before being added to the offline list and
*	the treeTable is updated.
*/
			parent = toModify.getParent();
			// Reached when the stored state contains neither OFF-LINE nor PENDING and the new
			// state is exactly OFF-LINE; a user going from ACTIVE to OFF-LINE starts the timer.
			ActionListener offlineUserTimerAction = 
				getOfflineTimerActionListener(toModify, parent);
			// 30000 ms, one-shot; Swing timers fire on the event dispatch thread, so the listener
			// can touch the tree directly.
			Timer offlineUserTimer = new Timer(30000, offlineUserTimerAction); // 30 sec. delay
			offlineUserTimer.setRepeats(false);
			offlineUserTimer.start();
			
			// Marks the pending timer; while set, the re-attach check further down skips this node
			// even if it comes back online within the delay.
			toModify.setInOfflineQue(true);
	        }
        
                // State is written only after both transition checks, because they compare the old
                // state with the new one.
                toModify.setState(state);
                toModify.setStatus(status);
	
		// Time style defaults to 0 when the preference is missing.
		int tstyle = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
	
                // Column 1 holds the since text and column 2 the status.
                toModify.setDataAt(toModify.getSince(tstyle), 1);                  
                toModify.setDataAt(status, 2);                   

                // For the user's own id the profile node, state pane and tray menu are brought in
                // line with the new presence.
                if (isProfileMatch(id)) {
                    updateProfileNode(since, state, status);

                    s_view.updateStatePane(toModify, true);

                    SSIMJTray telneto = s_view.getSSIMJTray();

                    if (telneto != null)
                            telneto.updateStatusMenu();
                }

                // A blank or whitespace-only name keeps the current one.
                if (name.trim().length() != 0)
                    toModify.setName(name);
                
                toModify.setIcon(icon);
                toModify.setToolTip(SSIMUtility.createToolTip(toModify));
                
                s_view.updateStatePane(toModify, true);
                
                // Re-attach happens only when offline users are hidden globally, the node just
                // came online, no offline timer is pending and its parent hides offline members;
                // in any other case the node was never detached.
                if (!s_view.getViewUnavailableUsers() && offToOn &&
				!toModify.isInOfflineQue()) {
                        if (parent != null) {
                            if (!parent.getShowOffline()) {
                                parent.addChild(toModify);
                                sort(parent);
                            }
                        }
                }
            }
        } //EndWhile
        // Refresh and sort run once after all matches rather than per node.
        refreshRoster();                        
        sort(top);
 	s_view.updateTreeTableUI();
    }

/*
	Returns a listener that runs after the offline delay.  It checks that the
	user is still offline before removing them from the visible tree and
	adding them to the offline list.
*/

	private ActionListener 
		getOfflineTimerActionListener(final TreeTableNode offlineNode, 
						final TreeTableNode parent) {
		// The state is checked when the timer fires, not when it was started, so a user who came
		// back within 30 seconds is left where they are.
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				boolean isStillOffline = 
					(offlineNode.getState().indexOf("OFF-LINE") != -1);
				if (isStillOffline) {
					// The node is removed only if offline users are hidden both globally and for
					// its cluster, but it joins the offline set either way.
					if (!s_view.getViewUnavailableUsers() && !parent.getShowOffline())
						parent.removeChild(offlineNode);
				getOffLineList().add(offlineNode);
					s_view.updateTreeTableUI();
				}
				// The queue flag clears in both cases, so a later notify can re-attach or re-queue
				// the node.
				offlineNode.setInOfflineQue(false);
			}
		};	
	}
            
 
    /**
     * Builds a node for a member not yet in the roster, places it under top, and records it in
     * top's map, the "0" map and the user map.
     */
    public void receivedNewMember (String id, String state, String name,
                                        String status, long since) {

                ImageIcon icon = SSIMUtility.getImage(state);
		
		// Column 1 starts null and is filled with the since text below.
		String [] nodedata = { id, null, status };
                TreeTableNode newNode = 
			new TreeTableNode(top, id, nodedata, since);
		int tstyle = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
		boolean nstyle = 
			SSIM_Prefs.getPropertyToBool("user.view_fullnames", true);
 		
		newNode.setName(name);                

                // The name column uses the full name unless "user.view_fullnames" is false, in
                // which case it uses the first name.
                if (nstyle) {
			name = newNode.getName();
		} else {
			name = newNode.getFirstName();
		}

		newNode.setDataAt(name, 0);   			
		newNode.setDataAt(newNode.getSince(tstyle), 1); 
		     		
		newNode.setDataAt(status, 2);                   
		newNode.setIcon(icon);               
		newNode.setState(state);
		newNode.setToolTip(SSIMUtility.createToolTip(newNode));
		newNode.setStatus(status);
		
                // Puts the node into the map for top's id and then into the map under "0"; when
                // both keys name the same map, the second put just replaces the entry.
                TreeMap root = getGroupListMap(top.getStamerId());
		
		root.put(id, newNode);

                getMapUL().put(id, newNode);

                // Matches a state of exactly "active" in any case, unlike receivedNotify, which
                // looks for ACTIVE anywhere in the state text.
                if (state.equalsIgnoreCase("active") && newNode.NOTIFY_ACTIVE) {
                        JOptionPane optionPane = new JOptionPane(newNode.getName() + 
                                                " came online at " + newNode.getSince(1),
                                                    JOptionPane.INFORMATION_MESSAGE);
                        SSIMUtility.showNonModalDialog(s_view, optionPane, 
                                                "Online Notification", false, true);
                        newNode.NOTIFY_ACTIVE = false;
                }
                
		TreeMap rootMap = getGroupListMap("0");
		rootMap.put(id, newNode);
                
                // Only an exact OFF-LINE state joins the offline set, so a new PENDING member is
                // tracked in the maps alone.
                if (state.equals("OFF-LINE"))
                   getOffLineList().add(newNode);
	
		// The node becomes visible at index 1 under top when offline viewing is on or its state
		// contains ACTIVE or IDLE; otherwise it stays only in the maps.
		if (s_view.getViewUnavailableUsers() ||
				 (state.indexOf("ACTIVE") != -1 ||
                                  state.indexOf("IDLE") != -1)) {
                                top.addChildAt(1, newNode);
                                sort();
		s_view.updateTreeTableUI();  
		}
    }
 
    /**
     * Persists the choice, then walks the offline set: showing re-attaches each node to its
     * parent, and hiding detaches it unless that parent keeps offline members visible.
     */
    public void showViewUnavailableUsers(boolean value) {

        SSIM_Prefs.setPrefsProperty("user.view_offline", value);
	s_view.setViewUnavailableUsers(value);   
	
        Iterator itr = offline_list.iterator();
        
        while (itr.hasNext()) {
            TreeTableNode n = (TreeTableNode)itr.next();
            TreeTableNode papi = n.getParent();
        
            if (value == true) {
                // The child-index check keeps a node that is already attached from being added
                // twice.
                if (papi.getChildIndex(n)== -1)
                    papi.addChild(n);
            } else {
                if (!papi.getShowOffline())
                        papi.removeChild(n);
            }

             // Each parent is re-sorted inside the loop, once per offline node it owns.
             papi.sort(comparator);
        }
        refreshRoster();
        top.sort(comparator);
 	s_view.updateTreeTableUI();    
    }          


    public void showOfflineForCluster(TreeTableNode cluster) {
        // Runs when offline users are hidden globally or the cluster itself shows offline members;
        // nodes are matched to the cluster by parent identity.
        if (!s_view.getViewUnavailableUsers() || cluster.getShowOffline()) {
            Iterator iter = offline_list.iterator();
            
            while (iter.hasNext()) {                      
                TreeTableNode node = (TreeTableNode)iter.next();
                if (node.getParent() == cluster)
                    cluster.addChild(node);
            }
            
            cluster.sort(comparator);
            s_view.updateTreeTableUI();

        }
    }

    /**
     * Joins the ids of clusters that show offline members, each with a leading comma; clusters
     * "12" and "40" flagged give ",12,40".
     */
    public void updateClusterToOffLineList() {
        String offList = "";

        Iterator iter = map_all_clusters.values().iterator();
        
        while(iter.hasNext()) {
            TreeTableNode cluster = (TreeTableNode)iter.next();
            if (cluster.getShowOffline())
                offList += "," + cluster.getStamerId(); 
        }
        SSIM_Prefs.setPrefsProperty("user.view_offline_by_cluster", offList);

    }

    /**
     * Removes children that are non-chat and OFF-LINE, plus any child whose state is PENDING;
     * because && binds tighter than ||, a PENDING chat node is removed too.
     */
    public void hideOfflineForCluster(TreeTableNode cluster) {

        // Iterating over an array snapshot lets removeChild change the children without disturbing
        // the loop.
        Object[] children = cluster.childArray();
        
        for (int i=0;i<children.length;i++) {
            TreeTableNode node = (TreeTableNode)children[i];
            if (!node.isChatNode() && node.getState().equals("OFF-LINE") ||
                node.getState().equals("PENDING"))                      
                cluster.removeChild(node);
        }
        cluster.sort(comparator);
        s_view.updateTreeTableUI();
    }
    

    public void removeFromGroupList(String cid) {
        map_all_clusters.remove(cid);
    }

    /**
     * Recurses into chat nodes and refreshes the since column of every principal below them,
     * except pending ones.
     */
    public void updateTime(TreeTableNode node) {
        	int tstyle = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
		int size = node.getChildCount();
		
        	for(int i=0 ; size > i ; i++) {
			TreeTableNode n = node.getChildAt(i);	
			if (n.isChatNode())
				updateTime(n);
			else if (!n.getState().equalsIgnoreCase("PENDING") &&
					!n.isChatNode()) {
				n.setTime(tstyle);
				n.setDataAt(n.getSince(tstyle), 1);
			}
		}
    }


    public void updateProfileNode(long since, String state, String status) {

        profileNode.setState(state);
        profileNode.setStatus(status);
        profileNode.setSince(since);
    }



    /**
     * Updates the cached status and the profile node, then sends the new status out through Talk.
     */
    public void setStatus(String newStatus) {

            status = newStatus;
            profileNode.setStatus(newStatus);
            s_talk.setStatus(newStatus);
    }


    public void setStatusList(List list) {
        profileNode.setStatusList(list);
    }


    public String getStatus() {
        return status;
    }


    public List getStatusList() {

            return profileNode.getStatusList();
    }


    public ProfileNode getProfileNode() {
        return profileNode;
    }


    public TreeMap getMapUL() {
            return mapUL;
    }      

    public TreeMap getMapOfAllClusters() {
            return map_all_clusters;
    }          

    public TreeTableNode getGroupFromGroupList(String CID) {
            return (TreeTableNode)map_all_clusters.get(CID);
    }

    public TreeMap getGroupListMap(String key) {
            return (TreeMap)mapGLMaps.get(key);
    }

    public TreeMap getGLTreeMaps() {
            return mapGLMaps;
    }    
        
    public Hashtable getMapPresence() {
            return mapPresence;
    }
 
    public void setMapPresence(Hashtable obj) {
            mapPresence = obj;
    }

    public HashSet getOffLineList() {
            return offline_list;
     }

     public void setOffLineList(HashSet hash) {
        offline_list = hash;
    }


    /**
     * Collects the PENDING nodes in the offline set, one per principal id; a principal pending in
     * two clusters yields only the copy met first, and HashSet order decides which copy that is.
     */
    public HashSet getPendingWatcheesFromWatchList() {
    
        Iterator itr = getOffLineList().iterator();
        HashSet pending = new HashSet();
        Vector pids = new Vector();
        
        while (itr.hasNext()) {
            TreeTableNode next = (TreeTableNode)itr.next();
                        if (next.getState().equals("PENDING")
                                && pids.indexOf(next.getStamerId()) == -1 ) {
                pending.add(next);
                pids.addElement(next.getStamerId());
            }
        }
        
        return pending;
    }


    public Hashtable getAvailableUsers(String type, TreeMap m_userMap) {        
        // The shallow clone keeps the loop unaffected if the caller's map changes while it runs.
        TreeMap cloneMap = (TreeMap)m_userMap.clone();
        Hashtable newMap = new Hashtable();

        Iterator it = cloneMap.values().iterator();
        
        while (it.hasNext()) {
            TreeTableNode node = (TreeTableNode)it.next();
            
            // With type "STICKY" every node is included whatever its state; otherwise only ACTIVE
            // or IDLE nodes are. Because the result is a Hashtable, a node with a null principal
            // id would throw NullPointerException.
            if (node.getState().equals("ACTIVE") || 
                node.getState().equals("IDLE") ||
                type.equals("STICKY")) {
                 
                 String pid = node.getStamerId();
                 newMap.put(pid, node);
            }
        }
    
        return newMap;
   }
    

    /**
     * Gathers the node stored under this id in each cluster map, so the result holds one node per
     * cluster containing the principal.
     */
    public Collection getChildrenMatched(String searchid) {
    
        ArrayList children = new ArrayList();
        Collection groups = mapGLMaps.values();
        Iterator groupsItr = groups.iterator();
        
        while (groupsItr.hasNext()) {
            TreeMap next = (TreeMap)groupsItr.next();
            Object obj = next.get(searchid);
            if (obj != null) {
                TreeTableNode user = (TreeTableNode)obj;
                children.add(user);
            }
        }

        // Returns null rather than an empty list, and receivedNotify and addPendingNodeToTree test
        // for null.
        if (children.size() == 0)
            return null;
        else
            return children;
    }


    /**
     * Appends without clearing the vector; setData clears it before each build. The stored text
     * ",12,40" splits into an empty first element followed by "12" and "40".
     */
    private void loadOfflineByClusterVector() {

	String offlineClusters = SSIM_Prefs.getProperty("user.view_offline_by_cluster", "");
	Object [] clusters = offlineClusters.split(",");

	for (int i=0;i<clusters.length;i++) {
            offlineByCluster.add(clusters[i]);
	}

    }


    /**
     * Makes a fresh root and comparator, then walks the watch list's direct children: cluster
     * elements recurse, pending-principal elements become pending nodes, and every other element
     * becomes a principal under top.
     */
    public void buildRosterTree(XMLElement root) {

	    loadOfflineByClusterVector();

	    comparator = new WatchListComparator();

	    String topdata[] = { "Watch List", " ", " " };
	    top = new TreeTableNode(null,"0",topdata, 0);
	    top.setName("Watch List");   
	    top.addSubCluster(top);
	    // Registering top here lets createClusterNode and addPendingNodeToTree find it by id
	    // during the walk.
	    map_all_clusters.put(top.getStamerId(), top);
	     		    
	    TreeMap principalsMap = new TreeMap();
	    
	    int numChildren = root.getNumChildren();

	  if (numChildren != 0) {
	    for(int i=0;i < numChildren;i++) {

		XMLElement node = root.getChild(i);
		String elName = node.getElementName();

		if (elName.equals("cluster")) {
			traverseCluster(top, node);
		} else if(elName.equals("pending-principal")) {
			addPendingNodeToTree(node.getAttribute("id"), top.getStamerId(), 
				principalsMap);
		 } else {
		    ttn = createNode(top, node);
		    principalsMap.put(ttn.getStamerId(), ttn);
		    	
		}
	    }	
         }
	    // The principal map for top is registered only after all children are read.
	    mapGLMaps.put(top.getStamerId(), principalsMap);
    }

    /**
     * Adds a pending node only if the id is absent from every registered cluster map; maps still
     * being filled in this build are not yet registered, so only clusters already finished can
     * block it.
     */
    public void addPendingNodeToTree(String recipient, String CID, TreeMap
	 familyTree) {
	   
	    Collection matched = getChildrenMatched(recipient);
		
	    TreeTableNode cluster = getGroupFromGroupList(CID);
	   	
	    if (matched == null) {         // PID isn't in the WatchList
		String id = recipient;
		
		// Falls back to the raw id when Talk has no display name.
		String nm = s_talk.getDisplayName(id);
	
		String name = null;
		if (nm != null) 
			name = nm;
		else
			name = id;
	
	        String state = "PENDING";
		
                ImageIcon icon = SSIMUtility.getImage(state);

	        String status = "Pending approval";
                long since = 0;

	    	String tempdata[] = {name, " ", status};
	        TreeTableNode n = new TreeTableNode(cluster, id, tempdata, since);
	        n.setName(name);            
	        n.setIcon(icon);
		n.setState(state);
		n.setStatus(status);
		String tooltip = SSIMUtility.createToolTip(n);
		n.setToolTip(tooltip);
				
		// The node is attached only when offline users are shown globally or for this cluster, but
		// it is always recorded in the offline set, the given map and the user map.
		if (s_view.getViewUnavailableUsers() || cluster.getShowOffline())
			cluster.addChild(n);

		getOffLineList().add(n);
		
		familyTree.put(n.getStamerId(), n);
		
		mapUL.put(n.getStamerId(), n);
	    	}         

    }

    /**
     * Turns each child of the pending element into a PENDING node under top, taking its name from
     * the element text; these nodes go into the offline set and the given map but not into the
     * user map.
     */
    public void addPendingListToTree(TreeMap map, XMLElement pending) {                
        
	    XMLElement wList = pending;

	    int numChildren = wList.getNumChildren();
		
	    for(int i=0;i < numChildren;i++) {	
            XMLElement node = wList.getChild(i);
            String id = node.getAttribute("id");
            String name = node.getTrimmedData();                
            String state = "PENDING";
                        
            ImageIcon icon = SSIMUtility.getImage(state);
			
            String status = "Pending approval";
            long since = 0;

	    	String tempdata[] = {name, "  ", status};
	        TreeTableNode n = new TreeTableNode(top, id, tempdata, since);
                        n.setName(name);
            n.setIcon(icon);
	        n.setState(state);
	        n.setStatus(status);
	        String tooltip = SSIMUtility.createToolTip(n);
	        n.setToolTip(tooltip);

 	        // The node is attached only when offline users are shown globally.
 	        if (s_view.getViewUnavailableUsers())
	            top.addChild(n);

	        offline_list.add(n);
            map.put(n.getStamerId(), n);
  	    }
       
    }

    /**
     * Reads id, optional state, status, name and since from the element and builds a principal
     * under the given parent; a null element returns null.
     */
    public TreeTableNode createNode(TreeTableNode parent, XMLElement xml_node){  
        
        XMLElement node = xml_node;
        TreeTableNode treeNode = null;

	if (node != null) {   
            String id = node.getAttribute("id");
	    ImageIcon icon = null;
            String tooltip = null;
            String name = null;
            String status = null;
            long since = 0;
            String state = node.getOptAttribute("state");
            XMLElement data, child;
            
            data = node.getOptChild("status");
		
	    if (data != null)
   	        status = data.getTrimmedData();
	    else
                status = "";
	
	    data = node.getOptChild("name");
	
		// A missing name element falls back to the id.
		if (data != null)
	        	name = data.getTrimmedData();
		else
			name = id;
	
	    child = node.getOptChild("since");
	    if (child == null)
	        since = 0;
	    else {
		String time = child.getTrimmedData();
		// Parsed as a decimal long; text that is not a number throws NumberFormatException out of
		// this method, because the try below covers only the defaults.
		since = Long.parseLong(time);
	    }
        
	    try {
                // A missing or empty state defaults to "available".
                if (state == null || state.equals(""))
                    state = "available";
            	if (status == null || status.equals(""))
            	    status = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            icon = SSIMUtility.getImage(state);  
			
            // Column 0 starts empty and is filled below according to the name style.
            String tempdata[] = {"", null, status};
            treeNode = new TreeTableNode(parent, id, tempdata, since);


	    treeNode.setIsChatNode(false);
	    treeNode.setStamerId(id);
	    treeNode.setName(name);	    
        treeNode.setIcon(icon);                
            treeNode.setState(state);
         
            tooltip = SSIMUtility.createToolTip(treeNode); 
	    treeNode.setToolTip(tooltip);
            treeNode.setStatus(status);
            treeNode.setNodeType(treeNode.PRINCIPAL);
                 
            // The user's own entry is flagged as self, typed SELF and kept out of the user map.
            if (id.equals(getProfileNode().getId())) {
                treeNode.isSelf = true;
                treeNode.setNodeType(treeNode.SELF);
	    }
		
	    int tstyle = SSIM_Prefs.getPropertyToInt("user.time_style", 0);
			
	    boolean nstyle = SSIM_Prefs.getPropertyToBool("user.view_fullnames", true);
		
	    if (nstyle) 	
		treeNode.setDataAt(treeNode.getName(), 0);
	    else 
		treeNode.setDataAt(treeNode.getFirstName(), 0);
			
	    treeNode.setDataAt(treeNode.getSince(tstyle), 1);
            treeNode.setDataAt(status, 2);
		
	    // offline users are only shown when offline viewing is enabled
	    if (s_view.getViewUnavailableUsers() || parent.getShowOffline() ||
		!state.equals("OFF-LINE")) {
                    parent.addChild(treeNode);
	    }
        
            // Only an exact OFF-LINE state joins the offline set, whether or not the node was
            // attached.
            if (state.equals("OFF-LINE")) 
                offline_list.add(treeNode);
	
            if (!treeNode.isSelf()) 
                    mapUL.put(id, treeNode);
        }
        node = null;
        return treeNode; 
    }
    
    
    /**
     * Rewrites the name and time columns of every node in every cluster map and then repaints; a
     * node listed in several maps is rewritten once per map.
     */
    public void refreshRoster() {
    	Iterator itr = mapGLMaps.values().iterator();
	int tstyle = 
		SSIM_Prefs.getPropertyToInt("user.time_style", 0);
	
	boolean viewFullname = 
		SSIM_Prefs.getPropertyToBool("user.view_fullnames", true); 
						
    	while (itr.hasNext()) {	
             TreeMap clustermap = (TreeMap)itr.next();
	     Iterator clusterItr = clustermap.values().iterator();
	
	     while(clusterItr.hasNext()) {
 		TreeTableNode n = (TreeTableNode)clusterItr.next();

                // Chat nodes always show their full name, and their time column is blanked.
                if (viewFullname || n.isChatNode())	
			n.setDataAt(n.getName(), 0);
		else
			n.setDataAt(n.getFirstName(), 0);
		    
		if (n.isChatNode()) {
			n.setDataAt(" ", 1);
			continue;
		} 
			
			n.setDataAt(n.getSince(tstyle), 1);
		}
	}  
            
	        s_view.updateToolbarIcons();
                s_view.updateTreeTableUI();
    }
    

    /**
     * Refuses the move if the principal is already in the target map, if node.indexOf(toCID, true)
     * finds the target, or if the node is self; otherwise it sends the move through Talk and then
     * updates the maps and tree locally without waiting for a reply.
     */
    public void movePrincipal(TreeTableNode from, TreeTableNode to, TreeTableNode node) {
        
        TreeTableNode toCluster = null;
        TreeMap fromMap = getGroupListMap(from.getStamerId());
                TreeMap toMap = getGroupListMap( to.getStamerId());
                String fromCID = from.getStamerId();
                String toCID = to.getStamerId();
                String PID = node.getStamerId();
        
                // Target id "0" always resolves to the tree root.
                if (toCID.equals("0")) 
                toCluster = getTreeRoot();
        else if (to != null)
                toCluster = to;

                if (toCluster != null && !node.isSelf()) {
                        TreeTableNode child = (TreeTableNode)toMap.get(PID);

                        if (child != null) {
                                s_view.setStatePaneText(SSIMUtility.getImage("info"), 
                                                child.getName() + " is already in " + toCluster.getName());
                        } else {
                                if (node.indexOf(toCID, true) == null) {
                                        // Chat nodes are moved as clusters and all other nodes as
                                        // principals.
                                        if (node.isChatNode()) {
                                                s_view.notifyWaitEvent("Moving " + node.getName() + "...", true, false);
                                                s_talk.moveCluster(fromCID, toCID, PID);

                                        } else {
                                                s_view.notifyWaitEvent(
                                                "Moving " + node.getName() + "...", true, false);
                                                s_talk.movePrincipal(fromCID, toCID, PID);
                                        }

                                        // The maps are updated before the tree, and the parent is
                                        // reset after detaching, so a later removeChild on the
                                        // target finds the node.
                                        fromMap.remove(node.getStamerId());
                                        toMap.put(node.getStamerId(), node);
                                        from.removeChild(node);
                                        node.setParent(toCluster);

                                        // With && binding tighter than ||, the node is attached if
                                        // offline users are shown globally, if the target shows
                                        // them, or if its state is neither OFF-LINE nor PENDING.
                                        if (s_view.getViewUnavailableUsers() || toCluster.getShowOffline() 
                                                || !node.getState().equals("OFF-LINE") 
                                                && !node.getState().equals("PENDING"))  
                                                        toCluster.addChild(node);

                                        sort(toCluster);
                                        s_view.updateTreeTableUI();
                                        s_view.notifyWaitEvent(node.getName() + " was moved.", false, false);
                                } else {
                                s_view.setStatePaneText(SSIMUtility.getImage("info"), 
                                                node.getName() + " is the parent of " + toCluster.getName() 
                                                + ". Move not permitted. ");
                                }
                        }
                } else if (node.isSelf()) {
                        s_view.setStatePaneText(SSIMUtility.getImage("info"), 
                                        "Moving yourself is not permitted.");
                }
    }



    /**
     * Copies a principal, never a chat node or self, into another cluster: it asks Talk to add the
     * id, then builds a new node from the source's name, state, status and since, leaving the
     * source where it is.
     */
    public void copyPrincipal(TreeTableNode from, TreeTableNode to,
                                                TreeTableNode node) {

        TreeTableNode toCluster = null;
        from.getStamerId();
        String toCID = to.getStamerId();
        String PID = node.getStamerId();
        TreeMap toMap = getGroupListMap(to.getStamerId());

        if (!node.isChatNode() && !node.isSelf()) { 

                if (toCID.equals("0")) 
                toCluster = getTreeRoot();
            else if (to != null)
                toCluster = to;   

                if (toCluster != null) {
            
                        Object obj = toMap.get(PID);
                
                        if (obj != null) {
                                TreeTableNode toChild = (TreeTableNode)obj;
                                s_view.setStatePaneText(SSIMUtility.getImage("info"), 
                                                toChild.getName() + " is already in " + toCluster.getName());
                        } else {            

                                s_view.notifyWaitEvent(
                                        "Copying " + node.getName() + "...", true, false);
                                
                                // Talk takes a list of ids; this copy sends a single one.
                                ArrayList list = new ArrayList();
                                list.add(PID);
                                
                                s_talk.addToCluster(toCID, list);

                                String id = PID; 
                                String name = node.getName();                
                                String state = node.getState();                
                                
                                ImageIcon icon = SSIMUtility.getImage(state);
                        
                                String status = node.getStatus();
                                
                                String tempdata[] = { name, " ", status};  

                                TreeTableNode n = 
                                new TreeTableNode(toCluster, id, tempdata, node.SINCE);

                        n.setName(name);
                                // The source's timestamp is copied along with since, so both nodes
                                // show the same time.
                                n.setSince(node.SINCE, node.getTimeStamp());
                                n.setIcon(icon);
                                n.setState(state);
                                n.setStatus(status);
                                String tooltip = SSIMUtility.createToolTip(n);
                                n.setToolTip(tooltip);
                        n.setParent(toCluster);
                        
                        if (s_view.getViewUnavailableUsers() || toCluster.getShowOffline()
                            || !state.equals("OFF-LINE")
                                && !state.equals("PENDING")) {
                            
                                        toCluster.addChild(n);
                            }
                            
                            // Offline and pending copies join the offline set so the show and hide
                            // toggles reach them.
                            if  (state.equals("OFF-LINE") || state.equals("PENDING"))
                            getOffLineList().add(n);

                            toMap.put(n.getStamerId(), n);
                                sort(toCluster); 
                                refreshRoster();
                                s_view.updateTreeTableUI();
                                s_view.notifyWaitEvent(node.getName() + " was copied.",  
                                false, false);
                        }
                }
        }
    }

    protected TreeTableNode getTreeRoot() {
        return top;
    }
    
    /**
     * A null element gives id "01" and name "Group", and a null parent means top; the new node is
     * marked as a chat group, starts with an empty member map, and shows offline members when its
     * id is listed in offlineByCluster.
     */
    public TreeTableNode createClusterNode(TreeTableNode parent, XMLElement xml_cluster){		    

    	    TreeTableNode group = null;
    	    TreeTableNode pops = null;
	    String id, name;
			
	    if (xml_cluster != null) {
    	        id = xml_cluster.getAttribute("id");
		name = xml_cluster.getOptAttribute("name");
		if (name == null) name = "Group";
	    } else {
		id = "01";
		name = "Group";
	    }
		
	    if (parent == null)
    	        pops = top;
	    else
    	        pops = parent;
		
	    String topdata[] = { name, "", ""};

	    group = new TreeTableNode(pops, id, topdata,0);
                group.setNodeType(group.CLUSTER);
	    group.setName(name);
	    group.setState("CHAT_GROUP");
	    group.setStamerId(id);		
	    group.setIsNotLeaf();
	    group.setIsChatNode(true);		
	
	    if (offlineByCluster.contains(id))
		group.setShowOffline(true);

		
    	    // Count comes from top and is used only when the cluster is placed under top.
    	    int count = top.getChildCount();
    	    if (pops == top) {
                // Clusters placed directly under top are inserted before top's last child, so that
                // child stays last (or first into an empty top).
                pops.addChildAt(Math.max(count-1, 0), group);
	    } else {
                pops.addChild(group);
	    }

    	    addToGroupList(id, group);

    	    TreeMap userList = new TreeMap();
    	    addToGLMap(id, userList);

		
    	    return group;  
    	}    
   
    
    /**
     * Builds the cluster, then handles its children depth-first, so nested cluster maps are
     * registered before this one.
     */
    private void traverseCluster(TreeTableNode parent, XMLElement node) {
    
        TreeMap principalsMap = new TreeMap();
        String cid = node.getAttribute("id");
        
        TreeTableNode cluster = createClusterNode(parent, node);
        XMLElement members = node;
        
        int nodeChildren = members.getNumChildren();
	
        if (nodeChildren != 0) {
            for(int j=0;j < nodeChildren;j++) {
                XMLElement granChild = members.getChild(j);
                String elName = granChild.getElementName();
                
                if (elName.equals("cluster")) {
                        traverseCluster(cluster, granChild);
                } else if(elName.equals("pending-principal")) {
                        addPendingNodeToTree(granChild.getAttribute("id"), cid,
                                 principalsMap);
                 } else {
                    TreeTableNode ttn = createNode(cluster, granChild);
                    principalsMap.put(ttn.getStamerId(), ttn);
               }

            }

            // Sorting and registering the filled map happen only when the element has children; an
            // empty cluster keeps the empty map from createClusterNode.
            sort(cluster);
            addToGLMap(cid, principalsMap);
        }        

    }
                
    public void sort() {
        sort(top);
    }

    public void sort(TreeTableNode node) {
        node.sort(comparator);
    }
    
    public void createTreeModel() {
	   // The model wraps the current top, so it must be rebuilt after buildRosterTree replaces the
	   // root.
	   model = new LandavioTreeTableModel(top, this, s_view);
    }                 

    public LandavioTreeTableModel getTreeTableModel() {
            return model;
    }
                

    /**
     * Empties the tree and the two cluster maps; the user map and offline set stay as they are
     * until setData clears them for the next build.
     */
    public void clear() {
        top.removeAllChildren();
        mapGLMaps.clear();
        map_all_clusters.clear();
        s_view.clearTree();
        
    }
}
