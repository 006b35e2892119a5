package landavio.io;

/**
 * Thrown when a tag is used for which no symbolic file root is registered.
 */
public class NoSuchSymFileRootTagException
   extends SymbolicFileException
{
   /**
    * This is kept separately from the message, so setTag does not change the text passed to super.
    */
   private Object m_tag;

   public NoSuchSymFileRootTagException(Object tag)
   {
      super("No Symbolic root registered as: " + tag);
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
