/*
 * A unit of work run through its single execute method.
 */
package landavio;

public interface Executable {
  public void execute();
}
