package landavio;

/**
 * A generic container element that just serves as a place-holder in a configuration
 * tree.
 */
public class ContainerElement extends Element {
    /**
     * Root form: no parent and an empty comment.
     */
    public ContainerElement(String name) {
        super(null,name,"");
    }
    public ContainerElement(String name, String comment) {
        super(null,name,comment);
    }
    public ContainerElement(Element parent, String name, String comment) {
        super(parent,name,comment);
    }

    public String getType() {
        return "container";
    }

    /**
     * A container holds no value of its own. Parsed input is discarded, and the value string is
     * always empty.
     */
    public void parseValue(String str) { }

    public void parseDefaultValue(String str) { }

    public String getValueString() {
        return "";
    }

    public void attributeChanged(String attr, String value) { }
}
