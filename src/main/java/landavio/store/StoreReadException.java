/*
 * Read failure typed as record corruption, so RecordCorruptedException handlers also catch it.
 */
package landavio.store;

public class StoreReadException extends RecordCorruptedException {
        StoreReadException(String reason) {
                super(reason);
        }
}
