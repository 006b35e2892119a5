package landavio;

import landavio.xml.XMLElement;

/**
 * An Anchored Opaque Element is an opaque Element whose content is kept
 * under a "Data" anchor XMLElement.<br>
 * <br>
 * For implementors, override saveXML() if other attributes or properties
 * need to be serialized into the XMLElement before it is stored.<br>
 */
public class AnchoredOpaqueElement extends OpaqueElement {
    private static final String ANCHOR_EN;
    static { 
        ANCHOR_EN = "Data";}
    /**
     * Shared template anchor; it is only serialized into DEF_XML_STR and is never used as an
     * instance cache.
     */
    private static final XMLElement DEF_XML = new XMLElement(null, ANCHOR_EN);
    /**
     * Serialized once at class load. It is used as the initial opaque XML when no default element
     * is given.
     */
    private static final String DEF_XML_STR = DEF_XML.toXMLString();
    private XMLElement m_cache;
    /** Create an opaque object element with a Data element anchor that
     * is intended to wrap an object plus its derivatives.
     * @param parent Parent Element otherwise null
     * @param name Element name
     */
    public AnchoredOpaqueElement(Element parent, String name) {
        this(parent, name, "", null);
    }
    public AnchoredOpaqueElement(Element parent, String name, String comment) { 
        this(parent, name, comment, null);
    }

    public AnchoredOpaqueElement(Element parent, String name, String comment, XMLElement def) {
        // A null default falls back to the "Data" XML string and gets a fresh anchor of its own.
        super(parent, name, comment, def == null ? DEF_XML_STR : def.toXMLString());
        m_cache = def == null ? createDefaultAnchor() : def;
    }

    /**
     * Support method to update the raw xml representation of the object.  Override
     * this to expose attributes and other configuration parameters via the Element 
     * and update the XMLElement prior to saving to XML.<br>
     * The object cache is an XMLElement owned by the AnchoredOpaqueElement and by default
     * is maintained in sync with the opaque object.
     */
    public void saveXML() { super.setOpaqueObject(m_cache); }
    /**
     * Retrieve the XMLElement anchor object.  
     * @return Xml anchor
     */
    public XMLElement getAnchor() { return m_cache; }
    /**
     * Stores the object first, then replaces the anchor's children from it, so getAnchor stays in
     * step with the opaque content.
     */
    public void setOpaqueObject(XMLElement object) { 
        super.setOpaqueObject(object); 
        m_cache.replaceAllChildren(object);
    }
    /**
     * Returns a new "Data" anchor on every call, never shared between instances.
     */
    protected final static XMLElement createDefaultAnchor() { return new XMLElement(null, ANCHOR_EN); }
}
