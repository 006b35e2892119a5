/*
 * Represents one row of a tree table: a node holding string cells for the columns, presence
 * details (state, status, tooltip, names, icons) and timing values, typed as self, principal or
 * cluster. Children are kept in an ordered Vector, and cluster children are also listed in
 * subClusters. Going through addChild, addChildAt, removeChild and removeAllChildren keeps both
 * lists in step. Building a node with a parent marks that parent as non-leaf but does not insert
 * the node, so the caller still adds it with addChild. Timing strings come from SINCE and
 * timeStamp at construction and on each setSince, and the node is its own Transferable.
 */
package landavio.talk;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;

public class TreeTableNode implements Transferable {

	/**
	 * The flavor's representation class is this class, looked up once through classForName and
	 * kept in cachedClass; a failed lookup surfaces as NoClassDefFoundError during class
	 * initialization.
	 */
	public static final DataFlavor INFO_FLAVOR = new DataFlavor(
			TreeTableNode.cachedClass == null
					? (TreeTableNode.cachedClass = classForName("landavio.talk.TreeTableNode"))
					: TreeTableNode.cachedClass, "Principal Information");

	static DataFlavor[] flavors = { INFO_FLAVOR };

	protected TreeTableNode parent;

	protected Vector children = new Vector();

	protected boolean allowsChildren = true;
	protected boolean isLeaf;
	/**
	 * These are per-instance values compared against type; WatchListComparator puts higher values
	 * first, so SELF sorts above PRINCIPAL and PRINCIPAL above CLUSTER.
	 */
	public int SELF = 2, PRINCIPAL = 1, CLUSTER = 0;

	private int row;
	private String[] data; 
	/**
	 * Holds children whose type was CLUSTER at the moment they were added; a later setNodeType on
	 * a child does not move it in or out of this list.
	 */
	private Collection subClusters;
	private boolean isInOfflineQue;
	
	/**
	 * SINCE_R is since minus timeStamp and SINCE_A is timeStamp minus since, so each is the
	 * negative of the other; RelativeTime and AbsoluteTime cache the strings setTime builds from
	 * them.
	 */
	protected long SINCE_R;
	protected long SINCE_A;
	String RelativeTime;
	String AbsoluteTime;
	
	protected long SINCE;
	protected long timeStamp;
	public int TIME_STYLE;
	public boolean NOTIFY_ACTIVE = false;
	
	protected String time;
	protected int type;
	
	protected String stamerId;

	protected String name;
	protected String nickname;
	protected Icon imgIcon;
	protected Icon imgIconExp; //this is different then Icon to set if the condition is expanded or not

	protected String state; //PENDING, ACTIVE, ....etc
	protected String status;
	protected String tooltip;

	protected boolean isSelf;
	protected boolean isChatNode;
	protected String memGID;
				
	protected String fName;

	private boolean viewOffline = false;

	static Class cachedClass;

	public TreeTableNode() {
		subClusters = new ArrayList();
		parent = null;
		data = null;
		isLeaf = true;
		isSelf = false;
		isChatNode = false;
		type = PRINCIPAL;
		
	}

	public TreeTableNode(TreeTableNode parent, String stamerId,
			String[] userCurrent, long since) {

		this.parent = parent;
		// instanceof is false for null, so a root node can be built with a null parent.
		if (this.parent instanceof TreeTableNode)
			this.parent.setIsNotLeaf();

		// clone gives the node its own array, so later writes to the caller's array do not change
		// these cells.
		data = (String[])userCurrent.clone();
		subClusters = new ArrayList();
		isLeaf = true;
		// timeStamp has to be set before the two conversions because both subtract it, and setTime
		// must run last because it formats their results.
		timeStamp = System.currentTimeMillis();
		
		this.stamerId = stamerId;
		isChatNode = false;
		type = PRINCIPAL;
		isSelf = false;
		SINCE = since;
		convertSinceToRelative(since);
		convertSinceToAbsolute(since);
		setTime();
		
	}

	public TreeTableNode(TreeTableNode parent, String stamerId,
			Object[] userNoCurrent, long since) {
	
		this.parent = parent;
		if (this.parent instanceof TreeTableNode)
			this.parent.setIsNotLeaf();
		isLeaf = true;
		// The row is copied element by element into a new String array.
		data = new String[userNoCurrent.length];
		for (int i = 0; i < userNoCurrent.length; i++)
			data[i] = userNoCurrent[i] == null ? null : userNoCurrent[i].toString();

		subClusters = new ArrayList();
		timeStamp = System.currentTimeMillis();
		type = PRINCIPAL;
		this.stamerId = stamerId;
		isSelf = false;
		isChatNode = false;
		
		SINCE = since;
		convertSinceToRelative(since);
		convertSinceToAbsolute(since);
		setTime();
	}

	public void setIsNotLeaf() {
		this.isLeaf = false;
	}
	
	public void setIsChatNode(boolean is){
		this.isChatNode = is;
	}

	/**
	 * Compares parent and children by reference plus the two flags, not the cells or id.
	 * Vector.remove and indexOf use this method, so it decides which child removeChild and
	 * getIndex match; a non-node argument throws ClassCastException.
	 */
	public boolean equals(Object other) {
		TreeTableNode ttn = (TreeTableNode) other;
		if (this.parent == ttn.parent && this.children == ttn.children
				&& this.allowsChildren == ttn.allowsChildren
				&& this.isLeaf == ttn.isLeaf) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A self child is inserted at row 0 so it stays first; the child's parent field is not set
	 * here.
	 */
	public void addChild(TreeTableNode child) {
		if (child.isSelf())
			children.add(0, child); //put self to 0 row
		else
			children.add(child);

		if (child.getNodeType() == CLUSTER)
			addSubCluster(child);
	}

	public void addChildAt(int index, TreeTableNode child) {
		// No self handling here, so a node can be placed before the self row; index must lie
		// between 0 and the child count.
		children.add(index, child);
		if (child.getNodeType() == CLUSTER)
			addSubCluster(child);
	}
	
	public void addSubCluster(TreeTableNode cluster) {
		subClusters.add(cluster);
	}

	public Collection getSubClusters() {
		return subClusters;
	}
	
	public int getParentCount(){
		// Counts ancestors by walking parent links up to the root: a root gives 0, its child 1, a
		// grandchild 2.
		int count = 0;
		TreeTableNode parent;
		TreeTableNode node = this;
		parent = node.getParent();
		while(parent != null){
			parent = parent.getParent();
			count++;
		}
		return count;
	}
	
	
	//returns HashSet, contains members online under this Chat Node
	public HashSet getOnlineMembers(HashSet online){
		// Adds the id of each principal child whose state contains ACTIVE or IDLE anywhere in its
		// text, recurses into chat-node children and skips the rest. The set passed in is filled
		// and returned, so one set gathers members across the whole subtree.
		HashSet on = online;
		TreeTableNode child;
		int count = this.getChildCount();
		String  state,id;
		for(int i=0; count>i ; i++){
			child = this.getChildAt(i);
			if(child.getNodeType() == child.PRINCIPAL){
				state = child.getState();
				id = child.getStamerId();
				if(state != null && (state.indexOf("ACTIVE")!=-1 || state.indexOf("IDLE")!=-1))
					on.add(id);
			}
			else if(child.isChatNode()){
				on = child.getOnlineMembers(on);
			}
		}
		return on;
	}
	
	

	public TreeTableNode indexOf(String id, boolean searchSubs) {
		// Depth-first search returning the first node whose stamerId equals id, or null.
		// searchSubs limits only this level, since the recursive call passes true and searches
		// every depth below; each child's id must be non-null.
		Iterator it = children.iterator();
		TreeTableNode next;
		TreeTableNode child;
		TreeTableNode node = null;
		while (it.hasNext()) {
			next = (TreeTableNode)it.next();
			if (next.getStamerId().equals(id)) {
				node = next;
				break;
			} else if (searchSubs == false)
				continue; //don't search if we don't want to
			
			child = next.indexOf(id, true); //iterating subs
			if (child != null) {
				node = child;
				break;
			}
		}
		return node;
	}

	public void setRowLocation(int rowIndex) {
		row = rowIndex;
	}

	public int getRowLocation() {
		return row;
	}

	public String[] data() {
		// Returns the live array, so writes through it change the node's cells.
		return data;
	}
	public void setInOfflineQue(boolean inQue){
		isInOfflineQue = inQue;
	}
	public boolean isInOfflineQue(){
		return isInOfflineQue;
	}
	public void setShowOffline(boolean showHide){
		this.viewOffline = showHide;
	}
	public boolean getShowOffline(){
		return this.viewOffline;
	}

	public void setDataAt(String value, int index) {
		data[index] = value;
	}

	public String toString() {
		// Shows the first cell, so data must be non-null.
		return data[0];
	}

	public void setStamerId(String id) {
		this.stamerId = id;
	}

	public String getStamerId() {
		return stamerId;
	}

	public void stamerId(String stamerId) {
		this.stamerId = stamerId;
	}

	public String getName() {
		return name;
	}
	
	public String getFirstName(){
		return fName;
	}
	
	public void setName(String name){
		String[] parts;
		// The first name is the text before the first @ when one is present, otherwise the text
		// before the first space: "user@host" gives "user", "first last" gives "first". name must
		// be non-null.
		if(name.indexOf("@")==-1){
			parts = name.split(" ");
		}else{
			parts = name.split("@");
		}
		String first = parts[0];
		this.fName = first;
		this.name = name;
		
	
	}
	public void setNickName(String nick){
	
		this.nickname = nick;
		
	}

	public Icon getIcon() {
		return imgIcon;
	}

	public void setIcon(Icon icon) {
		this.imgIcon = icon;
	}

	public Icon getIconExp() {
		return imgIconExp;
	}

	public void setIconExp(Icon icon) {
		this.imgIconExp = icon;
	}
	
	public String getToolTip(boolean wSince,boolean toHTML){
		String status,tt, shortStatus;
		// HTML mode shortens a status longer than 25 characters to its first 25 plus "...", so a
		// 30-character status shows 25 characters and the dots; a null status shows as empty.
		if(toHTML){
			status = this.getStatus();
			
			
			if(status!=null){
				int size = status.length();
				if(size > 25){
					shortStatus = status.substring(0,25)+"...";
				}else
					shortStatus = status;
			}else{
				shortStatus = "";
			}
			
				
			if(wSince){
				tt = ("<html>" + this.tooltip + " " + getSince(this.TIME_STYLE)+"<br> Status: "+shortStatus + 
						"</html>");
			}else{
				// A pending node shown without the since text gets only the tooltip, with no
				// status line.
				if("PENDING".equals(getState())){
					tt = ("<html>" + this.tooltip+"</html>");
				}else
					tt = ("<html>" + this.tooltip + "<br> Status: "+shortStatus + "</html>");
				
			}
			
		}else{
			if(wSince){
				tt = this.tooltip + " " + getSince(this.TIME_STYLE);
			}else{
				tt =  this.tooltip;
			}
		}
		return tt;
	}
	public void setToolTip(String tip){
		this.tooltip = tip;
	}
	public String getState() {
		return this.state;
	}
	public void setState(String value){
		this.state = value;
	}
	public String getStatus() {
		return this.status;
	}
	public void setStatus(String value) {
		this.status = value;
	}

	public String getSince(int style) {
		String s ="";
		// A null state, or pending in any letter case, gives an empty string; style 0 picks the
		// relative text and any other style the absolute text.
		if(this.state != null){
			s = this.state;
			if(s.equalsIgnoreCase("pending"))
				return "";
			else if (style != 0)
				return this.AbsoluteTime;
			else //style is relative time
				return this.RelativeTime;
		}
		else return "";
		
		
	}
	public void setTime(){
		this.AbsoluteTime = convertToTime(this.SINCE_A,1);
		this.RelativeTime = convertToTime(this.SINCE_R,0);
		
	}
	public void setTime(int style ){
		//bad idea to setTime to 1 so we should filter out.
		if(style != 1)
			this.RelativeTime = convertToTime(this.SINCE_R,0);
		//absolute time set automatically
	}
	public void setSince(long since) {
		this.SINCE = since;
		// timeStamp is reset to now before the offsets are recomputed, so SINCE_R and SINCE_A are
		// measured from this call.
		this.timeStamp = System.currentTimeMillis();
		convertSinceToRelative(since);
		convertSinceToAbsolute(since);
		setTime();
	

	}

	//setting Since by Cloning old 
	public void setSince(long since,long clonedTimeStamp){
		this.SINCE = since;
		// Reuses another node's timeStamp, so the copy's offsets match that node rather than the
		// moment of this call.
		this.timeStamp = clonedTimeStamp;
		convertSinceToRelative(since);
		convertSinceToAbsolute(since);
		setTime();
		
	}

	public long getTimeStamp(){
		return this.timeStamp;
	}
	
	public void convertSinceToRelative(long since){
		this.SINCE_R = since - this.timeStamp;
	}
	public void convertSinceToAbsolute(long since){
		this.SINCE_A = this.timeStamp - since;
	}
	public String convertToTime(long startTime, int style){
		
		String d="",hr="", min ="";

		// The elapsed time is now plus SINCE_R in milliseconds for every style; day is derived
		// from it and also chooses the absolute format.
		long current = System.currentTimeMillis();
		long elapstime = current + this.SINCE_R; //in milli
		long elapSec = elapstime / 1000;
		long day = elapSec / (60 * 60 * 24);
		if (style != 0)
		{
			// Non-zero styles format startTime as epoch milliseconds: style 1 uses month/day once
			// day is above 0 and hour:minute AM/PM otherwise, and other styles use hour:minute.
			elapstime = startTime;
			//(more than 1 day) show the date in short format (5/14)
			SimpleDateFormat s;
			if(style == 1){ //absolute
				if(day>0)
					s = new SimpleDateFormat("MM/dd");
				else //show AM PM
					s = new SimpleDateFormat("h:mm a");
			}
			else{ //otherwise show hrs and mins in form 8:50 AM
					s = new SimpleDateFormat("h:mm a");
			}
			Date d1 = new Date(elapstime);
        	String dateformatted = s.format(d1);
        	return dateformatted;
		}
		
		//calculate hrs
		elapSec = elapSec - (day * 60 * 60 * 24);
		long hr_count = elapSec / (60 * 60);

		//calculate minutes
		elapSec = elapSec - (hr_count * 60 * 60);
		long min_count = elapSec / 60;

		//set seconds
		elapSec = elapSec - (min_count * 60);
		long set_sec_count = elapSec;

		if (day == 1) {
			d = "d ";
		} else {
			d = "d ";
		}
		if (day > 0) {
			hr = "h";
		} else {hr = "h ";}

		
		if (min_count == 1) {
			min = "m";
		} else {min = "m";}

		// Zero parts are dropped: 300,000 ms gives "5m", 3,723,000 ms (3723 s) gives "1h 2m", and
		// 90,000,000 ms (one day plus 3600 s) gives "1d 1h". Minutes are omitted once there is a
		// day, and the result is also kept in time.
		if(day == 0 && hr_count ==0){
			this.time = new String(new StringBuffer().append(min_count).append(min).toString());
		}
		else if(day == 0){
			this.time = new String(new StringBuffer().append(hr_count).append(hr).append(min_count).append(min).toString());
		}
		else if (hr_count == 0){
			this.time = new String(new StringBuffer().append(day).append(d).toString());
		}
		else{
			this.time = new String(new StringBuffer().append(day).append(d).append(hr_count).append(hr).toString());
		}

		return this.time;
	}

	public TreeTableNode getChildAt(int childIndex) {
		return (TreeTableNode) children.get(childIndex);
	}
	
	public void removeChild(TreeTableNode node) {
		// Vector.remove drops the first child equal under equals; a cluster is also removed from
		// subClusters.
		children.remove(node);
		if (node.getNodeType() == CLUSTER)
			removeSubCluster(node);
	}
	
	public void removeSubCluster(TreeTableNode cluster) {
		subClusters.remove(cluster);
	}


	public void removeAllChildren() {
		// Clears both lists together, so subClusters keeps no cluster that is gone from children.
		children.removeAllElements();
		subClusters.clear();
	}

	public int getChildCount() {
		return children.size();
	}

	public void setParent(TreeTableNode newFather) {
		// Only relinks; it neither moves the node between child lists nor changes either parent's
		// leaf flag.
		parent = newFather;
	}

	public TreeTableNode getParent() {
		return parent;
	}

	public void sort(Comparator comparator) {
		// Reorders children in place; subClusters keeps its insertion order.
		Collections.sort(children, comparator);
	}

	public void sort() {
		// WatchListComparator compares type, then name ignoring case, then stamerId, so every
		// child needs a name and an id.
		Collections.sort(children, new WatchListComparator());
	}

	public int getIndex(TreeTableNode node) {
		return children.indexOf(node);
	}

	public boolean getAllowsChildren() {
		return allowsChildren;
	}

	public boolean isLeaf() {
		// Becomes false through setIsNotLeaf, which the constructors call on a given parent;
		// adding or removing children does not change it.
		return isLeaf;
	}

	public Enumeration children() {
		return children.elements();
	}

	public Object[] childArray() {
		return children.toArray();
	}

	public int getChildIndex(TreeTableNode child) {
		return children.indexOf(child);
	}

	public void importChildBefore(TreeTableNode sibling) {
		return;
	}

	public void importChildAfter() {
		return;
	}

	public boolean isSelf() {
		return isSelf;
	}

	public boolean isChatNode() {
		return isChatNode;
	}

	public String getMembership() {
		return memGID;
	}
	public void setMemberShip(String gid){
		memGID = gid;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Only INFO_FLAVOR is accepted; getTransferData hands over this node itself and throws
		// UnsupportedFlavorException for any other flavor.
		return flavor.equals(INFO_FLAVOR);
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (flavor.equals(INFO_FLAVOR)) {
			return this;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	
	public void setNodeType(int nodeType){
		this.type = nodeType;
	}
	public int getNodeType(){
		return this.type;
	}

	static Class classForName(String x) {
		// Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause,
		// because a static field initializer cannot throw checked exceptions.
		try {
			return Class.forName(x);
		} catch (ClassNotFoundException xx) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(xx);
		}
	}

}
