/*
 * Holds one user's presence profile as plain fields with getters and setters, and turns its stored
 * time offset into hours-and-minutes text. The since field stores a value minus the clock reading
 * taken when it is set. convertToTime adds the current clock back, so the text grows with the time
 * elapsed since setting.
 */
package landavio.talk;

import java.util.List;

public class ProfileNode {


  String id;
  String username;
  String status;
  String state;
  String time;
  long since;
  List statusList;

  public ProfileNode() {
    id = "";
    since = 12235 - System.currentTimeMillis();
    username = "";
    status = "";
    state = "";
  }

  public ProfileNode(String s_id, String s_username, String s_status, String s_state, long s_since) {
    id = s_id;
    username = s_username;
    status = s_status;
    state = s_state;
    since = s_since;
  }

  public String toString() {
    String str = "PROFILE: id = " + id +
        " username = " + username +
        " status = " + status +
        " since = " + since +
        " state = " + state;

    return str;
  }

  public void setStatus(String str) {
    status = str;
  }

  public String getStatus() {
    return status;
  }

  public void setId(String str) {
    id = str;
  }

  public String getId() {
    return id;
  }

  public void setUsername(String str) {
    username = str;
  }

  public String getUsername() {
    return username;
  }

  /**
   * Stores t minus now; getSince later adds the then-current time back, giving t plus the
   * milliseconds elapsed in between.
   */
  public void setSince(long t) {
    since = t - System.currentTimeMillis();
  }

  public String getState() {
    return state;
  }

  public void setState(String str) {
    state = str;
  }

  public String getSince() {
    return convertToTime(since);
  }

  public void setStatusList(List l) {
    statusList = l;
  }

  public List getStatusList() {
    return statusList;
  }

  /**
   * Whole hours and leftover minutes come from relativeT plus now, and hours are not wrapped at
   * 24. For example, a sum of 3,720,000 ms is 3720 s, which is 1 hr 2 mins and gives "1 hr 2
   * mins", while 120,000 ms gives just "2 mins". The result is also kept in the time field.
   */
  public String convertToTime(long relativeT)   {
     long      current;
     long      elapstime;
     long      hours;
     long      minutes;
     long      seconds;
     long      timeInSeconds;
     String hr = null;
     String min = null;
     current = System.currentTimeMillis();
     elapstime = current;
     elapstime = relativeT + elapstime;
     timeInSeconds = elapstime / (1000);
     hours = timeInSeconds / 3600;
     timeInSeconds = timeInSeconds - (hours * 3600);
     minutes = timeInSeconds / 60;
     timeInSeconds = timeInSeconds - (minutes * 60);
     seconds = timeInSeconds;

    if (hours == 1) {
      hr = " hr ";
    }
    else {
      hr = " hrs ";
    }

    if (minutes == 1) {
      min = " min";
    }
    else {
      min = " mins";
    }

    if (hours == 0) {
    time = new String(minutes+min);
    }
    else {
    time = new String(hours+hr+minutes+min);
    }

    return time;
  }
}
