/*
 * Defines a client connection: init, open, logon with a NameAssertion, send packets, and logoff,
 * plus accessors for its descriptor, resource, multiplexer and identifiers. SCP relies on send,
 * getResource, getMultiplexer and notifyAboutError.
 */
package landavio.stamr.client;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import landavio.fast.NameAssertion;
import landavio.stamr.common.Resource;
import landavio.stamr.common.SMRPPacket;
import landavio.stamr.common.STAMRDescriptor;
import landavio.stamr.services.GeneralServiceException;
import landavio.util.ASCIIString;

public interface STAMRClient
{
	void send(SMRPPacket msg)
		throws IOException,GeneralSecurityException;
	void logon(NameAssertion assertion)
		throws IOException,GeneralSecurityException;
	void logoff() ;
	void open() throws IOException;
	void addAlias(String alias) throws IOException,GeneralServiceException;
	void dropAlias(String alias) throws IOException,GeneralServiceException;

	STAMRDescriptor getDescriptor();
	String getDomainName();
	String getProtocol();
	Resource getResource();
	/**
	 * SCP registers itself here before each request and unregisters afterwards.
	 */
	ServiceMultiplexer getMultiplexer();

	void init(String id, STAMRDescriptor desc, Logger log);

	String getPrincipalId();
	void setNoticeHandler(NoticeHandler handler);
	/**
	 * SCP.handleTransportError passes here the same error text that it logs.
	 */
	void notifyAboutError(ASCIIString aString);

	public boolean testConnection(STAMRDescriptor desc);

	public String getID();
}
