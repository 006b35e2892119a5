package landavio.util;

/**
 * this is a simple class to handle entries in the environment.
 *
 */

public class EnvEntry {
   private String m_value;

   private boolean m_readOnly;

   public EnvEntry(String value, boolean readOnly) {
      m_value = value;
      m_readOnly = readOnly;
   }

   /**
    * Writes to a read-only entry are silently dropped; callers must check isReadOnly to know.
    */
   public void setValue(String value) {
      if (!m_readOnly) {
         m_value = value;
      }
   }

   public String getValue() {
      return m_value;
   }

   public boolean isReadOnly() {
      return m_readOnly;
   }

}
