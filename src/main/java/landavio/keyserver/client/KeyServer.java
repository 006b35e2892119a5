package landavio.keyserver.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

import landavio.HttpRemoteXmlProtocol;
import landavio.XmlProtocol;
import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NAOutsideValidityException;
import landavio.fast.NameAssertion;
import landavio.security.AESPRNG;
import landavio.util.AgingMap;
import landavio.util.Base64;
import landavio.util.TextTemplate;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;

/**
 * This is the main entry point for all key server functionality.
 */

public class KeyServer
{
    // member variables

    private XmlProtocol m_sdc;
    private String m_ksURL;
    private Random m_random;
    /**
     * These templates are instance state that every call reuses. Each builder sets the parameters
     * it needs just before it calls format(), so two calls running at once on one instance would
     * mix their output.
     */
    private TextTemplate m_session;
    private TextTemplate m_request;
    private TextTemplate m_genKeyFor;
    private TextTemplate m_resourceType;
    private TextTemplate m_resourceId;
    private TextTemplate m_containerId;
    private TextTemplate m_keyParams;
    private TextTemplate m_keyParamLength;
    private TextTemplate m_keyParamBlock;
    private TextTemplate m_genericEntry;
    private TextTemplate m_subjectName;
    private TextTemplate m_modifyResource;
    private TextTemplate m_sealFor;
    private TextTemplate m_encodedEntry;

    /**
     * Cached sessions are keyed by the name-plus-realm key and capped at 3 by the constructor
     * until setMaxSessions changes it.
     */
    private AgingMap m_sessionsCollection;

    /**
     * Placeholders are numbered from 1: {1} is the ksid, {2} the ticket and {3} the encrypted
     * payload.
     */
    private static final String s_session =
	"<ks-session-request xmlns='http://vendor.example/2000/12/net/keyserver' ksid=\"{1}\">\n" +
	"{2}" + // ticket
	"{3}" + // payload
	"</ks-session-request>";

    private static final String s_request =
	"<ks-request operation=\"{1}\">\n" +
	"{2}" + // records to generate key for
	"</ks-request>";

    private static final String s_genKeyFor =
	"<key-for><resource>{1}</resource>{2}</key-for>\n";

    private static final String s_resourceType = // input for the resource entry
	"<type>{1}</type>";

    private static final String s_resourceId = // input for the resource entry
	"<id>{1}</id>";
    
    private static final String s_containerId = // input for the resource entry
	"<container-id>{1}</container-id>";

    private static final String s_keyParameters = // input for the key options
	"<key-parameters{1}{2}/>\n";

    private static final String s_keyParamLength = // input for s_keyParameters
	" length=\"{1}\"";

    private static final String s_keyParamBlock = // input for s_keyParameters
	" block-size=\"{1}\"";

    /**
     * {1} fills both the opening and closing tag. For example, name "seals" and body X give
     * <seals>X</seals> and a newline.
     */
    private static final String s_genericEntry = // general XML element structure
	"<{1}>{2}</{1}>\n";

    private static final String s_encodedEntry = // general XML element structure
	"<{1} enc=\"base64\">{2}</{1}>\n";

    private static final String s_modifyResource = // generic structure for modify request
	"<modify><resource>{1}{2}</resource>{3}</modify>\n";

    private static final String s_sealFor = // generic structure for seals
	"<seal-for><resource>{1}{2}</resource>{3}{4}</seal-for>";

    private static final String s_subjectName = // generic structure for individual names in *-principals tags
	"<subject-name>{1}</subject-name>";

    /**
     * Pairs of option name and flag. A "true" flag writes the option with the enc="base64" entry
     * template, and "false" uses the plain one.
     */
    private static final String s_keyOptions[] = {
	"available-after", "false",
	"expires",         "false",
	"maximum-releases","false",
	"owner",           "false",
	"description",     "true",
    };

    // STATIC METHODS

    /**
     * Convenience function for creating a new KeyServer object using the given URL.  Creates
     * a default XmlProtocol to use to talk to the key server and creates a default AESPRNG to use
     * as a source of randomness.
     *
     * @param ksURL the URL of the key server being connected to
     *
     * @return a newly constructed KeyServer object
     *
     * @throws MalformedURLException the passed in URL was invalid
     */
    public static KeyServer createKeyServer(String ksURL)
	throws MalformedURLException
    {
	// construct a random number generator of default type
	AESPRNG prng = new AESPRNG();
	// Each KeyServer built this way gets its own AESPRNG.
	return createKeyServer(ksURL, prng);
    }

    /**
     * Convenience function for creating a new KeyServer object using the given URL,
     * XmlProtocol and source of randomness.
     *
     * @param ksURL the URL of the key server being connected to
     * @param sdc the XmlProtocol to use to talk to the key server
     * @param prng the random source to use to create random data for the session
     *
     * @return a brand new KeyServer object
     *
     * @throws MalformedURLException the given URL was invalid
     */

    public static KeyServer createKeyServer(String ksURL, XmlProtocol sdc, Random prng)
	throws MalformedURLException
    {
	return new KeyServer(ksURL, sdc, prng);
    }

    /**
     * Convenience function for creating a new KeyServer object using the given URL.  Creates
     * a default XmlProtocol to use to talk to the key server.
     *
     * @param ksURL the URL of the key server being connected to
     * @param prng the random source to use to create random data for the session
     *
     * @return a brand new KeyServer
     *
     * @throws MalformedURLException the given URL was invalid
     */
    public static KeyServer createKeyServer(String ksURL, Random prng)
	throws MalformedURLException
    {
 	// set up a default connection to the server
	HttpRemoteXmlProtocol xmlProtocol = new HttpRemoteXmlProtocol(ksURL);
	return new KeyServer(ksURL, xmlProtocol, prng);
    }

    /**
     * Generate a key from the key server.  The main entry point for the KeyServer.
     * This method makes a single request to the key server for a single resource.  If
     * you plan on having to generate keys for many resources, consider using
     * one of the batch generateKey methods.
     *
     * @param resource the resource to generate a key for
     * @param assertion the environmental assertion to make
     * @param signer who to sign the environmental assertion as
     *
     * @throws KSException keyserver level exception
     */
    public void generateKey(KSResource resource, NameAssertion assertion, String signer)
	throws KSException, NullPointerException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// here we are just making a convenience call to the batch version
	KSResource[] resources = new KSResource[] { resource };
	generateKey(resources, assertion, signer);
    }

    /**
     * Generate keys from the key server.  The main entry point for the KeyServer.
     * This is the batch version of the single generate key interface.  A single
     * environmental assertion is used to create all keys.
     *
     * @param resources a String array of KSResource objects to generate keys for
     * @param assertion an environmental assertion already signed by a FEK or Controller to
     * verify ownership
     * @param signer the Entity whose controlling Keylet is associated with a current
     * encryption session
     *
     * @throw KSException keyserver level exception
     */

    public void generateKey(KSResource[] resources, NameAssertion assertion, String signer)
	throws KSException, NullPointerException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// figure out if we're attribute-based
	String serverVersion = getServerOption(assertion, "key-server-version");
	// The server option lookup has to stay ahead of any m_request.setParameter call. Creating a
	// new session in getSession rewrites m_request with a get-continuation-ticket request.
	boolean attributeBased;
	attributeBased = isAttributeBased(serverVersion);

	// build XML to generate keys
	m_request.setParameter(1, "generate-key");
	StringBuffer keyResponse = new StringBuffer();
	for (int i = 0; i < resources.length; i++)
	{
	    keyResponse.append(generateKeyFor(resources[i], true, attributeBased, assertion, signer, null));
	}
	m_request.setParameter(2, keyResponse.toString());

	// get response
	XMLElement element = sendKSRequest(m_request.format(), assertion);
	// walk through the list of returned KSResponse elements
	for (int i = 0; i < element.getNumChildren(); i++)
	{
	    // each child should be named ks-response
	    XMLElement childProtocol = element.getChild(i);
	    if (!childProtocol.getElementName().equalsIgnoreCase("ks-response"))
	    {
		throw new KSException("KSC99", "malformed batch response in generate-key", m_ksURL);
	    }
	    // the response should hold either a status or resources
	    try
	    {
		// A status directly under ks-response is a batch-level failure. It aborts the whole call,
		// and later ks-response entries are left unprocessed.
		XMLElement errorCode = childProtocol.getOptChild("status");
		if (errorCode != null)
		{
		    String code = errorCode.getAttribute("code");
		    String message = errorCode.getChild("message").getTrimmedData();
		    throw new KSException(code, message, m_ksURL);
		}
		else
		{
		    XMLElement childProtocolResources = childProtocol.getChild("resources");
		    // walk through the list of resources
		    for (int j = 0, n = childProtocolResources.getNumChildren(); j < n; j++)
		    {
			// Response resources are paired with the request array by position j. The server must
			// answer in request order and must not return more resource entries than were sent.
			XMLElement childResource1 = childProtocolResources.getChild(j);
			// make sure the name of this element is "resource"
			if (childResource1.getElementName().equalsIgnoreCase("resource"))
			{
			    // extract the status
			    XMLElement childStatus = childResource1.getChild("status");
			    KSStatus status = new KSStatus(childStatus);
			    // add it to the previous resource
			    resources[j].addStatus(status);
			    // The status is recorded on the resource before a failure throws, so the caller
			    // can still read it.
			    if (status.isSuccess())
			    {
				// the returned type and id must match the requested resource
				XMLElement childType = childResource1.getChild("type");
				if (resources[j].getType().equalsIgnoreCase(childType.getTrimmedData()))
				{
				    XMLElement childId = childResource1.getChild("id");
				    // A resource sent without an id takes the id the server assigned. One sent
				    // with an id must get the same id back, compared ignoring case.
				    if (resources[j].getId() != null)
				    {
					if (!resources[j].getId().equalsIgnoreCase(childId.getTrimmedData()))
					{
					    throw new KSException("KSC02", "resource ids did not match", m_ksURL);
					}
				    }
				    else
				    {
					resources[j].setId(childId.getTrimmedData());
				    }

				    XMLElement childKey = childResource1.getOptChild("key");
				    if (childKey != null)
				    {
					resources[j].setKey(Base64.decode(childKey.getTrimmedData()));
				    }
				    XMLElement childTimestamp = childResource1.getOptChild("timestamp");
				    if (childTimestamp != null)
				    {
					resources[j].setTimestamp(childTimestamp.getTrimmedData());
				    }
				    XMLElement childOwner = childResource1.getOptChild("owner");
				    if (childOwner != null)
				    {
					resources[j].setAttribute("owner", childOwner.getTrimmedData());
				    }
				}
				else
				{
				    throw new KSException("KSC01", "resource types did not match", m_ksURL);
				}
			    }
			    else
			    {
				throw new KSException(status.getCode(), status.getMessage(), m_ksURL);
			    }
			}
		    }
		}
	    }
	    catch (NoSuchElementException e)
	    {
		// A missing required child such as resources, status or type surfaces here and is reported
		// as KSC99.
		throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	    }
	}
    }

    /**
     * Set the key of a resource on the key server.
     * The assertion and signer are used to authorize the set-key operation.
     *
     * @param resource the KSResource to set the key for
     * @param assertion an environmental assertion already signed by an FEK or Controller
     * @param signer the Entity whose controlling Keylet is associated with a current
     * encryption session
     *
     * @throw KSException keyserver level exception
     */
    public void setKey(KSResource resource, NameAssertion assertion, String signer)
	throws KSException, NullPointerException, NAOutsideValidityException, NAInvalidSignatureException
    {
	try
	{
	    // figure out if we're attribute-based
	    String serverVersion = getServerOption(assertion, "key-server-version");
	    // As in generateKey, the version lookup comes before m_request is filled, because a new
	    // session would overwrite m_request.
	    boolean attributeBased;
	    attributeBased = isAttributeBased(serverVersion);

	    // include the key
	    StringBuffer otherStuff = new StringBuffer();
	    // The key is always included, and the seal hash follows only when the resource has one.
	    m_genericEntry.setParameter(1, "key");
	    m_genericEntry.setParameter(2, Base64.encode(resource.getKey()));
	    otherStuff.append(m_genericEntry.format());
	    // include the seal hash if present
	    byte[] sealHash = resource.getSealHash();
	    if (sealHash != null)
	    {
		m_genericEntry.setParameter(1, "seal-hash");
		m_genericEntry.setParameter(2, Base64.encode(sealHash));
		otherStuff.append(m_genericEntry.format());
	    }

	    // set up XML to send to the key server
	    m_request.setParameter(1, "set-key");
	    m_request.setParameter(2, generateKeyFor(resource, true, attributeBased, assertion, signer, otherStuff));
	    checkForResourceExceptions(sendKSRequest(m_request.format(), assertion), new KSResource[] { resource });
	}
	catch (NoSuchElementException e)
	{
	    throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	}
    }

    /**
     * Set seals on the given resources.
     * Each resource must already carry its seal hash.
     *
     * @param resources String array of KSResource objects to seal
     * @param assertion the environmental assertion already signed to be signed
     * @param signer who to sign the environmental assertion as
     *
     * @throw KSException keyserver level exception
     */
    public void setSeal(KSResource[] resources, NameAssertion assertion, String signer)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	try
	{
	    // create built XML to store all the seals
	    m_request.setParameter(1, "set-seal");
	    StringBuffer sealResponse = new StringBuffer();
	    for (int i = 0; i < resources.length; i++)
	    {
		sealResponse.append(makeSeal(resources[i], signer));
	    }
	    m_genericEntry.setParameter(1, "seals");
	    m_genericEntry.setParameter(2, sealResponse.toString());
	    // All seals go into a single seals element, so the whole batch is one request.
	    m_request.setParameter(2, m_genericEntry.format());
	    // post a request to the key server
	    XMLElement element = sendKSRequest(m_request.format(), assertion);
	    // walk through the list of returned KSResponse elements
	    for (int i = 0; i < element.getNumChildren(); i++)
	    {
		// each child should be named ks-response
		XMLElement childProtocol = element.getChild(i);
		if (!childProtocol.getElementName().equalsIgnoreCase("ks-response"))
		    throw new KSException("KSC99", "malformed batch response in set-seal", m_ksURL);
		
		// Every ks-response is checked against the full resource array, because matching is by
		// type and id.
		checkForResourceExceptions(childProtocol, resources);
	    }
	}
	catch (NoSuchElementException e)
	{
	    throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	}
    }

    /**
     * Sets the seal for a single resource.
     *
     * @param resource the KSResource object to create a seal for
     * @param assertion the environmental assertion already signed to be signed
     * @param signer who to sign the environmental assertion as
     *
     * @throws KSException keyserver level exception
     */
    public void setSeal(KSResource resource, NameAssertion assertion, String signer)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// here we are just making a convenience call to the batch version
	KSResource[] resources = new KSResource[] { resource };
	setSeal(resources, assertion, signer);
    }

    /**
     * Modify only the listed key attributes.
     *
     * @param resource the KSResource to generate a key for
     * @param assertion an environmental assertion already signed
     * @param signer who to sign the environmental assertion as
     *
     * @throws KSException keyserver level exception
     */
    public void modifyKeyAttributes(KSResource resource, NameAssertion assertion, String signer)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	KSResource[] resources = new KSResource[] { resource };
	modifyKeyAttributes(resources, assertion, signer);
    }

    /**
     * Modify only the listed key attributes.
     *
     * @param resources a String array of KSResource objects to generate keys for
     * @param assertion an environmental assertion already signed by a FEK or Controller to
     * verify ownership
     * @param signer who to sign the environmental assertion as
     *
     * @throws KSException keyserver level exception
     */
    public void modifyKeyAttributes(KSResource[] resources, NameAssertion assertion, String signer)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	try
	{
	    StringBuffer modifiedResources = new StringBuffer();
	    for (int i = 0; i < resources.length; i++)
	    {
		modifiedResources.append(makeModify(resources[i]));
	    }

	    // All modify entries go into a single resources element, so the batch is one request.
	    m_genericEntry.setParameter(1, "resources");
	    m_genericEntry.setParameter(2, modifiedResources.toString());
	    m_genericEntry.format();

	    m_request.setParameter(1, "modify-key-attributes");
	    m_request.setParameter(2, m_genericEntry.format());

	    checkForResourceExceptions(sendKSRequest(m_request.format(), assertion), resources);
	}
	catch (NoSuchElementException e)
	{
	    throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	}
    }

    /**
     * Retrieve a key from the keyserver based on an environmental assertion and its signer.
     * Someone still has to have permission to get the key for the operation to succeed.
     *
     * @param resource a KSResource object to get the key for
     * @param assertion an environmental assertion already signed
     * @param operateAsNames the Entities signing the request
     */
    public void getKey(KSResource resource, NameAssertion assertion, String[] operateAsNames)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// here we are just making a convenience call to the batch version
	KSResource[] resources = new KSResource[] { resource };
	getKey(resources, assertion, operateAsNames);
    }

    /**
     * Retrieve keys from the keyserver based on an environmental assertion and its signer.
     * Someone still has to have permission to get the key for each operation to succeed.
     * An ks-request will be formed for each signer with all resources.
     *
     * @param resources a String array of KSResource objects to generate keys for
     * @param assertion an environmental assertion already signed
     * @param operateAsNames the Entities signing the request
     *
     * @throws KSException keyserver level exception
     */
    public void getKey(KSResource[] resources, NameAssertion assertion, String[] operateAsNames)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// figure out if we're attribute-based
	String serverVersion = getServerOption(assertion, "key-server-version");
	// The version lookup comes before m_request is filled, because creating a new session rewrites
	// m_request.
	boolean attributeBased;
	attributeBased = isAttributeBased(serverVersion);

	m_request.setParameter(1, "key-request");
	StringBuffer keyRequests = new StringBuffer();
	// One ks-request is built per operate-as name, and each lists every resource. For example, 2
	// names and 3 resources give 2 ks-request elements of 3 key-for entries each, all sent as one
	// payload.
	for (int i = 0; i < operateAsNames.length; i++)
	{
	    StringBuffer keyResponse = new StringBuffer();
	    for (int j = 0; j < resources.length; j++)
	    {
		keyResponse.append(generateKeyFor(resources[j], false, attributeBased, assertion, operateAsNames[i], null));
	    }	
	    m_request.setParameter(2, keyResponse.toString());
	    keyRequests.append(m_request.format());
	}

	// get response
	XMLElement responseProtocol = sendKSRequest(keyRequests.toString(), assertion);
	for (int i = 0; i < responseProtocol.getNumChildren(); i++)
	{
	    XMLElement childProtocol = responseProtocol.getChild(i);
	    if (!childProtocol.getElementName().equalsIgnoreCase("ks-response"))
	    {
		throw new KSException("KSC98", "malformed batch response in get-key", m_ksURL);
	    }	
	    // the response should hold either a status or resources
	    try
	    {
		XMLElement errorCode = childProtocol.getOptChild("status");
		if (errorCode != null)
		{
		    String code = errorCode.getAttribute("code");
		    String message = errorCode.getChild("message").getTrimmedData();
		    throw new KSException(code, message, m_ksURL);
		}
		else
		{
		    XMLElement childProtocolResources = childProtocol.getChild("resources");
		    for (int j = 0, n = childProtocolResources.getNumChildren(); j < n; j++)
		    {
			XMLElement childResource1 = childProtocolResources.getChild(j);
			if (childResource1.getElementName().equalsIgnoreCase("resource"))
			{
			    KSResource resource = null;
			    XMLElement childStatus = childResource1.getChild("status");
			    KSStatus status = new KSStatus(childStatus);
			    // correspond the returned resource to the one passed in
			    resource = findResource(resources, childResource1, true);
			    if (resource == null)
			    {
				throw new KSException(status.getCode(), status.getMessage(), m_ksURL);
			    }
			    resource.addStatus(status);
			    // Only successful entries fill in the key, timestamp, seal hash, owner and
			    // creator. A failed entry only gets its status recorded and does not throw.
			    if (status.isSuccess())
			    {
				XMLElement childKey = childResource1.getOptChild("key");
				if (childKey != null)
				{
				    resource.setKey(Base64.decode(childKey.getTrimmedData()));
				}
				XMLElement childTimestamp = childResource1.getOptChild("timestamp");
				if (childTimestamp != null)
				{
				    resource.setTimestamp(childTimestamp.getTrimmedData());
				}
				XMLElement childSealHash = childResource1.getOptChild("seal-hash");
				if (childSealHash != null)
				{
				    resource.setSealHash(Base64.decode(childSealHash.getData()));
				}
				XMLElement childOwner = childResource1.getOptChild("owner");
				if (childOwner != null)
				{
				    resource.setAttribute("owner", childOwner.getTrimmedData());
				}
				XMLElement childCreator = childResource1.getOptChild("creator");
				if (childCreator != null)
				{
				    resource.setCreator(childCreator.getTrimmedData());
				}
			    }
			}
		    }
		}
	    }
	    catch (NoSuchElementException e)
	    {
		throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	    }
	}
    }

    /**
     * Retrieves the URL of the keyserver currently being connected to.
     *
     * @return the URL of the keyserver
     */
    public String getKeyServerURL()
    {
	return m_ksURL;
    }

    /**
     * Call this method to set the maximum number of session you want to keep going.  Default is 3.
     *
     * @param maxSessions the maximum number of sessions to keep alive before killing the oldest one.
     */
    public void setMaxSessions(int maxSessions)
    {
	// The limit starts at 3, as set by the constructor.
	m_sessionsCollection.setMaxSize(maxSessions);
    }

    /**
     * Get the maximum number of sessions you want to establish with a keyserver.
     *
     * @return the maximum number of simultaneous sessions.
     */
    public int getMaxSessions()
    {
	return m_sessionsCollection.getMaxSize();
    }

    /**
     * Call this method to terminate all cached sessions.  Call this method if you are in a long
     * running application and know that the NameAssertion is about to expire.  This method will
     * force all subsequent calls to use a new session.
     */
    public void killSessions()
    {
	m_sessionsCollection.clear(true);
    }

	/**
     * Terminate the KeyServer session associated with the given NameAssertion.  This means
     * that on subsequent calls a new KeyServerSession will have to be created.
     *
     * @param assertion the NameAssertion to lookup the session by
     */

    public void killSession(NameAssertion assertion)
    {
	KeyServerSession session = (KeyServerSession) m_sessionsCollection.remove(getNameAssertionLookupKey(assertion), true);
    }

	/**
     * Calls ageSessions with the current time as the endTime
     *
     * @param startTime the time since the last NA use that the session is allowable
     *
     * @return the number of sessions killed.
     */
    public int ageSessions(long startTime)
    {
	return ageSessions(startTime, System.currentTimeMillis());
    }

    /**
     * Releases and terminates all sessions older than a specified date.
     *
     * @param startTime the time since the last NA use that the session is allowable
     * @param endTime the time to get the present time from
     *
     * @return the number of sessions killed.
     */

    public int ageSessions(long startTime, long endTime)
    {
	return m_sessionsCollection.ageMembers(startTime, endTime);
    }

    /**
     * Gets a known server option from the keyserver.  Values for options are specified
     * by the rules of the keyserver and its governing policy.  As all commands in the
     * keyserver require a valid session, get-server-option must authenticate itself to
     * the keyserver.
     *
     * @param assertion the name assertion to use to authenticate the operation
     * @param optionName the name of the option to get
     *
     * @return a String representation of the option's value
     */
    public String getServerOption(NameAssertion assertion, String optionName)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	KeyServerSession session = getSession(assertion);
	return session.getServerOption(optionName);
    }

    // PRIVATE METHODS

    private static String getNameAssertionLookupKey(NameAssertion assertion)
    {
	// Sessions are cached per name and realm, with a missing value replaced by "anonymous". For
	// example, name "user1" and realm "realm1" give "user1realm1", and an assertion with neither
	// gives "anonymousanonymous".
	Object nameValue = assertion.get("name");
	Object realmValue = assertion.get("realm");
	String name = nameValue == null ? null : nameValue.toString();
	String realm = realmValue == null ? null : realmValue.toString();
	if (name == null)
	    name = "anonymous";
	if (realm == null)
	    realm = "anonymous";
	return name+realm;
    }

    private KeyServer(String ksURL, XmlProtocol sdc, Random prng)
    {
	m_ksURL = ksURL;
	m_sdc = sdc;
	m_random = prng;
	m_sessionsCollection = new AgingMap(3);
	m_session = new TextTemplate(s_session);
	m_request = new TextTemplate(s_request);
	m_genKeyFor = new TextTemplate(s_genKeyFor);
	m_resourceType = new TextTemplate(s_resourceType);
	m_resourceId = new TextTemplate(s_resourceId);
	m_containerId = new TextTemplate(s_containerId);
	m_keyParams = new TextTemplate(s_keyParameters);
	m_keyParamLength = new TextTemplate(s_keyParamLength);
	m_keyParamBlock = new TextTemplate(s_keyParamBlock);
	m_genericEntry = new TextTemplate(s_genericEntry);
	m_subjectName = new TextTemplate(s_subjectName);
	m_modifyResource = new TextTemplate(s_modifyResource);
	m_sealFor = new TextTemplate(s_sealFor);
	m_encodedEntry = new TextTemplate(s_encodedEntry);
    }

    // throws a KSException in the case where we want user to fetch the resource from somewhere
    // first in the absence of a raw seal hash
    private String makeSeal(KSResource resource, String operateAsName)
	throws KSException
    {
	m_resourceType.setParameter(1, encodeText(resource.getType()));
	m_resourceId.setParameter(1, encodeText(resource.getId()));

	// A missing seal hash throws KSC10 while the payload is still being built, so a batch with one
	// such resource sends nothing.
	byte[] hash = resource.getSealHash();
	if (hash == null) throw new KSException("KSC10", "missing required parameter value", m_ksURL);
	String sealHash = Base64.encode(hash);

	m_genericEntry.setParameter(1, "seal-hash");
	m_genericEntry.setParameter(2, sealHash);

	m_sealFor.setParameter(1, m_resourceType.format());
	m_sealFor.setParameter(2, m_resourceId.format());
	m_sealFor.setParameter(3, m_genericEntry.format());

	// m_genericEntry is reused for operate-as only after its seal-hash output has been stored in
	// parameter 3.
	m_genericEntry.setParameter(1, "operate-as");
	m_genericEntry.setParameter(2, XMLMessage.encodeCharacterData(operateAsName));

	m_sealFor.setParameter(4, m_genericEntry.format());

	return m_sealFor.format();
    }

    private String makeModify(KSResource resource)
    {
	m_resourceType.setParameter(1, encodeText(resource.getType()));
	m_resourceId.setParameter(1, encodeText(resource.getId()));

	StringBuffer modifications = new StringBuffer();
	doOptions(resource, modifications);
	doPrincipals(modifications, resource.getAllowedPrincipals(), "allowed-principals");
	doPrincipals(modifications, resource.getDisallowedPrincipals(), "disallowed-principals");
	
	m_modifyResource.setParameter(1, m_resourceType.format());
	m_modifyResource.setParameter(2, m_resourceId.format());
	m_modifyResource.setParameter(3, modifications.toString());

	return m_modifyResource.format();
    }

    // builds a key-for entry; the id and container id are only included when the resource has them
    private String generateKeyFor(KSResource resource, boolean attachOptions, boolean assertiveBased,
				  NameAssertion assertion, String operateAsName, StringBuffer stuffToInclude)
    {
	m_resourceType.setParameter(1, encodeText(resource.getType()));
	// m_resourceId and m_containerId keep values from earlier calls when they are not set here.
	// Their output is therefore appended only under the same checks further down.
	boolean hasId = resource.getId() != null ? true : false;
	if (hasId)
	{
	    m_resourceId.setParameter(1, encodeText(resource.getId()));
	}
	String containerId = resource.getContainerId();
	if (containerId != null)
	{
	    m_containerId.setParameter(1, encodeText(containerId));
	}

	StringBuffer otherStuff = new StringBuffer();

	if (attachOptions)
	{
	    doOptions(resource, otherStuff);
	    if (assertiveBased)
	    {
		doPrincipalAttributes(otherStuff, resource, resource.getAllowedPrincipals(), "allowed-principals");
	    }
	    else
	    {
		doPrincipals(otherStuff, resource.getAllowedPrincipals(), "allowed-principals");
	    }
	}

	m_genericEntry.setParameter(1, "operate-as");
	m_genericEntry.setParameter(2, XMLMessage.encodeCharacterData(operateAsName));
	otherStuff.append(m_genericEntry.format());

	if (resource.getReturnReceipt())
	{
	    otherStuff.append("<return-receipt>true</return-receipt>");
	}

	// is-cache-able is always sent, as true or false.
	if (resource.getKeyCacheable()) 
	{
	    otherStuff.append("<is-cache-able>true</is-cache-able>");
	}
	else
	{
	    otherStuff.append("<is-cache-able>false</is-cache-able>");
	}

	long receiptTimeout = resource.getReturnReceiptTimeout();
	// The element is written only for positive timeouts; 0 or a negative value leaves it out.
	if (receiptTimeout > 0)
	{
	    otherStuff.append("<return-receipt-timeout>");
	    otherStuff.append(Long.toString(receiptTimeout));
	    otherStuff.append("</return-receipt-timeout>");
	}

	// Parameter 2 is filled before parameter 1. Both are set on every call, so nothing from a
	// previous call leaks into the output.
	m_genKeyFor.setParameter(2, otherStuff.toString());

	StringBuffer resourceEntry = new StringBuffer(m_resourceType.format());
	if (hasId)
	    resourceEntry.append(m_resourceId.format());

	if (containerId != null)
	    resourceEntry.append(m_containerId.format());

	// Caller-supplied elements, such as the key and seal hash from setKey, go inside the resource
	// element after the type, id and container id.
	if (stuffToInclude != null)
	    resourceEntry.append(stuffToInclude);
	m_genKeyFor.setParameter(1, resourceEntry.toString());

	return m_genKeyFor.format();
    }

    private void doOptions(KSResource resource, StringBuffer otherStuffSB)
    {
	String keyLength = resource.getAttribute("key-bits-size");
	String blockSize = resource.getAttribute("block-size");

	// key-parameters is always written. With neither attribute set it becomes <key-parameters/>.
	// With key-bits-size "128" and block-size "16" it becomes <key-parameters length="128"
	// block-size="16"/>.
	if (keyLength != null)
	{
	    m_keyParamLength.setParameter(1, encodeAttributeValue(keyLength));
	    m_keyParams.setParameter(1, m_keyParamLength.format());
	}
	else
	{
	    m_keyParams.setParameter(1, "");
	}
	
	if (blockSize != null)
	{
	    m_keyParamBlock.setParameter(1, encodeAttributeValue(blockSize));
	    m_keyParams.setParameter(2, m_keyParamBlock.format());
	}
	else m_keyParams.setParameter(2, "");

	otherStuffSB.append(m_keyParams.format());

	// s_keyOptions holds pairs of option name and whether it is written base64 encoded
	for (int i=0; i<s_keyOptions.length; i+=2)
	{
	    String value = resource.getAttribute(s_keyOptions[i]);
	    if (value != null)
	    {
		if (s_keyOptions[i+1].equals("true"))
		{
		    m_encodedEntry.setParameter(1, s_keyOptions[i]);
		    m_encodedEntry.setParameter(2, encodeText(value));
		    otherStuffSB.append(m_encodedEntry.format());
		}
		else
		{
		    m_genericEntry.setParameter(1, s_keyOptions[i]);
		    m_genericEntry.setParameter(2, encodeText(value));
		    otherStuffSB.append(m_genericEntry.format());
		}
	    }
	}
    }

    private void doPrincipals(StringBuffer otherStuffSB, String principals[], String name)
    {
	StringBuffer nameSB = new StringBuffer();
	// principals must not be null. An empty array still writes an empty wrapper element, e.g.
	// <allowed-principals></allowed-principals>.
	for (int i=0; i<principals.length; i++)
	{
	    m_subjectName.setParameter(1, XMLMessage.encodeCharacterData(principals[i]));
	    nameSB.append(m_subjectName.format());
	}
	m_genericEntry.setParameter(1, name);
	m_genericEntry.setParameter(2, nameSB.toString());
	otherStuffSB.append(m_genericEntry.format());
    }

    private void doPrincipalAttributes(StringBuffer otherStuffSB, KSResource resource, String[] principals, String name)
    {
	// For each principal, output a tag:
	//
	//  <subject>
	//    <name>A</name>
	//    <attribute name="foo">bar</attribute>
	//    <attribute name="baz" encoding="base64">QuuX==</attribute>
	//  </subject>

	StringBuffer nameSB = new StringBuffer();

	for (int i = 0; i < principals.length; i++)
	{
	    String principal = principals[i];

	    nameSB.append("<subject>");
	    nameSB.append("<name>");
	    nameSB.append(XMLMessage.encodeCharacterData(principal));
	    nameSB.append("</name>");

	    Map attributes = resource.getAttributes(principal);
	    if (attributes != null)
	    {
		// Attributes are written in the map's iteration order.
		Map.Entry[] allAttributes = (Map.Entry[]) attributes.entrySet().toArray(new Map.Entry[attributes.size()]);
		for (int j = 0; j < allAttributes.length; j++)
		{
		    String key = (String) allAttributes[j].getKey();
		    Object value = allAttributes[j].getValue();

		    // Only String and byte[] values are accepted. Any other type throws
		    // IllegalStateException, and because nameSB is local nothing reaches otherStuffSB.
		    nameSB.append("<attribute name=\"");
		    nameSB.append(encodeAttributeValue(key));

		    // A string and byte[] value are the only allowable types
		    if (value instanceof String)
		    {
			nameSB.append("\">");
			nameSB.append(encodeText((String) value));
		    }
		    else if (value instanceof byte[])
		    {
			nameSB.append("\" encoding=\"base64\">");
			nameSB.append(Base64.encode((byte[]) value));
		    }
		    else
			throw new IllegalStateException("Invalid value type " + value + " for attribute " + key);

		     nameSB.append("</attribute>");
		}
	    }
	    nameSB.append("</subject>");
	}
	m_genericEntry.setParameter(1, name);
	m_genericEntry.setParameter(2, nameSB.toString());
	otherStuffSB.append(m_genericEntry.format());
    }

    private void processException(XMLElement element)
	throws KSException
    {
	try
	{
	    String code = element.getAttribute("code");
	    // codes 00000 and 00001 are not errors
	    if (code.equals("00000") || code.equals("00001")) return;
	    // real exception, do something about it
	    String message = element.getData();
	    throw new KSException(code, message);
	}
	catch (NoSuchElementException e)
	{
	    throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	}
    }

    private XMLElement sendKSRequest(String payload, NameAssertion assertion)
	throws KSException, NAInvalidSignatureException, NAOutsideValidityException
    {
	// when the key server reports KS004, drop the session and retry with a new one
	int trys = 5;
	while (true)
	{
	    try
	    {
		KeyServerSession session = getSession(assertion);
		return sendKSRequest(payload, session);
	    }
	    catch (KSException e)
	    {
		if (e.getCode().equals("KS004"))
		{
		    if (trys-- != 0)
		    {
			killSession(assertion);
		    }
		    else throw e;
		}
		else throw e;
	    }
	}
    }

    private XMLElement sendKSRequest(String payload, KeyServerSession session)
    throws KSException, NAInvalidSignatureException, NAOutsideValidityException
    {
	try
	{
	    // get the ticket
	    String ticket = session.getSessionParameters();
	    // encrypt the payload
	    String encryptedPayload = session.encryptBatch(payload);
	    // The ksid attribute carries the key server URL, and the ticket and payload are taken from
	    // this session.
	    m_session.setParameter(1, m_ksURL);
	    m_session.setParameter(2, ticket);
	    m_session.setParameter(3, encryptedPayload);
	    String whole = m_session.format();
	    // send the whole request to the key server
	    XMLElement returnProtocol = session.parseResponse(m_sdc.process(whole));

	    // Only the batch-response child of the decrypted reply is returned to callers.
	    return returnProtocol.getChild("batch-response");

	}
	catch (IOException e)
	{
	    // Transport failures are reported as KSC03, and unparsable replies as KSC99.
	    throw new KSException("KSC03", "key server unavailable: "+e.getMessage(), m_ksURL);
	}
	catch (XMLSyntaxException e)
	{
	    throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	}
    }

    /**
     * With dontThrowError true, this returns null when type or id is missing or nothing matches.
     * With it false, those cases throw KSC99 and KSC06.
     */
    private KSResource findResource(KSResource resources[], XMLElement element, boolean dontThrowError)
    throws KSException
    {

	try
	{
	    XMLElement type = element.getChild("type");
	    XMLElement id = element.getChild("id");
	    String realType = type.getTrimmedData();
	    String realId = id.getTrimmedData();
	    for (int k = 0; k < resources.length; k++)
	    {
		// The response id is compared against the requested id, so a requested resource with a
		// null id never matches.
		if (realType.equalsIgnoreCase(resources[k].getType()) &&
		    realId.equalsIgnoreCase(resources[k].getId()))
		{
		    return resources[k];
		}
	    }
	    if (!dontThrowError)
	    {
		throw new KSException("KSC06", "cannot find resource ("+realType+", "+realId+")", m_ksURL);
	    }
	}
	catch (NoSuchElementException e)
	{
	    if (!dontThrowError)
	    {
		throw new KSException("KSC99", "internal error: "+e.toString(), m_ksURL);
	    }
	}
	return null;
    }

    // this method is recursive
    private void checkForResourceExceptions(XMLElement batchResponse, KSResource[] resources)
    throws KSException
    {
	// Walks the children of the batch response and searches nested ks-response and resources
	// elements recursively, so resource entries at any depth are checked.
	for (int i=0; i<batchResponse.getNumChildren(); i++)
	{
	    XMLElement childProtocol = batchResponse.getChild(i);
	    // errors come in resources, which may sit inside ks-response
	    if (childProtocol.getElementName().equalsIgnoreCase("resources") ||
		childProtocol.getElementName().equalsIgnoreCase("ks-response"))
	    {
		checkForResourceExceptions(childProtocol, resources);
	    }
	    // correspond the given ksResource to the one passed in
	    if (childProtocol.getElementName().equalsIgnoreCase("resource"))
	    {
		XMLElement childStatus = childProtocol.getChild("status");
		KSStatus ksStatus = new KSStatus(childStatus);
		// A failure status throws before the lookup, so that status is never added to a resource.
		if (!ksStatus.isSuccess())
		{
		    throw new KSException(ksStatus.getCode(), ksStatus.getMessage(), m_ksURL);
		}
		// With dontThrowError false, an unmatched resource throws KSC06 instead of returning null.
		KSResource resource = findResource(resources, childProtocol, false);
		resource.addStatus(ksStatus);
	    }
	}
    }

    public KeyServerSession getSession(NameAssertion requestedAssertion)
	throws KSException, NAOutsideValidityException, NAInvalidSignatureException
    {
	// The same timestamp is used for the lookup and for storing a newly created session.
	long currentTime = System.currentTimeMillis();
	// look up an existing session for this name assertion
	KeyServerSession session = (KeyServerSession) m_sessionsCollection.get(getNameAssertionLookupKey(requestedAssertion), currentTime);
	// if we did not find a session, make a new one and add it to the pool
	if (session == null)
	{
	    // The session's first request goes through the session-level sendKSRequest, which has no
	    // KS004 retry. The session is cached only after that request succeeds, so a failure leaves
	    // nothing in the cache.
	    session = new KeyServerSession(this, requestedAssertion, m_random);
	    // This overwrites m_request, so public methods must fetch any session-dependent value
	    // before they build their own m_request payload.
	    m_request.setParameter(1, "get-continuation-ticket");
	    m_request.setParameter(2, "");
	    sendKSRequest(m_request.format(), session);
	    m_sessionsCollection.put(getNameAssertionLookupKey(requestedAssertion), session, currentTime);
	}
	return session;
	
    }

    public Random getRandom() {
	return m_random;
    }

    /**
     * null means not attribute-based. For example, "2.2.5" is not attribute-based, while "2.3.0"
     * and "2.2" (no trailing dot) are.
     */
    private boolean isAttributeBased(String serverVersion)
    {
	// versions 2.0, 2.1 and 2.2 are not attribute-based
	if ((serverVersion != null) &&
	    !serverVersion.startsWith("2.0.") &&
	    !serverVersion.startsWith("2.1.") &&
	    !serverVersion.startsWith("2.2."))
	    return true;
	return false;
    }

    private static String encodeText(String value)
    {
	// null passes through as null instead of being encoded.
	return value == null ? null : XMLMessage.encodeCharacterData(value);
    }

    /**
     * Escapes the five characters that could end or break a double-quoted XML attribute value; for
     * example a"b becomes a&quot;b. null passes through as null.
     */
    private static String encodeAttributeValue(String value)
    {
	if (value == null)
	    return null;
	StringBuffer sb = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); i++)
	{
	    char c = value.charAt(i);
	    switch (c)
	    {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&apos;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }
}
