package landavio.presence;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.SMRPType;
import landavio.util.ASCIIString;

/**
 * Superclass for SMRPPacket with a service of "spp".  This class
 * should not be instantiated directly, but instead one of the message
 * subclasses should be used.
 */
public class SPPPacket extends SMRPPacket
{
    /** The current SPP protocol version. */
    protected static final ASCIIString SPP_VERSION = new ASCIIString("1.1");
    /** The SPP service type identifier. */
    private static final ASCIIString s_type = new ASCIIString("spp");
    /** Version header. */
    private static final ASCIIString SPP_VERSION_H = new ASCIIString("SPP-Version");
    
    /** Simple SPP packet sequence number. */
    private static int s_seq = 1;
    
    /**
     * Every new SPP packet is tagged with the service, method, protocol version and a sequence
     * number.
     */
    protected SPPPacket(ASCIIString mthd) {
	super(SMRPType.SEND);
	
	setHeader(SMRP.SERVICE_H, s_type);
	setHeader(SMRP.METHOD_H, mthd);
	setHeader(SPP_VERSION_H, SPP_VERSION);
	// s_seq is shared by every subclass and starts at 1, so the first packet gets "1" and the next
	// "2", whatever their method.
	setHeader(SMRP.SEQ_H, ASCIIString.valueOf(s_seq++));
    }
    
    /**
     * Protected constructor to make an SPPPacket from a basic SMRPPacket.
     */
    protected SPPPacket(SMRPPacket pkt) { super(pkt); }
    
    /**
     * Returns the SPP version value set in the given packet.
     */
    public static ASCIIString getVersion(SMRPPacket pkt) {
	return pkt.getHeader(SPP_VERSION_H);
    }

}
