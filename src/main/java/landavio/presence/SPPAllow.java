/*
 * Builds and reads SPP ALLOW packets, with the principal ID in the Allow header and an optional
 * name in the Name header. The static getters read those headers from any SMRPPacket, so a
 * received packet can be inspected without wrapping it in an SPPAllow.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

public class SPPAllow extends SPPPacket {
    public static final ASCIIString s_allow = new ASCIIString("ALLOW");

    SPPAllow() { super(s_allow); }

    public static SPPAllow makeAllow(ASCIIString principal,
				     ASCIIString name)
    {
	SPPAllow pkt = new SPPAllow();
	pkt.setPrincipal(principal);
	pkt.setName(name);
	return pkt;
    }

    /**
     * Sets no Name header, so getName on this packet returns whatever getHeader gives for an
     * absent header.
     */
    public static SPPAllow makeAllow(ASCIIString principal)
    {
	SPPAllow pkt = new SPPAllow();
	pkt.setPrincipal(principal);
	return pkt;
    }

    /**
     * Set the allow principal ID for this allow packet.
     */
    public void setPrincipal(ASCIIString allow) {
	setHeader(ALLOW_H, allow);
    }

    public ASCIIString getPrincipal() {
	return getHeader(ALLOW_H);
    }

    public static ASCIIString getPrincipal(SMRPPacket pkt) {
	return pkt.getHeader(ALLOW_H);
    }

    /**
     * Set the name for this packet.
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
    
    // Header names
    static final ASCIIString ALLOW_H = new ASCIIString("Allow");
    static final ASCIIString NAME_H = new ASCIIString("Name");

}
