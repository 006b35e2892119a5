/*
 * Sends SCP control requests over an STAMRClient and blocks until the matching reply arrives:
 * getting the TTL, banner or connected resources, adding or dropping aliases, subscribing to or
 * unsubscribing from events, and allowing or disallowing a service. Each public static method
 * builds a request packet and passes it to request, which creates a fresh SCP instance. That
 * instance's getResponseTo registers it with the client's multiplexer, tags the packet with a
 * sequence number and sends it. It then waits until handleResponse stores a reply with the same
 * sequence header, or until the wait runs out. Non-OK reply codes are logged; most callers then
 * return a default or simply return, while the allowed-service setters throw.
 */
package landavio.stamr.client;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import landavio.stamr.common.SMRP;
import landavio.stamr.common.SMRPCode;
import landavio.stamr.common.SMRPError;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.ServiceHandler;
import landavio.stamr.services.GeneralServiceException;
import landavio.stamr.services.scp.SCPAddAliasRequest;
import landavio.stamr.services.scp.SCPDropAliasRequest;
import landavio.stamr.services.scp.SCPGetRequest;
import landavio.stamr.services.scp.SCPPacket;
import landavio.stamr.services.scp.SCPReplyPacket;
import landavio.stamr.services.scp.SCPSetRequest;
import landavio.stamr.services.scp.SCPSubscribeRequest;
import landavio.stamr.services.scp.SCPUnsubscribeRequest;
import landavio.util.ASCIIString;

public class SCP extends ServiceHandler
{
	/** Seconds taken off the server's TTL value */
	private static final int SLUSH = 2;
	private static final ASCIIString s_serviceName = new ASCIIString("SCP");
	/**
	 * Shared by every SCP instance and only incremented under the SCP.class lock in getResponseTo,
	 * so concurrent requests get distinct numbers; being an int, it wraps to a negative value
	 * after Integer.MAX_VALUE.
	 */
	private static int s_seq = 1;
	private STAMRClient m_stamr;
	private Logger m_log;
	/**
	 * Replies keyed by their SEQ header value. Its monitor is also the wait/notify object between
	 * handleResponse and getResponseTo. Because request makes a new SCP per call, the map only
	 * ever serves that one request and is never cleared.
	 */
	private HashMap m_replySet;
	/**
	 * Milliseconds per wait in getResponseTo; with SLUSH allowing two waits, a request can block
	 * about 60 seconds before timing out.
	 */
	private static final int REQUEST_TIME_OUT = 30000;

	/**
	 * Private: instances come only from request, one per outgoing request.
	 */
	private SCP(STAMRClient stamr,Logger log)
	{
		m_log = log;
		m_stamr = stamr;
		m_replySet = new HashMap();
	}

	public ASCIIString getName() { return s_serviceName; }

	public void handleResponse(SMRPPacket msg)
	{
		// Storing and notifying under the same lock getResponseTo waits on wakes the waiting
		// thread; a reply with any sequence number wakes it.
		synchronized (m_replySet) {
			m_replySet.put(msg.getHeader(SMRP.SEQ_H),msg);
			m_replySet.notifyAll();
		}
	}

	/**
	 * Unknown SCP methods are ignored by this handler.
	 */
	public void handleUnknownMethod(SMRPPacket msg){}
	public void handleTransportError(SMRPError msg)
	{
		m_log.log(landavio.stamr.common.Logger.ERROR,"SMRP transport level error code {0} : {1}", new Object[] {msg.getCode(),msg.getMessages()});
		// The same text as the log entry is built again and handed to the client through
		// notifyAboutError.
		String err = new StringBuffer().append("SMRP transport level error code ").append(msg.getCode()).append(" : ").append(msg.getMessages()).toString();
		m_stamr.notifyAboutError(new ASCIIString(err));
	}

	private SMRPPacket getResponseTo(SMRPPacket req)
		throws IOException, GeneralSecurityException
	{
		// Registration lasts only for this request: the instance is unregistered by name once the
		// wait ends, when send throws an IOException, and on interruption.
		ServiceMultiplexer plexer = m_stamr.getMultiplexer();
		plexer.registerService(this);
		int seq;
		synchronized (SCP.class) {
			seq = s_seq++;
		}
		// The reply is later matched against this SEQ header value.
		req.setHeader(SMRP.SEQ_H, ASCIIString.valueOf(seq));
		try {
			m_stamr.send(req);
		} catch (IOException ex) {
			plexer.unregisterService(getName());
			throw ex;
		}
		SMRPPacket reply = null;
		int waits = 0;
		try{
			synchronized(m_replySet) {
				// Checking the map inside the lock before each wait means a reply stored before
				// this thread starts waiting is still found. The loop allows at most SLUSH (2)
				// waits of REQUEST_TIME_OUT each, and a wake-up for any other reply also counts.
				// Example: with no reply at all, waits goes 0→1→2 over about 60 s and the loop
				// exits.
				while (! m_replySet.containsKey(req.getHeader(SMRP.SEQ_H)) && waits < SLUSH)
				{
					m_replySet.wait(REQUEST_TIME_OUT);
					waits++;
				}
				plexer.unregisterService(getName());
				reply = (SMRPPacket)m_replySet.get(req.getHeader(SMRP.SEQ_H));
				// A missing reply after the loop becomes a SocketTimeoutException, which callers
				// receive as an IOException.
				if (null == reply)
					throw new SocketTimeoutException("Timed out waiting for SCP reply");
			}
		}catch (InterruptedException ex)
		{
			plexer.unregisterService(getName());
			// An interrupt is converted into a timeout exception rather than rethrown as
			// InterruptedException.
			throw new SocketTimeoutException("Interruption while waiting for SCP reply");
		}
		return reply;
	}

	private static SCPReplyPacket request(STAMRClient stamr,Logger log, SCPPacket req)
		throws IOException, GeneralSecurityException
	{
		// A fresh instance per call gives each request its own reply map.
		SCP scp = new SCP(stamr,log);
		// The TO header is set to the client's own resource name before sending.
		req.setHeader(SMRP.TO_H,stamr.getResource().getName());
		SMRPPacket reply = scp.getResponseTo(req);
		// The raw reply is parsed, and the result is cast to SCPReplyPacket.
		return (SCPReplyPacket)SCPPacket.parse(reply);
	}

	/**
	 * Get the server side time to live interval, in seconds */
	public static int getTTL(STAMRClient stamr,Logger log)
		throws IOException,GeneralServiceException
	{
		// Returns seconds. IOException, including timeouts, passes straight through, while
		// security exceptions are logged and wrapped in GeneralServiceException.
		try{
			SCPGetRequest getter = new SCPGetRequest();
			getter.setTarget(SCPGetRequest.s_TTL);
			SCPReplyPacket scpReply = request(stamr,log,getter);
			// Fallback of 1800 seconds (30 minutes), returned when the server answers with a
			// non-OK code.
			int interval = 30 * 60;
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"problem getting the TTL value:", scpReply.getResponseCode()};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
			else{
				// The server's minutes in seconds less SLUSH, so 10 from the server gives 598. This
				// leaves a margin before the server's interval ends.
				interval = scpReply.getASCIIBody().toInteger() * 60 - SLUSH;
				// Adds SLUSH back so the log shows the server's own value in seconds.
				log.log(landavio.stamr.common.Logger.DEBUG,new StringBuffer().append("got TTL interval ").append(interval+SLUSH).toString());
			}
			return interval;
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP GET TTL",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	public static ASCIIString getBanner(STAMRClient stamr,landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPGetRequest getter = new SCPGetRequest();
			getter.setTarget(SCPGetRequest.s_BANNER);
			SCPReplyPacket scpReply = request(stamr,log,getter);
			// Fallback text, returned when the reply code is not OK.
			ASCIIString banner = new ASCIIString("Unavailable");
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SMRP problem getting the banner value:", scpReply.getResponseCode()};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
			else
				banner = scpReply.getASCIIBody();
			return banner;
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP GET BANNER",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/**
	 * Add an alias.
	 */
	public static void addAlias(ASCIIString alias,STAMRClient stamr,Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPAddAliasRequest addReq = new SCPAddAliasRequest();
			addReq.setTarget(alias);
			SCPReplyPacket scpReply = request(stamr,log,addReq);
			// A non-OK reply is only logged; the method still returns normally.
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SCP error while adding alias:",scpReply.getResponseCode(),",message",scpReply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP ADD-ALIAS",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/**
	 * Convenience wrapper around addAlias(). */
	public static void addAlias(String alias,STAMRClient stamr,landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		addAlias(new ASCIIString(alias), stamr, log);
	}

	/**
	 * Drop an alias.
	 */
	public static void dropAlias(ASCIIString alias,STAMRClient stamr,Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPDropAliasRequest dropReq = new SCPDropAliasRequest();
			dropReq.setTarget(alias);
			SCPReplyPacket scpReply = request(stamr,log,dropReq);
			// As with addAlias, a non-OK reply is logged and the method returns normally.
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SCP error while dropping alias:",scpReply.getResponseCode(),", message",scpReply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP DROP-ALIAS",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/**
	 * Convenience wrapper around dropAlias(). */
	public static void dropAlias(String alias,STAMRClient stamr,landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		dropAlias(new ASCIIString(alias), stamr, log);
	}

	public static void eventSubscribe(ASCIIString event,STAMRClient stamr,landavio.stamr.common.Logger log)
			throws IOException,GeneralServiceException
	{
		try{
			SCPSubscribeRequest subReq = new SCPSubscribeRequest();
			subReq.setTarget(event);
			SCPReplyPacket scpReply = request(stamr,log,subReq);
			// A refused subscription is logged only, not thrown.
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SCP error while subscribing:",scpReply.getResponseCode(),", message",scpReply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP SUBSCRIBE",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/** Convenience wrapper around eventSubscribe().
	  */
	public static void eventSubscribe(String event, STAMRClient stamr, landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		eventSubscribe(new ASCIIString(event), stamr, log);
	}

	public static void eventUnsubscribe(ASCIIString event,STAMRClient stamr,landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPUnsubscribeRequest unsReq = new SCPUnsubscribeRequest();
			unsReq.setTarget(event);
			SCPReplyPacket scpReply = request(stamr,log,unsReq);
			// A refused unsubscription is logged only, not thrown.
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SCP error while unsubscribing:",scpReply.getResponseCode(),", message",scpReply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP UNSUBSCRIBE",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/** Convenience wrapper around eventUnsubscribe().
	  */
	public static void eventUnsubscribe(String event, STAMRClient stamr, landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		eventUnsubscribe(new ASCIIString(event), stamr, log);
	}

	/**
	 * Get a list of connected principals
	 */
	public static List getConnectedResources(STAMRClient stamr,landavio.stamr.common.Logger log)
		throws IOException, GeneralServiceException
	{
		try{
			SCPGetRequest getter = new SCPGetRequest();
			// Asks for the connected list, which comes back as a newline-separated body.
			getter.setTarget(SCPGetRequest.s_CONNECTED);
			SCPReplyPacket scpReply = request(stamr,log,getter);
			// Stays empty when the reply code is not OK.
			ArrayList list = new ArrayList();
			if (scpReply.getResponseCode() != SMRPCode.OK){
				Object[] args = new Object[] {"SCP Error getting list of connected principals:",scpReply.getResponseCode()};
				log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			}
			else{
				ASCIIString buf = scpReply.getASCIIBody();
				int start = 0;
				int end = buf.indexOf('\n');
				// The loop stops when no newline remains or when the first newline is at index 0,
				// and text after the last newline is never added. Examples: "a\nb\n" gives [a, b],
				// "a\nb" gives [a], "a\n\nb\n" gives [a, "", b], and a body starting with "\n"
				// gives an empty list.
				while (end > 0){
					ASCIIString resource = buf.substring(start,end);
					list.add(resource);
					start = end+1;
					end = buf.indexOf('\n',start);
				}
			}
			return list;
		}
		catch (GeneralSecurityException ex)
		{
			Object[] args = new Object[] {"security exception while processing SCP GET","ConnectedPrincipals",ex.getMessage()};
			log.log(landavio.stamr.common.Logger.ERROR,landavio.stamr.common.Logger.arrayToString(args));
			throw new GeneralServiceException(ex);
		}
	}

	/** Set the allowed service to the indicated value.
	  * 
	  * @param serviceName The name of the service to set as the allowed service.
	  */
	public static void setAllowedServiceThru(String serviceName, STAMRClient stamr, landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPSetRequest setter = new SCPSetRequest();
			setter.set(SCPSetRequest.s_ALLOW_SERVICE,new ASCIIString(serviceName));
			SCPReplyPacket reply = request(stamr,log,setter);
			// Unlike the alias and event methods, a non-OK reply here is logged and then raised as
			// GeneralServiceException.
			if (reply.getResponseCode() != SMRPCode.OK)
			{
				Object[] args = new Object[] {reply.getResponseCode(),reply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,"Error setting allowed service {0}: {1}",args);
				throw new GeneralServiceException("Unable to set allowed service");
			}
		}
		catch (GeneralSecurityException ex)
		{
			log.log(landavio.stamr.common.Logger.ERROR,"Security exception while SCP SET: {0}",ex.getMessage());
			throw new GeneralServiceException(ex);
		}
	}

	public static void unsetAllowedServiceThru(String serviceName, STAMRClient stamr, landavio.stamr.common.Logger log)
		throws IOException,GeneralServiceException
	{
		try{
			SCPSetRequest setter = new SCPSetRequest();
			// The same request type as setAllowedServiceThru, but with the DISALLOW target; a
			// non-OK reply also throws.
			setter.set(SCPSetRequest.s_DISALLOW_SERVICE,new ASCIIString(serviceName));
			SCPReplyPacket reply = request(stamr,log,setter);
			if (reply.getResponseCode() != SMRPCode.OK)
			{
				Object[] args = new Object[] {reply.getResponseCode(),reply.getHeader(SMRP.ERROR_MESSAGE_H)};
				log.log(landavio.stamr.common.Logger.ERROR,"Error unsetting allowed service {0}: {1}",args);
				throw new GeneralServiceException("Unable to unset allowed service");
			}
		}
		catch (GeneralSecurityException ex)
		{
			log.log(landavio.stamr.common.Logger.ERROR,"Security exception while SCP SET: {0}",ex.getMessage());
			throw new GeneralServiceException(ex);
		}
	}
}
