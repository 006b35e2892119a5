/*
 * Maps encoding names to implementation class names in a static table and builds a new Encoding by
 * reflection on each create call; a name must be registered before create can find it, and
 * registering it again replaces its class.
 */
package landavio.util;

import java.util.Hashtable;

/**
 * creates Encodings.
 *
 */
public class EncodingHome {

   static Hashtable encodings = null;

   public static void registerEncoding(String className, String encoding) {
      if (encodings == null) {
         encodings = new Hashtable();
      }

      encodings.put(encoding,className);
   }

   public static Encoding create(String encodingName) {
      if (encodings == null) {
         // none registered.
         return null;
      }

      String className = (String)encodings.get(encodingName);
      if (className == null) {
         // not found.
         return null;
      }

      try {
         return (Encoding)Class.forName(className).newInstance();
      } catch (Exception e) {
         return null;
      }
   }
}
