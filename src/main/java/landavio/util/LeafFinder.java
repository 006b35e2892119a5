/*
 * Gathers, during a visit, only the nodes whose isLeafNode is true; nodeEncountered always returns
 * true, and getLeaves copies them out in visit order.
 */
package landavio.util;

import java.util.ArrayList;

// Keep this package private!  It is NOT MT-Friendly
class LeafFinder implements SigTreeNodeVisitor {
    private ArrayList m_leaves;
    LeafFinder() {
        m_leaves = new ArrayList();
    }
    public boolean nodeEncountered(SigTreeNode node) {
        if(node.isLeafNode()) {
            m_leaves.add(node);
        }
        return true;
    }
    SigTreeNode[] getLeaves() {
        return (SigTreeNode[])m_leaves.toArray(new SigTreeNode[m_leaves.size()]);
    }
}
