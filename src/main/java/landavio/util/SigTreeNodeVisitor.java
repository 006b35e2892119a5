package landavio.util;

/**
 * We can hook up a visitor to call us back as we walk the tree, the return
 * value says if we should continue walking, true says we should, false
 * says stop.
 *
 */

public interface SigTreeNodeVisitor
{
    /**
     * Inform the watcher that we've just arrived at a node in the tree
     *
     * @param node the current node the walker is on
     *
     * @returns true if we should continue walking the tree, false if we should stop
     */
    public boolean nodeEncountered(SigTreeNode node);
}
