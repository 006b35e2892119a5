package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * An Event message, which is sent to indicate changes in the current client
 * status.
 */
public class SPPEvent extends SPPPacket {
    public static final ASCIIString s_event = new ASCIIString("EVENT");

    /**
     * The event type lives in the "SPP-Event" header, and any event data in the body.
     */
    SPPEvent() {
	super(s_event);
    }

    public static SPPEvent makeEvent(ASCIIString event) {
	SPPEvent pkt = new SPPEvent();
	pkt.setEvent(event);
	return pkt;
    }


    // Creates a keyboard active event packet.
    public static SPPEvent makeKeyboardActive() 
    {
	SPPEvent pkt = new SPPEvent();
	pkt.setEvent(ACTIVE);
	return pkt;
    }


    // Creates a DND mode event packet.
    public static SPPEvent makeBlockingMode(boolean blocking) 
    {
	SPPEvent pkt = new SPPEvent();
	if (blocking)
	    pkt.setEvent(BLOCKING_ON);
	else
	    pkt.setEvent(BLOCKING_OFF);
	return pkt;
    }

    
    /**
     * Set the event ID for this service.
     */
    public void setEvent(ASCIIString event) {
	setHeader(EVENT_H, event);
    }

    public ASCIIString getEvent() {
	return getHeader(EVENT_H);
    }

    public static ASCIIString getEvent(SMRPPacket msg) {
	return msg.getHeader(EVENT_H);
    }


    /**
     * Returns whether a 'keyboard active' event has been received.
     */
    public boolean isActive() {
	// Compares the header exactly with "Active" through ASCIIString.equals.
	return getEvent().equals(ACTIVE);
    }


    /**
     * Returns whether a 'keyboard active' event has been received.
     */
    public static boolean isActive(SMRPPacket msg) {
	return msg.getHeader(EVENT_H).equals(ACTIVE);
    }


    /**
     * Returns whether a 'new status' event has been received.
     */
    public boolean isNewStatus() {
	return getEvent().equals(NEW_STATUS);
    }


    /**
     * Returns whether a 'new status' event has been received.
     */
    public static boolean isNewStatus(SMRPPacket msg) {
	return msg.getHeader(EVENT_H).equals(NEW_STATUS);
    }


    /**
     * Returns the client's new status contained in a 'new status' event.
     */
    public ASCIIString getStatus() {
	// The status is the whole body, so this is meaningful only for a "New-Status" event.
	return getASCIIBody();
    }

    /**
     * Returns the client's new status contained in a 'new status' event.
     */
    public static ASCIIString getStatus(SMRPPacket msg) {
	return msg.getASCIIBody();
    }


    /**
     * Returns whether a DND mode setting event has been received.
     */
    public boolean isBlockingEvent() {
	// True for either DND value; use isBlockingOn to tell which one was received.
	return getEvent().equals(BLOCKING_ON) ||
	       getEvent().equals(BLOCKING_OFF);
    }


    /**
     * Returmns whether a DND mode setting event indicates DND-On mode.
     */
    public boolean isBlockingOn() {
	// False both for "DND-Off" and for any event that is not a DND event.
	return getEvent().equals(BLOCKING_ON);
    }


    /**
     * Returns whether a DND mode setting event has been received.
     */
    public static boolean isBlockingEvent(SMRPPacket msg) {
	// Static form of the instance check, for a raw SMRPPacket.
	return msg.getHeader(EVENT_H).equals(BLOCKING_ON) ||
	       msg.getHeader(EVENT_H).equals(BLOCKING_OFF);
    }


    /**
     * Returmns whether a DND mode setting event indicates DND-On mode.
     */
    public static boolean isBlockingOn(SMRPPacket msg) {
	return msg.getHeader(EVENT_H).equals(BLOCKING_ON);
    }


    // Header names
    private static final ASCIIString EVENT_H = new ASCIIString("SPP-Event");


    // Event types
    public static final ASCIIString ACTIVE = new ASCIIString("Active");
    /**
     * These event values are matched exactly by the is* checks above.
     */
    public static final ASCIIString NEW_STATUS = new ASCIIString("New-Status");
    public static final ASCIIString BLOCKING_ON = new ASCIIString("DND-On");
    public static final ASCIIString BLOCKING_OFF = new ASCIIString("DND-Off");

}
