/*
 * Builds a tree of element, attribute and text nodes from parsed XMLElement content and keeps one
 * movable cursor over it: the current node, its document-order position and its depth, which the
 * path-taking queries and edits move first. moveTo reads a small set of location steps and applies
 * them one by one, relative to the current node unless the path starts with '/'. enumerate turns a
 * path's last name into a repeated following-sibling step to walk the matches. A depth-first walk
 * driven by an explicit stack of child indexes serves both canonical XML output and re-indentation
 * through the Traversal callbacks. insertAt, remove and indent change the node tree in place,
 * after which position() reports -1. Because the cursor is shared, callers that mix reads should
 * re-position with moveTo or use save and restore.
 */
package landavio.xml;

import java.util.Enumeration;
import java.util.Vector;

import landavio.util.EntryPair;

/**
 *
 *  <p>Understands a very small subset of XPath-like statements.</p>
 */
public class XPath {
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class ExpandedName {
    public String localname;
    public String namespace;
    /**
     * Nulls become empty strings, so name and namespace comparisons, such as the xmlns check in
     * the open tag, never meet null.
     */
    public ExpandedName(String localname, String namespace) {
      this.localname = (localname != null) ? localname : "";
      this.namespace = (namespace != null) ? namespace : "";
    }
  };
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private abstract class Node {
    protected ExpandedName m_name;
    /**
     * Document-order number given at build time: 1 for the first top-level element, then each
     * element's attributes, its data text and its children in turn; nodes made by indent get 0.
     */
    protected int m_position;
    /**
     * Null for top-level nodes; getPeers then falls back to the outer top-level list.
     */
    protected ElementNode m_parent;
    /**
     * Set only on elements that have attributes, held in name order; stays null otherwise.
     */
    protected AttributeNode[] m_attributes;
    /**
     * Created on demand; null means no children, which getNumOfChildren reports as 0, so callers
     * check that count before getChild.
     */
    protected Vector m_children;
    
    public Node(String localname, String namespace, int position) {
      m_name = new ExpandedName(localname, namespace);
      m_position = position;
    }
    
    public ExpandedName getExpandedName() {
      return m_name;
    }
    
    public String getName() {
      return m_name.localname;
    }
    
    public int getPosition() {
      return m_position;
    }
    
    public void setParent(ElementNode parent) {
      m_parent = parent;
    }
    
    public ElementNode getParent() {
      return m_parent;
    }
    
    public int getNumOfChildren() {
      return (m_children != null) ? m_children.size() : 0;
    }
    
    public Node getChild(int index) {
      return (Node) m_children.elementAt(index);
    }
    
    public Vector getChildren() {
      return m_children;
    }
    
    public abstract String getStringValue();

    public abstract String getCanonicalXML();

  };
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class AttributeNode extends Node {
    private String m_value;
    
    /**
     * Attributes carry their element's namespace, passed in by addAttributes; a null value is
     * stored as empty text.
     */
    public AttributeNode(String attr, String namespace, String value, int position) {
      super(attr, namespace, position);
      m_value = (value != null) ? value : "";
    }
    
    @Override
    public String getStringValue() {
      return m_value;
    }
    
    @Override
    public String getCanonicalXML() {
      // Produces the form used inside an open tag: a leading space, the name, and the value run
      // through XMLMessage.encodeCharacterData inside double quotes.
      return new StringBuffer()
        .append(" ")
        .append(getName())
        .append("=\"")
        .append(XMLMessage.encodeCharacterData(m_value))
        .append("\"")
        .toString();
    }

  };
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class TextNode extends Node {
    private String m_text;
    
    public TextNode(String text, int position) {
      // The null name becomes an empty local name, so text nodes are not matched by a name test
      // with a non-empty name.
      super(null, null, position);
      m_text = text;
    }
    
    @Override
    public String getStringValue() {
      return m_text;
    }

    @Override
    public String getCanonicalXML() {
      return XMLMessage.encodeCharacterData(m_text);
    }
    
  };
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class ElementNode extends Node {
    private XMLElement m_element;
    /**
     * Counts ElementNode children only; the constructor uses it as the index of the next
     * XMLElement child still to be built, so addChild and removeChild must keep it exact.
     */
    private int m_nElementNodes;
    /**
     * True when the source element recorded leading or trailing whitespace; IndentTraversal then
     * leaves the element's content as it is.
     */
    private boolean m_formatted;
    
    public ElementNode(XMLElement el, int position) {
      super(el.getElementName(), el.getNamespace(), position);
      m_element = el;
      m_nElementNodes = 0;
      if (el.getLeadingWhiteSpace() == null &&
          el.getTrailingWhiteSpace() == null) {
        m_formatted = false;
      } else {
        m_formatted = true;
      }
      // Initial capacity covers element children, the data node and the trailing whitespace node;
      // leading-whitespace nodes make the Vector grow.
      int l = el.getNumChildren();
      if (el.getData() != null)
        l++;
      if (el.getTrailingWhiteSpace() != null)
        l++;
      if (l > 0) {
        m_children = new Vector(l);
      }
    }
    
    /**
     * Stable insertion sort by key, ascending in String.compareTo order, so uppercase names sort
     * before lowercase; the >= test stops the shift, keeping equal keys in their order. Example:
     * keys [b, a]: j=1 takes a, a is below b so b shifts to index 1, and at i=0 a lands in index
     * 0, giving [a, b].
     */
    private void sort(EntryPair[] list) {
      if (list == null || list.length < 2) {
        return;
      }
      EntryPair el;
      int i;
      for (int j=1; j<list.length; j++) {
        el = list[j];
        for (i=j-1; i >= 0; i--) {
          if (((String) el.getKey()).compareTo((String) list[i].getKey()) >= 0) {
            list[i+1] = el;
            break;
          }
          list[i+1] = list[i];
          if (i == 0) {
            list[0] = el;
          }
        }
      }
    } // sort
    
    /**
     * Sorts the element's attribute pairs in place and wraps each in an AttributeNode numbered
     * right after the element: an element at 5 with two attributes gives them 6 and 7. The count
     * is returned so the constructor advances its counter and m_size by the same amount. Must run
     * before addText, which numbers from the last attribute.
     */
    public int addAttributes() {
      EntryPair[] attrs = m_element.getAttributes();
      int l = attrs.length;
      if (l == 0) {
        return 0;
      }
      m_attributes = new AttributeNode[l];
      sort(attrs);
      int position = m_position + 1;
      for (int i=0; i<l; i++) {
        m_attributes[i] = new AttributeNode((String) attrs[i].getKey(), m_name.namespace, (String) attrs[i].getValue(), position++);
        m_attributes[i].setParent(this);
      }
      return l;
    } // addAttributes
    
    /**
     * First attribute whose name matches ignoring case, or null.
     */
    public AttributeNode getAttribute(String name) {
      if (m_attributes == null) {
        return null;
      }
      int l = m_attributes.length;
      for (int i=0; i<l; i++) {
        if (m_attributes[i].getName().equalsIgnoreCase(name)) {
          return m_attributes[i];
        }
      }
      return null;
    }
    
    // returns the number of text nodes added (0 or 1)
    public int addText() {
      int position;
      String data = m_element.getData();
      if (data == null) {
        return 0;
      }
      if (m_attributes == null) {
        position = m_position + 1;
      } else {
        position = m_attributes[m_attributes.length-1].getPosition() + 1;
      }
      addChild(new TextNode(data, position));
      return 1;
    }
    
    /**
     * Appends and re-parents the node; a node that already sits in another list is not taken out
     * of it.
     */
    public void addChild(Node node) {
      if (m_children == null) {
        m_children = new Vector();
      }
      m_children.addElement(node);
      node.setParent(this);
      if (node instanceof ElementNode) {
        m_nElementNodes++;
      }
    }
    
    /**
     * The node must be a child of this element, so the list exists; its parent link is cleared.
     */
    public void removeChild(Node node) {
      m_children.removeElement(node);
      node.setParent(null);
      if (node instanceof ElementNode) {
        m_nElementNodes--;
      }
    }
    
    public int getNumOfElementalChildren() {
      return m_nElementNodes;
    }
    
    public XMLElement getXMLElement() {
      return m_element;
    }
    
    /**
     * Emits xmlns only where the namespace changes: for a top-level element with a non-empty
     * namespace, or a child whose namespace differs from its parent's. Attributes follow in their
     * sorted order, so the tag text does not depend on source attribute order.
     */
    public String getCanonicalXmlOpenTag() {
      StringBuffer xml = new StringBuffer();
      xml.append("<");
      xml.append(getName());
	    if ((m_parent == null && m_name.namespace.length() > 0) ||
          (m_parent != null && ! m_name.namespace.equals(m_parent.getExpandedName().namespace))) {
        xml.append(" xmlns=\"");
        xml.append(m_name.namespace);
        xml.append("\"");
      }
      if (m_attributes != null) {
        for (int i=0; i<m_attributes.length; i++) {
          xml.append(m_attributes[i].getCanonicalXML());
        }
      }
      xml.append(">");
      return xml.toString();
    }

    public String getCanonicalXmlCloseTag() {
      return new StringBuffer()
        .append("</").append(getName()).append(">")
        .toString();
    }

    /**
     * Element tags are produced by getCanonicalXmlOpenTag and getCanonicalXmlCloseTag during a
     * traversal, so this yields nothing.
     */
    @Override
    public String getCanonicalXML() {
      return "";
    }

    /**
     * Joins only direct TextNode children, whitespace nodes included; text inside child elements
     * is not part of the result.
     */
    @Override
    public String getStringValue() {
      if (getNumOfChildren() == 0)
        return "";
      StringBuffer text = new StringBuffer();
      int l = m_children.size();
      Node node;
      for (int i=0; i<l; i++) {
        node = (Node) m_children.elementAt(i);
        if (node instanceof TextNode) {
          text.append(node.getStringValue());
        }
      }
      return text.toString();
    }
    
    public boolean isFormatted() {
      return m_formatted;
    }
    
  };
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class XPathEnumeration implements Enumeration {
    private XPath m_nodeSet;
    private String m_path;
    private String m_pathIterate;
    private Node m_current;
    private int m_currentDepth;
    private Node m_next;
    private int m_nextDepth;
    
    /**
     * The repeat step comes from the path's last step with anything up to its last ':' dropped:
     * /test/entry and /test/child::entry both give following-sibling::entry. The first moveTo
     * finds the first match; the second, from there, finds the next sibling with that name. A
     * missing match leaves m_current or m_next null, which ends the enumeration, while a syntax
     * error in the first path propagates.
     */
    XPathEnumeration(XPath nodeSet, String path) throws XPathSyntaxException {
      m_nodeSet = nodeSet;
      m_path = path;
      m_pathIterate = path;
      int i = m_pathIterate.lastIndexOf('/');
      if (i != -1) {
        m_pathIterate = m_pathIterate.substring(i+1);
      }
      i = m_pathIterate.lastIndexOf(':');
      if (i != -1) {
        m_pathIterate = m_pathIterate.substring(i+1);
      }
      m_pathIterate = new StringBuffer()
        .append("following-sibling::")
        .append(m_pathIterate)
        .toString();
      try {
        // get first step
        m_nodeSet.moveTo(path);
        m_current = m_nodeSet.m_node;
        m_currentDepth = m_nodeSet.m_depth;
        // get second step
        m_nodeSet.moveTo(m_pathIterate);
        m_next = m_nodeSet.m_node;
        m_nextDepth = m_nodeSet.m_depth;
      } catch (XPathNotFoundException e) {}
    }
    
    public boolean hasMoreElements() {
      return (m_current != null);
    }
    
    /**
     * Hands back the shared XPath, not a copy. The next match is looked up first because _iterate
     * moves the same cursor, and the cursor is then put back on the returned match. Moving the
     * returned XPath between calls does not disturb the enumeration, since _iterate restarts from
     * its stored node and depth.
     */
    public Object nextElement() {
      Node node = m_current;
      int depth = m_currentDepth;
      _iterate();
      m_nodeSet._moveTo(node, depth);
      return m_nodeSet;
    }
    
    /**
     * Promotes the look-ahead to current and looks one sibling further from it; a failed lookup
     * leaves m_next null. The iteration path is built by the constructor, so a syntax error here
     * is reported as IllegalStateException.
     */
    private void _iterate() {
      m_current = m_next;
      m_currentDepth = m_nextDepth;
      m_next = null;
      m_nextDepth = 0;
      if (m_current != null) {
        try {
          m_nodeSet._moveTo(m_current, m_currentDepth);
          m_nodeSet.moveTo(m_pathIterate);
          m_next = m_nodeSet.m_node;
          m_nextDepth = m_nodeSet.m_depth;
        } catch (XPathNotFoundException e) {
        } catch (XPathSyntaxException e) {
          throw new IllegalStateException(
                new StringBuffer()
                .append("Invalid iteration XPath in XPathEnumeration ")
                .append("_iterate call: ")
                .append(m_pathIterate)
                .toString());
        }
      }
    }

  };

  /*------: Instance --------------------------------------------------------------------*/
  private Vector m_nodeSet;
  /**
   * The cursor: the node the read methods use and moveTo changes; null for an empty set.
   */
  private Node m_node;
  /**
   * Position of the cursor node; during construction 0 also signals that the build climbed past a
   * top-level element.
   */
  private int m_position;
  /**
   * Counts element, attribute and element-data text nodes; whitespace text nodes are left out, and
   * remove subtracts what countOf finds.
   */
  private int m_size;
  /**
   * Cursor depth, 1 for top-level nodes; an attribute step adds one.
   */
  private int m_depth;
  /**
   * Deepest level seen, used to size the int stacks of the tree walks; insertAt raises it for
   * grafted subtrees.
   */
  private int m_maxdepth;
  /**
   * Cleared by insertAt, remove and indent, whose new or moved nodes carry stale or zero
   * positions; position() then returns -1.
   */
  private boolean m_positionsAreValid = true;
  /**
   * Single slot for save and restore; restore with no earlier save moves the cursor to no node at
   * depth 0.
   */
  private Node m_savedPos = null;
  private int m_savedDepth = 0;

  /*------: Constructor -----------------------------------------------------------------*/
  public XPath(String source) throws XMLSyntaxException {
    // Wraps the text in a node-set root so several top-level elements can be parsed at once; the
    // wrapper itself is dropped and its children become the top-level nodes.
    this(XMLMessage.parse(new StringBuffer()
        .append("<node-set>")
        .append(source)
        .append("</node-set>")
        .toString()).getDocumentRoot(),
         true);
  }
  
  /*------: Constructor -----------------------------------------------------------------*/
  public XPath(XMLElement source) {
    // A single element becomes the only top-level node.
    this(source, false);
  }
  
  /*------: Constructor -----------------------------------------------------------------*/
  private XPath(XMLElement source, boolean wrapped) {
    // A null source gives an empty set with size 0 and a null top-level list, which insertAt and
    // the static name helpers check.
    if (source == null) {
      m_nodeSet = null;
      m_node = null;
      m_size = 0;
      m_position = 0;
      m_depth = 0;
      return;
    }
    // The position counter runs across top-level elements, so the second top-level element is
    // numbered after the whole first tree.
    int position = 1;
    m_position = 1;
    m_nodeSet = new Vector(1);
    m_size = 0;
    m_depth = 1;
    m_maxdepth = 1;
    int lSource;
    if (wrapped) {
        lSource = source.getNumChildren();
    } else {
        lSource = 1;
    }
    // Each top-level element is built by an explicit walk instead of recursion, using m_node and
    // m_depth as the walk's cursor.
    for (int iSource=0; iSource<lSource; iSource++) {
        XMLElement current;
        if (! wrapped) {
            current = source;
        } else {
            current = source.getChild(iSource);
        }
        m_depth = 1;
        ElementNode el = new ElementNode(current, position++);
        m_size++;
        m_nodeSet.addElement(el);
        m_node = el;
        int l = el.addAttributes();
        if (l > 0) {
          m_size += l;
          position += l;
          // Records depth plus two so the walk stacks, sized m_maxdepth+1, cover the attribute and
          // text level below this element.
          if (m_depth+2 > m_maxdepth)
            m_maxdepth = m_depth+2;
        }
        l = el.addText();
        if (l > 0) {
          m_size += l;
          position += l;
          if (m_depth+2 > m_maxdepth)
            m_maxdepth = m_depth+2;
        }
        // Each pass either closes the current element, once all its XMLElement children are built,
        // or builds its next child; the number of element children already added is that child's
        // index.
        do {
          el = (ElementNode) m_node;
          l = el.getNumOfElementalChildren();
          current = el.getXMLElement();
          if (l == current.getNumChildren()) {
            // All children done: the trailing whitespace goes last, after the children, then the
            // walk climbs to the parent.
            String whitespace = current.getTrailingWhiteSpace();
            if (whitespace != null) {
              el.addChild(new TextNode(whitespace, position++));
              if (m_depth+2 > m_maxdepth)
                m_maxdepth = m_depth+2;
            }
            stepUp();
          } else {
            current = current.getChild(l);
            // The child's leading whitespace becomes a text node in the parent just before the
            // child; whitespace nodes take a position but are not added to m_size.
            String whitespace = current.getLeadingWhiteSpace();
            if (whitespace != null) {
              el.addChild(new TextNode(whitespace, position++));
              if (m_depth+2 > m_maxdepth)
                m_maxdepth = m_depth+2;
            }
            // The child is numbered, then its attributes and data, before any of its own children:
            // in a containing b with attribute x, then c, with no whitespace or data, a=1, b=2,
            // x=3, c=4.
            el = new ElementNode(current, position++);
            m_size++;
            ((ElementNode) m_node).addChild(el);
            l = el.addAttributes();
            if (l > 0) {
              m_size += l;
              position += l;
              if (m_depth+2 > m_maxdepth)
                m_maxdepth = m_depth+2;
            }
            l = el.addText();
            if (l > 0) {
              m_size += l;
              position += l;
              if (m_depth+2 > m_maxdepth)
                m_maxdepth = m_depth+2;
            }
            m_position = el.getPosition();
            m_node = el;
            m_depth++;
            if (m_depth > m_maxdepth)
              m_maxdepth = m_depth;
          }
        } while (m_position > 0);
    }
    // Leaves the cursor on the first top-level node at depth 1; when the wrapper had no children
    // the set is made empty.
    m_position = 1;
    if (lSource > 0) {
      m_node = (Node) m_nodeSet.elementAt(0);
    } else {
      m_node = null;
      m_nodeSet = null;
    }
    m_depth = 1;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  private void stepUp() {
    // At a top-level node the cursor becomes null with position 0, while depth still drops by one.
    m_node = m_node.getParent();
    m_position = (m_node != null) ? m_node.getPosition() : 0;
    m_depth--;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  private void stepDown() {
    // Callers check for children first; the first child may be a whitespace text node rather than
    // an element.
    m_node = m_node.getChild(0);
    m_position = (m_node != null) ? m_node.getPosition() : 0;
    m_depth++;
  }
  
  /*------: Private Interface -----------------------------------------------------------*/
  private interface Traversal {
  
    /**
     * Called on the first visit of an element; stack[depth] holds the index of the next child to
     * visit and floor is the walk's starting depth, so an implementation that inserts into a child
     * list must adjust these indexes.
     */
    public void openElement(ElementNode node, int[] stack, int depth, int floor);
    
    /**
     * Called after all children of the element were visited, just before the walk climbs to its
     * parent.
     */
    public void closeElement(ElementNode node, int[] stack, int depth, int floor);
    
    /**
     * Called on every visit, including each return to an element after one of its children;
     * returning false skips the node's children and climbs at once.
     */
    public boolean processNode(Node node, int[] stack, int depth, int floor);
  
  };
  
  /*------: Method ----------------------------------------------------------------------*/
  private void _traverse(Traversal traversal) {
    if (! (m_node instanceof ElementNode)) {
      throw new IllegalArgumentException("Path does not specify an Element Node.");
    }
    int[] stack = new int[m_maxdepth+1];
    int saveDepth = m_depth;
    stack[m_depth] = 0;
    boolean traverse;
    ElementNode el;
    do {
      traverse = traversal.processNode(m_node, stack, m_depth, saveDepth);
      if (m_node instanceof ElementNode && traverse) {
        el = (ElementNode) m_node;
        if (stack[m_depth] == 0) {
          traversal.openElement(el, stack, m_depth, saveDepth);
        }
        if (stack[m_depth] == el.getNumOfChildren()) {
          traversal.closeElement(el, stack, m_depth, saveDepth);
          stepUp();
        } else {
          m_node = el.getChild(stack[m_depth]);
          stack[m_depth]++;
          m_position = m_node.getPosition();
          m_depth++;
          stack[m_depth] = 0;
        }
      } else {
        stepUp();
      }
    } while (m_depth >= saveDepth);
  }
  
  /*------: Embedded Class ------------------------------------------------------------------*/
  private class CanonicalXmlTraversal implements Traversal {
    public StringBuffer m_xml;
    
    CanonicalXmlTraversal() {
      m_xml = new StringBuffer();
    }
    
    String getXml() {
      return m_xml.toString();
    }
    
    @Override
    public void openElement(ElementNode node, int[] stack, int depth, int floor) {
      m_xml.append(node.getCanonicalXmlOpenTag());
    }
    
    @Override
    public void closeElement(ElementNode node, int[] stack, int depth, int floor) {
      m_xml.append(node.getCanonicalXmlCloseTag());
    }
    
    @Override
    public boolean processNode(Node node, int[] stack, int depth, int floor) {
      // Only text nodes reach this, since attributes are not in child lists; elements are written
      // through the tag callbacks.
      if (! (node instanceof ElementNode)) {
        m_xml.append(node.getCanonicalXML());
      }
      return true;
    }
  
  };
  
  /**
   *  Retrieve this object's xml.
   *
   *  @return the canonical xml string
   */
  public String getCanonicalXML() {
    try {
      // Serializes only the first top-level node, since '/' puts the cursor there; any failure
      // gives an empty string.
      return getCanonicalXML("/");
    } catch (XPathSyntaxException e) {
      return "";
    } catch (XPathNotFoundException e) {
      return "";
    }
  }
  
  /**
   *  Retrieve the XML of the element specified by path.
   * 
   *  @param path an abbreviated xpath expression pointing to a <b>single</b> XML element (please avoid using .. or ../..)
   *
   *  @return the canonical xml of all this element's children and their children
   */
  public String getCanonicalXML(String path) throws XPathSyntaxException, XPathNotFoundException {
    // An empty path returns empty text instead of the current node.
    if (path.length() == 0)
      return "";
    moveTo(path);
    if (m_node == null)
      return "";
    // An attribute yields its name="value" form and a text node its encoded text.
    if (! (m_node instanceof ElementNode)) {
      return m_node.getCanonicalXML();
    }
    // The output includes the element's own tags; the cursor ends on its parent after the walk.
    CanonicalXmlTraversal traversal = new CanonicalXmlTraversal();
    _traverse(traversal);
    return traversal.getXml();
  }
  
  /**
   *  Retrieve the element specified by path.
   * 
   *  @param path an abbreviated xpath expression pointing to a <b>single</b> XML element (please avoid using .. or ../..)
   *
   *  @throws XPathNotFoundException
   *  @throws XPathSyntaxException
   *
   */
  public XMLElement getXMLElement(String path) throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    moveTo(path);
    if (! (m_node instanceof ElementNode)) {
      throw new IllegalArgumentException("Path does not specify an element.");
    }
    // Returns the XMLElement the node was built from; insertAt, remove and indent act on the node
    // tree here, not through this XMLElement.
    return ((ElementNode) m_node).getXMLElement();
  }//getXMLElement
  
  /**
   *  Retrieve the element specified by path.
   * 
   *  @param path an abbreviated xpath expression pointing to a <b>single</b> XML element (please avoid using .. or ../..)
   *
   *  @return null if path is wrong or element is not found
   */
  public XMLElement getOptXMLElement(String path) throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    XMLElement el = null;
    // Every exception is caught, including syntax errors and non-element targets, so none of the
    // declared exceptions leave this method.
    try {
      el = getXMLElement(path);
    } catch (Exception e) {
    }
    return el;
  }//getOptXMLElement
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Get the vector of sibling nodes
   *
   *  @param a child node
   *
   *  @returns the vector of this node and any siblings
   */
  private Vector getPeers(Node node) {
    // The returned Vector is the live child or top-level list, so inserting into it changes the
    // tree.
    Node parent = node.getParent();
    if (parent != null) {
      return parent.getChildren();
    } else {
      return m_nodeSet;
    }
  } // getPeers
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Moves the 'current node' to the first matching element at or below the current node.
   * 
   *  @param path an abbreviated xpath expression pointing to elements and/or child elements.
   *
   *  @return the index in path just past the matched step; otherwise throws XPathNotFoundException
   *
   *  @throws XPathSyntaxException
   *  @throws XPathNotFoundException
   *
   */
  private int moveToDescendantOrSelf(String path, int pos, boolean selfOkay) throws XPathSyntaxException, XPathNotFoundException {
    // Takes the name test from pos to the next '/', then walks depth-first from the current node
    // like _traverse and stops at the first element in document order whose name matches ignoring
    // case; selfOkay lets the start node itself match. On success the cursor stays on the match at
    // its depth; on failure the walk has climbed to the start node's parent before the exception.
    boolean matched;
    int nextToken = path.indexOf('/', pos);
    if (nextToken == pos) {
      throw new XPathSyntaxException("missing node test", path, pos, this);
    }
    String elementName = path.substring(pos, (nextToken >= 0) ? nextToken : path.length());
    matched = false;
    int[] stack = new int[m_maxdepth+1];
    int saveDepth = m_depth;
    stack[m_depth] = 0;
    ElementNode el;
    do {
      if (! (m_node instanceof ElementNode)) {
        stepUp();
        continue;
      }
      el = (ElementNode) m_node;
      // Testing only on the first visit, when stack is 0, keeps an element from being retested
      // each time the walk returns to it.
      if (stack[m_depth] == 0 && el.getName().equalsIgnoreCase(elementName) &&
          (selfOkay || saveDepth != m_depth)) {
        matched = true;
        break;
      }
      if (stack[m_depth] == el.getNumOfChildren()) {
        stepUp();
      } else {
        m_node = el.getChild(stack[m_depth]);
        stack[m_depth]++;
        m_position = m_node.getPosition();
        m_depth++;
        stack[m_depth] = 0;
      }
    } while (m_depth >= saveDepth);
    if (! matched) {
      throw new XPathNotFoundException(path, pos, this);
    }
    // Resume just past the '/' after the name, or at the path's end: for b/c searched from pos 0
    // the result is 2.
    return (nextToken < 0) ? pos + elementName.length() : nextToken + 1;
  }//moveToDescendantOrSelf
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Moves the 'current node' to the element delineated by path.
   * 
   *  @param path an abbreviated xpath expression pointing to elements and/or child elements.
   *
   *  @throws XPathNotFoundException
   *  @throws XPathSyntaxException
   *  @throws IllegalArgumentException
   *
   */
  public void moveTo(String path) throws XPathSyntaxException, XPathNotFoundException {
    // Steps are read left to right and applied to the shared cursor. A failing step throws with
    // the cursor left wherever the earlier steps put it.
    if (path == null)
      throw new IllegalArgumentException("Path argument is empty");
    int pos = 0;
    int length = path.length();
    if (length == 0)
      return;
    // A leading '/' resets to the first top-level node at depth 1; a name after it tests the
    // top-level list, so /a finds the first top-level a.
    if (path.charAt(pos) == '/') {
      m_node = (m_nodeSet != null) ? (Node) m_nodeSet.elementAt(0) : null;
      m_position = (m_node != null) ? m_node.getPosition() : 0;
      m_depth = 1;
      pos++;
    }
    // needMove means the previous step was a name test or descendant search, so the next name test
    // first descends into the current node's children; fForward chooses whether that test scans
    // siblings forward or backward.
    boolean needMove = false;
    boolean fForward = true;
    while (pos < length) {
      // child:: only moves to the first child; the name that follows is then found by scanning
      // forward through the siblings from there.
      if (path.regionMatches(true, pos, "child::", 0, 7)) {
        if (m_node.getNumOfChildren() == 0) {
          throw new XPathNotFoundException(path, pos, this);
        }
        pos += 7;
        stepDown();
      } else if (path.regionMatches(true, pos, "..", 0, 2) ||
                 path.regionMatches(true, pos, "parent::", 0, 8)) {
        ElementNode el = m_node.getParent();
        if (el == null)
          throw new XPathNotFoundException(path, pos, this);
        // '..' also consumes the '/' after it, while 'parent::' is followed directly by the next
        // token.
        if (path.charAt(pos) == '.') {
          pos += 2;
          if (pos < length)
            pos++;
        } else {
          pos += 8;
        }
        stepUp();
      } else if (path.regionMatches(false, pos, "./", 0, 2)) {
        pos += 2;
        if (m_node.getNumOfChildren() == 0) {
          throw new XPathNotFoundException(path, pos, this);
        }
        stepDown();
      } else if (path.charAt(pos) == '.') {
        pos++;
        // node = node
      } else if (path.regionMatches(true, pos, "self::", 0, 6)) {
        pos += 6;
        // node = node
      } else if ((path.charAt(pos) == '/' && pos > 0 && path.charAt(pos-1) == '/') ||
                 path.regionMatches(true, pos, "descendant-or-self::", 0, 20)) {
        // descendant-or-self::
        if (m_node.getNumOfChildren() == 0) {
          throw new XPathNotFoundException(path, pos, this);
        }
        // A '/' here is the second of '//', because the '/' after a name step or '..' is already
        // consumed; both forms search below the current node with the node itself allowed to
        // match.
        if (path.charAt(pos) == '/') {
          pos++;
        } else {
          pos += 20;
        }
        pos = moveToDescendantOrSelf(path, pos, true);
        // needMove makes a following name test descend into the match's children: //b/c finds the
        // first b, then a c among b's children; continue skips the reset below.
        needMove = true;
        fForward = true;
        continue;
      } else if (path.regionMatches(true, pos, "descendant::", 0, 12)) {
        // descendant::
        if (m_node.getNumOfChildren() == 0) {
          throw new XPathNotFoundException(path, pos, this);
        }
        pos += 12;
        // Same search, but the current node itself cannot match.
        pos = moveToDescendantOrSelf(path, pos, false);
        needMove = true;
        fForward = true;
        continue;
      } else if (path.regionMatches(true, pos, "preceding-sibling::", 0, 19)) {
        // Moves to the previous sibling of any kind and sets fForward so the next name test scans
        // backward from there; continue skips the reset below.
        Vector peers = getPeers(m_node);
        int i = peers.indexOf(m_node);
        if (i == 0) {
          throw new XPathNotFoundException(path, pos, this);
        }
        pos += 19;
        m_node = (Node) peers.elementAt(i-1);
        m_position = m_node.getPosition();
        fForward = false;
        continue;
      } else if (path.regionMatches(true, pos, "preceding::", 0, 11)) {
        // Climbs until a node has an earlier sibling and moves to that sibling without descending
        // into it; at the top-level list with nothing earlier it throws.
        while (true) {
          Vector peers = getPeers(m_node);
          int i = peers.indexOf(m_node);
          if (i > 0) {
            m_node = (Node) peers.elementAt(i-1);
            m_position = m_node.getPosition();
            pos += 11;
            fForward = false;
            break;
          }
          if (m_node.getParent() == null) {
            throw new XPathNotFoundException(path, pos, this);
          }
          stepUp();
        }
        continue;
      } else if (path.regionMatches(true, pos, "following-sibling::", 0, 19)) {
        // Moves to the next sibling of any kind, often a whitespace text node; a name that follows
        // then scans forward from it.
        Vector peers = getPeers(m_node);
        int i = peers.indexOf(m_node);
        if (i+1 == peers.size()) {
          throw new XPathNotFoundException(path, pos, this);
        }
        pos += 19;
        m_node = (Node) peers.elementAt(i+1);
        m_position = m_node.getPosition();
      } else if (path.regionMatches(true, pos, "following::", 0, 11)) {
        // Climbs until the node or an ancestor has a next sibling and moves there; remove uses
        // this to step the cursor off the node it takes out.
        while (true) {
          Vector peers = getPeers(m_node);
          int i = peers.indexOf(m_node);
          if (i+1 < peers.size()) {
            m_node = (Node) peers.elementAt(i+1);
            m_position = m_node.getPosition();
            pos += 11;
            break;
          }
          if (m_node.getParent() == null) {
            throw new XPathNotFoundException(path, pos, this);
          }
          stepUp();
        }
      } else if (path.charAt(pos) == '@' || path.regionMatches(true, pos, "attribute::", 0, 11)) {
        // attibute::
        if (! (m_node instanceof ElementNode)) {
          throw new XPathNotFoundException(path, pos, this);
        }
        // Only elements have attributes; the name runs to the next '/' and matches ignoring case.
        // The cursor moves onto the attribute one level deeper, so a later '..' returns to its
        // element.
        if (path.charAt(pos) == '@') {
          pos++;
        } else {
          pos += 11;
        }
        int nextToken = path.indexOf('/', pos);
        if (nextToken == pos) {
          throw new XPathSyntaxException("missing node test", path, pos, this);
        }
        String attributeName = path.substring(pos, (nextToken >= 0) ? nextToken : length);
        Node node = ((ElementNode) m_node).getAttribute(attributeName);
        if (node == null) {
          throw new XPathNotFoundException(path, pos, this);
        }
        m_node = node;
        m_position = node.getPosition();
        m_depth++;
        if (nextToken < 0) {
          break;
        }
        pos = nextToken + 1;
      } else {
        // Plain name test: after an earlier name step it first descends to the first child, then
        // scans siblings from the cursor's index in the fForward direction for a match ignoring
        // case. Example: in a/b, a is found among the current siblings, then the cursor drops to
        // a's first child and scans forward for b.
        int nextToken = path.indexOf('/', pos);
        if (nextToken == pos) {
          throw new XPathSyntaxException("missing node test", path, pos, this);
        }
        String elementName = path.substring(pos, (nextToken >= 0) ? nextToken : length);
        if (needMove) {
          if (m_node.getNumOfChildren() == 0) {
            throw new XPathNotFoundException(path, pos, this);
          }
          stepDown();
        }
        Vector peers = getPeers(m_node);
        Node match = null;
        int i = peers.indexOf(m_node);
        int l = peers.size();
        Node node;
        for (; i >= 0 && i < l; i += (fForward) ? 1 : -1) {
          node = (Node) peers.elementAt(i);
          if (node.getName().equalsIgnoreCase(elementName)) {
            match = node;
            break;
          }
        }
        if (match == null) {
          throw new XPathNotFoundException(path, pos, this);
        }
        m_node = match;
        m_position = m_node.getPosition();
        if (nextToken < 0) {
          break;
        }
        pos = nextToken + 1;
        // The next name test must descend into this match; continue skips the reset below.
        needMove = true;
        continue;
      }
      // Steps that fall through here cancel a pending descent and restore forward scanning.
      needMove = false;
      fForward = true;
    } // while
  }//moveTo
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Moves the 'current node' and position to the supplied element and depth.
   */
  protected void _moveTo(Node node, int depth) {
    // Sets the cursor without checks; depth must be the value recorded with that node, as the
    // enumeration and restore supply.
    m_node = node;
    m_position = (m_node != null) ? m_node.getPosition() : 0;
    m_depth = depth;
  }//_moveTo
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  return true if the path exists, false otherwise
   */
  public boolean exists(String path) {
    // Leaves the cursor on the match, or part way along the path when a step fails; any exception,
    // including the one for a null path, gives false.
    boolean result = true;
    try {
      moveTo(path);
    } catch (Exception e) {
      result = false;
    }
    return result;
  }//exists
  
  /*------: Method ----------------------------------------------------------------------*/
  public void insertAt(XPath nodeSet, String path) throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    // Grafts the top-level nodes of nodeSet, by reference, as last children of the element at
    // path; the same Node objects stay in nodeSet's own top-level list, now with this element as
    // parent.
    if (m_nodeSet == null) {
      throw new IllegalArgumentException("This node set is empty.");
    }
    if (count(nodeSet) == 0) {
      throw new IllegalArgumentException("Node set to insert is empty.");
    }
    moveTo(path);
    if (! (m_node instanceof ElementNode)) {
      throw new IllegalArgumentException("Path does not specify an Element Node.");
    }
    ElementNode el = (ElementNode) m_node;
    int l = nodeSet.m_nodeSet.size();
    // The grafted subtree can reach this depth plus its own depth, so the walk stacks grow to
    // cover it.
    int maxdepth = m_depth + nodeSet.m_maxdepth;
    if (maxdepth > m_maxdepth)
      m_maxdepth = maxdepth;
    for (int i=0; i<l; i++) {
      el.addChild((Node) nodeSet.m_nodeSet.elementAt(i));
    }
    // Grafted nodes keep the positions from their own set, so position() stops reporting.
    m_positionsAreValid = false;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public void insertAt(XMLElement source, String path) throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    // A null source makes an empty XPath, which the size check rejects with
    // IllegalArgumentException.
    insertAt(new XPath(source), path);
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public void remove(String path) throws XPathSyntaxException, XPathNotFoundException {
    moveTo(path);
    Node node = m_node;
    try {
      // following::. moves the cursor to the next node after the target, climbing when needed; if
      // there is none the exception is ignored and the cursor stays where the climb stopped.
      moveTo("following::.");
    } catch (XPathNotFoundException e) {}
    m_positionsAreValid = false;
    ElementNode parent = node.getParent();
    // m_size drops by the element, attribute and data nodes countOf finds, mirroring what the
    // constructor counted.
    m_size -= countOf(node);
    if (parent != null) {
      parent.removeChild(node);
    } else {
      m_nodeSet.removeElement(node);
    }
  }//remove
  
  /*------: Method ----------------------------------------------------------------------*/
  private int countOf(Node node) {
    // A text node counts only when it is the very String object returned by its parent's getData,
    // as the data node from addText holds; whitespace nodes, left out of m_size at build time,
    // give 0.
    if (node instanceof TextNode) {
      ElementNode parent = node.getParent();
      return (parent != null && node.getStringValue() == parent.getXMLElement().getData()) ? 1 : 0;
    }
    if (! (node instanceof ElementNode)) {
      return 0;
    }
    ElementNode el = (ElementNode) node;
    // One for the element plus its attributes, then its children recursively: an element with two
    // attributes, data text and one bare child element counts 1+2+1+1 = 5.
    int n = 1 + ((el.m_attributes != null) ? el.m_attributes.length : 0);
    for (int i=0; i<el.getNumOfChildren(); i++) {
      n += countOf(el.getChild(i));
    }
    return n;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public void remove() throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    // Removes the current node with its subtree.
    remove(".");
  }
  
  /*------: Embedded Class -------------------------------------------------------------*/
  private class IndentTraversal implements Traversal {
    
    /**
     * This walk's own depth of the last processed node, separate from the outer cursor depth; 0
     * before the first call.
     */
    int m_depth;
    /**
     * Current indentation at two spaces per level, starting from the indent argument: indent 2
     * gives four spaces.
     */
    String m_pad;
    
    IndentTraversal(int indent) {
      m_depth = 0;
      m_pad = "";
      while (indent-- > 0)
        m_pad = new StringBuffer()
          .append(m_pad)
          .append("  ")
          .toString();
    }
    
    @Override
    public void openElement(ElementNode el, int[] stack, int depth, int floor) {
      Node node;
      Vector peers = getPeers(el);
      int i = peers.indexOf(el);
      // If the element starts with an element or with text holding a newline, a newline node goes
      // first and a pad node last, putting its content on its own lines. Raising stack[depth] to 1
      // makes the walk skip the inserted newline and start at the original first child.
      if (el.getNumOfChildren() > 0) {
        node = el.getChild(0);
        if (node instanceof ElementNode ||
            ((TextNode) node).getStringValue().indexOf('\n') != -1) {
          node = new TextNode("\n", 0);
          node.setParent(el);
          el.getChildren().insertElementAt(node, 0);
          stack[depth]++;
          if (m_pad.length() > 0) {
            el.addChild(new TextNode(m_pad, 0));
          }
        }
      }
      // For elements below the top level, pad is inserted before the element among its siblings;
      // when the parent is inside the walk its next-child index moves up one so it still points
      // past this element.
      if (m_pad.length() > 0 &&
          m_depth > 1) {
        node = new TextNode(m_pad, 0);
        node.setParent(el.getParent());
        peers.insertElementAt(node, i);
        if (depth > floor)
          stack[depth-1]++;
      }
    }
    
    @Override
    public void closeElement(ElementNode el, int[] stack, int depth, int floor) {
      Node node;
      if (m_pad.length() > 0 &&
          m_depth > 1) {
        Vector peers = getPeers(el);
        int i = peers.indexOf(el);
        node = new TextNode("\n", 0);
        node.setParent(el.getParent());
        peers.insertElementAt(node, i+1);
        if (depth > floor)
          stack[depth-1]++;
        m_pad = m_pad.substring(2);
      }
    }
    
    @Override
    public boolean processNode(Node node, int[] stack, int depth, int floor) {
      // Grows the pad by two spaces each time the walk goes deeper than the last processed node.
      if (m_depth > 0 && depth > m_depth) {
        m_pad = new StringBuffer()
          .append(m_pad)
          .append("  ")
          .toString();
      }
      m_depth = depth;
      boolean traverse;
      if (node instanceof ElementNode) {
        // Elements that already carried source whitespace are not re-indented inside; closeElement
        // still adds the newline after them.
        if (! ((ElementNode) node).isFormatted()) {
          traverse = true;
        } else {
          traverse = false;
          closeElement((ElementNode) node, stack, depth, floor);
        }
      } else {
        traverse = false;
      }
      // Shrinks the pad by two spaces whenever the node's children are skipped.
      if (! traverse && m_pad.length() > 0) {
        m_pad = m_pad.substring(2);
      }
      return traverse;
    }
    
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public void indent(String path, int indent) throws XPathSyntaxException, XPathNotFoundException, IllegalArgumentException {
    moveTo(path);
    if (! (m_node instanceof ElementNode)) {
      throw new IllegalArgumentException("Path does not specify an Element Node.");
    }
    // The new whitespace nodes get position 0 and are not counted in m_size; the walk leaves the
    // cursor on the element's parent.
    m_positionsAreValid = false;
    IndentTraversal traversal = new IndentTraversal(indent);
    _traverse(traversal);
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String getStringValue(String path) throws XPathSyntaxException, XPathNotFoundException {
    moveTo(path);
    // An element gives its direct text children joined, an attribute its value and a text node its
    // text.
    return m_node.getStringValue();
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String getStringValue() throws XPathSyntaxException, XPathNotFoundException {
    // '.' keeps the cursor, so this reads the current node.
    moveTo(".");
    return m_node.getStringValue();
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String getStringOptValue(String path) {
    // Null on any failure, including a null path.
    String result = null;
    try {
      moveTo(path);
      result = m_node.getStringValue();
    } catch (Exception e) {}
    return result;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Returns an Enumeration over all elements matching 'path', which itself must be a path with
   *  the very last item representing either an element or element pattern only (not a text value,
   *  for instance).  Example:
   * <pre>
   *  XPath nodeSet = ...
   *  Enumeration list = nodeSet.enumerate("/test/entry");
   *  while (list.hasMoreElements()) {
   *    nodeSet = (XPath) list.nextElement();
   *    entry = nodeSet.string();
   *  }
   * </pre>
   *
   *  @param an abbreviated xpath expression pointing to elements and/or child elements.
   *
   *  @return the enumeration.
   *
   */
  public Enumeration enumerate(String path) throws XPathSyntaxException {
    // The enumeration moves this same XPath as it goes and hands it back from nextElement; a
    // relative path is resolved from the current node.
    return new XPathEnumeration(this, path);
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Return last position in this nodeSet, which is same as count()
   */
  public int last() {
    return m_size;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Return position of current context
   */
  public int position() {
    // m_position follows the cursor; after an edit the stored numbers no longer match document
    // order, hence -1.
    if (m_positionsAreValid) {
      return m_position;
    } else {
      return -1;
    }
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Return size of this nodeSet
   */
  public static int count(XPath nodeSet) {
    // Counts as described at m_size; a null set counts 0.
    return (nodeSet != null) ? nodeSet.m_size : 0;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /* unimplemented
   */
  public XPath id(Object o) {
    return null;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String localName() {
    if (m_node != null) {
      // Reads the cursor node; text nodes give the empty string.
      return m_node.getExpandedName().localname;
    } else {
      return "";
    }
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public static String localName(XPath nodeSet) {
    // Reads the set's first top-level node, not its cursor.
    if (nodeSet == null || nodeSet.m_nodeSet == null)
      return "";
    Node node = (Node) nodeSet.m_nodeSet.elementAt(0);
    return node.getExpandedName().localname;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String namespaceUri() {
    if (m_node != null) {
      // Attributes report their element's namespace, as assigned in addAttributes.
      return m_node.getExpandedName().namespace;
    } else {
      return "";
    }
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public static String namespaceUri(XPath nodeSet) {
    if (nodeSet == null || nodeSet.m_nodeSet == null)
      return "";
    Node node = (Node) nodeSet.m_nodeSet.elementAt(0);
    return node.getExpandedName().namespace;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String name() {
    if (m_node != null) {
      // Returns the local name, the same value as localName().
      return m_node.getExpandedName().localname;
    } else {
      return "";
    }
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public static String name(XPath nodeSet) {
    if (nodeSet == null || nodeSet.m_nodeSet == null)
      return "";
    Node node = (Node) nodeSet.m_nodeSet.elementAt(0);
    return node.getExpandedName().localname;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public static String string(Object o) {
    if (o == null)
      return "";
    // An XPath gives the string value of its current node, other objects their toString.
    if (o instanceof XPath)
      return ((XPath) o).string();
    return o.toString();
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  public String string() {
    if (m_node == null)
      return "";
    return m_node.getStringValue();
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Saves the current context.  allows exists / enumerate without disturbing live iteration
   */
  public void save() {
    // One slot only, so a second save overwrites the first.
    m_savedPos = m_node;
    m_savedDepth = m_depth;
  }
  
  /*------: Method ----------------------------------------------------------------------*/
  /**
   *  Restores the last saved context, if any.
   */
  public void restore() {
    _moveTo(m_savedPos, m_savedDepth);
  }
  
}
