/*
 * A SEND-type packet that adds nothing beyond fixing its type.
 */
package landavio.stamr.common;

/**
 * SEND packet
 * 
 */
public class SMRPSend extends SMRPPacket {

    public SMRPSend()
    {
        super(SMRPType.SEND);
    }

    protected SMRPSend(SMRPSend pkt)
    {
        super(pkt);
    }
}
