package landavio.xml;

import landavio.AnchoredOpaqueElement;
import landavio.Element;
import landavio.Log;
import landavio.LandavioServices;

/**
 * Used to read/write a serializable object to the XML Document.  This Element type wraps a single
 * element in the document provided by a user (the anchor) and handles the serialization and deserialization
 * of a single object written as a child of that anchor.
 */

/*
 * To Do :
 * - make this thread safe
 */


public class CachingXMLSerializableElement extends AnchoredOpaqueElement {

	/**
	 * Child anchor name used by every constructor that takes no anchorName.
	 */
	private final static String DEF_OBJECT_NAME_DM = "XMLObject";

	// our default object anchor, used when the user does make it's controlling anchor
	private String m_objAnchorName;
	/**
	 * Cached object: starts as the constructor default and is replaced on each successful read. It
	 * is also passed as the last argument to readObject.
	 */
	private XMLSerializableWriter m_obj;
	private XMLSerializableReader m_reader;
	private MyListener m_listener;

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param reader reader of children
	 */
	public CachingXMLSerializableElement(String name, XMLSerializableReader reader) {
		this(name, "", reader, null, DEF_OBJECT_NAME_DM, null);
	}

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param comment element comment
	 * @param reader reader of children
	 */
	public CachingXMLSerializableElement(String name, String comment, XMLSerializableReader reader) {
		this(name, comment, reader, null, DEF_OBJECT_NAME_DM, null);
	}

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param comment element comment
	 * @param reader reader of children
	 * @param def defaults to this object, null is interoreted as no defaults
	 */
	public CachingXMLSerializableElement(String name, String comment, XMLSerializableReader reader, XMLSerializableWriter def) {
		this(name, comment, reader, def, DEF_OBJECT_NAME_DM, null);
	}

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param comment element comment
	 * @param reader reader of children
	 * @param def defaults to this object, null is interoreted as no defaults
	 * @param anchorName anchor name for the object child of this element 
	 */
	public CachingXMLSerializableElement(String name, String comment, XMLSerializableReader reader, XMLSerializableWriter def, String anchorName) {
		this(name, comment, reader, def, anchorName, null);
	}

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param comment element comment
	 * @param reader reader of children
	 * @param def defaults to this object, null is interoreted as no defaults
	 * @param logAs Log to write to
	 */
	public CachingXMLSerializableElement(String name, String comment, XMLSerializableReader reader, XMLSerializableWriter def, Log logAs) {
		this(name, comment, reader, def, DEF_OBJECT_NAME_DM, logAs);
	}

	/**
	 * Create a new XMLSerializableElement who's children are read using the given reader
	 * @param name element name
	 * @param comment element comment
	 * @param reader reader of children
	 * @param def defaults to this object, null is interoreted as no defaults
	 * @param anchorName anchor name for the object child of this element
	 * @param logAs Log to write to
	 */
	public CachingXMLSerializableElement(String name, String comment, XMLSerializableReader reader, XMLSerializableWriter def, String anchorName, Log logAs) {
		// provide a reasonable default
		super(null, name, comment, writeDefault(def, anchorName));
		// Fields are set only after super() returns, so writeDefault has to be static: an instance
		// method cannot be called inside the super(...) argument list.
		m_objAnchorName = anchorName;
		m_obj = def;
		m_reader = reader;
		// With no log given, the log is named after the runtime class, so a subclass logs under
		// its own name.
		MyListener ml = new MyListener(this, logAs == null ? LandavioServices.getLandavioServices().getLog(getClass().getName()) : logAs); 
		// From here on, a change to this element re-reads the cache through the listener. Errors
		// on that path are logged, not thrown.
		this.addElementListener(ml);
	}


	// doc in parent
	public void bindWithException(Element parent) throws SigXMLSerializationException {
		// The element is added to the parent before reading. If updateObject then throws, the
		// element stays attached while the exception reaches the caller.
		parent.addChild(this);

		// any errors, throw 
		updateObject();

	}

	/**
	 * Update our cached XMLSerializableWriter
	 */
	void updateObject() throws SigXMLSerializationException {
		try {
			// When readObject throws, the assignment never happens and m_obj keeps its previous
			// value.
			m_obj = (XMLSerializableWriter)XMLSerialization.readObject(this.getAnchor(), m_objAnchorName, m_reader, m_obj);
		} catch(XMLSerializationException ex) {
			throw new SigXMLSerializationException("Error encountered unserializing XMLSerializable element anchored at " + printPath(), ex);		
		}
	}

	/**
	 * Get the cached XMLSerializableWriter
	 */
	public XMLSerializableWriter getObject() {
		// Returns the cached instance. Changes made to it are not written to the anchor until
		// setObject is called.
		return m_obj;
	}

	/**
	 * Set the cached XMLSerializableWriter and write it to the anchor
	 */
	public void setObject(XMLSerializableWriter obj) {
		// The cache is set before the anchor is written and saved.
		m_obj = obj;
		XMLSerialization.writeObject(this.getAnchor(), m_objAnchorName, obj);
		saveXML();
	}


	/**
	 * Takes the given target XMLSerializableWriter and returns the anchor containing
	 * the serialized data 
	 */
	private final static XMLElement writeDefault(XMLSerializableWriter target, String objAnchorName) {
		// A fresh anchor is built here because no instance exists yet when this runs.
		XMLElement element = createDefaultAnchor();
		XMLSerialization.writeObject(element, objAnchorName, target);
		return element;
	}

}
