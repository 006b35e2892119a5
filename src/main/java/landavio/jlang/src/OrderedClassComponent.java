package landavio.jlang.src;

/** Private base class for ordered members
  */
abstract class OrderedClassComponent implements java.lang.Comparable
{

  ////////////
  // FIELDS //
  ////////////

  /** Data
    */
  private final Object m_obj;


  /** Original order
    */
  private final int m_origOrder;


  /** Modifiers
    */
  private final int m_modifiers;


  //////////////////
  // CONSTRUCTORS //
  //////////////////

  /** Enough said.
    */
  OrderedClassComponent(Object obj, int origOrder, int modifiers)
  {
    // All three fields are final, so an item's ordering key cannot change while it sits in a
    // sorted collection.
    m_obj = obj;
    m_origOrder = origOrder;
    m_modifiers = modifiers;
  }


  /////////////
  // METHODS //
  /////////////

  /** Accessor
    */
  int getOrigOrder()
  {
    // Both subclasses use this as the final tie-breaker, in reverse: the lower original order
    // compares greater.
    return m_origOrder;
  }

  
  /** The source object
    */
  Object getTargetObject()
  {
    return m_obj;
  }


  /** Accessor
    */
  int getModifiers()
  {
    return m_modifiers;
  }


  /** @see java.lang.Comparable#compareTo(Object)
    */
  public abstract int compareTo(Object o);

}
