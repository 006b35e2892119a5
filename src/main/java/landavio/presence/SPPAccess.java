/*
 * Builds and reads SPP ACCESS packets, which carry a principal ID in the Allow header and a name
 * in the Name header. makeAccess fills both headers and adds a comment header. The static getters
 * read the same headers from any SMRPPacket, so a received packet need not be wrapped as an
 * SPPAccess first.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

public class SPPAccess extends SPPPacket {
    public static final ASCIIString s_access = new ASCIIString("ACCESS");

    SPPAccess() { super(s_access); }

    public static SPPAccess makeAccess(ASCIIString principal,
				       ASCIIString name)
    {
	SPPAccess pkt = new SPPAccess();
	pkt.setPrincipal(principal);
	pkt.setName(name);
	// String concatenation renders the principal through its toString, and a null principal
	// appears as "null".
	pkt.addCommentHeader("SPP ACCESS from "+principal);
	return pkt;
    }

    /**
     * Set the Allow principal ID for this access packet.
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
    
    // Header names
    static final ASCIIString ALLOW_H = new ASCIIString("Allow");
    static final ASCIIString NAME_H = new ASCIIString("Name");
}
