package landavio.im.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import landavio.io.ASCII;
import landavio.stamr.client.STAMRClient;
import landavio.stamr.common.KeyResolver;
import landavio.stamr.common.SMRPPacket;
import landavio.util.ASCIIString;

/**
 * A packet class wrapping the STAMR packet, adding some IM-specific
 * helpers.
 */
public class IMPacket
{
  private SMRPPacket m_pkt;

  public IMPacket()
  {
    // The default packet is a PartPacket, which serializeHeaders() and parseHeaders() rely on.
    m_pkt = new PartPacket();
  }

  public IMPacket(SMRPPacket pkt)
  {
    m_pkt = pkt;
  }
  
  public IMPacket(ASCIIString service, ASCIIString method)
  {
    this();
    setHeader(Protocol.SERVICE_H, service);
    setHeader(Protocol.METHOD_H, method);
    setHeader(Protocol.IM_VERSION_H, Protocol.VERSION);
  }
  
  public static IMPacket newRequest(ASCIIString service, ASCIIString method)
  {
    return new IMPacket(service, method);
  }

  /**
   * The reply is addressed to this packet's SENDER_H and echoes its SEQ_H and SERVICE_H. The
   * status code becomes STATUS_H, and ERROR_MESSAGE_H is added only when reason is not null.
   */
  public IMPacket newResponse(int code, String reason)
  {
    IMPacket out = new IMPacket();
    ASCIIString resource = getHeader(Protocol.SENDER_H);
    ASCIIString seq = getHeader(Protocol.SEQ_H);
    ASCIIString service = getHeader(Protocol.SERVICE_H);
    
    // copy required fields
    out.setHeader(Protocol.TO_H, resource);
    out.setHeader(Protocol.SERVICE_H, service);
    out.setHeader(Protocol.STATUS_H, ASCIIString.valueOf(code));
    out.setHeader(Protocol.IM_VERSION_H, Protocol.VERSION);
    out.setHeader(Protocol.SEQ_H, seq);

    if (reason != null) {
      out.setHeader(Protocol.ERROR_MESSAGE_H, new ASCIIString(reason));
    }

    return out;
  }

  public void send(STAMRClient stamr) 
    throws IOException, GeneralSecurityException
  {
    stamr.send(m_pkt);
  }
  
  public void setHeader(ASCIIString header, ASCIIString value)
  {
    m_pkt.setHeader(header, value);
  }

  public void addHeader(ASCIIString header, ASCIIString value)
  {
    m_pkt.addHeader(header, value);
  }

  public ASCIIString getHeader(ASCIIString header)
  {
    return m_pkt.getHeader(header);
  }

  public List getHeaders(ASCIIString header)
  {
    return m_pkt.getHeaders(header);
  }

  public boolean hasBody()
  {
    return m_pkt.hasBody();
  }

  public byte[] getBody()
  {
    return m_pkt.getBody();
  }

  public void setBody(byte[] body)
  {
    m_pkt.setBody(body);
  }

  /**
   * One counter shared by every packet. It starts at 0, and each call uses the current value and
   * then increments it.
   */
  private static int s_seq = 0;
  public synchronized void newSequence()
  {
    int seq;
    synchronized (IMPacket.class) {
      seq = s_seq++;
    }
    m_pkt.setHeader(Protocol.SEQ_H, ASCIIString.valueOf(seq));
  }

  // Generic classification methods --------------------------------------
  /**
   * Returns the numeric status code for this packet. 
   * (only valid for response messages)
   * @return the report code, or 0 if it could not be parsed
   */
  public int getCode()
  {
    // A missing STATUS_H gives 0.
    return parseInt(m_pkt.getHeader(Protocol.STATUS_H));
  }

  /**
   * Returns the name of the resource that originated this message
   */
  public ASCIIString getSender()
  {
    return m_pkt.getSender();
  }

  // IM methods ----------------------------------------------------------

  /** 
   * Returns the delivery time in milliseconds as reported by the 
   * server, corresponding to System.currentTimeMillis(), for this
   * message.
   */
  public long getTimestamp()
  {
    return parseLong(m_pkt.getHeader(Protocol.IM_TIME_H));
  }

  public void setTimestamp(long time)
  {
    m_pkt.setHeader(Protocol.IM_TIME_H, 
		    ASCIIString.valueOf(time));
  }

  /**
   * Returns the id number of the message
   */
  public int getTurnId()
  {
    return parseInt(m_pkt.getHeader(Protocol.IM_TURN_ID_H));
  }

  public void setTurnId(int tid)
  {
    m_pkt.setHeader(Protocol.IM_TURN_ID_H, 
		    ASCIIString.valueOf(tid));
  }

  /**
   * Returns the identifier of the conversation to which this message belongs
   */
  public ASCIIString getCallId()
  {
    return m_pkt.getHeader(Protocol.IM_CALL_ID_H);
  }

  public void setCallId(ASCIIString callid)
  {
    m_pkt.setHeader(Protocol.IM_CALL_ID_H, callid);
  }

  /**
   * Returns the identifier of the sender of this message
   * (only meaningful inbound)
   */
  public ASCIIString getFrom()
  {
    return m_pkt.getHeader(Protocol.IM_FROM_H);
  }

  /**
   * Sets the identifier of this message's originator.
   */
  public void setFrom(ASCIIString from)
  {
    m_pkt.setHeader(Protocol.IM_FROM_H, from);
  }

  /**
   * Returns the index of the reason in Protocol.Reasons, or -1 if unknown
   */
  public int getReason()
  {
    ASCIIString reason = m_pkt.getHeader(Protocol.IM_REASON_H);
    // Matches the header text against Protocol.Reasons and returns the matching index.
    for (int i = 0; i<Protocol.Reasons.length; i++) {
      if (reason != null && reason.equals(Protocol.Reasons[i])) {
	return i;
      }
    }
    // unknown reason
    return -1;
  }

  public void setReason(int reason)
  {
    // reason must be a valid index into Protocol.Reasons.
    m_pkt.setHeader(Protocol.IM_REASON_H, 
		    Protocol.Reasons[reason]);
  }

  // Skey methods --------------------------------------------------------

  public void encrypt(KeyResolver.KeyInfo ki)
  {
    m_pkt.encrypt(ki.getFullKeyName(),
		  ki.getKey());
  }
  
  public void decrypt()
    throws NotDecryptedException
  {
    decrypt(KeyResolver.getResolver());
  }

  public void decrypt(KeyResolver kr)
    throws NotDecryptedException
  {
    ASCIIString keyId = 
      m_pkt.getHeader(Protocol.KEY_ID_H);

    // A packet with no body or no KEY_ID_H is left as it is, and no exception is thrown.
    if ((m_pkt.hasBody() == false) ||  (keyId == null)) {
      // no decryption is needed
      return;
    }

    byte[] key;
    try {
      // Resolver failures are wrapped, keeping the cause. A null key and a failed decrypt each
      // raise their own message.
      key = kr.getKey(keyId);
    }
    catch (Exception e) {
      throw new NotDecryptedException("couldn't get key", e);
    }

    if (key == null) {
      throw new NotDecryptedException("no key retrieved");
    }

    if (m_pkt.decrypt(key) == false) {
      throw new NotDecryptedException("decryption failed");
    }
  }

  // Parsing Utilities ----------------------------------------------------

  /**
   * @return a list of ASCIIStrings, each representing a line of the body.
   * @see formatBodyList
   */
  public List parseBodyList()
  {
    LinkedList items = new LinkedList();
    
    // return an empty list if no body
    if (m_pkt.hasBody() == false) {
      return items;
    }

    // parse individual fields
    byte [] body = m_pkt.getBody();
    int pos = 0;
    int mark = 0;
    // Only text ended by CRLF becomes an item. Example: "a\r\nb\r\nc" gives [a, b]. An empty line
    // between two CRLFs gives an empty item.
    while (pos < body.length-1) {
      if ((body[pos]   == '\r') && 
	  (body[pos+1] == '\n')) {
	ASCIIString item = new ASCIIString(body, mark, pos-mark);
	items.add(item);
	pos += 2;
	mark = pos;
      }
      else {
	// eat the byte, next
	pos++;
      }
    }

    return items;
  }
  
  /**
   * Formats a list of ASCIIStrings into the body.
   * @see parseBodyList
   */
  public void formatBodyList(Collection items)
  {
    ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    Iterator i = items.iterator();
    while (i.hasNext()) {
      ASCIIString item = (ASCIIString) i.next();
      byte [] bytes = item.getBytes();
      ostream.write(bytes, 0, bytes.length);
      // Every item, including the last, is followed by CRLF, so parseBodyList() returns all of
      // them. An empty collection gives an empty body.
      ostream.write(ASCII.CRLF, 0, ASCII.CRLF.length);
    }
    m_pkt.setBody(ostream.toByteArray());
  }

  /**
   * Formats only the headers into a byte array.
   * @see parseHeaders
   */
  public byte[] serializeHeaders()
  {
    // Only valid when the wrapped packet is a PartPacket; any other type fails the cast.
    return ((PartPacket)m_pkt).serializeHeaders();
  }
  
  /**
   * Parses a byte array as headers.
   * @see serializeHeaders
   */
  public int parseHeaders(byte[] data)
  {
    return ((PartPacket)m_pkt).parseHeaders(data);
  }

  /**
   * Parses an ASCIIString into an integer.  Can be used to parse
   * integer headers.
   * Parsing stops at the first non-numeric character.
   *
   * @return the integer parsed.
   */
  static public int parseInt(ASCIIString str)
  {
    int val = 0;
    int pos = 0;
    
    if (str == null) {
      return val;
    }
    
    byte [] bytes = str.getBytes();
    // Reads leading digits only. Example: "404 Not Found" gives 404. A leading sign or space gives
    // 0.
    while ((pos < bytes.length) && 
	   (bytes[pos] >= ASCII.DIGITS[0]) &&
	   (bytes[pos] <= ASCII.DIGITS[9])) {
      
      val = val*10 + (bytes[pos]-ASCII.DIGITS[0]);
      pos++;
    }

    return val;
  }

  /**
   * Parses an ASCIIString into an integer.  Can be used to parse
   * long (64-bit) integer headers.  Parsing stops at the first
   * non-numeric character.
   *
   * @return the integer parsed.
   */

  static public long parseLong(ASCIIString str)
  {
    long val = 0;
    int pos = 0;
    
    if (str == null) {
      return val;
    }
    
    byte [] bytes = str.getBytes();
    while ((pos < bytes.length) && 
	   (bytes[pos] >= ASCII.DIGITS[0]) &&
	   (bytes[pos] <= ASCII.DIGITS[9])) {
      
      val = val*10 + (bytes[pos]-ASCII.DIGITS[0]);
      pos++;
    }

    return val;
  }
}
