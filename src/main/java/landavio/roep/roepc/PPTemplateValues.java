package landavio.roep.roepc;

import landavio.Assert;

/**
 * Basic implementation of the TemplateValues interface, allowing you to literally set
 * the values in the object, either by passing them in via the constructor, or via the
 * setPP method.  Note that this implementation ONLY implements <code>getPValue()</code>
 * to return values set positionally in the object.  <b>NOTE:</b> that the values are not copied when you call setPP -- a reference is created.  
 *
 */

public class PPTemplateValues implements TemplateValues {
  private static final Object[] BLANK_ARRAY= new Object[0]; 

  /**
   * Never null. Holds the caller's array itself, so the caller's later changes show through.
   */
  private Object[] m_pp;

  public PPTemplateValues() {
    // With an empty array, every positional lookup returns null.
    this(BLANK_ARRAY);
  }
  
  public PPTemplateValues(Object[] positionalParams) {
    setPP(positionalParams); 
  }

  /**
   * Set the positional parameters for the formatting.  This method can be called arbitrary many times, but
   * calling it makes the current positional parameters invalid.  <b>NOTE:</b> There is no locking mechanism provided 
   * to ensure the values passed in are not changed by some other thread.  Also note that the value in position
   * 0 is NOT used -- position 0 is "blank".
   * 
   * @param positionalParams - The values to be used for any positional parameter that needs to be filled.  Can <b>NOT</b> be null.
   */
  public void setPP(Object[] positionalParams) {
    Assert.is(positionalParams != null, "Positional Parameters can not be null");
    m_pp= positionalParams;
  }
  
  public Object[] getPP() {
    return m_pp;
  }
  
  /**
   * Returns null for positions of zero or less, or >= the length of the values passed in.
   */
  public String getPValue(int pos) {
    // Position 0 is never used. For ["x","a","b"], position 1 gives "a", while 0 and 3 give null.
    // Non-null values of other types give their toString.
    return ( (pos <=0 || pos >= m_pp.length) ? null : 
    		 ((m_pp[pos] == null) ? null : m_pp[pos].toString()));
  }
  
  /**
   * Named lookups always return null, so only positional parts are filled.
   */
  public String getNamedValue(String name) {
    return null;
  }
}
