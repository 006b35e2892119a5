package landavio.store;

// The superclass of exceptions thrown during
// store operation, excepting from open() and create()
public class StorageException extends GeneralStoreException {
        /**
         * This is the common catch type for the store's runtime failures, raised only inside the
         * package.
         */
        StorageException(String reason) {
                super(reason);
        }
}
