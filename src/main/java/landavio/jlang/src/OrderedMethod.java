package landavio.jlang.src;

import java.lang.reflect.Modifier;

/** Used to comparatively implement ordering of methods
  */
class OrderedMethod extends OrderedClassComponent
{

  ////////////////////
  // CONTRUCTORS //
  ////////////////////
  
  /** Only constructor
    */
  OrderedMethod(Object obj, int origOrder, int modifiers)
  {
    super(obj, origOrder, modifiers);
  }


  /////////////////
  // INHERITANCE //
  /////////////////

  /** @see OrderedClassComponent#compareTo
    */
  public int compareTo(Object o)
  {
    // Uses the same keys as OrderedMember but without final. Equal flags fall back to reversed
    // original order: orders 1 and 3 make order 1 compare greater.
    OrderedClassComponent other = (OrderedClassComponent) o;
    
    // Static is first
    if (Modifier.isStatic(getModifiers()))
    {
      if (!(Modifier.isStatic(other.getModifiers())))
      {
        // Unlike OrderedMember, static ranks lower here while public and protected still rank
        // higher. An ascending sort puts static methods first.
        return -1;
      }  // Other is not static, so this is first
    } // End if this is static
    else if (Modifier.isStatic(other.getModifiers()))
    {
      // Other is static and this is not, so this is second
      return 1;
    }  // End if ONLY other is static

    // Public is next
    if (Modifier.isPublic(getModifiers()))    
    {
      if (!(Modifier.isPublic(other.getModifiers())))
      {
        return 1;
      }  // Other is not public, so this is second
    } // End if this is public
    else if (Modifier.isPublic(other.getModifiers()))
    {
      // Other is public and this is not, so this is first
      return -1;
    }  // End if ONLY other is public

    // Protected is next
    if (Modifier.isProtected(getModifiers()))
    {
      if (!(Modifier.isProtected(other.getModifiers())))
      {
        return 1;
      }  // Other is not protected, so this is second
    } // End if this is protected
    else if (Modifier.isProtected(other.getModifiers()))
    {
      // Other is protected and this is not, so this is first
      return -1;
    }  // End if ONLY other is protected

    // Order is next
    return (getOrigOrder() < other.getOrigOrder() ? 1 : (getOrigOrder() > other.getOrigOrder() ? -1 : 0));
  }

}
