package landavio.store;

// Thrown when a serious data integrity problem
// is ecountered in an existing store
public class StoreCorruptException extends StorageException {
        /**
         * The package-private constructor means only landavio.store classes can create it.
         */
        StoreCorruptException(String reason) {
                super(reason);
        }
}
