package landavio.store;

// Thrown when a select operation is made for a
// record which does not exist in the store index
public class RecordNotFoundException extends StorageException {
        /**
         * The package-private constructor means only landavio.store classes can create it.
         */
        RecordNotFoundException(String reason) {
                super(reason);
        }
}
