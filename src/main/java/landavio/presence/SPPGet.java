/*
 * Builds SPP GET requests, each naming what to fetch in the SPP-Target header. Each factory
 * creates a fresh packet, sets one target, and adds any parameter that target needs. STATE and
 * DISPLAY-NAME take a principal, CLUSTER takes a cluster ID, and DIRECTORY takes a path as the
 * body. The getters read these headers back from this packet or from any SMRPPacket.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

public class SPPGet extends SPPPacket {
    public static final ASCIIString s_get = new ASCIIString("GET");

    SPPGet() { super(s_get); }

    public static SPPGet makeGetWatchList() {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(WATCHLIST);
	return pkt;
    }

    public static SPPGet makeGetTTI() {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(TTI);
	return pkt;
    }

    public static SPPGet makeGetState(ASCIIString principal) {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(STATE);
	pkt.setPrincipal(principal);
	return pkt;
    }
    
    public static SPPGet makeGetCluster(ASCIIString clusterID) {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(CLUSTER);
	pkt.setClusterID(clusterID);
	return pkt;
    }

    public static SPPGet makeGetPending() {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(PENDING);
	return pkt;
    }

    public static SPPGet makeGetPendingWatchees() {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(PENDING_WATCHEES);
	return pkt;
    }

    public static SPPGet makeGetMyStatuses() {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(MY_STATUSES);
	return pkt;
    }

    public static SPPGet makeGetDisplayName(ASCIIString PID) {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(DISPLAY_NAME);
	pkt.setPrincipal(PID);
	return pkt;
    }

    public static SPPGet makeGetDirectory(ASCIIString path) {
	SPPGet pkt = new SPPGet();
	pkt.setTarget(DIRECTORY);
	// The directory path is carried in the body and not in a header, so no getter in this class
	// reads it back.
	pkt.setBody(path);
	return pkt;
    }

    /**
     * Set the target object of this get packet.
     */
    private void setTarget(ASCIIString mthd) {
	// Kept private, so the target of a GET is set only by the factory methods above.
	setHeader(TARGET_H, mthd);
    }

    public ASCIIString getTarget() {
	return getHeader(TARGET_H);
    }

    public static ASCIIString getTarget(SMRPPacket msg) {
	return msg.getHeader(TARGET_H);
    }

    /**
     * Sets the specific watchee for a get command,
     * whenever a watchee must be identified.
     */
    public void setPrincipal(ASCIIString principal) {
	setHeader(PRINCIPAL_H, principal);
    }

    public ASCIIString getPrincipal() {
	// Lowercases on read, so a principal sent as "ABC@X" is returned as "abc@x". The header value
	// itself is stored as it was set.
	return getHeader(PRINCIPAL_H).toLowerCase();
    }

    public static ASCIIString getPrincipal(SMRPPacket msg) {
	// Applies the same lowercasing as the instance getter, so both return the same value for the
	// same packet.
	return msg.getHeader(PRINCIPAL_H).toLowerCase();
    }

    /**
     * Sets the ClusterID for a get command.
     */
    public void setClusterID(ASCIIString clusterID) {
	setHeader(CLUSTERID_H, clusterID);
    }

    public ASCIIString getClusterID() {
	return getHeader(CLUSTERID_H);
    }

    public static ASCIIString getClusterID(SMRPPacket msg) {
	return msg.getHeader(CLUSTERID_H);
    }
    
    // Targets
    public static final ASCIIString WATCHLIST = new ASCIIString("WATCHLIST");
    public static final ASCIIString TTI = new ASCIIString("TTI");
    public static final ASCIIString STATE = new ASCIIString("STATE");
    public static final ASCIIString CLUSTER= new ASCIIString("CLUSTER");
    public static final ASCIIString PENDING =
	new ASCIIString("PENDING-APPROVALS");
    public static final ASCIIString PENDING_WATCHEES =
	new ASCIIString("PENDING-WATCHEES");   
    public static final ASCIIString MY_STATUSES =
	new ASCIIString("MY-STATUSES");
    public static final ASCIIString DISPLAY_NAME =
	new ASCIIString("DISPLAY-NAME");
    public static final ASCIIString DIRECTORY = new ASCIIString("DIRECTORY");


    // Header names
    public static final ASCIIString PRINCIPAL_H =
	new ASCIIString("SPP-Principal");
    /**
     * Uses the same header text as the cluster ID header in SPPSet, so GET and SET packets name a
     * cluster the same way.
     */
    public static final ASCIIString CLUSTERID_H =
	new ASCIIString("SPP-ClusterID");
    /**
     * SET packets use this same target header name.
     */
    public static final ASCIIString TARGET_H = new ASCIIString("SPP-Target");

}
