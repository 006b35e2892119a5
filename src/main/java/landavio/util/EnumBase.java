/*
 * Base for integer-valued enumerations: two instances are equal only when they share both the
 * concrete class and the value, and the value doubles as the hash code.
 */
package landavio.util;

/**
* an abstract base class for all enumerations.
*
*/


public abstract class EnumBase {
   private final int m_val;

   protected EnumBase(int val) {
      m_val = val;
   }

   public int getVal() {
      return m_val;
   }

   public boolean equals(Object other) {
      if ((other == this) ||
            (!(other instanceof EnumBase))) {
         return other == this;
      }

      return ((EnumBase)other).getVal() == m_val &&
             this.getClass().equals(other.getClass());
   }

   public int hashCode() {
      return m_val;
   }

}
