/*
 * String-keyed store of objects with put, get and remove.
 */
package landavio;

public interface Cache {
    public void put(String key, Object value);
    public Object get(String key);
    public void remove(String key);

}
