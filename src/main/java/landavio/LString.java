package landavio;

import java.util.Locale;

/**
 * <code>LString</code> is an associative class that contains an pairing of 
 * a string and the <code>Locale</code> in which it is written.
 */
public class LString {
  public final String str;
  /**
   * May be null. Two LStrings that both have a null locale never compare equal.
   */
  private Locale _locale = null;
  
  /**
   * Instantiate a new <code>LString</code> with the specified <code>String</code>
   * and <code>Locale</code>.
   * @param str a <code>String</code> that may contain non-Latin-1 characters
   * @param locale the <code>Locale</code> in which the <code>String</code> is written.
   */
  public LString(String str, Locale locale) {
    this.str = str;
    this._locale = locale;
  }
  
  /**
   * Instantiate a new <code>LString</code> based on a preexisting
   * <code>LString</code>.
   * @param copy a preexisting <code>LString</code>
   */
  public LString(LString copy) {
    this.str = copy.str;
    this._locale = copy.getLocale();
  }
  
  /**
   * Retrieve the <code>Locale</code> of this <code>LString</code>
   * @return a <code>Locale</code>
   */
  public Locale getLocale() {
    return _locale;
  }
  
  /**
   * Return the underlying <code>String</code> contained in this <code>LString</code>
   * @return a <code>String</code>
   */
  public String toString() {
    // Throws NullPointerException if str is null.
    return str.toString();
  }
  
  /**
   * Return <code>true</code> if the other <code>LString</code> has the
   * same underlying <code>String</code> and <code>Locale</code>, <code>false</code>
   * otherwise.
   * @param obj the <code>LString</code> object to be compared.
   * @return <code>true</code> if both objects have the same underlying string
   * and locale; <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    try {
      LString compare = (LString) obj;
      // A null or non-LString argument, or a null locale on obj, lands in the catch and yields
      // false. The non-short-circuit & evaluates both comparisons.
      return compare.getLocale().equals(_locale) & compare.str.equals(str);
    } catch (Exception castingIgnore) {
      return false;
    }
  }
  
}
