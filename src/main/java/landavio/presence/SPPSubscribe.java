package landavio.presence;

import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * This object holds data from a <i>SPP SUBSCRIBE</i> message.
 * </br>
 * </br>
 * It encodes/decodes the following from/to Strings representing the
 * data that sent via/from an SMRP message:
 * <UL>
 * <LI>The message type
 * <LI><i>SPP-ClusterID</i>
 * <LI><i>SPP-Principal</i>
 * </UL>
 */
public class SPPSubscribe extends SPPPacket
  {

  /**
   * Package-private, so code outside landavio.presence builds these through makeSubscribe.
   */
  SPPSubscribe()
    {
    super(s_subscribe);
    }

  /**
   * clusterID arrives as a plain String and is wrapped in an ASCIIString before it is set as the
   * SPP-ClusterID header.
   */
  public static SPPSubscribe makeSubscribe(ASCIIString principal,String clusterID)
    {
    SPPSubscribe touse = new SPPSubscribe();
    touse.setPrincipal(principal);
    touse.setClusterID(new ASCIIString(clusterID));
    return(touse);
    }

  public void setPrincipal(ASCIIString newprincipal)
    {
    setHeader(PRINCIPAL_H,newprincipal);
    }

  public void setClusterID(ASCIIString newID)
    {
    setHeader(CLUSTERID_H,newID);
    }

  public ASCIIString getPrincipal()
    {
    return(getHeader(PRINCIPAL_H));
    }

  /**
   * These static readers take any SMRPPacket, so a received packet can be read without first
   * building an SPPSubscribe.
   */
  public static ASCIIString getPrincipal(SMRPPacket packet)
    {
    return packet.getHeader(PRINCIPAL_H);
    }

  public static ASCIIString getClusterID(SMRPPacket packet)
    {
    return packet.getHeader(CLUSTERID_H);
    }

  public static final ASCIIString s_subscribe = new ASCIIString("SUBSCRIBE");
  /**
   * Same header text as SPPUnsubscribe.PRINCIPAL_H; keep the two equal.
   */
  static final ASCIIString PRINCIPAL_H = new ASCIIString("SPP-Principal");
  static final ASCIIString CLUSTERID_H = new ASCIIString("SPP-ClusterID");
  }
