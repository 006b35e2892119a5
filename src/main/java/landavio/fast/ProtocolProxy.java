package landavio.fast;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import landavio.Cache;
import landavio.GenericSigError;
import landavio.Log;
import landavio.XmlProtocol;
import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.DHPublicKey;
import landavio.security.DHPublicValue;
import landavio.security.ESRP;
import landavio.security.PublicValue;
import landavio.security.SHA1PRNG;
import landavio.security.XMLSignature;
import landavio.util.Base64;
import landavio.util.UTC;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

/**
 * ProtocolProxy implements the server side of the FAST protocol.
 * 
 * @see landavio.XmlProtocol
 */
public class ProtocolProxy
  implements XmlProtocol
{
  private static final String m_rcsid = "@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/ProtocolProxy.java#35 $";
  private static final String m_xmlns = "http://landavio.com/2000/12/sigabanet/fast";
  private static final String m_xmlnsS2ML = "http://ns.s2ml.org/s2ml";
  /**
   * Response ids are "urn:<mechanism name>:<n>" built from this counter. The id also serves as the
   * cache key for a pending challenge, so it must not repeat while a challenge is cached.
   */
  private int m_requestCounter = 0;
  private ProtocolProxyMechanism m_mechanism;
  private Random m_random;
  private Cache m_cache;
  private Log m_log;
  private boolean m_useVerifiers;

  /**
   * mechCache holds pending AuthChallenges keyed by the response id sent with NotEnoughInfo. The
   * user argument is not kept.
   */
  public ProtocolProxy(String user,
		       ProtocolProxyMechanism mech,
		       Cache mechCache,
		       Random random,
		       Log log)
  {
    m_cache = mechCache;
    m_random = random;
    m_log = log;
    m_mechanism = mech;
  }

  /**
   * Processes an authentication protocol request, returning the protocol
   * response.  If the request parameter is <code>null</code> or is not
   * valid XML then a <code>Failure</code> response is returned.
   *
   * @param request the text of an authentication request.
   * @return the text of an authentication response.
   * @exception java.io.IOException if the name assertion is invalid or
   *                                outside its validity period.
   */
  public String process(String request)
    throws IOException
  {
    try
      {
	XMLElement parsed = null;

	if (request != null)
	  {
	    log(0, "Protocol Action", "Received:\n" +
		request, null);

	    // convert the request into an XML element.
	    try
	      {
		XMLMessage msg = XMLMessage.parse(request);

		// convert the request into an XML document.
		parsed = msg.getDocumentRoot();
	      }
	    catch (XMLSyntaxException xse)
	      {
		log(2, "PROTOCOL ERROR: Invalid XML",
		    request, xse);
	      }
	  }
	else
	  {
	    log(0, "NULL instead of XML", null, null);
	  }

	if (parsed != null)
	  {
	    return process(parsed);
	  }

	return createResponse(createResponseId(), "Failure", null, null, null);
      }
    catch (NAInvalidSignatureException e)
      {
	// Name assertion exceptions from the parsed path reach callers of the text form only as
	// IOException.
	throw new IOException(e.toString());
      }
    catch (NAOutsideValidityException e)
      {
	throw new IOException(e.toString());
      }
  }

  /**
   * Processes an authentication protocol request, returning the
   * protocol response.  If the request parameter is <code>null</code> then
   * a <code>Failure</code> response is returned.
   *
   * @param request the parsed authentication request.
   * @return the text of an authentication response.
   */
  public String process(XMLElement request)
    throws NAOutsideValidityException, NAInvalidSignatureException
  {
    // The id is created before any check, so every reply, including Failure, carries one, and the
    // counter advances on each call.
    String responseId = createResponseId();
    boolean useSRP = m_mechanism.useSRP();

    //
    // If the xml is bad, return a generic failed message.
    if (request == null)
      {
	log(0, "NULL instead of XML", null, null);
	return createResponse(responseId, "Failure", null, null, null);
      }

    //
    // Get a new or old state object if this is a continuation.
    Vector elements = new Vector();
    byte[] sessionKey = null;
    String inResponseTo = null;
    XMLElement xmlCredentials = null;
    boolean fatal = false;
    XPath xp = null;
    PublicValue authPublicValue = null;
    String requestId = null;
    try 
      {
        // note that failure from this constructor results in a fatal response.
	xp = new XPath(request);
	requestId = xp.getStringValue("/authrequest/id");

	log(0, "Protocol Action", "[" + responseId +
	    "]: Responding to " + requestId, null);
	
	// Both lookups are siblings of the id element. A missing inresponseto marks a first request,
	// which gets a challenge rather than a continuation.
	inResponseTo = xp.getStringOptValue("following-sibling::inresponseto");
	xmlCredentials =
	  xp.getXMLElement("following-sibling::Credentials/SecureLogin");
	
	// Client signatures are checked only on a first request. An invalid signature ends the
	// exchange before any challenge is cached.
	if (inResponseTo == null &&
	    xp.exists("/AuthRequest/Signature"))
	  {
	    // The client is supporting authentication via a certificate.
	    // If the client does not prove possession of the certificate, then
	    // the request is not authenticated.  Return a fatal result.

	    authPublicValue = PublicValue.getInstance(xp);
	    if (!XMLSignature.verify(xp, authPublicValue))
	      {
		log(0, "Protocol Action",
		    "[" + responseId +
		    "]: invalid client signature, " +
		    "no proof of possession of client certificate.", null);
		return createResponse(responseId, "Failure", requestId,
				      null, null);
	      }
	  }
      }
    catch (Exception e)
      {
	// exception means failure.  We'll catch this later to fail.
	log(0, "Protocol Action", request.toXMLString(), e);
	// Processing continues so that the mechanism's name assertion is still checked. The result is
	// then Failure with no challenge.
	fatal = true;
      }
    
    //
    // We have credentials of some sort.  Is the mechanism still
    // available (ie, has it been refreshed)?
    NameAssertion na = m_mechanism.getNameAssertion();
    // With no baseline name assertion, every request fails, continuations included.
    if (na == null)
      {
	log(2, "Mechanism NA Unavailable",
	    "Please configure this authentication server.", null);
	return createResponse(responseId, "Failure", requestId, null, null);
      }
    
    //
    // Retrieve the object we used to store state between the challenge and
    // the response.
    ESRPprotocol protocol = null;
    AuthChallenge authChallenge = null;
    
    if (inResponseTo != null)
      {
	authChallenge = (AuthChallenge)m_cache.get(inResponseTo);
	if (authChallenge != null)
	  {
	    protocol = (ESRPprotocol)authChallenge.authObject;

	    // Removal makes each challenge single-use. Replaying the same inresponseto finds nothing,
	    // and the request falls through to Failure.
	    m_cache.remove(inResponseTo);
	  }
      }
    
    //
    // Used only for ESRP
    byte[] longSessionKey = null;
    
    String credentials = null;
    boolean valid = false;
    // Defaults apply when the options cannot be read. The client may only pick a lifetime in (60,
    // 86400]; anything else keeps 28800.
    int lifetime = 28800;
    int authLevel = 0;
    float clientProtocolVersion = 2.0f;
    XMLElement encrypted = null;
    Cipher encryptor = null;

    //
    // Update the protocol, then verify the result.
    if (protocol != null &&
	protocol.update(xp))
      {
	//
	// Get the keys we need to verify the request.
	sessionKey = protocol.getESRP().getSessionKey();
	longSessionKey = protocol.getESRP().getLongSessionKey();
	// The PRNG is reseeded from the new shared key before it feeds the cipher and the name
	// assertion below.
	reseedRandom(m_random, longSessionKey);
	
	boolean hMACValid = true;

        //in the first step, verify that Client and Server agree on the HMAC
	try 
          {
	    if (! XMLSignature.verify_hmac(request, sessionKey))
	      hMACValid = false;
	  }
	catch (Exception e)
	  {
            hMACValid = false;
	  }
	// A bad HMAC leaves valid false and clears sessionKey, so the Failure reply goes out unsigned.
	if (! hMACValid)
	{
 	  log(3, "Encountered invalid HMAC signature", request.toXMLString(), null);
	  //signature did not validate.  Protocol setup must have been tampered with.
	  sessionKey = null;
	}
	else
	  {
	    try
	      {
		String algorithm;
		
		// get the client-provided key.
		String temp = xp.getStringValue("//securelogin/child::encrypted");
		
		//
		// get the encryption system and key.
		algorithm = xp.getStringOptValue("//securelogin/child::encrypted/@cipher");
		if (algorithm == null)
		  {
		    algorithm = "AES";
		  }
		
		encryptor = Cipher.getInstance(algorithm, m_random);
		// Mode 1 is used to read the client's ciphertext, and mode 0 below to produce ours, both
		// with the long session key.
		encryptor.init(1, longSessionKey);
		// new String and getBytes use the platform default charset, so client and server must
		// agree on it.
		XPath options = new XPath(new String(encryptor.transform(Base64.decode(temp))));

		String renew = options.getStringOptValue("/options/renewable");
		if (renew != null)
		  {
		    if (renew.equalsIgnoreCase("true"))
		      {
			// A renewable request raises the issued assertion's auth level from 0 to 5.
			authLevel += 5;
		      }
		  }

		temp = options.getStringOptValue("/options/lifetime");
		if (temp != null)
		  {
                    // A number that fails to parse jumps to the catch. Later options such as
                    // version and credentials are then left unread.
                    int val = Integer.parseInt(temp);
		    if (val > 60 && val <= 86400)
		      {
			lifetime = val;
		      }
		  }

                temp = options.getStringOptValue("/options/version");
                if(temp != null) {
			clientProtocolVersion=Float.parseFloat(temp);
		}

		if (!useSRP)
		  {
		    credentials = options.getStringValue("/options/credentials");
		  }
	      }
	    catch (Exception e)
	      {
		// stays null
		log(0, "Invalid options", null, e);
	      }
	    // In SRP mode, a valid HMAC and a usable cipher are enough. Otherwise the mechanism judges the
	    // credentials, which may be null if the options failed.
	    if (encryptor == null ||
		(!useSRP && !m_mechanism.credentialsAreValid(authChallenge, credentials)))
	      {
		log(0, "Protocol Action",
		    "Mechanism rejected authentication request.", null);
	      }
	    else
		{
		  //
		  // Create a name assertion!
		  valid = true;
		  //
		  // filter the azData field based on the version of
		  // FAST that the client is running.
		  if(authChallenge.azDataMinimumVersions != null)
                    authChallenge.azData = 
			filterByClientVersion(authChallenge.azData, authChallenge.azDataMinimumVersions, clientProtocolVersion);
		  // This replaces the baseline assertion with the one issued to this user, signed with the
		  // mechanism's DSA key.
		  na = 
		    new NameAssertion(authChallenge.name,
				      authChallenge.realm,
				      authChallenge.aliases,
				      m_mechanism.getNameAssertionIssuer(),
				      authLevel,
				      lifetime,
				      protocol.getESRP().getSharedSecret(),
				      authChallenge.azData,
				      m_mechanism.getDSAKey(),
				      m_random);
		  String nameAssertionXml = na.getXml();
		  nameAssertionIssuedAudit(na);
		  
		  // encrypt the name assertion.
		  encryptor.init(0, longSessionKey);
		  byte[] ctext = encryptor.transform(nameAssertionXml.getBytes());
		  encrypted =
		    new XMLElement(m_xmlns, "encrypted",
				   Base64.encode(ctext, 2));
		  String alg = encryptor.getAlgorithm();
		  // The cipher attribute is written only for non-AES ciphers, mirroring the AES default
		  // used when reading the request.
		  if (!alg.equalsIgnoreCase("AES"))
		    {
		      encrypted.addAttribute("cipher", alg);
		    }
		}
	  }
      }
    else
      {
	//
	// The ESRP update failed.
	if (protocol != null)
	  {
	    log(1, "ESRP Protocol Error",
		protocol.getErrorMessage(), null);
	  }
      }
    
    String result = null;
    
    if (valid)
      {
	result = "Success";

	/*
	 * When securelogin succeeds, ESRP may still need to set up
	 * an HMAC of the response.
	 */
	if (protocol != null)
	  {
	    // The protocol element comes before the encrypted assertion.
	    elements.addElement(protocol.getXml());
	  }
	
	elements.addElement(encrypted);
      }
    else if ((inResponseTo != null) ||
	     (fatal))
      {
	//
	// No obvious way to deal with an unverifiable error in the possession
	// stream.  It means that both client and server have the user's
	// credentials, or that the client has tampered with the request.
	// Either way, the safe option is to drop the connection.
	result = "Failure";
      }
    else
      {
	//
	// Issue a challenge for credentials.
	AuthChallenge challenge;

	try
	  {
	    challenge = m_mechanism.getChallenge(xmlCredentials);
	    if (challenge != null)
	      {
		//
		// transfer the client public key to the challenge
		challenge.clientPublicKey = authPublicValue;
	      }
	  }
	catch (Exception e)
	  {
	    challenge = null;
	    log(2, "Protocol Error",
		"Mechanism Threw Exception", e);
	  }

	if (challenge == null)
	  {
	    log(0, "Protocol Action",
		"Mechanism rejected authentication request.", null);
	    
	    result = "Failure";
	  }
	else
	  {
	    result = "NotEnoughInfo";

	    // Without a SecureLogin element, the reply is NotEnoughInfo with no challenge and nothing
	    // cached.
	    if (xmlCredentials != null)
	      {
		//
		// Create an ESRP Protocol
		ESRP server = new ESRP((DHPublicKey)na.get("publickey"),
				       false, m_random);
		ESRPprotocol newProtocol = new ESRPprotocol(server, na,
						na.getXMLElements());
		
		//
		// Set the previous authorization public value, if there was one.
		newProtocol.setAuthPublicValue(
                          (DHPublicValue)challenge.authContext);
          
		// update()
		if (newProtocol.update(xp))
		  {
		    //
		    // Cache the challenge/new protocol.
		    challenge.authObject = newProtocol;
		    
		    //
		    // Add ESRPprotocol to the list of elements.
		    XMLElement cont =
		      new XMLElement(m_xmlns, "SecureLoginChallenge");

		    //
		    // Tell the client which credentials type to send.
		    if (challenge.credentialsType != null)
		      {
			cont.addAttribute("credentials", challenge.credentialsType);
		      }
		    else if (!useSRP)
		      {
			//
		        // Default is explicit credentials.
			cont.addAttribute("credentials", "explicit");
		      }

		    XMLElement esrp = newProtocol.getXml();
		    if (challenge.xml != null)
		      {
			// Add the mechanism's XML extension to the ESRP element
			esrp.addChild(challenge.xml);
		      }

		    cont.addChild(esrp);
		    
		    // The client returns responseId as inresponseto, which is how the challenge is found
		    // again.
		    m_cache.put(responseId, challenge);
		    
		    elements.addElement(cont);
		  }
		else
		  {
		    //
		    // Could be an exception from bad input
		    log(1, "ESRP Protocol Error",
			newProtocol.getErrorMessage(), null);
		  }
	      }
	  }
      }
    
    //
    // convert elements vector into array for createResponse() method.
    XMLElement[] elementsArray = null;
    // createResponse treats null as "no extra children".
    if (elements.size() > 0)
      {
	elementsArray = new XMLElement[elements.size()];
	elements.copyInto(elementsArray);
      }

    // requestId is null if the request could not be read, and the reply then has no InResponseTo.
    return createResponse(responseId, result, requestId, sessionKey, elementsArray);
  }

  private String createResponseId()
  {
    m_requestCounter++;
    return("urn:" + m_mechanism.getName() + ":" + m_requestCounter);    
  }

  /*
   * Create a <code>Success</code>, <code>Failure</code>, or
   * <code>NotEnoughInfo</code> response.
   */
  private String createResponse(String responseId,
				String result,
				String inResponseTo,
				byte[] sessionKey,
				XMLElement[] elements)
  {
    XMLElement authResponse = new XMLElement(m_xmlnsS2ML, "AuthResponse");
    authResponse.addChild(new XMLElement(m_xmlnsS2ML, "ID", responseId));
    authResponse.addChild(new XMLElement(m_xmlnsS2ML, "Date", UTC.getString()));
    if (inResponseTo != null)
      {
	authResponse.addChild(new XMLElement(m_xmlnsS2ML, "InResponseTo", inResponseTo));
      }
    authResponse.addChild(new XMLElement(m_xmlnsS2ML, "Result", result));
    if (elements != null)
      {
	 authResponse.addChildren(elements);
      }
    XPath xp = new XPath(authResponse);
    try
      {
	//
	// Indent the xml before signing it.
	xp.indent("/", 0);

        //in the first step, sign HMAC
	if (sessionKey != null)
	  {
	    XMLSignature.sign_hmac(xp, sessionKey);
	  }
      }
    catch (Exception e)
      {
	log(2, "Unknown Error",
	    "Signature Generation Failed", e);
      }
    
    String response = xp.getCanonicalXML();
    
    log(0, "Protocol Action",
	"[" + responseId + "]: Response:\n" + response, null);
    
    return response;
  }

  protected void log(int priority, String category, String description, Throwable e)
  {
	if (m_log == null)
	  {
	    return;
	  }

        GenericSigError err = new GenericSigError(m_mechanism.getName(), category, priority, e);
	// Priority 0 and anything above 4 are dropped; only 1 to 4 reach the log.
	switch (priority)
	  {
          case 1:
	      m_log.info(description, err);
              break;
          
          case 2:
	      m_log.warning(err);
              break;
          
          case 3:
	      m_log.error(err);
              break;

          case 4:
	      m_log.panic(err);
              break;

          default:
              break;
	  }
  }

  protected void nameAssertionIssuedAudit(NameAssertion na)
  {
    // no-op in base implementation.
  }

  /**
   * Other Random implementations are left unseeded.
   */
  private static void reseedRandom(Random random, byte [] seed)
  {
    if (random instanceof AESPRNG)
      {
	((AESPRNG)random).setSeed(seed);
      }
    else if (random instanceof SHA1PRNG)
      {
	((SHA1PRNG)random).setSeed(seed);
      }
  }

  /**
   * minimumVersions must have at least data.length entries, and a null entry throws on unboxing.
   * Returns null when the client version passes none of them. Example: minimums {1.0, 3.0} with a
   * client at 2.0 keep only data[0].
   */
  private XMLElement[] filterByClientVersion(XMLElement[] data, 
           Float[] minimumVersions, float clientVersion)
  {
      XMLElement[] ret = null;
      Vector       res = new Vector();
      int          i   = 0;
      
      for(i = 0; i < data.length; i++) {
          if(clientVersion >= minimumVersions[i])
               res.addElement(data[i]);
      }
 
      if(res.size() > 0) {
          ret = new XMLElement[res.size()];
          res.copyInto(ret);
      }
      
      return ret;
  }

}
