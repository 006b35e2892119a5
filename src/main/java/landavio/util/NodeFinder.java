/*
 * Records every node passed to nodeEncountered, in visit order, always returning true; getNodes
 * copies the recorded nodes into a new array.
 */
package landavio.util;

import java.util.ArrayList;

// Keep this package private!  It is NOT MT-Friendly
class NodeFinder implements SigTreeNodeVisitor {
    private ArrayList m_nodes;
    NodeFinder() {
        m_nodes = new ArrayList();
    }
    public boolean nodeEncountered(SigTreeNode node) {
        m_nodes.add(node);
        return true;
    }
    SigTreeNode[] getNodes() {
        return (SigTreeNode[])m_nodes.toArray(new SigTreeNode[m_nodes.size()]);
    }
}
