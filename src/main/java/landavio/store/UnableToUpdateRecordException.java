package landavio.store;

/**
 * This exception is thrown if a store is unable to update a record.
 *
 * @see BasicStore
 */

public class UnableToUpdateRecordException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToUpdateRecordException(String message){
    super(message);
  }

}
