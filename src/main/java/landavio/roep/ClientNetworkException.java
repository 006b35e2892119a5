/*
 * Extends RuntimeException, so callers need not declare it; built empty, from a message, or
 * wrapping a cause.
 */
package landavio.roep;

public class ClientNetworkException extends RuntimeException
  {
  public ClientNetworkException()
    {
    super();
    }

  public ClientNetworkException(String message)
    {
    super(message);
    }
  
  public ClientNetworkException(Exception e)
    {
    super(e);
    }
  }
