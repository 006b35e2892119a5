/*
 * Represents REPLY packets from the presence service, carrying a numeric response code in the SMRP
 * status header. A new reply starts with the OK code. Wrapping an existing SMRPPacket sets no code
 * of its own.
 */
package landavio.presence;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * A response packet from the SIG Presence service.
 */
public class SPPReplyPacket extends SPPPacket {
    private static final ASCIIString s_reply = new ASCIIString("REPLY");
    
    /** Creates a SPPReplyPacket. */
    public static SPPReplyPacket makePacket() {
	return new SPPReplyPacket();
    }
    
    /** Creates a SPPReplyPacket from an existing SMRPPacket. */
    public static SPPReplyPacket makePacket(SMRPPacket pkt) {
	return new SPPReplyPacket(pkt);
    }
    
    private SPPReplyPacket() {
	super(s_reply);
	// Defaults to OK, so a reply sent without further changes reports success.
	setResponseCode(SMRPCode.OK);
    }
    
    private SPPReplyPacket(SMRPPacket pkt) { super(pkt); }
    
    public void setResponseCode(SMRPCode code) {
	// Stores the code's numeric value as text, and getResponseCode maps it back through
	// SMRPCode.toCode.
	setHeader(SMRP.STATUS_H, ASCIIString.valueOf(code.getCodeValue()));
    }
    
    public SMRPCode getResponseCode() {
	return SMRPCode.toCode(getHeader(SMRP.STATUS_H));
    }

}
