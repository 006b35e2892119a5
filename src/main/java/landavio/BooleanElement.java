/*
 * Configuration element holding a boolean and its default. It writes the value as the text true or
 * false and reads it back by exact comparison, and setValue fires a change event.
 */
package landavio;

/**
 * Element holding a boolean value.
 */
public class BooleanElement extends Element {
    private boolean value;
    /**
     * Unless the four-argument constructor is used, both the value and the default start false.
     */
    private boolean defaultValue;

    public BooleanElement(Element parent, String name) {
        super(parent,name);
    }
    public BooleanElement(Element parent, String name, String comment) {
        super(parent,name,comment);
    }
    public BooleanElement(Element parent, String name, String comment, boolean defaultValue) {
        this(parent,name,comment);
        this.defaultValue = defaultValue;
        value = defaultValue;
    }

    /**
     * Modified means different from the default; for example, a default of true with a value of
     * false counts as modified.
     */
    protected boolean valueModified() {
        return value != defaultValue;
    }

    public String getType() {
        return "boolean";
    }

    public String getValueString() {
        return value ? "true" : "false";
    }

    public void parseValue(String valstr)
                throws IllegalArgumentException, NumberFormatException {
        // Only the exact lowercase text true gives true, so TRUE or yes gives false, and a null
        // string throws NullPointerException.
        boolean val = valstr.equals("true");
        setValue(val);
    }

    public void parseDefaultValue(String valstr)
                throws IllegalArgumentException, NumberFormatException {
        boolean val = valstr.equals("true");
        // Unlike parseValue, this sets both the default and the value and fires no change event.
        defaultValue = val;
        value = val;
    }

    public boolean getValue() { return value; }

    public void setValue(boolean value) throws IllegalArgumentException {
        this.value = value;
        fireElementChanged();
    }
}
