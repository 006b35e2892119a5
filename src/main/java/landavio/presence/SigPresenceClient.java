package landavio.presence;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.client.ServiceMultiplexer;
import landavio.stamr.common.KeyResolver;
import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * The Presence Service client message handler and message issuer.
 * <p>
 * A Presence Service message handler, which performs message handling and
 * relays the revelant information to the passed in Presence_UI implementation.
 * It exposes more capability than the UI interface and can be used on its own
 * for capabilities that are not presented in the UI (recoding an activity
 * event, etc.)
 *
 * @see Presence_UI
 * @see STAMRClient
 */
   public class SigPresenceClient extends ServiceHandler {
   	/**
   	 * Create the client with default activity monitoring.  Activity monitoring
   	 * includes adding a timer and activity events.
      * @param stamr The underlying transport and security infrastructure.
      * @param log The program-wide logger for real-time output. NOTE: Usually,
      * this will be the root logger and it is passed in for the purpose of
      * code modularity..
      * @param ui The UI to update with messages.
      */
   	public static SigPresenceClient makePresenceClient(STAMRClient stamr, Logger log, Presence_UI ui) {
   		// Monitoring is on by default, but the timer still starts only when init() is called.
   		return makePresenceClient(stamr,log,ui,true);
   	}
   	
   	//Create the presence client and have it add itself as a service
      /**
      * Create a presence client.
      * @param stamr The underlying transport and security infrastructure.
      * @param log The program-wide logger for real-time output. NOTE: Usually,
      * this will be the root logger and it is passed in for the purpose of a
      * more modular codebase.
      * @param ui The UI to update with messages.
      * @param withActivityMonitor Enable activity monitoring to save on network traffic and the TTI processing.
      */
      public static SigPresenceClient makePresenceClient(STAMRClient stamr, Logger log, Presence_UI ui, boolean withActivityMonitor) {
      	// The constructor registers the client with the STAMR multiplexer, so the returned client
      	// is already registered as a service.
      	SigPresenceClient presClient = new SigPresenceClient(stamr,log,ui,withActivityMonitor);
      	return presClient;
      }

     /**
      * Initialize the Presence client.
      */
      public void init() throws IOException, PresenceException {
      	// The timer is created only in the constructor when this flag is set, so this return must
      	// stay ahead of any use of m_activityTimer.
      	if (!m_withActivityTimer) return;
         try {
         	m_tti = getTimeToIdle();
            // compensate for polling period
         	if (m_tti > 15000) {
         		m_tti -= 15000;
            }
         	m_log.log(Level.INFO,"Setting time to idle to " + m_tti + "ms");
         	m_intervals = (int) (m_tti / CHECK);
         	// notifyKeyboardActivity decrements before it tests, so a count starting at
         	// intervals+1 reaches zero on the (intervals+1)th call.
         	m_count = m_intervals+1; // remember to subtract 1 later
         	m_activity = true;
         	m_monitor = new ActivityMonitor(this,m_log);
         	// The first run is after CHECK (5000 ms) and then every CHECK, matching the CHECK divisor
         	// used for m_intervals. Monitoring starts only if the TTI was read successfully. On a
         	// bad number or an interrupt, init returns without a monitor, and done() still cancels
         	// the timer.
         	m_activityTimer.schedule(m_monitor,CHECK,CHECK);
         }
         catch (NumberFormatException nan) {
               m_log.log(Level.WARNING,"TTI not a valid integer: {0}",nan.getMessage());
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted during wait for reply in init()");
         }
      }

      /**
       * Get the "time to idle" value from the Presence Service.
       * @return The time in milliseconds
       */
      public int getTimeToIdle() throws IOException, PresenceException, InterruptedException, NumberFormatException {
         // get delay value
         SPPGet getPkt = SPPGet.makeGetTTI();
         SPPReplyPacket reply = makeRequest(getPkt);
         // Any non-OK code throws PresenceException. A body that is not a number surfaces as
         // NumberFormatException, which init catches and logs.
         if (reply.getResponseCode() != SMRPCode.OK) {
            m_log.log(Level.SEVERE,"error while getting TTI {0}",reply.getResponseCode());
            throw new PresenceException("unable to get TTI (see log)");
         }
         ASCIIString delayRep = reply.getASCIIBody();
         return (delayRep.toInteger());
      }

   	/**
   	 * Clean up when you are done using the presence client.
   	 */
      public void done() {
         // m_monitor is set only by a successful init with monitoring on, while the timer exists
         // whenever monitoring was requested, so each is checked on its own.
         if (m_monitor != null) {
            m_monitor.cancel();
         }
         if (m_activityTimer != null) {
            m_activityTimer.cancel();
         }
      }

      /**
       * Add a principal to the watch list.
       * @param principal Principal to add to the watch list
       * @param clusterID (optional) The cluster ID to add the principal to.
       * The watchList root cluster is 0.
       * @see #addCluster
       * @see #addToCluster
       */
      public void addToWatchList(ASCIIString principal, String clusterID) throws PresenceException, IOException {
         SPPSubscribe pkt = SPPSubscribe.makeSubscribe(principal,clusterID);
         sendToPresence(pkt, "SPP SUBSCRIBE");
      }

      /**
       * Remove a principal from the watch list.
       * @param principal Principal that is removed from the watch list
       */
      public void removeFromWatchList(ASCIIString principal) throws PresenceException, IOException {
         SPPUnsubscribe pkt = SPPUnsubscribe.makeUnsubscribe(principal);
         sendToPresence(pkt,"SPP UNSUBSCRIBE");
      }

      /**
       * Updates the watch list by adding a new cluser.
       * @param clusterName The name of the new cluster.  This must not be null. For main-level clusters, the <code>parentID</code> must point to the root cluster (0) directly.
       * @param parentID The ID of the new cluster's parent. This value must not be null. The watchList root cluster is 0.
       * @return The clusterID of the new cluster (represented in a <code>String</code> object.
       * @see #addToWatchList
       * @see #addToCluster
       */
      public String addCluster(String clusterName, String parentID) throws PresenceException, IOException {
         SPPSet pkt = SPPSet.makeSetCluster();

         // create body and encode
         ASCIIString doc = new ASCIIString();

         // Only the name is escaped; parentID is inserted as given. With a name of Friends and
         // parent 0, the body is <add-cluster name="Friends" parent="0"/>.
         String encoded = XMLMessage.encodeCharacterData(clusterName);
         doc.append("<add-cluster name=\"").append(encoded);
         doc.append("\" parent=\"");
         doc.append(parentID).append("\"/>").append(10);
         pkt.setBody(doc);

         try {
            SPPReplyPacket reply = makeRequest(pkt);

            if (reply.getResponseCode() != SMRPCode.OK) {
               ASCIIString reason = reply.getHeader(SMRP.ERROR_MESSAGE_H);
               Object args[] = { clusterName,reply.getResponseCode(),reason };
               m_log.log(Level.SEVERE,"Error adding cluster {0}: {1} ({2})",args);

               throw new PresenceException("Unable to add cluster " + reason);
            }
            
            ASCIIString clusterID = reply.getASCIIBody();
            return (clusterID.toString());
         }
         catch (InterruptedException ex) {
            m_log.severe("Interrupted while adding a cluster");
         }

         // Reached only after an interrupt, since refusals throw. A null return therefore means
         // the request was interrupted.
         return null;
      }

      /**
       * Adds a list of principals to a cluster within the watch list.
       * @param clusterID The <code>clusterID</code> must not be null. The watchList root cluster is 0.
       * @param members The target list of principals. This function does nothing when this parameter is <code>null<code/>.
       */
      public void addToCluster(String clusterID, Collection members) throws IOException,PresenceException {
      	// Null or empty members sends nothing at all.
      	if ((members == null) || (members.size() == 0)) return;

      	SPPSet pkt = SPPSet.makeAddToCluster(clusterID,members);
         sendToPresence(pkt,"Adding principals to cluster " + clusterID);
      }

      /**
       * Removes a cluster from the watch lists.
       * @param clusterID The <code>clusterID</code> must not be null. The watchList root cluster is 0.
       * @param andRemove If <code>true</code>, remove all the principals in the cluster from the watch list.
       */
      public void dropCluster(String clusterID, boolean andRemove) throws PresenceException, IOException {
         SPPSet pkt = SPPSet.makeSetCluster();

         // create body and encode
         ASCIIString doc = new ASCIIString();
         doc.append("<drop-cluster id=\"").append(clusterID);
         doc.append("\" andRemove=\"").append(String.valueOf(andRemove));
         doc.append("\"/>").append(10);

         pkt.setBody(doc);
         sendToPresence(pkt,"Dropping cluster " + clusterID);
      }

      /**
       * Deletes a list of principals or sub-clusters from the cluster.
       * @param clusterID The target <code>clusterID</code>.
       * @param members The list of tagged cluster members to be dropped from any cluster within the subscribe list.
       * This parameter is a list of strings. If it is null or empty, the cluster itself is dropped.
       */
      public void removeFromCluster(String clusterID, List members) throws IOException,PresenceException {
      	// With no members the whole cluster is dropped, with andRemove false, so its principals
      	// stay on the watch list.
      	if ((members == null) || (members.size() == 0)) {
            dropCluster(clusterID,false);
            return;
         }

      	SPPSet pkt = SPPSet.makeSetCluster();
         // create body and encode
         ASCIIString doc = new ASCIIString();
         doc.append("<remove-from-cluster id=\"").append(clusterID).append("\">");
         doc.append(10);
         doc.append("  <remove-members>").append(10);

         if (members != null) {
         	Iterator iter = members.iterator();
            while (iter.hasNext()) {
            	String line = (String)iter.next();
               // Each member string is copied verbatim, one per line and without escaping, so
               // callers pass already tagged member elements.
               doc.append("    ").append(line).append(10);
            }            
         }
         
         doc.append("  </remove-members>").append(10);
         doc.append("</remove-from-cluster>").append(10);
         
         pkt.setBody(doc);

         sendToPresence(pkt,"Removing from cluster " + clusterID);
      }

   /**
    * Renames a cluster.
    *
    * @param CID The ID of the cluster to rename. The root cluster (0) cannot be renamed.
    * @param name The new name of the cluster.
    * @see #movePrincipal
    * @see #moveCluster
    */
      public void renameCluster(String CID, String name) throws IOException, PresenceException {
         // can't move or rename equivalences list
         if (CID.equals("0"))
            throw new PresenceException("Cannot rename root cluster (0)");

         // The root check above calls equals on CID, so a null CID throws NullPointerException
         // before any packet is built.
         SPPSet pkt = SPPSet.makeRenameCluster(CID,name);
         sendToPresence(pkt,"Rename Cluster");
      }

   /**
    * Moves one principal from one cluster to another.
    * @param fromCID The source cluster ID.
    * @param toCID The target cluster ID.
    * @param PID The ID of the principal to move.
    */
      public void movePrincipal(String fromCID, String toCID, String PID) throws PresenceException, IOException {
         moveClusterMember(fromCID,toCID,PID,'P');
      }

   /**
    * Moves one cluster from one cluster to another.
    * @param fromCID The source cluster ID.
    * @param toCID The target cluster ID.
    * @param CID The ID of the cluster to move.
    */
      public void moveCluster(String fromCID, String toCID, String CID) throws PresenceException, IOException {
      	moveClusterMember(fromCID,toCID,CID,'C');
      }

   /**
    * Notify about keyboard activity.
    * This method allows the SigPresenceClient object to track the idle state
    * of the user. When the user becomes active, and is known to be idle, the monitoring
    * object immediately sends an active event. Subsequently, for every activity monitor cycle
    * for which the user seems to be active, an activity event is sent not more than every x milliseconds.
    * Here, x is the TTI time obtained during the init phase minus 15 seconds (if it is greater than 15 seconds).
    * @param activity <code>true</code> if any activity is noticed since the last notification. This tells the method
    * that keyboard activity has happened.
    */
      public void notifyKeyboardActivity(boolean activity) throws PresenceException, IOException {
         // add activity
         m_activity |= activity;
         // decrement count
         m_count--;

         // Activity is OR-ed across calls, so a single true anywhere in a cycle is enough to send
         // at the end of that cycle.
         m_log.log(Level.FINEST,"Notify: count=" + m_count + ", idle=" + m_isIdle + ", activity=" + activity
            + ", cum. activity=" + m_activity);

         // When the server has reported this principal idle, every call checks for activity, so
         // returning activity is reported on the next call instead of after a full count.
         // Otherwise a send happens at most once per count cycle. If no activity was seen, the
         // count simply restarts and nothing is sent.
         if (m_count <= 0 || m_isIdle) {
            if (m_activity) {
               // Cleared before sending; a later NOTIFY about this principal sets it again from
               // the reported state.
               m_isIdle = false; // assume activity returns all

               // The finally block resets the cycle even if sending throws, so a failed send does
               // not make each following call retry at once. The exception still reaches the
               // caller.
               try {
                  m_log.log(Level.FINEST,"Sending activity event");
                  sendActivityEvent();
               }
               finally {
                  // reset
                  m_count = m_intervals+1;
                  m_activity = false;
               }
            }

            // reset
            m_count = m_intervals+1;
            m_activity = false;
         }
      }

   /**
    * Send an activity event to reactivate the monitoring.
    * Any time the client detects user activity, it
    * will send an activity event to reset the Presence Service's "idle"
    * timer. This allows the server to know when the client is no longer
    * idle.
    */
      public void sendActivityEvent() throws PresenceException, IOException {
         m_log.log(Level.FINEST,"Sending an activity event.");

         SPPEvent evt = SPPEvent.makeKeyboardActive();
         sendToPresence(evt,"Device activity event");
      }

   /**
    * Send a notification that a new status has been set.
    * @param status The new status.
    */
      public void notifyNewStatus(String status) throws IOException,PresenceException {
         SPPEvent evt = SPPEvent.makeEvent(SPPEvent.NEW_STATUS);

         evt.setBody(new ASCIIString(status));
         sendToPresence(evt,"Sending a new status event");
      }

   /**
    * Send a notification that a new status has been added.
    * @param newStatus The new status string we're adding to the list.
    */
      public void addNewStatus(String newStatus) throws IOException,PresenceException {
         SPPSet pkt = SPPSet.makeSetStatus();

         pkt.setBody(new ASCIIString(newStatus));
         sendToPresence(pkt,"adding a new status message");
      }

      /**
       * Send a notification that a the status list has been updated.
       * @param statusList The status list, specified as strings.
       * @see #getStatusList
       */
      public void updateStatus(List statusList) throws IOException,PresenceException {
      	SPPSet pkt = SPPSet.makeUpdateStatus(statusList);
         sendToPresence(pkt,"updating a status message");
      }

      /**
       * Notify about a change in blocking mode.
       * @param blocking <code>true</code> if blocking mode is to be turned
       * on and <code>false</code> if it is to be turned off.
       */
      public void setBlockingFlag(boolean blocking) throws IOException,PresenceException {
         SPPEvent evt = SPPEvent.makeBlockingMode(blocking);
         sendToPresence(evt,"setting blocking mode " + blocking);
      }

      /**
       * Gets the presence information for a single user.
       */
      public XMLElement getUserPresence(String userID) throws IOException,PresenceException {
      	try {
            SPPGet pkt = SPPGet.makeGetState(new ASCIIString(userID));

            SPPReplyPacket reply = makeRequest(pkt);

            if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error getting user presence: {0}",reply.getResponseCode());
               throw new PresenceException("Unable to get user presence (see log)");
            }

            ASCIIString doc = reply.getASCIIBody();
            XMLElement presence = XMLMessage.parse(doc.toString()).getDocumentRoot();
            
            return presence;
         }
         catch (XMLSyntaxException ex) {
            m_log.log(Level.SEVERE,"Syntax error parsing XML presence: {0}",ex.getMessage());
            throw new PresenceException("Syntax error parsing XML presence: " + ex.getMessage());
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted while waiting for reply");
         }

         return null;
      }

      /**
       * Gets a list of all principals being watched and all their states and
       * status information.  @param refresh The refresh value should be set to true to force the client to go back to the Presence Server to get a fresh listing.  False indicates if the currenty list, if it exists, should be used.
       */
      public XMLElement getWatchList(boolean refresh) throws IOException,PresenceException {
         // The cached element is returned when present and refresh is false. An error reply or a
         // failed parse throws and leaves the previous cache in place. An interrupt returns null,
         // also without touching the cache.
         if (m_watchList == null || refresh == true) {
            try {
               SPPGet pkt = SPPGet.makeGetWatchList();
               SPPReplyPacket reply = makeRequest(pkt);

               if (reply.getResponseCode() != SMRPCode.OK) {
                  m_log.log(Level.SEVERE,"Error getting watchlist: {0}",reply.getResponseCode());
                  throw new PresenceException("Unable to get WatchList (see log)");
               }

               ASCIIString doc = reply.getASCIIBody();

               try {
                  m_watchList = XMLMessage.parse(doc.toString()).getDocumentRoot();
               }
               catch (XMLSyntaxException cannotParse) {
                  m_log.log(Level.SEVERE,"Syntax error parsing XML watch list: {0}",cannotParse.getMessage());
                  throw new PresenceException("Syntax error parsing XML watch list: " + cannotParse.getMessage());
               }
            }
            catch (InterruptedException ex) {
               m_log.warning("Interrupted while waiting for reply");
               return null;
            }
         }

         return m_watchList;
      }

      /**
       * Gets the list of statuses for this user.
       * @see #updateStatus
       * @see #addNewStatus
       */
      public List getStatusList() throws IOException,PresenceException {
      	try {
            SPPGet pkt = SPPGet.makeGetMyStatuses();
            SPPReplyPacket reply = makeRequest(pkt);
            if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error getting my statuses: {0}",reply.getResponseCode());
               throw new PresenceException("Unable to get my statuses (see log)");
            }

            ASCIIString body = reply.getASCIIBody();

            try {
       		   XMLElement root = XMLMessage.parse(body.toString()).getDocumentRoot();
               
               ArrayList list = new ArrayList();
               XMLElement child;
               
               // One list entry per child of the root, in document order, holding its trimmed
               // text. A root with no children gives an empty list.
               for(int i=0; i<root.getNumChildren(); i++) {
               	child = root.getChild(i);
                  String status = child.getTrimmedData();

                  list.add(status);
               }

               return list;
            }
            catch (XMLSyntaxException cannotParse) {
               m_log.log(Level.SEVERE,"Syntax error parsing XML status items list: {0}",cannotParse.getMessage());
               throw new PresenceException("Syntax error parsing XML status items list: " + cannotParse.getMessage());
            }
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted while waiting for reply");
         }
         return null;
      }

      /**
       * Requests the list of unapproved watchers for this user.
       * @return The list of pending watchers for this user.
       */
      public XMLElement requestPendingApprovals() throws PresenceException,IOException {
      	try {
            SPPGet pkt = SPPGet.makeGetPending();
            SPPReplyPacket reply = makeRequest(pkt);

            if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error requesting pending approvals: {0}",reply.getResponseCode());
               throw new PresenceException("Unable to get pending ACCESS (see log)");
            }

            String body = reply.getASCIIBody().toString();

            try {
            	XMLElement root = XMLMessage.parse(body).getDocumentRoot();
               
					return root;
            }
            catch (XMLSyntaxException cannotParse) {
               m_log.log(Level.SEVERE,"Syntax error parsing XML pending principals list: {0}",cannotParse.getMessage());
               throw new PresenceException("Syntax error parsing XML pending principals list: " + cannotParse.getMessage());
            }
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted GET PENDING while waiting for reply");
         }

      	return null;
      }

      /**
       * Requests the list of unapproved watchees for this user.
       * @return The list of pending watchees for this user.
       */
      public XMLElement requestPendingWatchees() throws PresenceException,IOException {
      	try {
            SPPGet pkt = SPPGet.makeGetPendingWatchees();
            SPPReplyPacket reply = makeRequest(pkt);

            if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error requesting pending watchees: {0}",reply.getResponseCode());
               throw new PresenceException("Unable to get pending watchees (see log)");
            }

            String body = reply.getASCIIBody().toString();
            try {
            	XMLElement root = XMLMessage.parse(body).getDocumentRoot();
               
					return root;
            }
            catch (XMLSyntaxException cannotParse) {
               m_log.log(Level.SEVERE,"Syntax error parsing XML pending watchees list: {0}",cannotParse.getMessage());
               throw new PresenceException("Syntax error parsing XML pending watchees list: " + cannotParse.getMessage());
            }
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted GET PENDING_WATCHEES waiting for reply");
         }

         return null;
      }

      /**
       * Gets a cluster's XML. Used for dynamic expansion of clusters in the tree.
       * @param clusterID The cluster ID to get.
       */
      public XMLElement getCluster(String clusterID) throws IOException,PresenceException {
      	try {
            SPPGet pkt = SPPGet.makeGetCluster(new ASCIIString(clusterID));
            SPPReplyPacket reply = makeRequest(pkt);

            // NOT_FOUND returns null without throwing, and so does an interrupt, so callers cannot
            // tell these two apart by the return value.
            if (reply.getResponseCode() == SMRPCode.NOT_FOUND) {
               m_log.log(Level.SEVERE,"Cluster {0} was not found",clusterID);
               return null;
            }
            else if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error getting cluster: {0}",reply.getResponseCode());
               throw new PresenceException("unable to get Cluster (see log)");
            }
            
            ASCIIString doc = reply.getASCIIBody();

            try {
            	XMLElement root = XMLMessage.parse(doc.toString()).getDocumentRoot();
               
					return root;
            }
            catch (XMLSyntaxException cannotParse) {
               m_log.log(Level.SEVERE,"Syntax error parsing XML watch list (clusters): {0}",cannotParse.getMessage());
               throw new PresenceException("Syntax error parsing XML watch list (clusters): " + cannotParse.getMessage());
            }
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted while waiting for reply");
         }

         return null;
      }

      /**
       * Gets the display name for the PID.
       * @param PID Principal ID for which to get the display name.
       */
      public ASCIIString getDisplayName(String PID) throws IOException,PresenceException {
         try {
         	SPPGet pkt = SPPGet.makeGetDisplayName(new ASCIIString(PID));

            SPPReplyPacket reply = makeRequest(pkt);
            // A principal without a display name gives null, as does an interrupt; any other
            // non-OK code throws.
            if (reply.getResponseCode() == SMRPCode.NOT_FOUND) {
				   return null;
				}

				if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error getting display name for {0}: {1}",
									new Object[] { PID,reply.getResponseCode() });
               throw new PresenceException("Unable to get display name (see log)");
            }

            ASCIIString name = reply.getASCIIBody();

            return name;
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted while waiting for reply");
         }

         return null;
      }

      /**
       * Sends a response to an ACCESS request to the Presence Service for delivery to
       * a watcher.
       * @param watcher The Principal of the watcher to whom the reponse is
       * addressed. This must not be null.
       * @param allowed A flag that indicates if the watch is to be allowed.
       * <code>true</code> denotes an alowed watch.
       * @see Presence_UI#fireAccessRequest(String,String)
       */
      public void sendAccessResponse(ASCIIString watcher, boolean allowed) throws IOException,PresenceException {
         SPPPacket pkt;
         if (allowed)
            pkt = SPPAllow.makeAllow(watcher);
         else
         	pkt = SPPDeny.makeDeny(watcher);

         sendToPresence(pkt,"sending an ACCESS response");
      }
      
      /**
       * Get the Presence Server's directory listing for the path.
       * 
       * @param path The path to the directory entry.
       * @return An XML element representing the directory listing.
       */
      public XMLElement getDirectoryListing(String path) throws IOException, PresenceException {
      	try {
            SPPGet pkt = SPPGet.makeGetDirectory(new ASCIIString(path));
            SPPReplyPacket reply = makeRequest(pkt);
             
            // An unknown path gives null, as does an interrupt; any other non-OK code throws.
            if (reply.getResponseCode() == SMRPCode.NOT_FOUND) {
               return null;
            }
            else if (reply.getResponseCode() != SMRPCode.OK) {
               m_log.log(Level.SEVERE,"Error getting listing for {0}: {1}",
									new Object[] { path,reply.getResponseCode() });
               throw new PresenceException("Unable to get directory listing (see log)");
            }

            ASCIIString doc = reply.getASCIIBody();

            try {
            	return XMLMessage.parse(doc.toString()).getDocumentRoot();
            }
            catch (XMLSyntaxException cannotParse) {
               m_log.log(Level.SEVERE,"Syntax error parsing XML directory listing: {0}",cannotParse.getMessage());
               throw new PresenceException("Syntax error parsing XML directory list: " + cannotParse.getMessage());
            }
         }
         catch (InterruptedException ex) {
            m_log.warning("Interrupted while waiting for reply");
         }
         return null;
      }

   /**
    * Create the client, optionally with activity monitoring.  Activity monitoring
    * includes adding a timer and activity events.
    * @param stamr The underlying transport and security infrastructure.
    * @param log The program-wide logger for real-time output. NOTE: Usually,
    * this will be the root logger and it is passed in for the purpose of
    * code modularity.
    * @param ui The UI to update with messages.
    * @param withActivityMonitor Enable activity monitoring.
    */
      private SigPresenceClient(STAMRClient stamr, Logger log, Presence_UI ui, boolean withActivityMonitor) {
         m_ui = ui;
         m_log = log;
         m_isIdle = false;
         m_waiting = new HashMap();
         m_withActivityTimer = withActivityMonitor;
         if (m_withActivityTimer) {
         	// set default to four minutes
         	m_tti = 240000; 
         	// A daemon timer, so a client that is never shut down with done() does not keep the
         	// JVM running.
         	m_activityTimer = new Timer(true);
         }
         // Called last, so the UI, logger, map and timer are all set before the client is
         // registered as a service.
         bindSTAMR(stamr);
      }

      /**
       * Allow the client to bind to a different STAMRClient.
       * Registers the SPP method handlers and this service with the
       * client's multiplexer.
       *
       * @param stamr The new STAMRClient to use.
       */
      public void bindSTAMR(STAMRClient stamr) {
         m_stamr = stamr;
         
         addMethod(SPPNotify.s_notify,     new HandleNotify());
         addMethod(SPPAllow.s_allow,       new HandleAllow());
         addMethod(SPPDeny.s_deny,         new HandleDeny());
         addMethod(SPPAccess.s_access,     new HandleAccess());

         ServiceMultiplexer plexer = m_stamr.getMultiplexer();
         // Any service already registered under this name is removed first, so the multiplexer
         // ends up with this handler under "SPP".
         plexer.unregisterService(getName());
			plexer.registerService(this);
      }

      //
      //---- the ServiceHandler interface implementation ----
      //
      public ASCIIString getName() { return s_name; }

      /**
       * Handle the response message delivered via SMRP.
       * @param msg The response message.
       */
      public void handleResponse(SMRPPacket msg) {
			//add response to the list
			ASCIIString mid = msg.getHeader(SMRP.SEQ_H);

			// All pending makeRequest calls wait on this same map, so notifyAll wakes every one of
			// them. Each checks for its own id and waits again if its reply is not there.
			synchronized(m_waiting) {
				if (m_waiting.containsKey(mid)) {
					m_waiting.put(mid,msg);
					m_waiting.notifyAll();
				}
			}
      }

      /**
       * Handle a message from an unknown SPP method. This is usually
       * an error.
       * @param msg The message.
       */
      public void handleUnknownMethod(SMRPPacket msg) {
			m_log.log(Level.SEVERE,"Unknown SPP method {0} from {1}",
				new Object[] {msg.getHeader(SMRP.METHOD_H),msg.getSender()});
      }

      /**
       * Handle the error message.
       * @param msg The error message.
       */
      public void handleTransportError(SMRPError msg) {
         m_log.log(Level.SEVERE,
				"SMRP transport error code {0}: {1}",new Object[] {msg.getCode(),msg.getMessages()});

        	// The text forwarded to the STAMR client has the form "Error sending message (code):
        	// messages".
        	ASCIIString txt = new ASCIIString("Error sending message (");
       	txt.append(msg.getCode().getCodeValue());
       	txt.append("): ").append(msg.getMessages());

       	m_stamr.notifyAboutError(txt);
      }

      /**
       * Send a message to the Presence Service.
       * @param spp The packet to send.
       * @param comment A comment describing the meesage.
       */
      private void sendToPresence(SPPPacket spp, String comment)
            	throws IOException, PresenceException {
         try {
         	spp.setHeader(SMRP.TO_H,s_presenceAddr);

            if (comment != null)
               spp.addCommentHeader(comment);

            if (spp.hasBody()) {
            	// Only packets with a body are encrypted, using the key resolved for the realm
            	// "landavio.presence@ANY". Packets without a body are sent unencrypted.
            	KeyResolver.KeyInfo ki = m_kr.getKeyFor(s_realmPresence);
	            spp.encrypt(ki.getFullKeyName(),ki.getKey());
            }

            m_stamr.send(spp);
         }
         catch (NAOutsideValidityException aovex) {
               m_log.log(Level.SEVERE,"Assertion expired: {0}",aovex.getMessage());
               throw new PresenceException(s_problem);
            }
            catch (NAInvalidSignatureException aov) {
               m_log.log(Level.SEVERE,"Assertion signature invalid: {0}",aov.getMessage());
               throw new PresenceException(s_problem);
            }
            catch (GeneralSecurityException gse) {
               m_log.log(Level.SEVERE,"Security exception: {0}",gse.getMessage());
               throw new PresenceException(s_problem);
            }
      }


   /**
    * Makes a request to the Presence Service and returns reponse from the service.
    */

      private SPPReplyPacket makeRequest(SPPPacket msg) throws IOException,PresenceException,InterruptedException {
         SPPReplyPacket sppReply;
         // The reply is matched by this SEQ_H value, which handleResponse uses as the map key. It
         // must be read from the outgoing packet, and the reply must carry the same value.
         ASCIIString id = msg.getHeader(SMRP.SEQ_H);

         m_log.log(Level.FINEST,"Setting SPP message ID {0} for SPP GET",id);
         boolean sent = false;
         synchronized(m_waiting) {
            m_waiting.put(id,null);
         }
         try {
       	// Any packet that is not an SPPGet is cast to SPPSet here, so only those two kinds may be
       	// passed to makeRequest. Any other type fails with ClassCastException.
       	if (msg instanceof SPPGet)
         	sendToPresence(msg,"SPP GET " + ((SPPGet)msg).getTarget());
         else // assume message is GET or SET
         	sendToPresence(msg,"SPP SET " + ((SPPSet)msg).getTarget());
            sent = true;
         }
         finally {
            if (!sent) {
               synchronized(m_waiting) {
                  m_waiting.remove(id);
               }
            }
         }

			// ugly, but we wait for the server to reply.
			synchronized(m_waiting) {
            long left = 4 * MAX_WAIT;
            long deadline = System.currentTimeMillis() + left;
            
            // wait for the reply maximum 40 seconds
            
				try {
					// The reply may already be in the map before this block is entered, because
					// sendToPresence runs outside the lock. Checking for the reply before each wait
					// catches that case. Wake-ups caused by replies to other requests do not
					// shorten the wait, and the total wait never exceeds 40 seconds.
					while (m_waiting.get(id) == null && left > 0) {
						m_waiting.wait(left);
                  left = deadline - System.currentTimeMillis();
               }
            }
            catch (InterruptedException ex) {
            	// Drops any reply already stored under this id before rethrowing, so an
            	// interrupted request leaves no entry behind for its id.
            	m_waiting.remove(id);
               throw ex;
            }
            
            // The entry is removed before the timeout check, so this id is cleared from the map on
            // both the success path and the timeout path.
            SMRPPacket reply = (SMRPPacket)m_waiting.remove(id);
            
            if (reply == null) {
					throw new InterruptedIOException("time out while waiting for GET response");
				}
				
				try {
					// Only replies with a body are decrypted, with the key chosen by the reply's
					// KEY_ID_H header. A failed integrity check surfaces as an IOException rather
					// than a PresenceException.
					if (reply.hasBody()) {
						byte[] key = m_kr.getKey(reply.getHeader(SMRP.KEY_ID_H));

                  if (reply.decrypt(key) == false) {
                     m_log.severe("Integrity check failed on decryption of SPP reply");
                     throw new IOException("corrupted SPP reply packet");
                  }
               }
               
               sppReply = SPPReplyPacket.makePacket(reply);
            }
            catch (NAOutsideValidityException aovex) {
               m_log.log(Level.SEVERE,"Assertion expired: {0}",aovex.getMessage());
               throw new PresenceException(s_problem);
            }
            catch (NAInvalidSignatureException aov) {
               m_log.log(Level.SEVERE,"Assertion signature invalid: {0}",aov.getMessage());
               throw new PresenceException(s_problem);
            }
			}

            return sppReply;
      }

      /**
       * Moves one cluster, or principal from one cluster to another.
       */
      private void moveClusterMember(String fromCID, String toCID, String id, char type) throws IOException, PresenceException {
      	SPPSet pkt = SPPSet.makeMoveCluster(fromCID,toCID,id,type);

         // makeMoveCluster returns null for a type it does not recognize; the callers here pass
         // only 'P' or 'C'.
         if (pkt == null) {
            Object[] args = { String.valueOf(type),id };
            m_log.log(Level.SEVERE,"Unrecognized cluster member type {0} for {1}",args);
            throw new PresenceException("Unrecognized cluster member type " + type);
         }

         sendToPresence(pkt,"Move cluster");
      }
      
      /**
       * Maps assertion failures to IOException, so each handler needs only one catch for
       * decryption problems. Unlike makeRequest, it does not check for a body first.
       */
      private static void decrypt(KeyResolver kr, SMRPPacket pkt) throws IOException {
			try {
				byte[] key = kr.getKey(pkt.getHeader(SMRP.KEY_ID_H));
               
				if (pkt.decrypt(key) == false) {
					throw new IOException("Corrupted SPP packet, Message-ID " +
           			pkt.getHeader(SMRP.MESSAGEID_H) + " from " + pkt.getSender());
            }
         }
         catch (NAOutsideValidityException aovex) {
            throw new IOException("Assertion timed out");
         }
         catch (NAInvalidSignatureException aov) {
            throw new IOException("Signature invalid");
         }
      }
      
      private class HandleNotify implements Handler {
         public void dispatch(SMRPPacket pkt) {
            try {
               decrypt(m_kr,pkt);
               
					ASCIIString doc = SPPNotify.getNotification(pkt);

					m_log.log(Level.FINEST,"Incoming notification: {0}",doc);

					XMLElement root = XMLMessage.parse(doc.toString()).getDocumentRoot();
					XMLElement principal = root.getChild("principal");

					String entity = principal.getAttribute("id");
					WatchState state = WatchState.toValue(new ASCIIString(principal.getAttribute("state")));
					// Defaults: the display name falls back to the principal ID, status and
					// resource stay null, and stateSince is 0 when its element is absent.
					String displayName = entity;
					String status = null;
					String resourceID = null;
					long stateSince = 0;

					// look for name, status, since and resource
					XMLElement elm = principal.getOptChild("name");
					if (elm != null) {
						displayName = elm.getTrimmedData();
					}

					elm = principal.getOptChild("status");
					if (elm != null) {
						status = elm.getTrimmedData();
					}

					elm = principal.getOptChild("since");
					if (elm != null) {
						stateSince = Long.parseLong(elm.getTrimmedData());
					}

					elm = principal.getOptChild("resource");
					if (elm != null) {
						resourceID = elm.getTrimmedData();
					}

					// time at which the state was entered
					long stateEnteredAt = System.currentTimeMillis()-stateSince;
                    
					Object[] args = { entity,state.getDisplay() };
					m_log.log(Level.FINEST,"Notification from {0}, state = {1}",args);

					// if this is us, set idle state
					if (entity.equalsIgnoreCase(m_stamr.getPrincipalId())) {
						// Only a notification about this client's own principal, compared without
						// regard to case, updates the idle flag used by notifyKeyboardActivity.
						m_isIdle = state.isIdle();
                 }
                 
                 // notify UI				
 					m_ui.fireNotify(entity,state,displayName,status,stateSince,resourceID);
               }
               catch (XMLSyntaxException ex) {
                  // if we have a syntax error in the XML, something is seriously wrong.
               	m_log.log(Level.SEVERE,"Syntax error parsing XML watch list (NOTIFY): {0}",ex.getMessage());
               	m_stamr.notifyAboutError(s_err);
               }
               catch (IOException ex) {
               	m_log.log(Level.SEVERE,"Problem while decrypting packet: {0}",ex.getMessage());
               	m_stamr.notifyAboutError(s_err);
               }
         }
      }
      
      private class HandleAllow implements Handler {
         public void dispatch(SMRPPacket pkt) {
            try {
               decrypt(m_kr,pkt);
               ASCIIString watchee = SPPAllow.getPrincipal(pkt);
					ASCIIString displayName = SPPAllow.getName(pkt);

					// Without a name, the UI receives the principal ID as the display name.
					if (displayName == null)
						displayName = watchee;
						
               Object[] args = { watchee,displayName };
					m_log.log(Level.FINEST,"Subscription to {0} ({1}) allowed",args);
					m_ui.fireResponse("ALLOW",watchee.toString(),displayName.toString());
               }
               catch (IOException ex) {
                  m_log.log(Level.SEVERE,"Problem while decrypting packet: {0}",ex.getMessage());
                  m_stamr.notifyAboutError(s_err);
               }
         }
      }

      private class HandleDeny implements Handler {
         public void dispatch(SMRPPacket pkt) {
            try {
               decrypt(m_kr,pkt);
               ASCIIString watchee = SPPDeny.getPrincipal(pkt);
					ASCIIString fullName = SPPDeny.getName(pkt);

               SPPDeny.getMessage(pkt);
					m_log.log(Level.FINEST,"Received DENY to watch {0}",watchee);
					// A missing name is passed to the UI as an empty string rather than the
					// principal ID, unlike the ALLOW and ACCESS handlers.
					if ( fullName == null ) {
						m_ui.fireResponse("DENY",watchee.toString(),"");
					}
					else {
	 					m_ui.fireResponse("DENY",watchee.toString(),fullName.toString());
					}
               }
               catch (IOException ex) {
                  m_log.log(Level.SEVERE,"Problem while decrypting packet: {0}",ex.getMessage());
                  m_stamr.notifyAboutError(s_err);
               }
         }
      }
      
      private class HandleAccess implements Handler {
         public void dispatch(SMRPPacket pkt) {
            try {
               decrypt(m_kr,pkt);
               ASCIIString watcher = SPPAllow.getPrincipal(pkt);
               ASCIIString watcherDisplayName = SPPAllow.getName(pkt);

					// Without a name, the UI receives the watcher ID as the display name.
					if (watcherDisplayName == null) watcherDisplayName = watcher;
						
               Object[] args = { watcher,watcherDisplayName };
               m_log.log(Level.FINEST,"Subscription request from {0} ({1})",args);
               m_ui.fireAccessRequest(watcher.toString(),watcherDisplayName.toString());
            }
            catch (IOException ex) {
               m_log.log(Level.SEVERE,"Problem while decrypting packet: {0}",ex.getMessage());
               m_stamr.notifyAboutError(s_err);
            }
         }
      }

      private Presence_UI m_ui;
      private STAMRClient m_stamr;
      private KeyResolver m_kr = KeyResolver.getResolver();
      private Logger m_log;

      private XMLElement m_watchList;
      /**
       * Maps a request's SEQ_H value to its reply packet. makeRequest adds each pending id with
       * a null value, handleResponse fills only ids that are present, and makeRequest removes
       * them, always under the map's own lock.
       */
      private HashMap m_waiting;
      
      private long m_tti;
      private Timer m_activityTimer;
      /**
       * Number of whole 5000 ms timer periods in m_tti, truncated; 225000 ms gives 45.
       */
      private int m_intervals;
      private boolean m_activity;
      private boolean m_isIdle;
      /**
       * Calls left in the current cycle; always reset to m_intervals+1.
       */
      private int m_count;
      private boolean m_withActivityTimer;
      private ActivityMonitor m_monitor;

      private static final ASCIIString s_presenceAddr = new ASCIIString("landavio.presence");
      private static final String s_problem = "Problem sending to Presence Service (see log)";
      /**
       * Realm whose key encrypts every outgoing body: "landavio.presence@ANY".
       */
      private static final String s_realmPresence = s_presenceAddr.toString() + "@ANY";

      private static final ASCIIString s_name = new ASCIIString("SPP");
      private static final ASCIIString s_err = new ASCIIString("Problem decrypting packet (see log)");
      /**
       * makeRequest waits at most four times this limit, 40 seconds in all.
       */
      private static final long MAX_WAIT = 10000; // 10 seconds
      private static final long CHECK = 5000; // 5 seconds
   }
