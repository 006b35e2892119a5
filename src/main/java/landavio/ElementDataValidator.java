package landavio;

/**
 * This is an interface representing a data validator
 * for Element objects.  It specifies one
 * method:  validateValue(Element, String)
 * which throws a BadValueException.
 */
public interface ElementDataValidator {
  /**
   * This is the only method necessary to implement to
   * provide capability to properly validate the supplied
   * String, which is the raw, unparsed value, according to
   * what the actual type of the Element should be.  For instance,
   * lets say we are trying to validate an Element holding an int.
   * This is just a string.  So try to parse it and catch any
   * errors.
   * @param element the Element from which this String came
   * @param value the String representation of the data
   * @throws BadValueException if there is a problem parsing the data
   */
  void validateValue(Element element, String value) throws BadValueException;
}
