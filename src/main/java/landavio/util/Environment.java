package landavio.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
* this is a simple class which handles global environments.
*/

public class Environment {
   private Hashtable m_table;

   protected Environment() {
      m_table = new Hashtable();
   }

   /**
    * Existing writable entries are overwritten, and read-only entries silently keep their value.
    * New keys are always created writable.
    */
   public void addEntries(Properties props) {
      String key;
      String val;
      EnvEntry ee;

      // propertyNames also yields keys that exist only in the Properties' defaults.
      Enumeration e = props.propertyNames();
      while (e.hasMoreElements()) {
         key = (String)e.nextElement();
         val = props.getProperty(key);

         ee = lookupKey(key);
         if (ee == null) {
            ee = new EnvEntry(val,false);
            m_table.put(key,ee);
         } else {
            ee.setValue(val);
         }
      }
   }

   /**
    * gets a value for a particular key. this is a direct non-typed lookup.
    */
   public String getValue(String key) throws NoSuchElementException {
      EnvEntry ee = lookupKey(key);

      if (ee != null) {
         return ee.getValue();
      }

      // A missing key throws instead of returning null.
      throw(new NoSuchElementException("environment key: " + key));
   }

   /**
    * sets a value for a particular key.
    *
    * @return whether the value could be set or not.  if it returns false,
    *      then the key was marked read only.
    */
   public boolean setValue(String key,String value,boolean readOnly) {
      // The readOnly argument only matters when the key is new. An existing entry's flag is never
      // changed here.
      EnvEntry ee = lookupKey(key);
      boolean ret = true;

      if (ee == null) {
         ee = new EnvEntry(value,readOnly);
         m_table.put(key,ee);
      } else {
         if (ee.isReadOnly()) {
            ret = false;
         } else {
            ee.setValue(value);
         }
      }
      return ret;
   }

   /**
    * sets an integer value for a particular key.
    *
    * @return whether the value could be set or not.  if it returns false,
    *      then the key was marked read only.
    */
   public boolean setInteger(String key,int value,boolean readOnly) {
      return setValue(key,String.valueOf(value),readOnly);
   }

   /**
    * sets a boolean value for a particular key.
    *
    * @return whether the value could be set or not.  if it returns false,
    *      then the key was marked read only.
    */
   public boolean setBoolean(String key,boolean value,boolean readOnly) {
      return setValue(key,String.valueOf(value),readOnly);
   }

   /**
    * gets the integer value for a particular key.
    */
   public int getInteger(String key) throws
                                       NoSuchElementException,
                                       NumberFormatException {
      // A non-numeric value such as "abc" or "" throws NumberFormatException.
      return Integer.parseInt(getValue(key));
   }

   /**
    * gets the boolean value for a particular key.
    */
   public boolean getBoolean(String key) throws NoSuchElementException {
      // Any value other than "true" (in any case) gives false; this never throws on format.
      return Boolean.valueOf(getValue(key)).booleanValue();
   }

   /**
    * fills the table from an array of alternating keys and entries; only
    * available to subclasses.
    */
   protected void initDefaults(Object[] defaults) {
      // The array alternates key and value, so its length must be even. Values must be EnvEntry
      // instances, because lookupKey casts to EnvEntry.
      for (int i=0; i < defaults.length; i+=2) {
         m_table.put(defaults[i],defaults[i+1]);
      }
   }

   private EnvEntry lookupKey(String key) {
      return (EnvEntry)m_table.get(key);
   }
}
