package landavio.store;

// Thrown when operations are invoked on a store which
// has not been successfully open()ed
public class StoreNotOpenException extends InitializationException {
        /**
         * The package-private constructor means only landavio.store classes can create it.
         */
        StoreNotOpenException(String reason) {
                super(reason);
        }
}
