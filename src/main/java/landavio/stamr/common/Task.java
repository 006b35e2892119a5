/*
 * A Runnable that also reports a name for itself.
 */
package landavio.stamr.common;

public interface Task extends Runnable {

    String getTaskName();
}
