package landavio.jlang.src;

import java.lang.reflect.Modifier;

/** Used to comparatively implement ordering of members
  */
class OrderedMember extends OrderedClassComponent
{

  ////////////////////
  // CONTRUCTORS //
  ////////////////////
  
  /** Only constructor
    */
  OrderedMember(Object obj, int origOrder, int modifiers)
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
    // Keys are compared in turn: static, public, protected, final, then reversed original order.
    // Any OrderedClassComponent, including an OrderedMethod, is accepted. Example: two non-static
    // public members with orders 2 and 5 tie on every flag, and order 2 compares greater.
    OrderedClassComponent other = (OrderedClassComponent) o;
    
    // Static is first
    if (Modifier.isStatic(getModifiers()))
    {
      if (!(Modifier.isStatic(other.getModifiers())))
      {
        // A positive result means this ranks higher. An ascending sort places static members after
        // non-static ones, and a descending sort places them first.
        return 1;
      }  // Other is not static, so this is greater
    } // End if this is static
    else if (Modifier.isStatic(other.getModifiers()))
    {
      // Other is static and this is not, so this is less
      return -1;
    }  // End if ONLY other is static

    // Public is next
    if (Modifier.isPublic(getModifiers()))    
    {
      if (!(Modifier.isPublic(other.getModifiers())))
      {
        return 1;
      }  // Other is not public, so this is greater
    } // End if this is public
    else if (Modifier.isPublic(other.getModifiers()))
    {
      // Other is public and this is not, so this is less
      return -1;
    }  // End if ONLY other is public

    // Protected is next
    if (Modifier.isProtected(getModifiers()))
    {
      if (!(Modifier.isProtected(other.getModifiers())))
      {
        return 1;
      }  // Other is not protected, so this is greater
    } // End if this is protected
    else if (Modifier.isProtected(other.getModifiers()))
    {
      // Other is protected and this is not, so this is less
      return -1;
    }  // End if ONLY other is protected

    // Final is next
    if (Modifier.isFinal(getModifiers()))
    {
      // Final is consulted only when static and the visibility flags tie. OrderedMethod has no
      // such step.
      if (!(Modifier.isFinal(other.getModifiers())))
      {
        return 1;
      }  // Other is not final, so this is greater
    } // End if this is final
    else if (Modifier.isFinal(other.getModifiers()))
    {
      // Other is final and this is not, so this is less
      return -1;
    }  // End if ONLY other is final


    // Order is next
    return (getOrigOrder() < other.getOrigOrder() ? 1 : (getOrigOrder() > other.getOrigOrder() ? -1 : 0));
  }

}
