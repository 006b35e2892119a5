package landavio.store;

/**
 * This exception is thrown if a store is unable to delete a record.
 *
 * @see BasicStore
 */

public class UnableToDeleteRecordException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToDeleteRecordException(String message){
    super(message);
  }

}
