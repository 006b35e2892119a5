/*
 * Builds and reads SPP UNSUBSCRIBE packets. makeUnsubscribe creates a packet typed by
 * s_unsubscribe and stores the principal in the SPP-Principal header. The instance getter reads
 * that header back, and the static getter reads it from any SMRPPacket.
 */
package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * This class encapsulates <i>SPP UNSUBSCRIBE</i> message
 * data.
 */
public class SPPUnsubscribe extends SPPPacket
  {

  SPPUnsubscribe()
    {
    super(s_unsubscribe);
    }

  public static SPPUnsubscribe makeUnsubscribe(ASCIIString principal)
    {
    SPPUnsubscribe touse = new SPPUnsubscribe();
    touse.setPrincipal(principal);
    return(touse);
    }

  public void setPrincipal(ASCIIString newID)
    {
    setHeader(PRINCIPAL_H,newID);
    }

  public ASCIIString getPrincipal()
    {
    return(getHeader(PRINCIPAL_H));
    }

  public static ASCIIString getPrincipal(SMRPPacket packet)
    {
    return packet.getHeader(PRINCIPAL_H);
    }

  public static final ASCIIString s_unsubscribe = new ASCIIString("UNSUBSCRIBE");
  /**
   * This header name is the same as the one SPPSubscribe uses for its principal.
   */
  static final ASCIIString PRINCIPAL_H = new ASCIIString("SPP-Principal");
  }
