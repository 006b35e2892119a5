package landavio.xml;

import java.util.HashMap;
import java.util.Map;

/** Maps XMLSerializable2 class names to their factories.
 *
 * <p>If multiple threads might need access to this same map, then the programmer
 * must make sure that this instance is made as a thread safe instance.</p>
 *
 *
 */
public class XMLSerializable2FactoryMap
{
  /** the internal HashMap being protected
   */
  private volatile Map m_map;

  /** Encapsulates up the safety of mapping new factories
   */
  private final boolean m_threadSafe;

  /** Used to encapsulate synchronized actions
   */
  private final Object  m_lock;

  /** Create a new instance copying from another instance of this object.
   * @param copyContents the instance to copy keys and values of
   * @param threadSafe whether updates replace the map under a lock
   */
  public XMLSerializable2FactoryMap(XMLSerializable2FactoryMap copyContents, boolean threadSafe)
  {
    // Copies the entries of the source's current map; the factory instances are shared, not
    // copied. threadSafe applies only to this new instance.
    m_map = new HashMap(copyContents.getMap());
    m_lock = new Object();
    m_threadSafe = threadSafe;
  }

  public XMLSerializable2FactoryMap(boolean threadSafe)
  {
    m_map = new HashMap();
    m_lock = new Object();
    m_threadSafe = threadSafe;
  }

  /** Is there a Factory mapping already for this fully class scoped name of an XMLSerializable2
   * @param className the fully scoped name of the XMLSerializable2 class
   * @return whether there is a mapping
   */
  public boolean containsMapping(String className)
  {
    // Reads take no lock. In thread-safe mode writers never change a map in place but swap in a
    // new one, so a reader sees either the old map or the new map whole.
    return m_map.containsKey(className);
  }

  /** If contained, the the the matching value for the fully class scoped XMLSerializable
   * name
   * @param className the fully scoped calss used to key a match
   * @return the value of the match or null if no mapping
   */
  public XMLSerializable2Factory get(String className)
  {
    return (XMLSerializable2Factory)m_map.get(className);
  }

  /** Removes all of the mappings from this Map..  Only use this if you understand how this can effect methods
   * using this factory mapping.
   */
  public void clear()
  {
    if(m_threadSafe)
    {
      synchronized(m_lock)
      {
        // Swaps in an empty map instead of clearing the one readers may still hold.
        m_map = new HashMap();
      }
    }
    else m_map.clear();
  }

  /** Creates a new mapping for the fully scoped classname for this XMLSerializable2
   * @param className the scoped classname to map
   * @param factory the factory to return when XMLSerializable2 is this className
   * @return of the old value for this classname or null
   */
  public XMLSerializable2Factory map(String className, XMLSerializable2Factory factory)
  {
    // Copy-on-write: each change copies the whole map under m_lock and then replaces m_map, so
    // writes are serialized and cost one full copy each. Returns the previous factory or null.
    if(m_threadSafe)
    {
      synchronized(m_lock)
      {
        Map newMap = new HashMap(m_map);
        XMLSerializable2Factory ret = (XMLSerializable2Factory)newMap.put(className,factory);
        m_map = newMap;
        return ret;
      }
    }
    // Without thread safety the map is changed in place.
    return  (XMLSerializable2Factory)m_map.put(className,factory);
  }

  /** Remove a mapping if present
   * @param className the class scoped name of the Fcatory to remove
   */
  public void unmap(String className)
  {
    if(m_threadSafe)
    {
      synchronized(m_lock)
      {
        Map newMap = new HashMap(m_map);
        newMap.remove(className);
        m_map = newMap;
      }
    }
    else m_map.remove(className);
  }

  protected Map getMap()
  {
    // Returns the live map, not a copy. In thread-safe mode it is the map current at the call, and
    // later writes replace it.
    return m_map;
  }
}
