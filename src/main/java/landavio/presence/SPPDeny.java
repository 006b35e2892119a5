/*
 * Builds and reads SPP DENY packets. The principal goes in a Principal header, unlike the Allow
 * header used by ACCESS and ALLOW. The name goes in the Name header and an optional message goes
 * in the body. The static getters read the same fields from any SMRPPacket.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

public class SPPDeny extends SPPPacket {
    public static final ASCIIString s_deny = new ASCIIString("DENY");

    SPPDeny() { super(s_deny); }

    public static SPPDeny makeDeny(ASCIIString principal, ASCIIString name) {
	SPPDeny pkt = new SPPDeny();
	pkt.setPrincipal(principal);
	pkt.setName(name);
	return pkt;
    }

    /**
     * Omits the Name header; use the two-argument form when a name must be sent.
     */
    public static SPPDeny makeDeny(ASCIIString principal) {
	SPPDeny pkt = new SPPDeny();
	pkt.setPrincipal(principal);
	return pkt;
    }
    
    /**
     * Set the Deny principal ID for this access packet.
     */
    public void setPrincipal(ASCIIString Deny) {
	setHeader(PRINCIPAL_H, Deny);
    }

    public ASCIIString getPrincipal() {
	return getHeader(PRINCIPAL_H);
    }

    public static ASCIIString getPrincipal(SMRPPacket msg) {
	return msg.getHeader(PRINCIPAL_H);
    }

    /**
     * Set the name for this access packet.
     */
    public void setName(ASCIIString name) {
	setHeader(NAME_H, name);
    }

    public ASCIIString getName() {
	return getHeader(NAME_H);
    }

    public static ASCIIString getName(SMRPPacket pkt) {
	return pkt.getHeader(NAME_H);
    }

    /**
     * Set the message for this access packet.
     */
    public void setMessage(ASCIIString msg) {
	// The message travels as the packet body, not as a header, and is read back with getASCIIBody.
	setBody(msg);
    }

    public ASCIIString getMessage() {
	return getASCIIBody();
    }

    public static ASCIIString getMessage(SMRPPacket pkt) {
	return pkt.getASCIIBody();
    }

    // Header names
    static final ASCIIString PRINCIPAL_H = new ASCIIString("Principal");
    static final ASCIIString NAME_H = new ASCIIString("Name");

}
