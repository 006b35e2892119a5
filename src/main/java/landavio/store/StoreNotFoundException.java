package landavio.store;

// Thrown when open() is invoked on non-existent store file
public class StoreNotFoundException extends InitializationException {
        /**
         * Also raised when the existing file cannot be opened.
         */
        StoreNotFoundException(String reason) {
                super(reason);
        }
}
