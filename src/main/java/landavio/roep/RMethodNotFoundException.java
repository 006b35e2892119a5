package landavio.roep;

/**
 * The method specified was not found in the skels
 * method table
 */

public class RMethodNotFoundException extends ServerInvocationException
{

  public RMethodNotFoundException()
    {
    super();
    }

  /**@param hashValue The invalid hash value*/
  public RMethodNotFoundException(int hashValue, String atomicMethodName)
    {
    super("Server does not serve method " +atomicMethodName +
          " (hash: " + hashValue + ")");
    }

}
