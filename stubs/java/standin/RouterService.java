/*
 * Part of the stand-in servers (not the product's own router): a service that lives inside the
 * stand-in message router and is addressed by its principal name, as the IM server
 * ("landavio.im") and the presence service ("landavio.presence") are.
 */
package standin;

import landavio.stamr.common.SMRPPacket;

public interface RouterService
{
    /** the principal this service answers for, e.g. "landavio.im" */
    public String getPrincipal();

    /** called once when the router takes the service in */
    public void attach(ServiceLink link);

    /** a SEND routed to this service's principal; the router has stamped its Sender */
    public void deliver(SMRPPacket packet);

    /** a user's resource (its Sender address) logged on or off */
    public void resourceChanged(String principal, String sender, boolean connected);
}
