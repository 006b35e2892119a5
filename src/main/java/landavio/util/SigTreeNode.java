package landavio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import landavio.xml.XMLElement;

/**
 * A tree node, identified with a name for getting children
 *
 */

public class SigTreeNode
{
    /**
     * Pointer back to our parent if we're not the root node
     */
    private SigTreeNode m_parent;
    
    /**
     * Child nodes, empty if we have none
     */
    protected ArrayList m_children;
    
    /**
     * The name of thus node, identifiable within our parent's children
     */
    private String m_name;
    
    /**
     * An object that the user can set on the node if it will simplify lookup
     */
    private Object m_userObject;
    
    /**
     * Creates a root node
     *
     * @param name this node's name
     */
    public SigTreeNode(String name)
    {
        // A null parent is what makes a node the root (see isRoot()).
        this(name, null, null);
    }

    /**
     * Creates a new node with the given parent.  The node is not added to the parent's
     * children.
     *
     * @param name this node's name
     * @param parent our parent node
     */
    public SigTreeNode(String name, SigTreeNode parent)
    {
        this(name, parent, null);
    }

    /**
     * Creates a new node with the given parent.  The node is not added to the parent's
     * children.
     *
     * @param name this node's name
     * @param parent our parent node
     * @param userObject set the user object reference before
     */
    public SigTreeNode(String name, SigTreeNode parent, Object userObject)
    {
        m_parent = parent;
        m_name = name;
        // Always a list, never null, so the child methods need no null checks.
        m_children = new ArrayList();
        m_userObject = userObject;
    }

    /**
     * Retrieve the child found by walking the given path.  The path is specified relative to
     * this tree node (so this node is the "/").  
     *
     * @param childPath the path to the child.  The node's name is not in the path.
     *
     * @return the child node at the given path, or null if not found
     */
    public SigTreeNode getChild(String[] childPath)
    {
        return getChildImpl(childPath, 0);
    }
    
    /**
     * pointer indexes childPath, and each level consumes one element. From the root, {"a","d"}
     * finds a, then d under it. An empty path returns this node.
     */
    protected SigTreeNode getChildImpl(String[] childPath, int pointer)
    {
        if(pointer >= childPath.length)
        {
            // we've been asked for ourselves, career on
            return this;
        }
        
        SigTreeNode myChild = getChildNode(childPath[pointer]);
        // At the last element the child is returned directly, null included, so no null check is
        // needed first.
        if(pointer == childPath.length-1)
        {
            return myChild;
        }
        
        if(myChild == null)
        {
            return null;
        }
        
        return myChild.getChildImpl(childPath, ++pointer);
    }
    
    public SigTreeNode[] getChildNodes()
    {
        // Builds a new array on each call. Changing the array does not change the children, and
        // later adds or sorts do not change an array already returned.
        return (SigTreeNode[])m_children.toArray(new SigTreeNode[m_children.size()]);
    }
    
    public void setUserObject(Object userObject)
    {
        m_userObject = userObject;
    }
    
    public Object getUserObject()
    {
        return m_userObject;
    }
    
    public void sortChildren(Comparator comparator)
    {
        // The comparator receives SigTreeNode elements. This order is what visits and
        // getChildNodes() see afterwards.
        Collections.sort(m_children, comparator);        
    }
    
    
    /**
     * Am I the root node?
     */
    public boolean isRoot()
    {
        return m_parent == null;
    }
    
    /**
     * Is this the leaf of the tree (have no children)?
     */
    public boolean isLeafNode()
    {
        return m_children.size() == 0;
    }

    /**
     * How many children do we have?
     */
    public int getNumChildren()
    {
        return m_children.size();
    }
    
    /**
     * What's thus node depth in the tree (how many generations between him and the root)?
     */
    public int depth()
    {
        // Counts parent links: the root is 0 and its children are 1.
        int ret = 0;
        SigTreeNode parent = getParentNode();
        while(parent != null)
        {
            ret++;
            parent = parent.getParentNode();
        }

        return ret;
    }

    /**
     * Return our parent node, or null if we are the root node
     */
    public SigTreeNode getParentNode()
    {
        return m_parent;
    }
    
    /**
     * Change our parent node.  This doesn't update the old and new parent's children.
     */
    public void setParentNode(SigTreeNode parent)
    {
        m_parent = parent;
    }
    
    /**
     * Create a child node with the specifed name.  The new child will be appended to
     * the end of the child list.
     *
     * @param nodeName the name of the new child node
     *
     * @return the node created (and added)
     */
    public SigTreeNode addChildNode(String nodeName)
    {
        // createNodeByName() lets subclasses supply their own node type. If a child with the same
        // name exists, the new node is still inserted in front of it, but the older node is what
        // is returned.
        return addChildNode(createNodeByName(nodeName));
    }


    /**
     * Create a child node with the specifed name and index.  The new child will be added 
     * at the given index, the stuff currently at that index will be pushed deeper in
     * the node list (to N+1).
     *
     * @param nodeName the name of the new child node
     * @param index where the new node will reside
     *
     * @return the node created (and added)
     */
    public SigTreeNode addChildNode(String nodeName, int index)
    {
        return addChildNode(createNodeByName(nodeName), index);
    }

    /**
     * Add an existing node at the given place.  If an existing node with the same name
     * is there, it is removed first.
     *
     * @param newNode the child node to add
     * @param index where the new node will reside
     *
     * @return the removed node with the same name, or the new node if none was removed
     */
    public SigTreeNode addChildNode(SigTreeNode newNode, int index)
    {
        if(newNode == null)
        {
            return null;
        }

        SigTreeNode ret = null;
        // Matches by case-insensitive name, not identity, so re-adding the same node moves it.
        int existingIndex = indexOfChildNode(newNode);
        if(existingIndex != -1)
        {
            ret = getChildNode(existingIndex);
            // Removal happens before insertion, so index refers to the shortened list: with
            // [a,b,c], adding a new "a" at 2 gives [b,c,a]. An index beyond the shortened size
            // throws from ArrayList.add.
            removeChildNode(existingIndex);
        }
        
        // The replaced node keeps its parent link; only the new node is reparented here.
        newNode.setParentNode(this);
        m_children.add(index, newNode);

        return (ret == null ? newNode : ret);
    }



    /**
     * Add an existing node.  If there is an existing node with the same name then the
     * new node is inserted in front of it.  Otherwise the new node is added to the end
     * of our list.
     *
     * @param newNode the child node to add
     *
     * @return the existing node with the same name, if there is none this 
     * is the node just added
     */
    public SigTreeNode addChildNode(SigTreeNode newNode)
    {
        if(newNode == null)
        {
            return null;
        }
        
        SigTreeNode ret = null;
        // For a same-named child the new node goes at its index, pushing the old one to index+1.
        // Both stay, and name lookups now find the new one first.
        int addAt = indexOfChildNode(newNode);
        if(addAt == -1)
        {
            addAt = m_children.size();
        }
        else
        {
            ret = getChildNode(addAt);            
        }
        
        newNode.setParentNode(this);
        m_children.add(addAt, newNode);

        return (ret == null ? newNode : ret);
    }
    
    
    /**
     * Retrieve a node with the given name
     *
     * @param name the name of the child to return
     *
     * @return the child node with that name, or null if no such child exists
     */
    public SigTreeNode getChildNode(String name)
    {
        // A missing name gives -1, which the index range check turns into null.
        return getChildNode(indexOfChildNode(name));
    }


    /**
     * Retrieve the child at the given index.
     *
     * @param index the index of the node, same as the position of the node in the list
     * of children
     *
     * @return the child node at the given index, or null if the index isn't valid
     */
    public SigTreeNode getChildNode(int index)
    {
        if(index >= 0 && index < m_children.size())
        {
            return (SigTreeNode)m_children.get(index);
        }
        
        return null;
    }
    
    
    /**
     * Remove a child requested by index.  If no child exists at that index there is no
     * action taken
     *
     * @param index the index of the node to remove.  Index N+1 will be shifted down
     * to index N, index N+2 will similarly be shifted, etc.
     *
     * @return true if a node was removed, false if none
     */
    public boolean removeChildNode(int index)
    {
        if(index >= 0 && index < m_children.size())
        {
            m_children.remove(index);
            return true;
        }
        
        return false;
    }


    /**
     * Remove a specific child node, if the node is not found then no action is taken
     *
     * @param node the node to be removed
     */
    public boolean removeChildNode(SigTreeNode node)
    {
        // Removes by name, so it takes out the first child with a case-insensitively equal name,
        // which may be a different node from the one passed.
        return removeChildNode(node.getNodeName());
    }
    
    /**
     * Remove a child node with the appropriate name.  If no node can be removed, natch
     *
     * @param name the name of the node to remove
     *
     * @return true if a removal took place, false otherwise
     */
    public boolean removeChildNode(String name)
    {
        int index = indexOfChildNode(name);
        if(index == -1)
        {
            return false;
        }
        
        // Only the list changes; the removed node's parent link is left as it was.
        m_children.remove(index);
        return true;
    }


    /**
     * Remove all child nodes, returning the number removed
     *
     * @return the number of children (pre-op number) removed.  If a child node had children
     * itself they are not included in the count so the count is accurate for getChildNodes().length
     */
    public int removeAllChildren()
    {
        int ret = m_children.size();
        m_children.clear();

        return ret;
    }


    /**
     * Is the named node my child?
     *
     * @param name child to search for
     *
     * @return true if the named child exists in this node, false otherwise
     */
    public boolean containsChildNode(String name)
    {
        return indexOfChildNode(name) > -1;
    }


    /**
     * Is the given node my child?
     */
    public boolean containsChildNode(SigTreeNode node)
    {
        return indexOfChildNode(node.getNodeName()) > -1;
    }
    
    /**
     * Where does the given node exist in our list of children (is it a child or not?)
     *
     * @param node te node to search for
     *
     * @return the index of that node, or -1 if not a child of this node
     */
    public int indexOfChildNode(SigTreeNode node)
    {
        return indexOfChildNode(node.getNodeName());
    }
    
    /**
     * Where does the given child node exist in our list of children (is it a child or
     * not?)
     *
     * @param name name of the node
     *
     * @return the index of the child, or -1 if not in the list
     */
    public int indexOfChildNode(String name)
    {
        for(int i = 0; i < m_children.size(); i++)
        {
            // Case-insensitive, and the first match wins, so with duplicate names only the
            // earliest is found. A null name matches nothing.
            if(getChildNode(i).getNodeName().equalsIgnoreCase(name))
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Return our node's name
     */
    public String getNodeName()
    {
        return m_name;
    }
    
    /**
     * Use the equivalent String's hash code 
     */
    public int hashCode()
    {
        // Built from getPathToRoot(), so the hash changes whenever this node or an ancestor is
        // given a new parent.
        return toString().hashCode();
    }
    

    /**
     * Create the path of the node by walking from ourselves up to the root and
     * appending "/" and each node's name along the way.
     *
     * @return the path from this node up to the root
     */
    public String getPathToRoot()
    {
        StringBuffer sb = new StringBuffer();
        getPathToRootImpl(sb);
        return sb.toString();
    }


    /**
     * Appends this node first and then walks up, so the string runs from node to root: d under a
     * under root gives "/d/a/root".
     */
    private void getPathToRootImpl(StringBuffer sb)
    {
        sb.append('/');
        sb.append(getNodeName());
        if(getParentNode() != null)
        {
            getParentNode().getPathToRootImpl(sb);
        }
    }

    public String toString()
    {
        return getPathToRoot();
    }
    

    /**
     * Walk the tree in post-order depth-first-search order, find the leaf nodes and
     * return them all as an array
     *
     * @return an array of the found leaf nodes
     */
    public SigTreeNode[] getLeafNodes()
    {
        return getLeafNodes(true);
    }


    /**
     * Walk the tree in post-order depth-first-search order (if requested), find the leaf 
     * nodes and return them all as an array
     *
     * @param depthFirst should the search be performed depth-first (if true) or breadth
     * first (if false)
     *
     * @return an array of the found leaf nodes
     */
    public SigTreeNode[] getLeafNodes(boolean depthFirst)
    {
        LeafFinder finder = new LeafFinder();
        visit(finder, depthFirst);
        
        return finder.getLeaves();
    }

    /**
     * Walk the tree in post-order depth-first-search order, put all of the nodes into
     * an array and return that.
     *
     * @return an array of all the found nodes
     */
    public SigTreeNode[] treeAsArray()
    {
        return treeAsArray(true);
    }


    /**
     * Walk the tree in post-order depth-first-search order (if requested), put all of the 
     * nodes into an array and return that.
     *
     * @param depthFirst should the search be performed depth-first (if true) or breadth
     * first (if false)
     *
     * @return an array of all the found nodes
     */
    public SigTreeNode[] treeAsArray(boolean depthFirst)
    {
        NodeFinder finder = new NodeFinder();
        visit(finder, depthFirst);
        
        return finder.getNodes();        
    }
    
    /**
     * Walk the tree (starting from ourselves) and call visitor.nodeEncountered().  If
     * visitor.nodeEncountered() ever returns false the search is immediately aborted.
     *
     * @param visitor the instance who watches as we roll up the tree
     */
    public void visit(SigTreeNodeVisitor visitor)
    {
        visit(visitor, true); // do the depth-first search
    }


    /**
     * Walk the tree (starting from ourselves) and call visitor.nodeEncountered().  If
     * visitor.nodeEncountered() ever returns false the search is immediately aborted.
     *
     * @param visitor the instance who watches as we roll up the tree
     * @param depthFirst do a depth-first search if true, else do breadth-first
     */
    public void visit(SigTreeNodeVisitor visitor, boolean depthFirst)
    {
        if(depthFirst)
        {
            visitImplDFS(visitor);
        }
        else
        {
            invokeBFSVisit(this, visitor);                
        }
    }

    /**
     * Post-order: a node is reported after all its children. For the first tree in main() the
     * order is k, h, d, e, a, i, f, b, l, j, g, c, root. A false from any node stops the walk, and
     * its ancestors are never reported.
     */
    private boolean visitImplDFS(SigTreeNodeVisitor visitor)
    {
        if(isLeafNode())
        {
            return visitor.nodeEncountered(this);
        }
        
        // depth-first search, call nodeEncountered for all our children before ourselves
        // so that the visit goes in post-order
        SigTreeNode[] children = getChildNodes();
        // Iterates a snapshot, so a visitor that adds or removes children of this node does not
        // disturb this loop.
        for(int i = 0; i < children.length; i++)
        {
            if(!(children[i].visitImplDFS(visitor)))
            {
                return false;
            }
        }
        
        return visitor.nodeEncountered(this);
    }
    
    /**
     * Perform a BFS search of the tree, call visitor.nodeEncountered() along the way.
     */
    private static void invokeBFSVisit(SigTreeNode root, SigTreeNodeVisitor visitor)
    {
        // Level order, parents before children: for main()'s first tree, root, a, b, c, d, e, f,
        // g, h, i, j, k, l. remove(0) shifts the list, so each pop costs time proportional to the
        // queue length.
        ArrayList queue = new ArrayList();
        queue.add(root);

        while(!queue.isEmpty())
        {
            SigTreeNode node = (SigTreeNode)queue.remove(0); // ugh. FIFO pop  off the front of the queue
            // A false return stops the walk before this node's children are queued.
            if(!visitor.nodeEncountered(node))
            {
                // we're done!
                return;
            }
            
            if(node.getNumChildren() > 0)
            {
                SigTreeNode[] kids = node.getChildNodes();
                for(int i = 0; i < kids.length; i++)
                {
                    queue.add(kids[i]);
                }
            }                        
        }
    }
    
    
    /**
     * Override to create an instance of a subclass of us.
     */
    protected SigTreeNode createNodeByName(String name)
    {
        // Created without a parent; addChildNode() sets it when the node is attached.
        return new SigTreeNode(name, null);
    }

    /**
     * Populate the given node with children based on an XML tree.  Only looks at the 
     * XMLElement's name for setting the new child's name.
     */
    public static void populateFromXML(XMLElement rootXML, SigTreeNode rootNode)
    {
        // Recurses once per XML level and reads only element names. New children are appended
        // after any rootNode already has.
        int numChildren = rootXML.getNumChildren();
        for(int i = 0; i < numChildren; i++)
        {
            XMLElement childXML = rootXML.getChild(i);
            SigTreeNode child = rootNode.createNodeByName(childXML.getElementName());
            rootNode.addChildNode(child);

            populateFromXML(childXML, child);
        }
    }
    
    /**
     * Builds two small trees and prints both walk orders for each.
     */
    public static void main(String[] args)
    {
        SigTreeNode root = 
            new SigTreeNode("root");
        SigTreeNode a = root.addChildNode("a");
        SigTreeNode b = root.addChildNode("b");
        SigTreeNode c = root.addChildNode("c");
        SigTreeNode d = a.addChildNode("d");
        a.addChildNode("e");
        SigTreeNode f = b.addChildNode("f");
        SigTreeNode g = c.addChildNode("g");
        SigTreeNode h = d.addChildNode("h");
        f.addChildNode("i");
        SigTreeNode j = g.addChildNode("j");
        h.addChildNode("k");
        j.addChildNode("l");

        System.out.println("Visit BFS");
        root.visit(new TestVisitorForPrint(), false);

        System.out.println("Visit DFS");
        root.visit(new TestVisitorForPrint(), true);
        
        // Create a second tree with different structure

        SigTreeNode xk = new SigTreeNode("k");
        SigTreeNode xd = xk.addChildNode("d");
        xk.addChildNode("e");
        SigTreeNode xg = xk.addChildNode("g");
        SigTreeNode xj = xk.addChildNode("j");
        SigTreeNode xc = xd.addChildNode("c");
        xc.addChildNode("a");
        xc.addChildNode("b");
        xg.addChildNode("f");
        SigTreeNode xi = xj.addChildNode("i");
        xi.addChildNode("h");

        System.out.println("(New Tree) Visit BFS");
        xk.visit(new TestVisitorForPrint(), false);

        System.out.println("Visit DFS");
        xk.visit(new TestVisitorForPrint(), true);
    }
}
