package landavio;

/**
 * Element subclass for representing integers.
 */
public class IntegerElement extends Element {
  private int value;
  private int defaultValue;
  /**
   * Both bounds start at the full int range, so checkValue accepts any int until a Min or Max
   * attribute narrows it.
   */
  private int minValue = Integer.MIN_VALUE;
  private int maxValue = Integer.MAX_VALUE;

  public static final String MIN = "Min";
  public static final String MAX = "Max";

  /**
   * Constructor for an IntegerElement with name and a default value of 0.
   * @param name the name of this Element; must be unique within the Container it will be
   * a part of.
   */
  public IntegerElement(Element parent, String name) {
    super(parent, name);
  }

  /**
   * Constructor for an IntegerElement with name, comment and a default value of 0.
   * @param name the name of this Element; must be unique within the Container it will be
   * a part of.
   * @param comment the comment to be included with this Element in the XML encoding.
   */
  public IntegerElement(Element parent, String name, String comment) {
    super(parent, name, comment);
  }

  /**
   * Specific implementation of isModified()
   */
  protected boolean valueModified() {
    // Only the default counts as the baseline, so parseDefaultValue, which resets both fields,
    // leaves the element reading as unmodified.
    return (defaultValue != value);
  }

  /**
   * Constructor for an IntegerElement with name, comment and default value.
   * @param name the name of this Element; must be unique within the Container it will be
   * a part of.
   * @param comment the comment to be included with this Element in the XML encoding.
   * @param defaultValue the initial and default value of this Element.
   */
  public IntegerElement(Element parent, String name, String comment, 
                        int defaultValue)
    throws IllegalArgumentException {
    this(parent, name, comment);
    setDefaultValue(defaultValue);
  }

  /**
   * Constructor for an IntegerElement with name, comment, default value,
   * min and max
   * @param name the name of this Element; must be unique within the Container it will 
   * be a part of.
   * @param comment the comment to be included with this Element in the XML encoding.
   * @param min the minimum legal value of the Element.  Values less than this will result
   * in an IllegalArgumentException being thrown.
   * @param max the maximum legal value of the Element.  Values greater than this will 
   * result in an IllegalArgumentException being thrown.
   * @param defaultValue the initial and default value of the Element.
   */
  public IntegerElement(Element parent, String name, String comment, 
                        int min, int max, int defaultValue)
    throws IllegalArgumentException {
    this(parent, name, comment);
    // The range is applied before the default so that the default is checked against the new
    // bounds rather than the full int range.
    setMinMax(min,max);
    setDefaultValue(defaultValue);
  }
  
  private void setDefaultValue(int defaultValue)
    throws IllegalArgumentException {
    IntegerElement.this.checkValue(defaultValue);
    this.defaultValue = defaultValue;
    // The current value is reset along with the default, and no element change event is fired,
    // unlike setValue.
    value = defaultValue;
  }

  /**
   * Returns the string "integer"
   * @return the string "integer"
   */
  public String getType() {
    return "integer";
  }
  
  /**
   * Receives notification of changes to this Element's Attributes 
   */
  protected void attributeChanged(String name, String value) 
    throws IllegalArgumentException,
           NumberFormatException {
    // Other attribute names are ignored. A non-numeric Min or Max throws NumberFormatException.
    // Narrowing the range does not recheck the current value: a value of 50 stays after
    // setMax(10).
    if (name.equals(MIN))
      this.minValue = Integer.parseInt(value);
    else if (name.equals(MAX))
      this.maxValue = Integer.parseInt(value);
  }
  
  /**
   * Returns a String representation of this IntegerElement's value
   * @return a String representation of this IntegerElement's value
   */
  public String getValueString() {
    return Integer.toString(value);
  }

  /**
   * Sets this IntegerElement's value from String valstr.  Calls Integer.parseInt();
   * therefore, this method can throw anything that method can.
   * @param valstr a String containing a representation of an int
   * @throws IllegalArgumentException if valstr is out of the range specifed by the Min & Max
   * Attributes on this Element.
   * @throws NumberFormatException if valstr does not contain a parsable int
   */
  public void parseValue(String valstr) 
    throws IllegalArgumentException, NumberFormatException {
    int val = Integer.parseInt(valstr);
    this.setValue(val);
  }

  /**
   * Sets this IntegerElement's default value from String valstr.  
   * @throws NumberFormatException is thrown if valstr cannot be parsed into an int.
   * Throws an IllegalArgumentException if the value represented by valstr is not within
   * the range specified by this IntegerElement's Min and Max Attributes.
   */
  public void parseDefaultValue(String valstr) 
    throws IllegalArgumentException, NumberFormatException {
    int val = Integer.parseInt(valstr);
    this.setDefaultValue(val);
  }
  
  /**
   * Sets the min and max values of this IntegerElement.  
   * When specifying an int value in a Policy Setting, this is the min
   * and max values to use.
   */
  public void setMinMax(int min, int max) {
    // Each bound is stored as a decimal string attribute and parsed back into an int by
    // attributeChanged.
    setAttribute(MIN, Integer.toString(min));
    setAttribute(MAX, Integer.toString(max));
  }

  /**
   * Sets the min value of this IntegerElement.
   * @param min the new min value
   */
  public void setMin(int min) {
    setAttribute(MIN, Integer.toString(min));
  }

  /**
   * Sets the max value of this IntegerElement.
   * @param max the new max value
   */
  public void setMax(int max) {
    setAttribute(MAX, Integer.toString(max));
  }

  /**
   * Returns the value of this IntegerElement.
   * @return the value of this IntegerElement
   */
  public int getValue() { return value; }

  /**
   * Checks to make sure an int value lies within the range specified by this
   * IntegerElement's Min and Max Attributes.
   * @throws IllegalArgumentException if value is out of range.
   */
  private void checkValue(int value) throws IllegalArgumentException {
    // Both bounds are inclusive. With Min 1 and Max 10, both 1 and 10 pass and 11 throws. If min
    // is greater than max, every value is rejected.
    if ((value >= minValue) && (value <= maxValue)) return;
    throw new IllegalArgumentException(Integer.toString(value));
  }

  /**
   * Sets the value of this IntegerElement.
   * @throws IllegalArgumentException if value is not in the range specified by Min
   * and Max Attributes.
   */
  public void setValue(int value) 
    throws IllegalArgumentException {
    // The check runs before assignment, so an out-of-range value leaves the old value in place and
    // fires no event.
    checkValue(value);
    this.value = value;
    this.fireElementChanged();
  }
}
