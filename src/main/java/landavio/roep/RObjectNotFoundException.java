package landavio.roep;

/**
 * The server could not find the desired object.
 */

public class RObjectNotFoundException extends ServerInvocationException
{

  public RObjectNotFoundException()
    {
    super();
    }

  /**
   * The message takes pathToRoot as one string, not as the path array.
   */
  public RObjectNotFoundException(String pathToRoot)
    {
    super("No such remote skel " + pathToRoot);
    }

}
