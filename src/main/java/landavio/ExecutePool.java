/*
 * A service provider pool that takes Executable objects through pushExecutable.
 */
package landavio;

public interface ExecutePool extends ServiceProviderPool {
  public void pushExecutable(Executable executable);
}
