/*
 * Holds a non-null string value alongside a default, so the element can tell whether it has been
 * changed from that default. Ordinary updates go through setString, which raises an
 * element-changed event, while parseDefaultValue resets both value and default without one.
 * getValueString returns the value XML-encoded unless encoding has been switched off.
 */
package landavio;

import landavio.xml.XMLMessage;

/**
 * Associates a named string value with a component.
 *
 */
public class StringElement extends Element {
        private String value;
        private String defaultValue;
        private boolean m_inhibitXMLEncoding;

        public StringElement (Element parent, String name,
                String comment, String defValue) throws IllegalArgumentException {
                super (parent, name, comment);
                value = defValue;
                defaultValue = defValue;
                // A null default is rejected, which keeps value non-null for valueModified and for
                // the XML encoder.
                if (defValue == null)
                        throw new IllegalArgumentException(
                                (String) null);
        }

        protected boolean valueModified() {
                // Compares by content, so after setString("a") on an element whose default is "a"
                // this is still false.
                return !value.equals(defaultValue);
        }

        public String getType() {
                return "string";
        }
        
        public void parseValue(String valueValue) throws IllegalArgumentException {
                // Parsed values take the same path as setString, so they are null-checked and
                // raise a change event too.
                setString(valueValue);
        }
        
        public void parseDefaultValue(String defValue) throws IllegalArgumentException {
                if (defValue != null) {
                        // Both fields are set, so valueModified turns false, and no change event
                        // is raised.
                        value = defValue;
                        defaultValue = defValue;
                } else {
                        throw new IllegalArgumentException(
                                "null");    
                }
        }

    public void setInhibitXMLEncoding()
    {
        // A one-way switch: nothing here turns encoding back on.
        m_inhibitXMLEncoding = true;
    }

    public String getValueString() {
        if (m_inhibitXMLEncoding)
            return value;
        return XMLMessage.encodeCharacterData(value);
    }

    public void attributeChanged(String attrType, String attrValue) {
            /* nop */ ;   
    };
    
        public void setString (String val) throws IllegalArgumentException {
                if (val != null) {
                        value = val;
                        // Fires after the assignment so that listeners read the new value.
                        fireElementChanged();
                } else {
                        throw new IllegalArgumentException(
                                (String) null);
                }
        }

        public void setValue (String val) throws IllegalArgumentException {
                setString(val);
        }
        
        public String getString() {
                return value;
        }

        public String getValue() {
                return value;
        }
}
