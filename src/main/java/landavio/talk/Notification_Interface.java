package landavio.talk;

/**
 * Callbacks between tree-table nodes and their owner: moving or copying a principal, status text,
 * sorting, roster refresh and data setup.
 */
public interface Notification_Interface
{
	/** Called when a user is moved from one group to another.
	 *  @param n The node that is moved
	 *  @param destGroup The node where the principal is moved to
	 *  @param destParent The parent of the destination group
	 */
	public void movePrincipal(TreeTableNode n, TreeTableNode destGroup, TreeTableNode destParent);
	
	/** Called when a user is copied from one group to another.
	 *  @param n The node that is copied
	 *  @param destGroup The node where the principal is copied to
	 *  @param destParent The parent of the destination group
	 */
	public void copyPrincipal(TreeTableNode n, TreeTableNode destGroup, TreeTableNode destParent);
	
	public void setStatus(String text);
	public void sort(TreeTableNode node);
	public void refreshRoster();
	
	public void setData();
	
}
/* EOF */
