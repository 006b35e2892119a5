/*
 * Client-side failure to load or instantiate a stub class, optionally naming the class.
 */
package landavio.roep;

public class StubClassNotFound extends ClientInvocationException {
   public StubClassNotFound() {}
   public StubClassNotFound(String className) {
      super("Can not find stub class: " + className);
   }
}
