/*
 * Initialization failure carrying only a reason message passed in by package code.
 */
package landavio.store;

// Thrown when create() fails
public class StoreCannotBeCreatedException extends InitializationException {
        StoreCannotBeCreatedException(String reason) {
                super(reason);
        }
}
