package landavio.presence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

public class SPPSet extends SPPPacket {
    public static final ASCIIString s_set = new ASCIIString("SET");

    SPPSet() { super(s_set); }

    public static SPPSet makeSetStatus() {
	SPPSet pkt = new SPPSet();
	pkt.setTarget(STATUS);
	return pkt;
    }

    /**
     * Set the target object of this set packet.
     */
    private void setTarget(ASCIIString mthd) {
	setHeader(TARGET_H, mthd);
    }

    public ASCIIString getTarget() {
	return getHeader(TARGET_H);
    }

    public static ASCIIString getTarget(SMRPPacket msg) {
	return msg.getHeader(TARGET_H);
    }

    /**
     * Body example: ["Away", "Busy"] gives "Away\nBusy\n". Each element must be a String, or the
     * cast throws ClassCastException.
     */
    public static SPPSet makeUpdateStatus(List statusList) {
	SPPSet pkt = new SPPSet();
	pkt.setTarget(UPDATE_STATUS);
	
	// Build SPP status body, one status per line.
	ASCIIString body = new ASCIIString();
	Iterator iter = statusList.iterator();
	while (iter.hasNext()) {
	    String status = (String)iter.next();
	    body.append(status);
	    body.append('\n');
	}
	pkt.setBody(body);
	return pkt;
    }

    public static SPPSet makeSetCluster() {
	SPPSet pkt = new SPPSet();
	pkt.setTarget(CLUSTER);
	return pkt;
    }
    
    /**
     * Builds a Cluster member change packet. This takes a Collection
     * of the PIDs to be added to the given cluster.
     */
    public static SPPSet makeAddToCluster(String clusterID, Collection members) {
	SPPSet pkt = new SPPSet();
	pkt.setTarget(ADD_TO_CLUSTER);
	pkt.setHeader(CLUSTERID_H, clusterID);
	
	if (members != null) {
	    ASCIIString buf = new ASCIIString();
	    Iterator iter = members.iterator();
	    while (iter.hasNext()) {
		String member = ((String)iter.next()).toLowerCase();
		buf.append(member);
		buf.append('\n');
	    }
	    // Store the multi-line PID list as the packet body.
	    pkt.setBody(buf);
	}
	return pkt;
    }

    /**
     * Makes a Move-Member packet to let an individual member or an entire
     * cluster be moved from one catergory to another.
     * @param fromCID the source cluster ID
     * @param toCID the destination cluster ID
     * @param id the cluster ID or PID to be moved
     * @param type 'C' = cluster. 'P' = Principal ID. [required]
     * @return the packet, or null for an unknown type
     */
    public static SPPSet makeMoveCluster(String fromCID, String toCID, String id, char type) {
	SPPSet pkt = new SPPSet();
	pkt.setTarget(MOVE_MEMBER);
	ASCIIString buf = new ASCIIString();
	buf.append("<move from=\"").append(fromCID).append("\" to=\"");
	buf.append(toCID).append("\">").append('\n');
	switch(type){
	    case 'C': buf.append("  <cluster>").append(id).append("</cluster>");
		break;
	    case 'P': buf.append("  <principal>").append(id.toLowerCase()).append("</principal>");
		break;
	    // An unknown type yields no packet at all, so callers must check for null.
	    default: return null;
	}
	buf.append('\n').append("</move>").append('\n');
	pkt.setBody(buf);
	return pkt;
    }

    /**
     * Renames a Cluster. Sets the new name given to the Cluster ID'ed by the CID parameter.
     */
    public static SPPSet makeRenameCluster(String CID, String name)
    {
	SPPSet pkt = new SPPSet();

        pkt.setTarget(RENAME_CLUSTER);
        pkt.setHeader(CLUSTERID_H, CID);
        pkt.setHeader(CLUSTER_NAME_H, name);

	return pkt;
    }     

    public static ASCIIString getClusterID(SMRPPacket pkt) {
	return pkt.getHeader(CLUSTERID_H);
    }

     public static ASCIIString getClusterName(SMRPPacket pkt) {
	return pkt.getHeader(CLUSTER_NAME_H);
    }


    /**
     * Returns null when there is no body, otherwise ASCIIString entries, not Strings, one for each
     * line that ends in '\n'.
     */
    public static List getGroupMembers(SMRPPacket pkt) {
	if (!pkt.hasBody()) return null;
	ASCIIString buf = pkt.getASCIIBody();
	ArrayList lst = new ArrayList();
	
	// Iterate over PIDs (one per line)
	int start = 0;
	int idx = buf.indexOf('\n');
	// Text after the last '\n' is not collected, so each member line must end with '\n', as
	// makeAddToCluster writes them.
	while (idx >= 0) {
	    ASCIIString member = buf.substring(start, idx);
	    lst.add(member);
	    start = idx+1;
	    idx = buf.indexOf('\n', start);
	}
	return lst;
    }

    public static final ASCIIString STATUS = new ASCIIString("STATUS");
    public static final ASCIIString UPDATE_STATUS =
	new ASCIIString("UPDATE-STATUS");
    public static final ASCIIString CLUSTER = new ASCIIString("CLUSTER");
    public static final ASCIIString ADD_TO_CLUSTER =
	new ASCIIString("ADD-CLUSTER-MEMBERS");
    public static final ASCIIString MOVE_MEMBER =
	new ASCIIString("MOVE-MEMBER");
    public static final ASCIIString RENAME_CLUSTER =
	new ASCIIString("RENAME-CLUSTER");


    // Header names
    public static final ASCIIString TARGET_H = new ASCIIString("SPP-Target");
    public static final ASCIIString CLUSTERID_H = new
	ASCIIString("SPP-ClusterID");
    public static final ASCIIString CLUSTER_NAME_H = new
	ASCIIString("SPP-Cluster-Name");

}
