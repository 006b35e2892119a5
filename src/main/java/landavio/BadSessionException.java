/*
 * Checked exception for a bad session, with an optional message.
 */
package landavio;

public class BadSessionException extends Exception {

    public BadSessionException() {
        super();
    }

    public BadSessionException(String message) {
        super(message);
    }

};
