package landavio.roep;

/**
 * Tried to create a skel which doesn't exist.
 */

public class RNoSkelDefinedException extends ServerInvocationException
{

  public RNoSkelDefinedException()
    {
    super();
    }

  /**
   * objectName is concatenated directly, so a null prints as "null".
   */
  public RNoSkelDefinedException(String objectName)
    {
    super("Can not find skel for " + objectName);
    }

}
