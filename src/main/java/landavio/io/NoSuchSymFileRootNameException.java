package landavio.io;


/**
 * Thrown when a name is used for which no symbolic file root is registered.
 */
public class NoSuchSymFileRootNameException
   extends SymbolicFileException
{
   private String m_name;

   public NoSuchSymFileRootNameException(String name)
   {
      super("No Symbolic root registered as: " + name);
      m_name = name;
   }

   public String getName()
   {
      return m_name;
   }
}
