package landavio;

/**
 * Interface for the ListElementDataValidator type
 */
public interface ListElementDataValidator {
  /**
   * Interface method for validating data to be added to the recognized
   * <code>ListElement</code>.
   * @throws BadValueException Code that implements this method must throw
   * a BadValueException when the element being added to the <code>ListElement</code>
   * is not valid
   * @param listElement the <code>Element</code> that is being added to
   * @param stringToBeAdded the <code>String</code> that's being added 
   * the list.
   */
  public void validateAdd(ListElement listElement, String stringToBeAdded) throws BadValueException;
  /**
   * Interface method for validating data to be removed from the recognized
   * <code>ListElement</code>.
   * @throws BadValueException Code that implements this method must throw
   * a BadValueException when the element being removed from 
   * the <code>ListElement</code>
   * is not valid
   * @param listElement the <code>ListElement</code> that is being validated
   * @param stringToBeRemoved the string that's being removed from the list.
   */
  public void validateRemove(ListElement listElement, String stringToBeRemoved) throws BadValueException;
  /**
   * Interface method for validating the data about to be added to the <code>ListElement</code>
   * @throws BadValueException Code that implements this method must throw
   * a BadValueException the array of strings can not be effectively added
   * to the <code>ListElement</code>.
   * @param listElement the <code>ListElement</code> that is being validated.
   * @param stringsToBeReplaced the strings that would be used to replace
   * the existing array of strings in the <code>ListElement</code>
   */
  public void validateReplace(ListElement listElement, String [] stringsToBeReplaced) throws BadValueException;
}
