package landavio.util;

/**
 * this utility class is used for storing key/value pairs together in an array
 * list.
 *
 */
public class EntryPair {
   private Object m_key;

   private Object m_value;

   /**
    * Both references are fixed at construction, and either may be null.
    */
   public EntryPair(Object key, Object val) {
      m_key = key;
      m_value = val;
   }

   public Object getKey() {
      return m_key;
   }

   public Object getValue() {
      return m_value;
   }

}
