package landavio.im;

import java.util.logging.Level;

import landavio.im.common.HeaderValue;
import landavio.im.common.IMPacket;
import landavio.im.common.Multipart;
import landavio.im.common.Part;
import landavio.im.common.PartPacket;
import landavio.im.common.Protocol;
import landavio.im.common.TransferMeter;
import landavio.util.ASCIIString;

/**
 * Turn objects represent individual messages and media within
 * a session, and are used to send both messages and media.
 *
 * To represent a message, set the text of the Part, or specify the
 * content type passed to Part.
 *
 * To represent media, set the file attribute.  Files are uploaded in
 * blocks of at most 10000 bytes.
 *
 * Complex multimedia messages can be sent by including related
 * Parts in a single Multipart.
 *
 * When a turn is received, the body can be traversed by using the Part
 * and Multipart methods.  Each part can be downloaded using download().
 */
public class Turn extends Part
{
  /**
   * Held only for the caller; this class stores and returns it but never reads it.
   */
  private Object             m_ctx;
  private long               m_time;
  private ASCIIString        m_sender;
  private int                m_turnid;
  private ASCIIString        m_callid;
  private ASCIIString        m_errmsg;
  /**
   * Set by load() for outgoing turns and by the package constructor for received ones. download()
   * passes both on, so they must be set before it is called.
   */
  protected SigIMClient      m_client;
  protected ASCIIString      m_server;

  public Turn(Object ctx, 
	      String text)
  {
    super(text);
    m_ctx = ctx;
  }

  public Turn(Object ctx, 
	      String content_type, 
	      String text)
  {
    super(content_type, text);
    m_ctx = ctx;
  }

  public Turn(Object ctx, 
	      String content_type, 
	      String filename, 
	      TransferMeter meter)
  {
    super(content_type, filename, meter);
    m_ctx = ctx;
  }

  public Turn(Object ctx, 
	      Multipart mp)
  {
    super(mp);
    m_ctx = ctx;
  }

  public Object getContext()
  {
    return m_ctx;
  }

  public void setContext(Object ctx)
  {
    m_ctx = ctx;
  }

  /**
   * Returns the delivery time in milliseconds as reported by the 
   * server, corresponding to System.currentTimeMillis(), for this
   * message.
   */
  public long getTimestamp()
  {
    return m_time;
  }

  /**
   * Returns the id number of the message
   */
  public int getTurnId()
  {
    return m_turnid;
  }

  /**
   * Returns the identifier of the conversation to which this message belongs
   */
  public ASCIIString getCallId()
  {
    return m_callid;
  }

  /**
   * Returns the identifier of the sender of this message
   * (only meaningful inbound)
   */
  public String getSender()
  {
    return (m_sender != null) ? m_sender.toString() : null;
  }
    
  void setSender(ASCIIString pid)
  {
    m_sender = pid;
  }
    
  /**
   * For internal use only
   */
  public String getErrorMessage()
  {
    return ((m_errmsg == null) ? null : m_errmsg.toString());
  }

  /**
   * For internal use only
   */
  public void setErrorMessage(ASCIIString msg)
  {
    m_errmsg = msg;
  }

  /**
   * Uploads every attachment in this turn's body. Returns 200 when all succeed, otherwise the
   * first failing status. The client and server are stored first so the turn can later be
   * downloaded.
   */
  int load(SigIMClient client, 
	   ASCIIString server,
	   Request nrq, CancelObject cobj)
    throws CommunicationException
  {
    m_client = client;
    m_server = server;
    return loadPart(this, client, server, nrq, cobj);
  }

  /**
   * Walks the part tree depth first. Inside a multipart, the first child that does not return 200
   * ends the walk, so later siblings are never uploaded. Parts that are neither multipart nor
   * attachments need no work.
   */
  private int loadPart(Part p, 
		       SigIMClient client, 
		       ASCIIString server,
		       Request nrq, CancelObject cobj)
    throws CommunicationException
  {
    if (p.isMultipart()) {
      Multipart mp = p.getMultipart();
      for (int i = 0; i<mp.getCount(); i++) {
	Part cp = mp.getPart(i);
	int code;
	if ((code=loadPart(cp, client, server, nrq, cobj)) != Protocol.OK) {
	  return code;
	}
      }
      // everything loaded into this part's children
      return Protocol.OK;
    }
    else if ("attachment".equals(p.getDisposition())) {
      return uploadPart(p, client, server, nrq, cobj);
    }
    else {
      // nothing to be done
      return Protocol.OK;
    }
  }

  /**
   * Returns 200 on success, 601 when the meter cancels, 602 on timeout, 413 when memory runs out,
   * 600 on any other exception, or the server's status when a request is refused. Every failure
   * after the first meter check is also reported to the meter.
   */
  private int uploadPart(Part p, 
			 SigIMClient client, 
			 ASCIIString server,
			 Request nrq, CancelObject cobj)
  {
    TransferMeter meter = p.getMeter();
    try {
      RequestManager rm = client.getRequestManager();

      // report the start of the transfer
      if (meter != null) {
	// When update() returns false, the transfer is cancelled. This first report uses the file
	// size, while later reports count encrypted bytes.
	if (meter.update(0, p.getSize()) == false) {
	  throw new InterruptedException();
	}
      }
      
      // ask the server for a content id
      Response rsp = nrq.sendSynch(cobj, 6000);
      if (rsp.getCode() != Protocol.OK) {
	setErrorMessage(rsp.getHeader(Protocol.ERROR_MESSAGE_H));
	if (meter != null) {
	  meter.cancelled(new CommunicationException(getErrorMessage()));
	}
	return rsp.getCode();
      }
      
      // read the file
      rsp.decrypt(client.getKeyResolver());
      ASCIIString keyid = rsp.getHeader(Protocol.KEY_ID_H);
      ASCIIString objid = new ASCIIString(rsp.getBody());
      
      java.io.FileInputStream istream = 
	new java.io.FileInputStream(p.getFilePath());      
      // The whole file is held in memory at once. An OutOfMemoryError here becomes 413 below.
      byte [] content = new byte[p.getSize()];
      try {
	istream.read(content);
      }
      finally {
	istream.close();
      }

      // encrypt the content
      PartPacket pp = new PartPacket();
      pp.setBody(content);
      pp.encrypt(keyid, 
		       client.getKeyResolver().getKey(keyid));
      
      // The object id is attached as CONTENT_ID_H, so the packet kept on the part still refers to
      // the uploaded object once its body is dropped.
      pp.setHeader(Protocol.CONTENT_ID_H, objid);
      
      // send the file in chunks
      byte[] body = pp.getBody();
      int totalbytes = body.length;
      // Example: a 25000-byte encrypted body goes as fragments 1, 2 and 3 of 10000, 10000 and 5000
      // bytes. A body of 10000 bytes or less goes as a single fragment. An empty body sends no PUT
      // and still reports 200.
      int chunksize = (totalbytes > 10000) ?
	10000 :
	totalbytes;
      byte[] chunk = new byte [chunksize];
      int frag, offset, bytesleft;
      frag=0; 
      offset=0; 
      bytesleft=body.length;
      while (bytesleft > 0) {
	int amt;
	if (bytesleft>chunksize) {
	  amt = chunksize;
	  System.arraycopy(body, offset, chunk, 0, chunksize);
	}
	else {
	  amt = bytesleft;
	  // The whole array is sent, so a shorter last piece needs its own array. Otherwise stale
	  // bytes from the previous fragment would follow it.
	  if (bytesleft<chunksize) {
	    chunk = new byte[bytesleft];
	  }
	  System.arraycopy(body, offset, chunk, 0, bytesleft);
	}

	offset += amt;
	bytesleft -= amt;
      
	// send fragment
	frag++;
	Request req = rm.newRequest(server, Protocol.PUT_METHOD);
	HeaderValue hv = new HeaderValue();
	hv.setPrimary(objid);
	hv.setParameter(Protocol.NUMBER_P, ASCIIString.valueOf(frag));
	// Only the last fragment carries TOTAL_P. Its value equals that fragment's number.
	if (bytesleft == 0) {
	  hv.setParameter(Protocol.TOTAL_P, ASCIIString.valueOf(frag));
	}
	req.setHeader(Protocol.CONTENT_ID_H, hv.format());
	req.setBody(chunk);
	// The same chunk array is refilled on each pass. Each send is awaited before the next copy
	// overwrites it.
	rsp = req.sendSynch(cobj, 60000);
	if (rsp.getCode() != Protocol.OK) {
	  setErrorMessage(rsp.getHeader(Protocol.ERROR_MESSAGE_H));
	  if (meter != null) {
	    meter.cancelled(new CommunicationException(getErrorMessage()));
	  }
	  return rsp.getCode();
	}

	// update meter
	if (meter != null && meter.update(offset, totalbytes) == false) {
	  meter.cancelled(null);
	  return Protocol.CANCELLED;
	}
      }

      // replace data with packet containing data
      pp.setBody((byte[])null);
      p.setExternal(pp);

      // return success
      return Protocol.OK;

    }
    catch (InterruptedException e) {
      // cancelled
      if (meter != null) {
	meter.cancelled(null);
      }
      return Protocol.CANCELLED;
    }
    catch (TimedOutException e) {
      if (meter != null) {
	meter.cancelled(e);
      }
      return Protocol.TIMED_OUT;
    }
    catch (Exception e) {
      if (meter != null) {
	meter.cancelled(e);
      }
      return Protocol.CLIENT_ERROR;
    }
    catch (OutOfMemoryError e) {
      if (meter != null) {
	meter.cancelled(new RuntimeException("File is too large", e));
      }
      return Protocol.TOO_LARGE;
    }
  }
  
  /**
   * Copies the turn id and timestamp from the server's reply to a send. The call id comes from the
   * caller.
   */
  void bindResponse(Response rsp, ASCIIString callid)
  {
    m_turnid = rsp.getTurnId();
    m_callid = callid;
    m_time = rsp.getTimestamp();
  }

  /**
   * Used for received turns. The body is filled in later by extractContent().
   */
  Turn(SigIMClient client, ASCIIString server)
  {
    m_client = client;
    m_server = server;
  }

  /**
   * The header fields are copied before parsing, so they stay set even when parsing fails. Parse
   * failures are only logged at FINE.
   */
  void extractContent(IMPacket impkt)
  {
    m_sender = impkt.getFrom();
    m_time = impkt.getTimestamp();
    m_turnid = impkt.getTurnId();
    m_callid = impkt.getCallId();

    try {
      parse(impkt, new DownloadablePartFactory(m_client, m_server));
    }
    catch (Exception e) {
      m_client.getLogger().log(Level.FINE, "caught parsing exception", e);
    }
  }

  /**
   * Downloads this turn's own external content. Nested parts each have their own download().
   */
  public void download(java.io.OutputStream ostream, TransferMeter meter) 
  {
    DownloadablePart.downloadPart(m_client, m_server, this, ostream, meter);
  }

  /**
   * Makes every parsed part a DownloadablePart bound to the same client and server.
   */
  private static class DownloadablePartFactory
    implements PartFactory
  {
    private SigIMClient m_client;
    private ASCIIString m_server;

    DownloadablePartFactory(SigIMClient client, ASCIIString server)
    {
      m_client = client;
      m_server = server;
    }
    
    public Part newPart()
    {
      return new DownloadablePart(m_client, m_server);
    }
  }

  private static class DownloadablePart
    extends Part
  {
    private SigIMClient m_client;
    private ASCIIString m_server;
    
    DownloadablePart(SigIMClient client, ASCIIString server)
    {
      m_client = client;
      m_server = server;
    }

    public void download(java.io.OutputStream ostream, TransferMeter meter)
    {
      downloadPart(m_client, m_server, this, ostream, meter);
    }
    
    /**
     * Fetches the object in byte ranges, decrypts it, writes it to ostream and then closes that
     * stream. Failures are never thrown. They reach the caller only through meter.cancelled(), so
     * with a null meter they pass silently.
     */
    public static void downloadPart(SigIMClient client, 
				    ASCIIString server, 
				    Part p, 
				    java.io.OutputStream ostream, 
				    TransferMeter meter) 
    {
      try {
	if (meter != null) {
	  if (meter.update(0, p.getSize()) == false) {
	    throw new InterruptedException();
	  }
	}
    
	PartPacket pp = p.getExternal();
	
	// get the object id
	ASCIIString objid = pp.getHeader(Protocol.CONTENT_ID_H);
      
	RequestManager rm = client.getRequestManager();
	Request req;
	java.io.ByteArrayOutputStream bbostr = 
	  new java.io.ByteArrayOutputStream();
	int firstPos = 0;
	int lastPos;
	int total;
	// Each request asks for "bytes N-", open-ended. The reply's CONTENT_RANGE_H must have the form
	// "first-last/total". Example with total 25000: after "0-9999/25000", firstPos becomes 10000;
	// after "10000-24999/25000", 24999+1 is not below 25000, so the loop ends.
	do {
	  req = rm.newRequest(server, Protocol.GET_METHOD);
	  req.setHeader(Protocol.CONTENT_ID_H, objid);
	  ASCIIString range = new ASCIIString("bytes ");
	  range.append(ASCIIString.valueOf(firstPos)).append((byte)'-');
	  req.setHeader(Protocol.CONTENT_RANGE_H, range);
	  Response rsp = req.sendSynch(30000);
	  int code;
	  if ((code = rsp.getCode()) != Protocol.OK) {
	    throw new CommunicationException(Protocol.getPhrase(code));
	  }
	  // Sets firstPos to end position of this range request's body
	  byte[] data = rsp.getBody();
	  bbostr.write(data);
	  // The next start comes from the bytes actually received, not from the range header.
	  firstPos += data.length;
	  range = rsp.getHeader(Protocol.CONTENT_RANGE_H);
	  int fidx = range.indexOf((byte)'-');
	  int sidx = range.indexOf((byte)'/');
	  ASCIIString laststr = range.substring(fidx+1, sidx);
	  lastPos = Integer.parseInt(laststr.toString());
	  ASCIIString totalstr = range.substring(sidx+1);
	  total = Integer.parseInt(totalstr.toString());
	  if (meter != null && meter.update(lastPos, total) == false) {
	    throw new InterruptedException();
	  }
	} while (lastPos+1 < total);	      
	pp.setBody(bbostr.toByteArray());
      
	// The assembled packet is decrypted with the key named in its own headers.
	IMPacket impkt = new IMPacket(pp);
	impkt.decrypt(client.getKeyResolver());
	byte[] data = impkt.getBody();
	ostream.write(data);
	ostream.close();
	if (meter != null) {
	  meter.update(total, total);
	}
	// release the downloaded data
	pp.setBody((byte[])null);
      }
      catch (InterruptedException e) {
	// cancelled	
	if (meter != null) {
	  meter.cancelled(null);
	}
      }
      catch (Exception e) {
	if (meter != null) {
	  meter.cancelled(e);
	}
      }
      catch (OutOfMemoryError e) {
	if (meter != null) {
	  meter.cancelled(new RuntimeException("File is too large", e));
	}
      }
    }
  }
}
