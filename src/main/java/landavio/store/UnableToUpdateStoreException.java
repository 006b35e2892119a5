package landavio.store;

/**
 * This exception is thrown if a store is unable to update the store 
 * file after an action.
 *
 * @see BasicStore
 */

public class UnableToUpdateStoreException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToUpdateStoreException(String message){
    super(message);
  }

}
