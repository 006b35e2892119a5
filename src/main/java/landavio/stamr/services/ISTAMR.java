package landavio.stamr.services;

import landavio.fast.NameAssertion;
import landavio.util.ASCIIString;

/**
 * The router as the SCP request handlers (landavio.stamr.services.scp) see it.
 */
public interface ISTAMR
{
	/**
	 * The time to live of a connection, in minutes.
	 */
	int getTTL();

	/**
	 * The names of the connected resources, each one followed by '\n'.
	 */
	ASCIIString getConnectedResources();

	String getBanner();

	/**
	 * The resource of the given name, or null when none is connected under it.
	 */
	ServerResource getResource(ASCIIString name);

	/**
	 * Returns false when another resource already uses the alias.
	 */
	boolean addAlias(ASCIIString alias, ServerResource r);

	boolean removeAlias(ASCIIString alias, ServerResource r);

	void registerForEvent(ASCIIString event, ServerResource r);

	void unregisterForEvent(ASCIIString event, ServerResource r);

	/**
	 * Lets packets of the given service through to the principal of the name assertion.
	 */
	void setAllowedService(ASCIIString service, NameAssertion na);

	void setDisallowedService(ASCIIString service, NameAssertion na);
}
