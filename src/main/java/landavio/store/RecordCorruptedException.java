package landavio.store;

// Thrown when an operation occurs that encounters
// a corrupted record in the data store
public class RecordCorruptedException extends StorageException {
        /**
         * The package-private constructor means only landavio.store classes can create it.
         */
        RecordCorruptedException(String reason) {
                super(reason);
        }
}
