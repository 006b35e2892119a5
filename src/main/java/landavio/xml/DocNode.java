package landavio.xml;

import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML DocNode (node in a XML document).
 */
public class DocNode {

	/**
	 * Insertion order is kept, and toXML writes children in this order.
	 */
	Vector children;
	DocNode parent;

	Hashtable attributes;

	String charData;
	String name;
	/**
	 * Written in place of password values by toXML only; stored values are never altered.
	 */
	static String passwordPrint;

	boolean attributeEncoded;
	String[] encodedElementsNames;
	static {
		passwordPrint = "********";
	}

	public DocNode(String name) { this(name, null); }

	public DocNode(String name, DocNode parent) {
		this.name = name;
		this.parent = parent;

		// An empty array rather than null, so lookups at the root need no null check.
		this.encodedElementsNames = new String[0];
		attributes = new Hashtable();
		charData = new String();
		children = new Vector();
		// A node built with a parent registers itself, so the caller must not add it again.
		// addChild would skip it anyway.
		if (parent != null)
			parent.addChild(this);
		attributeEncoded = false;
	}

	/**
	 * Add element to list of those whose attributes and CDATA are already encoded.<br>
	 *
	 * The name is stored at the root node, so it applies to the whole tree
	 */
	public void addEncodedElementName(String name) {
		if (name == null)
			return;
		// Only the root holds the list. Each call walks up the parent chain, so a node whose
		// parent is later changed sees the new root's names.
		if (parent != null)
			parent.addEncodedElementName(name);
		else {
			String[] newNames = new String[encodedElementsNames.length + 1];
			System.arraycopy(encodedElementsNames, 0, newNames, 0, encodedElementsNames.length);
			// Duplicates are not checked. Each add copies the whole array, so adding the same name
			// twice stores it twice.
			newNames[encodedElementsNames.length] = name;
			encodedElementsNames = newNames;
		}
	}

	/**
	 * Check if this element's attributes and CDATA has already been encoded.<br>
	 *
	 * Checks up the tree for the name, the list is kept at the root node
	 */
	public boolean isElementEncoded(String name) {
		if (name == null)
			return false;
		if (parent != null) {
			return this.parent.isElementEncoded(name);
		} else {
			// Names match ignoring case, so "Foo" and "FOO" are treated as the same element.
			for (int i=0; i < encodedElementsNames.length; i++)
				if (name.equalsIgnoreCase(encodedElementsNames[i]))
					return true;
		} 
		return false;
	}

	/**
	 * Get the name of this DocNode
	 */
	public String getName() { return name; }

	/**
	 * Set the name of this DocNode
	 */
	public void setName(String name) { this.name = name; }

	/**
	 * Set the parent DocNode, null if there isn't one.  Differs from addChild which will ONLY add this as a child.
	 */
	public void setParent(DocNode parent) { this.parent = parent; }

	/**
	 * Get the parent DocNode
	 */
	public DocNode getParent() { return parent; }

	/**
	 * Add a child to this DocNode.
	 */
	public void addChild(DocNode child) { 
		// DocNode does not override equals, so contains() compares identity. Two distinct nodes
		// with equal names are both kept.
		if (!children.contains(child))
			children.addElement(child);
	}

	/**
	 * Remove the child if it exists
	 */
	public void removeChild(DocNode child) {
		children.removeElement(child);
	}

	/**
	 * Remove the child at the given index
	 */
	public void removeChild(int index) {
		// Unlike getChild(int), a bad index here throws ArrayIndexOutOfBoundsException from
		// Vector.
		children.removeElementAt(index);
	}

	/** Get the child DocNodes of this DocNode  */
	public DocNode[] getChildren() {
		// Returns a copy of the list. Reordering it does not affect this node, though the nodes
		// themselves are shared.
		DocNode[] ret = new DocNode[children.size()];
		children.copyInto(ret);
		return ret;
	}

	/**
	 * Get the child at the given index, null if out of range
	 */
	public DocNode getChild(int index) {
		if (index >= 0 && index < children.size())
			 return (DocNode)children.elementAt(index);
		return null;
	}

	/**
	 * Get the child DocNode by name
	 */
	public DocNode getChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			DocNode node = (DocNode)children.elementAt(i);
			// An exact match anywhere wins over an earlier child that matches only ignoring case.
			if (node.getName().equals(name))
				return node;
		}
		return getChildIgnoreCase(name);
	}

	/**
	 * Get the child DocNode by name, ignoring case
	 */
	public DocNode getChildIgnoreCase(String name) {
		for (int i = 0; i < children.size(); i++) {
			DocNode node = (DocNode)children.elementAt(i);
			if (node.getName().equalsIgnoreCase(name))
				return node;
		}
		return null;
	}

	/**
	 * Return a {name, value} of attribues for this DocNode
	 */
	public Hashtable getAttributes() { return attributes; }

	/**
	 * Get a specific attribute of this DocNode given it's name, decoded as appropriate.
	 *
	 * @apiNote If this element's name was registered with addEncodedElementName() then
	 * 	the value is run through a URL decode, so a "+" is converted back to a "space".
	 */
	public String getAttribute(String name) {
		String ret = (String)attributes.get(name);
		if (ret != null) {
			// The decision depends on this node's name being registered at the root. If decoding
			// throws, the raw value is returned.
			if (isElementEncoded(getName())) {
				try {
					return URLDecoder.decode(ret);
				} catch(Exception e) {}
			}
			return ret;
		}
		// Falls back to a case-insensitive search. If several keys differ only in case, Hashtable
		// enumeration order decides which one is returned.
		return getAttributeIgnoreCase(name);
	}

	/**
	 * Get a specific attribute of this DocNode given it's name, decoded as appropriate.  Ignores case.
	 *
	 * @apiNote If this element's name was registered with addEncodedElementName() then
	 * 	the value is run through a URL decode, so a "+" is converted back to a "space".
	 */
	public String getAttributeIgnoreCase(String name) {
		Enumeration en = attributes.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String val = (String)attributes.get(key);
			if (key.equalsIgnoreCase(name)) {
				if (isElementEncoded(getName())) {
					try {
						return URLDecoder.decode(val);
					} catch(Exception e) {}
				}
				return val;
			}
		}
		return null;
	}

	/**
	 * Get a specific attribute of this DocNode given it's name, not decoded
	 *
	 * @apiNote Unlike getAttribute() this never decodes, for attributes that have
	 *  already been decoded elsewhere.
	 */
	public String getRawAttribute(String name) {
		String ret = (String)attributes.get(name);
		if (ret != null) {
			return ret;
		}
		return getRawAttributeIgnoreCase(name);
	}

	/**
	 * Get a specific attribute of this DocNode given it's name, ignore case, not decoded.
	 *
	 * @apiNote Unlike getAttributeIgnoreCase() this never decodes, for attributes that have
	 *  already been decoded elsewhere.
	 */
	public String getRawAttributeIgnoreCase(String name) {
		Enumeration en = attributes.keys();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String val = (String)attributes.get(key);
			if (key.equalsIgnoreCase(name))
				return val;
		}
		return null;
	}

	/**
	 * Add an attribute to this DocNode
	 */
	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
 	 * Remove a specific attribute
 	 */
	public String removeAttribute(String name) {
		return (String)attributes.remove(name);
	}


	/**
	 * Gets the CDATA for this DocNode 
	 * @return Returns a String
	 */
	public String getCharData() { return charData; }

	/**
	 * Sets the CDATA for this DocNode 
	 * @param charData The charData to set
	 */
	public void setCharData(String charData) { this.charData = charData; }

	/**
	 * Get the XML representation of this DocNode
	 */
	public String toString() { return toXML(); }

	/**
	 *	Get the XML representation of this DocNode
	 */
	public String toXML() {
		StringBuffer ret = new StringBuffer();
		toXML(ret, 0);
		return ret.toString();
	}

	/**
	 *	Internally created XML representation of this DocNode, password values are masked
	 */
	public void toXML(StringBuffer ret, int tabLevel) {
		// A newline is added only when the buffer is not empty, so a top-level call on an empty
		// buffer starts with no blank line.
		if (ret.length() > 0)
			ret.append('\n');
		for (int i = 0; i < tabLevel; i++)
			ret.append('\t');
		ret.append('<');
		ret.append(name);
		Enumeration en = attributes.keys();
		while (en.hasMoreElements()) {
			String nm = (String)en.nextElement();
			String val = (String)attributes.get(nm);
			// Only the "value" attribute of an element named "password" (any case) is masked.
			if (name.equalsIgnoreCase("password") && nm.equalsIgnoreCase("value"))
				val = passwordPrint;

			// Values of registered elements are written in decoded form.
			if (isElementEncoded(getName())) {
				try {	
					val = URLDecoder.decode(val);
				} catch(Exception e) {}
			}
			ret.append(' ');
			ret.append(nm);
			ret.append("=\"");
			ret.append(val);
			ret.append('"');
		}
		// Non-empty char data takes precedence: children are not written at all in that case.
		if (charData.length() > 0) {
			String val = charData;
			if (name.equalsIgnoreCase("password"))
				val = passwordPrint;
			ret.append('>');
			ret.append(val);
			ret.append("</");
			ret.append(name);
			ret.append('>');
		} else if (children.size() == 0) {
			ret.append(" />");
		} else {
			ret.append('>');
			for (int i = 0; i < children.size(); i++) {
				DocNode ch = (DocNode)children.elementAt(i);
				ch.toXML(ret, tabLevel + 1);
			}
			// Example: a root with one childless child c gives "<root>\n\t<c />\n</root>".
			ret.append('\n');
			for (int i = 0; i < tabLevel; i++)
				ret.append('\t');
			ret.append("</");
			ret.append(name);
			ret.append('>');
		}
	}
}
