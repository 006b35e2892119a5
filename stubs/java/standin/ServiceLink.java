/*
 * Part of the stand-in servers: what the stand-in router offers the services inside it.
 */
package standin;

import landavio.stamr.common.SMRPPacket;

public interface ServiceLink
{
    /** the Sender the router stamps on this service's packets, e.g. "stamr:landavio.im/0" */
    public String getAddress();

    /** routes a packet by its To header as any SEND is routed; false when no receiver is known */
    public boolean send(SMRPPacket packet);

    /** the Sender addresses of the connected resources of a principal; empty when it is off line */
    public String[] getResources(String principal);
}
