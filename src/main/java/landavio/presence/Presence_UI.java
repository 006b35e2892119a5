package landavio.presence;

/** 
 *  Callback interface for User Interface events
 */
public interface Presence_UI
{

    /**
      * Fired if SIG receives an access request
      * from another SIG subscriber (not on watchee list)
      * @param PID the Principal ID of the requester
      * @param displayName the display name of the requester
      */

   public void fireAccessRequest(String PID, String displayName);

   /** Fired on receipt of Presence Protocol Response
* @param PID the Principal ID of the requester
* @param displayName the display name of the requester
* @param response reply resulting from reuest
*/

public void fireResponse(String PID, String displayName, String response);

   /** Fired on receipt of an asynchronous notification
* @param PID the Principal ID of the requester
* @param state the W@tch state 
* @param statusName the display name specified for this cluster in watchee list
* @param displayName the display name of the requester
*/

public void fireNotify(String PID, WatchState state, String statusName, 
String optionalText, long retryAfter, String displayName);
}
