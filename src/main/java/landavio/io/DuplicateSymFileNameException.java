/*
 * Signals that a SymbolicFileRoot name is already in use, keeping that name for getName.
 */
package landavio.io;

public class DuplicateSymFileNameException
   extends SymbolicFileException
{
   private String m_name;

   public DuplicateSymFileNameException(String name)
   {
      super("Duplicate SymbolicFileRoot name: " + name);
      m_name = name;
   }

   public String getName()
   {
      return m_name;
   }
}
