package landavio.stamr.common;

import java.io.IOException;
import java.security.GeneralSecurityException;

import landavio.fast.NameAssertion;
import landavio.util.ASCIIString;

/**
 * Define the interface for a Resource, which can be thought of as a "connection"
 * between two entities - resources are serviced by exactly one thread.
 *
 */
public interface Resource
{
	/**
	 * Return the Principal() that 'owns' this connection
	 */
	Principal getPrincipal();

	/**
	 * Open a bi-directional channel for messages to be passed
   	 */
	SMRPInput getInputStream();

	/**
	 * Open a bi-directional channel for messages to be passed
	 */
	SMRPOutput getOutputStream();

	void close();

	ASCIIString getName();

	int getTTL();

	NameAssertion getAssertion();

	/**
	 * SMRPOutputStream polls this until it returns CONNECTED before it writes SEND or KEEP_ALIVE
	 * packets.
	 */
	ResourceState getState();

	void setState(ResourceState state);

	/**
	 * Return the session key associated with this resource
	 */
	byte[] getSessionKey();

	/**
	 * Return the session HMAC key associated with this resource
	 */
	byte[] getSessionHMACKey();

	/**
	 * When true, both streams encrypt and authenticate packets using getSessionKey and
	 * getSessionHMACKey.
	 */
	boolean isSecured();

	/**
	 * This method should block until the resource is in the
	 * CONNECTED state
	 */
	void waitForAllSystemsGo();

	/**
	 * Removes a packet from the IncomingMessageQueue and attempts
	 * to transmit it. Handles retries and moving the packet back
	 * to the end of the queue should no acknowledgement come.
	 */
	void sendNextMessage(Logger log) throws IOException, GeneralSecurityException;

	/**
	 * Insert a packet into the IncomingMessageQueue
	 * to be transmitted within a mailbox session.
	 */
	void enqueueMessage(SMRPPacket pkt);
}
