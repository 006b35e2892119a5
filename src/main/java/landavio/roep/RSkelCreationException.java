/*
 * ServerInvocationException whose message names the object whose skel could not be made.
 */
package landavio.roep;

public class RSkelCreationException extends ServerInvocationException
{

  public RSkelCreationException()
    {
    super();
    }

  public RSkelCreationException(String objectName)
    {
    super("Can not create skel " + objectName);
    }

}
