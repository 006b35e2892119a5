package landavio.roep;

/**
 * The remote impl at the requested path is null.
 */

public class RObjectNullException extends ServerInvocationException
{

  public RObjectNullException()
    {
    super();
    }

  /**
   * For example, path "a/b" gives "Remote impl is null at a/b".
   */
  public RObjectNullException(String pathToRoot)
    {
    super("Remote impl is null at " + pathToRoot);
    }

}
