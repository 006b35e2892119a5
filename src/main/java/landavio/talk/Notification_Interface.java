package landavio.talk;

/**
 * Callbacks between tree-table nodes and their owner: moving or copying a principal, status text,
 * sorting, roster refresh and data setup.
 */
public interface Notification_Interface
{
	/** Called when a user is moved from one group to another.
	 *  @param from The group the node is moved from
	 *  @param to The group where the principal is moved to
	 *  @param node The node that is moved
	 */
	public void movePrincipal(TreeTableNode from, TreeTableNode to, TreeTableNode node);
	
	/** Called when a user is copied from one group to another.
	 *  @param from The group the node is copied from
	 *  @param to The group where the principal is copied to
	 *  @param node The node that is copied
	 */
	public void copyPrincipal(TreeTableNode from, TreeTableNode to, TreeTableNode node);
	
	public void setStatus(String text);
	public void sort(TreeTableNode node);
	public void refreshRoster();
	
	public void setData();
	
}
/* EOF */
