/*
 * Orders tree nodes for display by node type with higher values first, then by name ignoring case,
 * then by stamer id as the final tiebreak. TreeTableNode.sort() uses it as the default order for a
 * node's children.
 */
package landavio.talk;

import java.util.Comparator;

public class WatchListComparator implements Comparator {

	private LandavioTalkEIM application;

	public WatchListComparator() {

		return;

	}

	public WatchListComparator(LandavioTalkEIM app) {
		this.application = app;
	}

	public int compare(Object o1, Object o2) {
		int stateCmp = 0;
		TreeTableNode node1 = (TreeTableNode) o1;
		TreeTableNode node2 = (TreeTableNode) o2;

		int n1 = node1.getNodeType();
		int n2 = node2.getNodeType(); 

		// higher node types sort first
		if (n1 > n2) {
			stateCmp = -1;
		} else if (n1 == n2) {
			stateCmp = 0;
		} else if (n1 < n2) {
			stateCmp = 1;
		}

		if (stateCmp != 0) {
			return stateCmp;
		}
		// Both nodes need a non-null name, set through setName; the constructors leave it null.
		stateCmp = node1.getName().compareToIgnoreCase(node2.getName());
		if (stateCmp != 0) {
			return stateCmp;
		}
		stateCmp = node1.getStamerId().compareTo(node2.getStamerId());

		return stateCmp;
	}
}
