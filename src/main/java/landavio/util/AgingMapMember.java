/*
 * Entry record for AgingMap: the stored value and its key, the time of its last put or get, and
 * links placing it in the recency list.
 */
package landavio.util;

class AgingMapMember {
  final Object object;
  long timestamp;
  AgingMapMember next;
  AgingMapMember prev;
  final Object mapKey;

  AgingMapMember(Object key, Object obj, long initialTimestamp){
    this.object = obj;
    this.mapKey = key;
    this.timestamp = initialTimestamp;
    this.next = this.prev = null;
  }

  void touch(long now){
    this.timestamp = now;
  }

  /**
   * Strict test, e.g. timestamp 8000 with relativeTime 1500 is older than 10000 because 9500 <
   * 10000.
   */
  boolean olderThan(long relativeTime, long referenceTime){
    long oldCompare = this.timestamp + relativeTime;
    return oldCompare < referenceTime;
  }
}
