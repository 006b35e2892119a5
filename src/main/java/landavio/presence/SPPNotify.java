/*
 * Wraps a notification document as the body of an SPP NOTIFY packet. getNotification reads that
 * body back as ASCII, either from this packet or from any SMRPPacket.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * Notify protocol packet carrying a notification document in its body.
 */
public class SPPNotify extends SPPPacket
{
    public static final ASCIIString s_notify = new ASCIIString("NOTIFY");

    SPPNotify() { super(s_notify); }
    
    public static SPPNotify makeNotify(ASCIIString doc) {
	SPPNotify pkt = new SPPNotify();
	pkt.setBody(doc);
	return pkt;
    }

    public ASCIIString getNotification() {
	return getASCIIBody();
    }

    public static ASCIIString getNotification(SMRPPacket pkt) {
	return pkt.getASCIIBody();
    }
}
