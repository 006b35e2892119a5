package landavio.store;

/**
 * This exception is thrown if a store is unable to add a record.
 *
 * @see BasicStore
 */

public class UnableToAddRecordException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToAddRecordException(String message){
    super(message);
  }

}
