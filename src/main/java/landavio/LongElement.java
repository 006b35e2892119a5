/*
 * Holds a long value bounded by an inclusive min and max, together with a default that marks
 * whether the value counts as modified. setMinMax, setMin and setMax write the bounds as the "Min"
 * and "Max" attributes, and attributeChanged parses those attribute strings into the fields that
 * checkValue tests. Every write of the value or the default passes through checkValue first.
 */
package landavio;

public class LongElement extends Element {

  private long value;
  private long defaultValue;
  private long minValue = Long.MIN_VALUE;
  private long maxValue = Long.MAX_VALUE;
  public static final String MIN = "Min";
  public static final String MAX = "Max";
  
  public LongElement(Element parent, String name) {
    super(parent, name);
  }

  public LongElement(Element parent, String name, String comment) {
    super(parent, name, comment);
  }
  
  public LongElement(Element parent, String name, String comment, 
      long defaultValue) {
    this(parent,name,comment);
    setDefaultValue(defaultValue);
  }
  
  public LongElement(Element parent, String name, String comment, 
      long min, long max, long defaultValue) {
    this(parent, name, comment);
    // Bounds are applied before the default, so the default is checked against the new range; for
    // example, min 1, max 10 and default 0 throws IllegalArgumentException.
    setMinMax(min,max);
    setDefaultValue(defaultValue);
  }
  
  private void setDefaultValue(long defaultValue) {
    checkValue(defaultValue);
    this.defaultValue = defaultValue;
    this.value = defaultValue;
  }

  /**
   * Both ends are inclusive: with min 1 and max 10, the value 10 passes and 11 throws with the
   * message "11".
   */
  private void checkValue(long value) throws IllegalArgumentException {
    if ((value >= minValue) && (value <= maxValue)) return;
    throw new IllegalArgumentException(Long.toString(value));
  }

  /**
   * Setting the value back to the default makes this false again.
   */
  protected boolean valueModified() {
    return (value != defaultValue);
  }
  
  public String getType() {
    return "long";
  }
  
  protected void attributeChanged(String name, String value) 
  throws IllegalArgumentException,
  NumberFormatException {
    // Other attribute names are ignored, and text that is not a long throws NumberFormatException.
    if (name.equals(MIN))
      this.minValue = Long.parseLong(value);
    else if (name.equals(MAX))
      this.maxValue = Long.parseLong(value);
  }
  
  public String getValueString() {
    return Long.toString(value);
  }
  
  public void parseValue(String valstr) 
  throws IllegalArgumentException, NumberFormatException {
    long val = Long.parseLong(valstr);
    this.setValue(val);
  }
  
  public void parseDefaultValue(String valstr) 
  throws IllegalArgumentException, NumberFormatException {
    long val = Long.parseLong(valstr);
    // This also resets the current value to the new default.
    this.setDefaultValue(val);
  }
  
  public void setMinMax(long min, long max) {
    setAttribute(MIN, Long.toString(min));
    setAttribute(MAX, Long.toString(max));
  }
  
  public void setMin(long min) {
    setAttribute(MIN, Long.toString(min));
  }
  
  public void setMax(long max) {
    setAttribute(MAX, Long.toString(max));
  }
  
  public long getValue() { return value; }
  
  public void setValue(long value) throws IllegalArgumentException {
    checkValue(value);
    // The value is stored and listeners are notified only after the range check passes.
    this.value = value;
    this.fireElementChanged();
  }
}
