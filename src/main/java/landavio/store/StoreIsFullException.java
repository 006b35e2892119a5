package landavio.store;

// Thrown when the store is full and cannot grow
public class StoreIsFullException extends StorageException {
        /**
         * Raised when growth passes the maximum and expansion is disallowed.
         */
        StoreIsFullException(String reason) {
                super(reason);
        }
}
