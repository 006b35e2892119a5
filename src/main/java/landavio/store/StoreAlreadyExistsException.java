package landavio.store;

// Thrown when a create is attempted on an existing data store
public class StoreAlreadyExistsException extends InitializationException {

        /**
         * The message names the file that blocked the create.
         */
        StoreAlreadyExistsException(String fileName) {
                super("Can't create store at " + fileName + " because it exists already");
        }
}
