/*
 * Runs one side, client or server, of an ESRP exchange as XML elements, wrapping an ESRP engine
 * that holds the cryptographic state. getXml builds the local message for the current phase:
 * hellos carry the local name assertion and public values, and once the engine has a session key
 * the messages carry proofs. update reads the other party's message, stores its name assertion and
 * public values, feeds them to the engine and checks proofs. A false return marks a failed step,
 * with getErrorMessage giving the reason when one was recorded.
 */
package landavio.fast;

import java.util.Vector;

import landavio.security.BigInteger;
import landavio.security.DHPublicValue;
import landavio.security.ESRP;
import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/** 
 * ESRP authentication exchange, carried as XML elements.
 */
public class ESRPprotocol
{
    // static data
    private static final String m_rcsid = "@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/ESRPprotocol.java#13 $";

    /**
     * Namespace given to every element getXml builds.
     */
    private static final String m_xmlns="http://landavio.com/2000/12/sigabanet/fast";

    /**
     * Engine whose isClient and getSessionKey decide which elements getXml emits and which branch
     * update takes.
     */
    private ESRP                m_esrp;

    /**
     * Local name assertion; its elements go into the hello only, and stay null when no assertion
     * is given.
     */
    private NameAssertion       m_na;
    private XMLElement[]        m_naElements;
    /**
     * Values learned from the other party; m_pvPrivacyOtherParty being null marks that no hello
     * has been taken in yet.
     */
    private NameAssertion       m_naOtherParty;
    private BigInteger          m_pvPrivacyOtherParty;
    private DHPublicValue       m_pvAuthOtherParty;
    /**
     * Set only on some false returns from update; a missing element returns false without touching
     * it, so an older message may remain.
     */
    private String              m_error;
    /**
     * Off by default, so the other party's assertion validity dates are checked only after
     * setCheckValidityInterval(true) is called before the hello is read.
     */
    private boolean             m_checkValidityInterval;

    public ESRPprotocol(ESRP esrp, NameAssertion na, 
                        XMLElement[] naElements)
    {
        if (esrp==null) {
            throw new IllegalArgumentException(
                "ESRP argument is required.");
        }
        m_esrp=esrp;
        if (na!=null) {
            m_na=na;
            if (naElements!=null) {
                m_naElements=naElements;
            } else {
                // Without explicit elements, the assertion supplies its own XML form.
                m_naElements=na.getXMLElements();
            }
        }
        m_checkValidityInterval=false;
    }
    public ESRPprotocol(ESRP esrp, NameAssertion na)
    {
        this(esrp,na,null);
    }
    public ESRPprotocol(ESRP esrp)
    {
        this(esrp,null,null);
    }
    public XMLElement getXml()
    {
        XMLElement retval=
            new XMLElement(m_xmlns,"ESRP");
        // Client/Server Hellos
        if (m_esrp.getSessionKey()==null) {
            // Hello phase: the engine has no session key yet. The client sends A, while the server
            // sends B plus s.
            if (m_naElements!=null) {
                retval.addChildren(m_naElements);
            }
            if (m_esrp.isClient()) {
                retval.addChild(
                    new XMLElement(m_xmlns,"A",
                                   Base64.encode(m_esrp.getPublicValue().
                                                 getPublicValue().toByteArray())));
            } else {
                retval.addChild(
                    new XMLElement(m_xmlns,"B",
                                   Base64.encode(m_esrp.getPublicValue().
                                                 getPublicValue().toByteArray())));
                retval.addChild(
                    new XMLElement(m_xmlns,"s",
                                   Base64.encode(m_esrp.getPublicRandomValue().
                                                 toByteArray())));
            }
        } else {
            // Proof phase: the client sends r with its proof, and the server answers with its
            // proof only.
            if (m_esrp.isClient()) {
                retval.addChild(
                    new XMLElement(m_xmlns,"r",
                                   Base64.encode(m_esrp.getPublicRandomValue().
                                                 toByteArray())));
                retval.addChild(
                    new XMLElement(m_xmlns,"proof",
                                   Base64.encode(m_esrp.getClientProof())));
            } else {
                retval.addChild(
                    new XMLElement(m_xmlns,"proof",
                                   Base64.encode(m_esrp.getServerProof())));
            }
        }
        return retval;
    }
    /**
     * Wraps any failure of indenting or canonicalising as a RuntimeException, so callers see no
     * checked exception.
     */
    public String getXml(int indent)
    {
        try {
            XPath xp=new XPath(getXml());
            xp.indent("/",indent);
            return xp.getCanonicalXML();
        } catch (Exception e) {
            throw new RuntimeException("Internal Error: "+e);
        }
    }
    /**
     * Chooses its step from stored state: no stored other-party value means a hello; otherwise the
     * client checks the server proof and the server reads r and checks the client proof. The
     * engine's session key must come from an earlier engine update for the proof branches to
     * compare correctly.
     */
    public boolean update(XPath xp) 
        throws NAOutsideValidityException, NAInvalidSignatureException,
               NAUnknownSignatureException
    {
        boolean retval=true;
        try {
            // Nothing recorded, acquiring client/server hello
            if (m_pvPrivacyOtherParty==null) {
                try {
                    //
                    // Despite the complexity supported by XML, this class
                    // chooses to use a simple flattened structure of tags.
                    //
                    // Acquire name assertion and entitlements.
                    
                    XMLElement na=xp.getXMLElement("//esrp/child::nameassertion");
                    Vector v=new Vector();
                    XMLElement e;
                    // Collects each entitlement element found after the name assertion, stopping
                    // at the first miss.
                    while ((e=xp.getOptXMLElement("following-sibling::entitlement"))!=null) {
                        v.addElement(e);
                    }
                    XMLElement[] ea=null;
                    int n=v.size();
                    // With no entitlements, ea stays null rather than an empty array.
                    if (n>0) {
                        ea=new XMLElement[n];
                        for (int i=0; i<ea.length; ++i) {
                            ea[i]=(XMLElement)v.elementAt(i);
                        }
                    }
                    m_naOtherParty=new NameAssertion(na,ea,true);
                    if (m_checkValidityInterval) {
                        m_naOtherParty.checkValidityInterval();
                    }
                } catch (XPathNotFoundException eXPNF) {
                    // A server tolerates a client with no name assertion and goes on with
                    // m_naOtherParty null; a client fails.
                    if (m_esrp.isClient()) {
                        m_error="Server Name Assertion missing.";
                        return false;
                    }
                } catch (IllegalArgumentException eIA) {
                    // Construction of the assertion rejected it with IllegalArgumentException.
                    m_error=((m_esrp.isClient())?"Server ":"Client ")+
                        "Name Assertion invalid.";
                    return false;
                }
                // Reaching here as client means the server assertion was read, so its identity
                // token can key the engine update with B and s.
                if (m_esrp.isClient()) {
                    // Acquire B
                    m_pvPrivacyOtherParty=
                        new BigInteger(
                            Base64.decode(xp.getStringValue("//esrp/child::B")));
                    // Acquire s
                    BigInteger s=
                        new BigInteger(
                            Base64.decode(xp.getStringValue("following-sibling::s")));
                    // initialize
                    m_pvAuthOtherParty=(DHPublicValue)m_naOtherParty.get("identitytoken");
                    // Rebuilds B as a DH value under the engine's own parameters.
                    DHPublicValue pvPrivacyOtherParty=
                        new DHPublicValue(m_esrp.getDHParams(),m_pvPrivacyOtherParty);
                    m_esrp.update(m_pvAuthOtherParty,pvPrivacyOtherParty,s);
                } else {
                    // Acquire A
                    m_pvPrivacyOtherParty=
                        new BigInteger(
                            Base64.decode(xp.getStringValue("//esrp/child::A")));
                    // initialize
                    if (m_naOtherParty!=null) {
                        // The server stores A and defers the engine update until r arrives. Its
                        // auth value comes from the client assertion, or from setAuthPublicValue
                        // when none was sent.
                        m_pvAuthOtherParty=(DHPublicValue)m_naOtherParty.get("identitytoken");
                    }
                }
            } else if (m_esrp.isClient()) {
                // authenticate server, to client.
                if (!xp.getStringValue("//esrp/child::proof").trim().
                    equals(Base64.encode(m_esrp.getServerProof()))) {
                    m_error="Server proof invalid";
                    return false;
                }
            } else {
                // client proof, to server.
                // Acquire r
                BigInteger r=
                    new BigInteger(
                        Base64.decode(xp.getStringValue("//esrp/child::r")));
                // Combines the A stored from the hello with r, so the engine can derive the client
                // proof to compare.
                DHPublicValue pvPrivacyOtherParty=
                    new DHPublicValue(m_esrp.getDHParams(),m_pvPrivacyOtherParty);
                m_esrp.update(m_pvAuthOtherParty,pvPrivacyOtherParty,r);
                // authenticate client
                if (!xp.getStringValue("following-sibling::proof").trim().
                    equals(Base64.encode(m_esrp.getClientProof()))) {
                    m_error="Client proof invalid";
                    return false;
                }
            }
        } catch (XPathNotFoundException e) {
            // A required element such as B, A, s, r or proof was absent. If it happened in a hello
            // before the value was stored, the next update retries the hello.
            retval=false;
        } catch (XPathSyntaxException e) {
            // Paths are fixed literals, so a syntax error is treated as internal.
            throw new RuntimeException("Internal Error: "+e);
        }
        return retval;
    }
    public boolean update(XMLElement e) 
        throws NAOutsideValidityException, NAInvalidSignatureException
    {
        return update(new XPath(e));
    }
    public void setAuthPublicValue(DHPublicValue pvAuth)
    {
        m_pvAuthOtherParty=pvAuth;
    }
    public void setPrivacyPublicValue(BigInteger pvPrivacy)
    {
        // A non-null value here makes the next update skip the hello branch.
        m_pvPrivacyOtherParty=pvPrivacy;
    }
    public ESRP getESRP()
    {
        return m_esrp;
    }
    public NameAssertion getNameAssertion()
    {
        return m_naOtherParty;
    }
    public BigInteger getPrivacyPublicValue()
    {
        return m_pvPrivacyOtherParty;
    }
    public DHPublicValue getAuthPublicValue()
    {
        return m_pvAuthOtherParty;
    }
    public String getErrorMessage()
    {
        return m_error;
    }
    public void setCheckValidityInterval(boolean b)
    {
        m_checkValidityInterval=b;
    }
}
