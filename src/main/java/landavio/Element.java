package landavio;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import landavio.servicesimpl.XMLConfigurationManager;
import landavio.xml.XMLElement;
import landavio.xml.XMLSyntaxException;

/**
 * Root class for all elements in the XML tree.  Provides structure, recursive
 * methods, ability to write data out as XML, and the abstract method
 * getValueString(), to be implemented by the children.
 *
 * <br>Additionally, during loading and normal runtime, change events
 * are propagated all the way up the tree when fireElementChanged()
 * is called.  The root element will then fire an event to any listeners, which
 * will then be able to, e.g., update a Tree view on screen.
 */
public abstract class Element implements ElementListener {
  /** number of spaces per indentation level */
  public static final int INDENT = 4;
  /** string for type field */
  public static final String TYPE_STRING = "type";
  /** string for UI editor field */
  public static final String EDITOR_STRING = "editor";
  /** string for comment field */
	public static final String COMMENT_STRING = "comment";
  /** Type string for boolean */
	public static final String BOOLEAN_TYPE   = "boolean";
  /** Type string for container */
	public static final String CONTAINER_TYPE = "container";
  /** Type string for integer */
	public static final String INTEGER_TYPE   = "integer";
  /** Type string for long */
	public static final String LONG_TYPE      = "long";
  /** Type string for string */
	public static final String STRING_TYPE    = "string";
  /** Type string for list */
  public static final String LIST_TYPE      = "list";

	// ElementEvent Reasons for Changed Events
	private final static int UNKNOWN_REASON = 0;
  /** ElementEvent reason code for value changed */
	public final static int VALUE_CHANGED = 1;
  /** ElementEvent reason code for child added */
	public final static int CHILD_ADDED = 2;
  /** ElementEvent reason code for child removed */
	public final static int CHILD_REMOVED = 3;
  /** ElementEvent reason code for attribute changed */
	public final static int ATTRIBUTE_CHANGED = 4;
  /** ElementEvent reason code for attribute added */
	public final static int ATTRIBUTE_ADDED = 5;
  /** ElementEvent reason code for attribute removed */
	public final static int ATTRIBUTE_REMOVED = 6;
	private final static int MAX_REASON = ATTRIBUTE_REMOVED;
	private final static int MIN_REASON = VALUE_CHANGED;

	// String representations of the reasons for debugging
	private final static String[] s_reasonStrings =
	{
		"Unknown",
		"ValueChanged",
		"ChildAdded",
		"ChildRemoved",
		"AttributeChanged",
		"AttributeAdded",
		"AttributeRemoved"
	};

  /**
   * Never externalize.
   */
	public final static int EXTERNALIZE_NEVER = 1;
  /**
   * Always externalize.
   */
	public final static int EXTERNALIZE_ALWAYS = 2;
  /**
   * Only externalize if the value has changed.
   */
	public final static int EXTERNALIZE_CHANGES = 3;

	protected String name;
	protected Vector children;
	protected Element parent;
  private Hashtable attributes;
	protected Vector listenerList = new Vector();
	private static int level = 0;
	protected int externalization_policy;
	/**
	 *
	 * @param parent Parent Element
	 * @param name Name of Element
	 */
	public Element(Element parent, String name) {
		this(parent, name, "");
	}

	/**
	 *
	 * @param parent Parent Element
	 * @param name Name of Element
	 * @param comment Comment of Element (this is normally read/written out as an attribute to the XML)
	 */
	public Element(Element parent, String name, String comment) {
	  // Runs from the base constructor, so getType() and attributeChanged() in a subclass run
	  // before the subclass's own fields are set; getType() must not depend on them.
	  this.name = name;
		attributes = new Hashtable();
		children = new Vector();
		// The type attribute is set first, so it exists before any listener hears about this
		// element being added.
		setAttribute(TYPE_STRING, getType());
    // Attaching fires CHILD_ADDED up the tree before the comment, the externalization policy and
    // the validator array are set, so listeners see a partly set-up element.
    if (parent != null) parent.addChild(this);
    setComment(comment);
		setExternalizationPolicy(EXTERNALIZE_CHANGES);
    // Starts empty rather than null; validateAndParseValue still checks for null because it can
    // run during the parent.addChild call above.
    m_validators = new ElementDataValidator[0];
	}

  /**
   * Adds a validator object that will be used
   * to validate data whenever a string is parsed
   * into the Element.  This is protected by synchronization
   * and will do nothing if the supplied validator is
   * already present.
   * @param validator ElementDataValidator to be added
   */
  public synchronized void addDataValidator(ElementDataValidator validator) {
    // Identity check, so the same validator object is installed at most once.
    if (locateValidator(validator) != -1) return;
    // Copy-on-write: a new array replaces the old one instead of changing it in place.
    ElementDataValidator[] newValidators = new ElementDataValidator[m_validators.length+1];
    System.arraycopy(m_validators, 0, newValidators, 0, m_validators.length);
    newValidators[m_validators.length] = validator;
    m_validators = newValidators;
  }

  /**
   * Takes out the supplied ElementDataValidator, if currently
   * installed as a validator.  If not, this silently exits.
   * This is protected by synchronization.
   * @param toRemove ElementDataValidator to remove
   */
  public synchronized void removeDataValidator(ElementDataValidator toRemove) {
    // Removal also builds a new array; a validator that is not installed leaves the array
    // untouched.
    int location = locateValidator(toRemove);
    if (location == -1) return;
    if (location == 0) {
      // remove off the front
      if (m_validators.length == 1) {
        m_validators = new ElementDataValidator[0];
        return;
      }
      ElementDataValidator[] newValidators = new ElementDataValidator[m_validators.length-1];
      System.arraycopy(m_validators, 1, newValidators, 0, newValidators.length);
      m_validators = newValidators;
      return;
    }
    if (location == m_validators.length-1) {
      // remove off the end
      ElementDataValidator[] newValidators = new ElementDataValidator[m_validators.length-1];
      System.arraycopy(m_validators, 0, newValidators, 0, newValidators.length);
      m_validators = newValidators;
      return;
    }
    // removing from the middle
    ElementDataValidator[] newValidators = new ElementDataValidator[m_validators.length-1];
    // first chunk...
    System.arraycopy(m_validators, 0, newValidators, 0, location);
    // second chunk...
    System.arraycopy(m_validators, location+1, newValidators, location, 
                     (m_validators.length-1 - location));
    m_validators = newValidators;
  }

  /**
   * Hunts for the specified ElementDataValidator by doing
   * an "==" on the objects.
   * @return -1 if the specified object was not found, 0 to x if it was found,
   * and x being the index into m_validators where the object was found
   */
  private int locateValidator(ElementDataValidator toFind) {
    // Uses == rather than equals(), so an equal but different object is not found.
    for (int i=0; i<m_validators.length; i++) {
      if (m_validators[i] == toFind) return i;
    }
    return -1;
  }

  private ElementDataValidator[] m_validators;

  /**
   * Sets the externalization policy for use when writing
   * out the Element.
   * @param policy {@link #EXTERNALIZE_NEVER}, {@link #EXTERNALIZE_ALWAYS},
   * {@link #EXTERNALIZE_CHANGES}
   */
	public void setExternalizationPolicy(int policy) {
		externalization_policy = policy;
	}
  /**
   * Gets the value:  {@link #EXTERNALIZE_NEVER}, {@link #EXTERNALIZE_ALWAYS},
   * {@link #EXTERNALIZE_CHANGES}
   * @return the value
   */
	public int getExternalizationPolicy() {
		return externalization_policy;
	}


  // getters & setters

	/**
	 * Element getName()
	 * @return Element getName()
	 */
	public String getName() {
		return name;
	}

  /**
   * Adds an ElementListener to listenerList
   * @param l ElementListener Object
   */
  public void addElementListener(ElementListener l) { listenerList.add(l); }
  /**
   * Removes an ElementListener from listenerList
   * @param l ElementListener Object
   */
  public void removeElementListener(ElementListener l) { listenerList.remove(l); }
	/**
	 * Element getParent()
	 * @return Element getParent()
	 */
	public Element getParent() {
		return parent;
	}


	// Child handlers

	/**
	 * Removes and fires an Element Changed event
	 * @param i Element's position in the list of children
	 */
	public void removeChild(int i) {
		removeChild(getChild(i));
	}

	/**
	 * Removes and fires an Element Changed event
   * @param child Element to remove
   */
	public void removeChild(Element child) {
		// The child is detached and stops reporting to this element before the event, so the event
		// does not come back up through it. The event is fired even if the child was not in the
		// list.
		child.setParent(null);
		child.removeElementListener(this);
		children.remove(child);
    fireElementChanged(CHILD_REMOVED);
	}

	/**
	 * Adds and fires an Element Changed event
	 * @param child Element to add
	 */
	public void addChild(Element child) {
		// This element listens to the child, which is how the child's events reach the parent. The
		// event's source is the child, not this element.
		children.add(child);
		child.setParent(this);
		child.addElementListener(this);
		fireElementChanged(CHILD_ADDED, child);
	}

  /**
   * Only adds the Element to this Element once it has finished
   * setting all its data up with the supplied XMLElement, which is assumed
   * to be the default xml element.  This method is used when constructing
   * an Element in Java rather than with an XMLElement, but it is necessary
   * to document a default entry in the config file.
   * @param child Element to add
   * @param defaultXMLElement XMLElement for the default entry
   * @throws BadElementException if the element cannot be set up
   * @throws XMLSyntaxException if the XMLElement has syntax problems
   */
  public void addChild(Element child, XMLElement defaultXMLElement)
    throws BadElementException, XMLSyntaxException {
    // The child is filled in from the default XML before it is attached, so the add event sees a
    // fully set-up element.
    XMLConfigurationManager.processElement(
      defaultXMLElement, child, true, true);
    addChild(child);
	}

  // iterate and find

	/**
	 * Returns an iterator over the children
	 * @return Iterator over the children
	 */
	public Iterator getChildIterator() {
		return children.iterator();
	}

	/**
	 * Returns a list iterator over the children
	 * @return ListIterator over the children
	 */
	public ListIterator getChildListIterator() {
	  return children.listIterator();
	}

	/**
	 * Element getChild()
   * @param n Integer offset of child to get
	 * @return Element getChild()
	 */
	public Element getChild(int n) {
		return (Element) children.elementAt(n);
	}

  /**
	 * Element getChild()
   * @param name String name to search for
	 * @return Element getChild(), or null if no child has that name
	 */
	public Element getChild(String name) {
    // Works on a snapshot of the children; returns the first child with a matching name.
    Object[] objs = children.toArray();
    for (int i=0; i<objs.length; i++) {
      Element child = (Element)objs[i];
      if (child.getName().equals(name)) return child;
    }
		return null;
	}

  // List information...

  /**
   * Returns the number of children currently attached
   * @return Number of children currently attached
   */
  public int childCount() {
    return children.size();
  }

  /**
   * Convenience API to come up with an array of all children.
   * Calls Element[] getChildren(Element[] dummy) after creating
   * the correct size array.
   * @return Array of children
   */
  public Element[] getChildren() {
    return getChildren(new Element[childCount()]);
  }

  /**
   * This API will use the already allocated input parameter
   * if the array size is exactly childCount().  Otherwise, it
   * will construct an array with the exact size.
   * @param copyInto The array to copy the children into
   * @return Array of children
   */
  public Element[] getChildren(Element[] copyInto) {
    // A wrong-sized array is replaced. For example, with 3 children a length-5 array is not used
    // and a new length-3 array is returned.
    if (copyInto.length != childCount()) {
      copyInto = new Element[childCount()];
    }
    return (Element[])children.toArray(copyInto);
  }



	// print the xml





	/**
	 * Writes the Element and its children as XML
	 * @param out PrintWriter to write to
	 */
	public void printXML(PrintWriter out) {
		synchronized (Element.class) {
		out.print(getIndentString());
		out.print("<");
		out.print(getName());
		out.print(getAttributesString());
		out.println(">");
		// The indent level is static and shared by every Element. Each pushLevel must be matched
		// by a popLevel, or all later output stays shifted.
		pushLevel();
		String vs = getValueString();
		if (vs.length() > 0) {
			out.print(getIndentString());
			out.println(vs);
		}
		if (children.size() > 0) {
			// Holding the Vector's lock blocks add and remove calls while the children are
			// iterated.
			synchronized (children) {
				Iterator it = getChildIterator();
				while (it.hasNext()) {
					Element el = (Element) it.next();
					el.printXML(out);
				}
			}
		}
		popLevel();
		out.print(getIndentString());
		out.print("</");
		out.print(getName());
		out.println(">");
		}
	}

  /**
   * Uses printXML(PrintWriter out) with a StringWriter wrapped in
   * a PrintWriter.
   * @return String representation of this element... exactly as printXML
   * would have produced it
   */
  public String toXMLString() {
    StringWriter sr = new StringWriter();
    PrintWriter strpr = new PrintWriter(sr);
    printXML(strpr);
    return sr.toString();
  }

  /**
   * Traverses the tree below this node and returns the XML
   * changes since the last save event in XML form as a single
   * String. DEFAULT RECURSIVE WRITER
   * @return String of XML changes
   */
	public String changesToString() {
    // An element that needs saving forces its whole subtree to be written.
    return changesToString(needsSaving());
	}

	/**
	 * If parent is changed, means I need to save
	 * and I haven't been saved yet, so write everything.
	 * Otherwise go through child entries and return all of their
	 * changes.
   *
   * @param forceSaves true will cause everything, or dangling elements
   * in the tree, to be written, regardless of what the normal save behavior
   * of the Element in question is.
   * @return String of XML changes
	 */
	public String changesToString(boolean forceSaves) {
		synchronized (Element.class) {
		StringBuffer childBuf = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		if (children.size() > 0) {
			synchronized (children) {
				Iterator it = getChildIterator();
        pushLevel();
				while (it.hasNext()) {
					Element el = (Element) it.next();
					// A child is written in full if the caller forces it or if this element itself
					// needs saving.
					childBuf.append(el.changesToString(forceSaves || needsSaving()));
				}
        popLevel();
			}
		}
    // The tags are written when this element has changes or any descendant does. Attributes are
    // never included here.
    if (needsSaving() || forceSaves || childBuf.length() > 0) {
      sb.append(getIndentString());
      sb.append("<");
      sb.append(getName());
      sb.append(">");
      sb.append("\n");
      // The value is written only for this element's own change or a forced save, not when a
      // descendant alone changed.
      if (needsSaving() || forceSaves) {
        pushLevel();
        String vs = getValueString();
        if (vs.length() > 0) {
          sb.append(getIndentString());
          sb.append(vs);
          sb.append("\n");
        }
        popLevel();
      }
      sb.append(childBuf.toString());
		  sb.append(getIndentString());
		  sb.append("</");
		  sb.append(getName());
		  sb.append(">");
		  sb.append("\n");
    }
		return sb.toString();
		}
	}

	/**
	 * Determines whether the element should be externalized.
	 * @return boolean
	 */
	protected boolean needsSaving() {
		switch (externalization_policy) {
			case EXTERNALIZE_NEVER :
				return false;

			case EXTERNALIZE_ALWAYS :
				return true;
			case EXTERNALIZE_CHANGES :
				return valueModified();
			// An unrecognised policy value is treated as EXTERNALIZE_ALWAYS.
			default :
				return true; //=Always
		}
	}

	/**
	 * Determine whether this element's value has been modified since the last
	 * time is was written out.  This must be overridden.
	 * @return boolean
	 */
	protected boolean valueModified() {
		return false;
	}

	/**
	 * Returns the elements from the root down to this element.
	 * @return array with the root first and this element last
	 */
	public Element[] getPathToRoot() {
		int i;
		int count = 1;
		// The path holds at most 100 entries. In a deeper tree it starts 100 levels up, not at the
		// root.
		int maxDepth = 100;
		Element ptr = this;
		while (true) {
			ptr = ptr.getParent();
			if (ptr == null)
				break;
			if (count == maxDepth)
				break; // for sanity if the tree is badly formed...
			count++;
		}
		Element[] els = new Element[count];
		ptr = this;
		// Filled from the end, so for root > a > this the result is [root, a, this].
		for (i = count - 1; i >= 0; i--) {
			els[i] = ptr;
			ptr = ptr.getParent();
		}
		return els;
	}

	public String[] pathAsStringArray() {
		Element[] elements = getPathToRoot();
		String[] ret = new String[elements.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = elements[i].getName();
		}
		return ret;
	}

	/**
	 * Joins the names on the path from the root to this element.
	 * @param delim separator placed between the names
	 * @return the joined path
	 */
	public String printPath(String delim) {
		Element[] elements = getPathToRoot();
		StringBuffer ret = new StringBuffer();
		synchronized (ret) {
			for (int i = 0; i < elements.length; i++) {
				ret.append(elements[i].getName());
				// No trailing delimiter; for root > a > b with "/" this gives "root/a/b".
				ret.append(i == elements.length -1 ? "" : delim);
			}
		}
		return ret.toString();
	}

	public String printPath() {
		return printPath("/");
	}
  /**
   * Overload this method to watch for any attributes that are changing.
   * @param name String
   * @param Value String
   */
  protected void attributeChanged(String name, String Value) {};

  /**
   * Returns the type of the Element
   * @return String type of Element
   */
	protected abstract String getType();

	/**
	 * Returns a String representation of the value
	 * @return String representation of the value
	 */
	public abstract String getValueString();

	/**
	 * Takes in a String value, validates it using the
	 * installed validators, and if it passes this, sends
   * the string into parseValue(...).
	 * @param str Value toParse and validate
	 * @throws BadElementException if there is a problem in
   * parsing or validating the raw string into the native
   * data type it is meant to be.
	 */
	public void validateAndParseValue(String str) throws BadElementException {
    ElementDataValidator[] validators = m_validators;
    if (validators != null) {
      for (int i=0; i<validators.length; i++) {
        validators[i].validateValue(this, str);
      }
    }
    parseValue(str);
	}

  public void validateAndParseDefaultValue(String str)
    throws BadElementException {
    ElementDataValidator[] validators = m_validators;
    if (validators != null) {
      for (int i=0; i<validators.length; i++) {
        validators[i].validateValue(this, str);
      }
    }
    parseDefaultValue(str);
  };

	/**
	 * Assigns a value from a String
   * NOTE:  There is no validation here!  To run all installed
   * validators, use validateAndParseValue(String)
	 * @param str String to parse for value
	 */
	public abstract void parseValue(String str);

  /**
   * Assigns the default value from a String
   * @param str String value
   */
  public abstract void parseDefaultValue(String str);

	/**
	 * Handles ElementEvents from child Elements
	 * Propagates them up the Element Tree until it hits the root, then
	 * fires the ElementEvent to all its listeners
	 * @param e ElementEvent to be fired
	 */
	public void elementChanged(ElementEvent e) {
		Element el = (Element) e.getSource();
		// Events whose source is EXTERNALIZE_NEVER are dropped here and never reach the root's
		// listeners.
		if (el.getExternalizationPolicy() != EXTERNALIZE_NEVER) {
			if (parent != null) {
				parent.elementChanged(e);
			} else {
				// Only the root hands the event to its own listeners, such as a tree view.
				fireElementChanged(e); // root element fires the ElementEvent
			}
		}
	}

	/**
	 * Fires an ElementEvent with reason VALUE_CHANGED
	 */
	protected void fireElementChanged() {
		fireElementChanged(VALUE_CHANGED);	
	}

  /**
   * Fires an ElementEvent with the specified reason
   * @param reason Reason for the change
   */
  protected void fireElementChanged(int reason) {
    fireElementChanged(reason, this);
  }

  /**
   * Fires an Element Event using the supplied reason code
   * on the specified Element
   * @param reason int reason code
   * @param element the target Element for the event
   */
  protected void fireElementChanged(int reason, Element element) {
    ElementEvent elementEvent = new ElementEvent(element);
    elementEvent.setReason(reason);
    fireElementChanged(elementEvent);
  }

	/**
	 * Fires an arbitrary ElementEvent to all listeners
	 * @param event ElementEvent to be fired
	 */
	protected void fireElementChanged(ElementEvent event) {
		// Dispatch goes over a snapshot, newest listener first, so listeners can add or remove
		// listeners during an event.
		Object[] listeners = listenerList.toArray();
		for (int i = listeners.length - 1; i >= 0; i-- ) {
			((ElementListener) listeners[i]).elementChanged(event);
		}
	}

	/**
	 * comment getter
	 * @return String comment
	 */
  public String getComment() {
	  return (String) attributes.get(COMMENT_STRING);
  }
  /**
   * comment setter
   * @param comment String comment
   */
  public void setComment(String comment) {
    setAttribute(COMMENT_STRING, comment);
  }

	/**
	 * parent setter
	 * @param parent Element Parent Element
	 */
	public void setParent(Element parent) {
		this.parent = parent;
	}

	protected int getLevel() {
		return level;
	}

  /**
   * Increments the level
   */
	protected void pushLevel() {
		level++;
	}

	/**
	 * Decrements the level
	 */
	protected void popLevel() {
		level--;
	}

  /**
   * For formatting the XML files
   * @return String
   */
	protected String getIndentString() {
		StringBuffer sb = new StringBuffer();
		int num_spaces = level * INDENT;
		for (int i = 0; i < num_spaces; i ++ ) {
			sb.append(" ");
		}
		return sb.toString();
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
    // Runs for every put, including the type and comment set in the constructor.
    attributeChanged(name, value);
	}

  protected String getAttribute(String name) {
    return (String)attributes.get(name);
  }
	/**
	 * Builds the attribute text for the opening tag, type first, then
	 * comment, then the rest.
	 * @return attribute text, or an empty string if there are none
	 */
	protected String getAttributesString() {
		if (attributes.size() > 0) {
			StringBuffer sb = new StringBuffer();
			// The clone keeps type and comment from being written twice while the original map is
			// left alone.
			Hashtable atclone = (Hashtable)attributes.clone();
			sb.append(" ");
			// Order is type first on the tag line, then the comment on its own indented line, then
			// the other attributes in hash order, e.g. ` type="string"` followed by a new line and
			// `comment="..."`.
			String str = (String)attributes.get(TYPE_STRING);
			if (str != null) {
        atclone.remove(TYPE_STRING);
				sb.append(getAttributeString(TYPE_STRING, str));
			}
			str = (String)attributes.get(COMMENT_STRING);
			if (str != null) {
			  sb.append("\n  ");
        sb.append(getIndentString());
        atclone.remove(COMMENT_STRING);
        sb.append(getAttributeString(COMMENT_STRING, str));
			}
			Iterator it = atclone.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				sb.append("\n");
				sb.append(getIndentString());
				sb.append("  ");
				sb.append(me.getKey());
				sb.append("=\"");
				sb.append(me.getValue());
				sb.append("\"");
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	protected String getAttributeString(String type, String val) {
		StringBuffer sb = new StringBuffer();
 		sb.append(type);
		sb.append("=\"");
		sb.append(val);
		sb.append("\"");
		return sb.toString();
	}

	public Map.Entry[] getAttributes() {
	  Map.Entry[] entries = new Map.Entry[attributes.size()];
		return (Map.Entry[])attributes.entrySet().toArray(entries);
	}
	/**
	 * reasonToString converts an ElementEvent reason to a proper
   * string so that it can be localized.
	 * @param event Event to convert the reason to string
   * @return String value of the event reason
	 */
	public final static String eventReasonToString(ElementEvent event) {
		return eventReasonToString(event.getReason());
	}

	public final static String eventReasonToString(int rCode) {
		// Codes outside VALUE_CHANGED..ATTRIBUTE_REMOVED map to "Unknown"; s_reasonStrings indexes
		// line up with the reason codes.
		if (rCode < MIN_REASON || rCode > MAX_REASON) {
			return s_reasonStrings[UNKNOWN_REASON]; // unknown reason
		}
		return s_reasonStrings[rCode];
	}

  /**
   * Dumps tree to the specified output stream.
   * @param out output stream
   * @param topElement root of tree to dump (can be 'fake', it dumps all
   * children anyways)
   * @throws Exception catch all for typecast and io exceptions
   */
  public final static void dumpTree(OutputStream out, Element topElement)
    throws Exception {
    PrintWriter pw = new PrintWriter(out);
    printElement("", "  ", topElement, pw, false, true);
    pw.flush();
  }

  /**
   * Helper method for dumpTree
   */
  private static final void printElement(String currentIndent, String indent,
                                         Element element, PrintWriter pw,
                                         boolean markContainers,
                                         boolean showComments)
    throws Exception {
    String comment = element.getComment();
    if (comment == null) comment = "";
    // The BEGIN/ENDOF banners are written only when markContainers is true; dumpTree passes false.
    if ((element instanceof ContainerElement) && (markContainers)) {
      pw.println(currentIndent+"<!--");
      pw.println(currentIndent+"//////////////////////////////////////////////////////");
      pw.println(currentIndent+"// BEGIN "+element.getName()+" CONTAINER");
      pw.println(currentIndent+"-->");
    }
    if (showComments) {
      pw.println(currentIndent+"<!--");
      printComment(currentIndent+indent, comment, pw);
      pw.println(currentIndent+"-->");
      pw.println(currentIndent+"<"+element.getName()+">");
    }
    // Containers recurse into their children one indent deeper; other elements print their value
    // string.
    if (element instanceof ContainerElement) {
      ListIterator it = element.getChildListIterator();
      while (it.hasNext()) {
        printElement(currentIndent+indent, indent, (Element)it.next(), pw, markContainers, showComments);
      }
    } else {
      pw.println(currentIndent+indent+element.getValueString());
    }
    pw.println(currentIndent+"</"+element.getName()+">");
    if ((element instanceof ContainerElement) && (markContainers)) {
      pw.println(currentIndent+"<!--");
      pw.println(currentIndent+"// ENDOF "+element.getName()+" CONTAINER");
      pw.println(currentIndent+"//////////////////////////////////////////////////////");
      pw.println(currentIndent+"-->");
    }
  }

  /**
   * Prints the comment wrapped at whitespace around 40 characters per line.
   */
  private static final void printComment(String currentIndent, String comment, PrintWriter pw) {
    String remainder = comment.trim();
    // Breaks at the last whitespace at or before index 40. If there is none, it breaks at the
    // first whitespace from index 39 on. If there is still none, the rest is printed as one line.
    while (remainder.length() > 40) {
      boolean found = false;
      for (int i=40; i>0; i--) {
        if (Character.isWhitespace(remainder.charAt(i))) {
          pw.println(currentIndent + remainder.substring(0, i));
          // Trimming removes the whitespace used for the break, so the next line does not start
          // with a space.
          remainder = remainder.substring(i).trim();
          found = true;
          break;
        }
      }
      if (!found) {
        for (int i = 39; i<remainder.length(); i++) {
          if (Character.isWhitespace(remainder.charAt(i))) {
            pw.println(currentIndent + remainder.substring(0, i));
            remainder = remainder.substring(i).trim();
            found = true;
            break;
          }
        }
      }
      if (!found) break;
    }
    if (!"".equals(remainder)) pw.println(currentIndent + remainder);
  }
}
