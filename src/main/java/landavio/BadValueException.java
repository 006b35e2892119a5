/*
 * Checked exception recording an element and the value it rejected; an Element argument is stored
 * by its printed path.
 */
package landavio;

public class BadValueException extends BadElementException {
    String value;

    public BadValueException() { }

    public BadValueException(String element,String value) {
        super(element);
        this.value = value;
    }

    public BadValueException(String element,String value,String message) {
        super(element,message);
        this.value = value;
    }

    /**
     * element must be non-null, because its path is read before delegating.
     */
    public BadValueException(Element element, String value) {
        this(element.printPath(),value);
    }

    public BadValueException(Element element, String value, String message) {
        this(element.printPath(),value,message);
    }

    public String getElementValue() { return value; }
}
