package landavio.util;

/**
 * Prints every node it reaches and never stops the enumeration.
 */
class TestVisitorForPrint implements SigTreeNodeVisitor {
  /**
   * Prints the name of the current node to System.out and returns
   * true, keeping the enumeration going
   */
  public boolean nodeEncountered(SigTreeNode currentNode) {
    System.out.println("Encountered: " + currentNode.getNodeName());
    return true;
  }
}
