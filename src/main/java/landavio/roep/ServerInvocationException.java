package landavio.roep;

/**
 * This is the superclass for the exceptions that occur
 * on the ROEP/remoting level on the server side while
 * trying to invoke a remote method, before the method
 * itself is reached.
 * <PRE>
 *     SigRException
 *        |___ ClientInvocationException
 *        \___ ServerInvocationException
 * </PRE>
 * All other 
 * exceptions are thrown by the actual method and are
 * "method exceptions"
 */

public class ServerInvocationException extends SigRException
{

  /**
   * Catch this type to handle every server-side remoting failure, such as RMethodNotFoundException
   * or RObjectNotFoundException, apart from the method's own exceptions.
   */
  public ServerInvocationException()
    {
    super();
    }

  public ServerInvocationException(String message)
    {
    super(message);
    }
  
  public ServerInvocationException(Exception e)
    {
    super(e);
    }

}
