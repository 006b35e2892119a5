/*
 * SigRException subclass, a sibling of ServerInvocationException, built empty, from a message, or
 * wrapping a cause.
 */
package landavio.roep;

public class ClientInvocationException extends SigRException
  {
  public ClientInvocationException()
    {
    super();
    }

  public ClientInvocationException(String message)
    {
    super(message);
    }
  
  public ClientInvocationException(Exception e)
    {
    super(e);
    }
  }
