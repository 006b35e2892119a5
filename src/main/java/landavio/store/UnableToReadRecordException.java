package landavio.store;

/**
 * This exception is thrown if a store is unable to read a record.
 *
 * @see BasicStore
 */

public class UnableToReadRecordException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToReadRecordException(String message){
    super(message);
  }

}
