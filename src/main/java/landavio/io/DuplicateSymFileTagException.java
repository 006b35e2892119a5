/*
 * Holds the offending tag in its message and in a field; setTag changes only the field, not the
 * message.
 */
package landavio.io;

public class DuplicateSymFileTagException
   extends SymbolicFileException
{
   private Object m_tag;

   public DuplicateSymFileTagException(Object tag)
   {
      super("Duplicate SymbolicFileRoot tag: " + tag);
      m_tag = tag;
   }

   public void setTag(Object tag)
   {
      m_tag = tag;
   }

   public Object getTag()
   {
      return m_tag;
   }
}
