/*
 * Declares one method that returns an object's path to its root as strings.
 */
package landavio;

public interface AnchoredObject {   
    public String[] getPathToRoot();
}
