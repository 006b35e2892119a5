package landavio.fast;

import landavio.security.PublicValue;
import landavio.xml.XMLElement;

/**
 * <p>Contains information that authentication servers can have
 * cached.</p>
 */
public class AuthChallenge
{
    /** RCS ID. */
    private static final String m_rcsid =
		"@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/AuthChallenge.java#8 $";

    public String name;
    public String realm;
    public String aliases;
    public Object authContext;
	/**
	 * Package-private, unlike the other fields, so only classes in landavio.fast can read or set it.
	 */
	Object authObject;

    public XMLElement xml;

    public XMLElement[] azData;
    public Float[] azDataMinimumVersions;

    public Object mechanismContext;
    public String credentialsType;
    public PublicValue clientPublicKey;


}
