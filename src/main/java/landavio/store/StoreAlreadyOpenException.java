package landavio.store;

// Thrown when an attempt is made to open a store that is
// already open (as indicated by its sessionId)
public class StoreAlreadyOpenException extends InitializationException {
        /**
         * The message reports the session id currently holding the store.
         */
        StoreAlreadyOpenException(String storeName, String sessionId) {
                super("Can't open store " + storeName
                                + ", already open by " + sessionId);
        }
}
