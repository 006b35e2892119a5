package landavio.store;

/**
 * This exception is thrown if a store is unable to repair itself.
 *
 * @see BasicStore
 */

public class UnableToRepairException extends StoreCorruptException{

  /**
   * Package-private, so only code in landavio.store can create this exception.
   */
  UnableToRepairException(String message){
    super(message);
  }

}
