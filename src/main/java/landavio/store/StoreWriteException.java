package landavio.store;

/**
 * This exception is thrown if a store write exception occurs.
 *
 * @see BasicStore
 */

public class StoreWriteException extends RecordCorruptedException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  StoreWriteException(String message){
    super(message);
  }

}
