/*
 * Checked exception naming the rejected element; the name stays null when the no-argument
 * constructor is used.
 */
package landavio;

public class BadElementException extends Exception {
    String element; 
    
    public BadElementException() {}
    
    public BadElementException(String element) { 
        this.element = element;
    } 
    
    public BadElementException(String element,String message) {
        super(message);
        this.element = element; 
    }

    public String getElementName() { return element; }
}
