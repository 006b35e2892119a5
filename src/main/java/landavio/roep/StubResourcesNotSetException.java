/*
 * Raised when a stub is invoked before its client and path are set.
 */
package landavio.roep;

public class StubResourcesNotSetException extends ClientInvocationException {
   public StubResourcesNotSetException() {}
   public StubResourcesNotSetException(String msg) {super(msg);}
}
