package landavio.roep;

/**
 * The request that was sent to the server could not be
 * properly parsed
 */

public class BadRRequestException extends ServerInvocationException
{

  public BadRRequestException()
    {
    super();
    }

  /**
   * A subclass of ServerInvocationException, so a catch of that type also handles this one.
   */
  public BadRRequestException(String message)
    {
    super(message);
    }

}
