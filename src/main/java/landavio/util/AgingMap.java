/*
 * Map wrapper that keeps each value inside an AgingMapMember in an inner map and threads those
 * members on a doubly linked list ordered by last use. put and get move a member to the head, so
 * the tail holds the least recently put or read entry. A put of a new key at the size limit first
 * evicts that tail entry. ageMembers removes entries from the tail while they are older than a
 * given age. Removed values go to destroyMember, an empty hook that subclasses can override.
 * entrySet, keySet and values hand out the inner map's own views, whose values are the member
 * wrappers, and changes made through those views do not touch the list.
 */
package landavio.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AgingMap implements Map {
  private Map m_map = null;
  /**
   * m_head is the most recently used entry, and m_tail is the next to be evicted or aged out.
   */
  private AgingMapMember m_head;
  private AgingMapMember m_tail;

  private int m_maxSize;

  public AgingMap(){
    this(10, Integer.MAX_VALUE);
  }

  public AgingMap(int initialCapacity){
    this(initialCapacity, Integer.MAX_VALUE);
  }

  public AgingMap(int initialCapacity, int maxCapacity){
    this(new HashMap(initialCapacity), maxCapacity);
  }

  /**
   * A non-positive maximum means no limit.
   */
  public AgingMap(Map innerMap, int maxCapacity){
    m_map = innerMap;
    m_maxSize = maxCapacity > 0 ? maxCapacity : Integer.MAX_VALUE;
  }

  /**
   * Affects only later puts; no entries are evicted here.
   */
  public void setMaxSize(int maxSize){
    m_maxSize = maxSize > 0 ? maxSize : Integer.MAX_VALUE;
  }

  public int getMaxSize(){
    return m_maxSize;
  }

  public Object put(Object key, Object object){
    return put(key, object, System.currentTimeMillis());
  }

  /**
   * Evicts only for a new key at or over the limit, and then only the single tail entry. With
   * limit 4 and keys "0".."3", putting "4" evicts "0". Replacing a key unlinks the old member
   * without calling destroyMember and returns its value.
   */
  public Object put(Object key, Object object, long now){
    // First we add the object to this map and take care with size.
    //
    if(size() >= m_maxSize && !m_map.containsKey(key)){
      // Remove the tail, yep the oldest one in this list.
      //
      AgingMapMember doomed = m_tail;
      linkRemove(doomed);
      m_map.remove(doomed.mapKey);
      destroyMember(doomed.object);
    }

    AgingMapMember newMember = new AgingMapMember(key, object, now);
    AgingMapMember oldOne = (AgingMapMember)m_map.put(key, newMember);
    if (oldOne != null){
      // cut the old record out of the list.
      linkRemove(oldOne);
    }

    linkInsert(newMember);

    return oldOne == null ? null : oldOne.object;
  }

  /**
   * Every entry gets the same timestamp, so they age together.
   */
  public void putAll(Map other){
    // have to add each manually so that get the aging module right.
    //
    long now = System.currentTimeMillis();
    Object key;
    for(Iterator it = other.keySet().iterator(); it.hasNext(); ){
      key = it.next();
      put(key, other.get(key), now);
    }
  }

  public Object get(Object key){
    return get(key, System.currentTimeMillis());
  }

  /**
   * A hit counts as use: the entry moves to the head and takes now as its timestamp.
   */
  public Object get(Object key, long now){
    AgingMapMember ret = (AgingMapMember)m_map.get(key);
    if(ret == null){
      return null;
    }

    linkRemove(ret);
    ret.touch(now);
    linkInsert(ret);
    return ret.object;
  }

  public Object remove(Object key){
    return remove(key, true);
  }

  public Object remove(Object key, boolean destroyUponRemove){
    AgingMapMember ret = (AgingMapMember)m_map.remove(key);
    if(ret == null){
      return null;
    }

    linkRemove(ret);
    if(destroyUponRemove){
      destroyMember(ret.object);
    }
    return ret.object;
  }

  public int ageMembers(long olderThan){
    return ageMembers(olderThan, System.currentTimeMillis());
  }

  /**
   * The list is in order of last use, so the scan from the tail stops at the first entry young
   * enough. With olderThan 1500 and now 10000, an entry touched at 8000 goes (9500 < 10000), while
   * one touched at 9000 stops the scan.
   */
  public int ageMembers(long olderThan, long now){
    int count = 0;

    while((m_tail != null) && (m_tail.olderThan(olderThan, now))){
      remove(m_tail.mapKey, true);
      count++;
    }

    return count;
  }

  public void clear(){
    clear(true);
  }

  public void clear(boolean destroyUponRemoval){
    // don't mind any sizes here just do it.
    //
    m_map.clear();
    // The inner map is already empty, so this only unlinks members from the tail until the list is
    // empty.
    while(m_head != null){
      AgingMapMember doomed = m_tail;
      linkRemove(doomed);
      if(destroyUponRemoval){
        destroyMember(doomed.object);
      }
    }
  }

  public boolean containsKey(Object key){
    return m_map.containsKey(key);
  }

  public boolean containsValue(Object value){
    for(Iterator it = m_map.values().iterator(); it.hasNext(); ){
      Object o = ((AgingMapMember)it.next()).object;
      if(value == null ? o == null : value.equals(o)){
        return true;
      }
    }
    return false;
  }

  public Set entrySet(){
    return m_map.entrySet();
  }

  public boolean isEmpty(){
    return m_map.isEmpty();
  }

  public Set keySet(){
    return m_map.keySet();
  }

  public Collection values(){
    return m_map.values();
  }

  public int size(){
    return m_map.size();
  }

  // protected methods
  //
  protected void destroyMember(Object obj){
  }

  // private methods
  //
  private void linkInsert(AgingMapMember obj){
    // Pushes obj onto the head. The first entry into an empty list also becomes the tail.
    obj.next = m_head;
    obj.prev = null;
    if(m_head != null){
      m_head.prev = obj;
    }
    m_head = obj;

    if(m_tail == null){
      m_tail = obj;
    }
  }

  private void linkRemove(AgingMapMember obj){
    // obj must be linked. Its neighbours, or m_head and m_tail at the ends, are joined around it,
    // and its own links are cleared.
    if(obj.prev != null){
      obj.prev.next = obj.next;
    }else{
      m_head = obj.next;
    }
    if(obj.next != null){
      obj.next.prev = obj.prev;
    }else{
      m_tail = obj.prev;
    }
    obj.next = null;
    obj.prev = null;
  }

  public static void main(String[] args) throws Exception {
    AgingMap am = new AgingMap(10, 4);

    for(int i=0; i<8; i++){
      System.out.println("Add an Object: " + i);
      am.put(""+i, new Object());
      System.out.println("Size is: " + am.size());
    }

    System.out.println("Sleep 2 seconds");
    Thread.currentThread().sleep(2000);
    am.setMaxSize(10);
    System.out.println("Add an Object: A");
    am.put("A", new Object());
    System.out.println("Size is: " + am.size());
    System.out.println("Add an Object: B");
    am.put("B", new Object());
    System.out.println("Size is: " + am.size());

    for(int i=100; i<105; i++){
      System.out.println("Add an Object: " + i);
      am.put(""+i, new Object());
      System.out.println("Size is: " + am.size());
    }

    System.out.println("Age members");
    // Putting "104" at size 10 already evicted "4", so only "5", "6" and "7" predate the sleep by
    // more than 1500 ms. Size falls from 10 to 7.
    am.ageMembers(1500);

    System.out.println("Size is: " + am.size());
  }
}
