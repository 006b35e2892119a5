/*
 * Container element of type component that stores optional validator and presentation names as
 * attributes and reads them back through getAttribute.
 */
package landavio;

public class ComponentElement extends ContainerElement {
    public static final String VALIDATOR = "validator";
    public static final String PRESENTATION = "presentation";
    public ComponentElement(Element parent, String name, String comment,
                          String validator, String presentation) {
        super(parent,name,comment);
        // A null argument sets no attribute, so the matching getter returns whatever getAttribute
        // gives for an absent key.
        if (validator != null) setAttribute(VALIDATOR,validator);
        if (presentation != null) setAttribute(PRESENTATION,presentation);
    }

    public String getType() {
        return "component";
    }

    public String getValidator() { return getAttribute(VALIDATOR); }

    public String getPresentation() { return getAttribute(PRESENTATION); }

}
