/*
 * A component element whose type is "subcomponent", built with a null fourth argument and the
 * given presentation string.
 */
package landavio;

/**
 * Component element that represents a subcomponent.
 *
 */
public class SubComponentElement extends ComponentElement {
        public SubComponentElement (Element parent, String name,
           String comment, String presentationString) {
                super (parent, name, comment, null, presentationString);
        }

        public String getType() {
                return "subcomponent";
        }
}
