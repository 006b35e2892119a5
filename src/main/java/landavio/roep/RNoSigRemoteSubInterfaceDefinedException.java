/*
 * Exception for an object with no interface that subclasses SigRemote; its message names the
 * object and the SigRemote class.
 */
package landavio.roep;

/**
 * Somebody passed us an illegal remotable object -
 * it didn't have any SigRemote children
 */

public class RNoSigRemoteSubInterfaceDefinedException extends ServerInvocationException
{

  /**
   * Filled on the first use of the message-building constructor and reused after that.
   */
  static Class sigRemoteClass;
  public RNoSigRemoteSubInterfaceDefinedException()
    {
    super();
    }

  public RNoSigRemoteSubInterfaceDefinedException(String falseParam)
    {
    super("Can not find an interface on " + falseParam +
	  " which is a subclass of " +((sigRemoteClass)==null?(sigRemoteClass=loadClass("landavio.roep.SigRemote")):sigRemoteClass).getName());
    }

  /**
   * Turns a missing class into NoClassDefFoundError, so the constructor that calls it needs no
   * checked exception.
   */
  static Class loadClass(String name)
    {
    try
      {
      return Class.forName(name);
      }
    catch(ClassNotFoundException e)
      {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
      }
    }
  }
