/*
 * Holds a name assertion and its entitlements. One constructor builds it from user details and a
 * DSA secret, and another rebuilds it from received XML. The building constructor fills a field
 * table, then createXml renders a NameAssertion element plus one Entitlement per authorization
 * element, signing each when a key is given. The parsing constructors read those fields back, ask
 * the shared TrustKernel to check each signature, and sort the entitlements into main or
 * operational XML text. Static group parameters and the kernel are set once at class load and
 * shared by every instance for signing, verifying and deriving public values.
 */
package landavio.fast;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import landavio.security.BigInteger;
import landavio.security.DHParams;
import landavio.security.DHPublicKey;
import landavio.security.DHPublicValue;
import landavio.security.DSAKey;
import landavio.security.DSAParams;
import landavio.security.DSAPublicValue;
import landavio.security.PrivateKey;
import landavio.security.PublicValue;
import landavio.security.SignedZipFile;
import landavio.security.XMLSignature;
import landavio.util.Base64;
import landavio.util.UTC;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;

public class NameAssertion {
  private static final String m_rcsid =
      "@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/NameAssertion.java#35 $";

  /**
   * Namespace given to every element createXml creates; the parsing paths require it to match the
   * root element exactly.
   */
  private static final String m_xmlns = "http://ns.s2ml.org/s2ml";

  /**
   * Counter behind nextId. The first built assertion gets suffix "0", and the eleventh gets "a"
   * because nextId renders it in hex.
   */
  private static int m_nextId = 0;

  /**
   * Shares modulus p with m_dsa; getPublicValue depends on that shared modulus when turning a DH
   * value into a DSA value.
   */
  private static DHParams m_dh;

  private static DSAParams m_dsa;

  /**
   * Consulted for signature checks whenever a parsing constructor runs with validate true; it is
   * static, so setTrustKernel changes it for all instances.
   */
  private static TrustKernel m_kernel;

  static {
    // Runs before any constructor, so m_dsa, m_dh and m_kernel are set when the first instance
    // uses them.
    initStatics();
  }

  /**
   * Keyed by lowercase names. Values are Strings, Calendars, DH public values, XMLElement arrays
   * or String arrays depending on the key, and put never stores null.
   */
  private Hashtable m_fields;

  /**
   * Null for parsed assertions until setSecret is called; the sign methods and getPrivateKey
   * return or use it as it stands.
   */
  private DSAKey m_dsakey;

  private DSAPublicValue m_dsapv;

  /**
   * Assertion XML followed by the non-operational entitlements, separated by newlines.
   */
  private String m_xml;

  /**
   * Only the parsing constructor sets this, to entitlements carrying ks-info or trustpoints; it
   * stays null for built assertions.
   */
  private String m_operationalXml;

  /**
   * Lazily filled from m_xml by createElements and cleared by each constructor.
   */
  private XMLElement[] m_elements;

  /* The lifetime parameter is in seconds. */
  public NameAssertion(String name, String realm, String aliases,
      String issuer, int renewalCount, int lifetime, BigInteger secret,
      XMLElement[] azData, DSAKey key, Random r) {
    Calendar date, notBefore, notAfter;

    if (name == null) {
      throw new IllegalArgumentException("NameAssertion username required.");
    } else if (realm == null) {
      throw new IllegalArgumentException("NameAssertion realm required.");
    } else if (issuer == null) {
      throw new IllegalArgumentException("NameAssertion issuer required.");
    } else if (secret == null) {
      throw new IllegalArgumentException("NameAssertion secret required.");
    }

    // Zero selects the default of 28800 seconds (eight hours); any other value, negative included,
    // is used as given.
    if (lifetime == 0) {
      lifetime = 28800;
    }

    // One secret serves as both the DSA signing key and, through the same modulus, the DH identity
    // token.
    m_dsakey = new DSAKey(m_dsa, secret);
    DHPublicKey dhpub = new DHPublicKey(m_dh, m_dsakey.getSecret());
    date = Calendar.getInstance();
    long time = date.getTime().getTime();
    notBefore = Calendar.getInstance();
    // Starting an hour in the past makes withinValidityInterval true at creation, and it stays
    // true for a checking clock that lags by under an hour.
    notBefore.setTime(new Date(time - (1000 * 60 * 60))); /* minus 1 hour */
    notAfter = Calendar.getInstance();
    // The 1000L makes the product a long; a lifetime of 28800 puts notAfter 28,800,000 ms after
    // now without int overflow.
    notAfter.setTime(new Date(time + (lifetime * 1000L))); /* add the lifetime */

    m_fields = new Hashtable();
    put("name", name);
    put("realm", realm);
    put("aliases", aliases);
    put("issuer", issuer);
    put("date", date);
    put("notbefore", notBefore);
    put("notafter", notAfter);
    put("identitytoken", dhpub);
    // The same DH key object goes under both keys; createXml reads identitytoken, while setSecret
    // later replaces only publickey.
    put("publickey", dhpub);
    // Produces an id such as "urn:issuer:1a"; each entitlement id later appends ":index" to it.
    put("id", "urn:" + issuer + ":" + nextId());
    // Kept as a String because createXml reads it back with getString and parses it.
    put("renewalcount", Integer.toString(renewalCount));
    if (azData != null) {
      put("azdata", azData);
    }
    // Must follow all the put calls, since createXml reads every field. The signing key here is
    // separate from m_dsakey, and a null key leaves the documents unsigned.
    m_xml = createXml(key, r);
    m_elements = null;
  }

  public NameAssertion(String xml) throws XMLSyntaxException,
      NAInvalidSignatureException {
    // Entitlements are not read on this path, so no azdata is stored.
    this(XMLMessage.parse(xml).getDocumentRoot(), null, true);
  }

  public NameAssertion(XMLElement n) throws NAInvalidSignatureException {
    this(n, null, true);
  }

  public NameAssertion(XMLElement n, XMLElement[] nlist, boolean validate)
      throws IllegalArgumentException, NoSuchElementException,
      NAInvalidSignatureException, NAUnknownSignatureException {
    XMLElement[] nal = null;
    StringBuffer xml, operational;
    int i;

    // The element name is compared without regard to case, but the namespace must match exactly.
    if ((n == null) || (!n.getElementName().equalsIgnoreCase("NameAssertion"))) {
      throw new IllegalArgumentException("NameAssertion required.");
    }

    if (!m_xmlns.equals(n.getNamespace())) {
      throw new IllegalArgumentException(
          "Invalid namespace- expected '" + m_xmlns + "' but found '"
              + n.getNamespace() + "'.");
    }

    // Parsed assertions have no private key; getPublicValue derives a public value from the
    // identity token instead.
    m_dsakey = null;
    m_fields = new Hashtable();
    XMLElement tmp;
    String data = null;

    // ID, Issuer, Date, ValidityInterval and AuthData with UserHandle and IdentityToken are
    // required; a missing one surfaces as IllegalArgumentException through the catch below.
    try {
      tmp = n.getChild("ID");
      data = tmp.getData();
      put("id", data);

      tmp = n.getChild("Issuer");
      data = tmp.getData();
      put("issuer", data);

      tmp = n.getChild("Date");
      data = tmp.getData();
      put("date", UTC.parse(data));

      tmp = n.getChild("ValidityInterval");
      data = tmp.getChild("NotBefore").getData();
      put("notbefore", UTC.parse(data));

      data = tmp.getChild("NotAfter").getData();
      put("notafter", UTC.parse(data));

      tmp = n.getChild("AuthData");

      data = tmp.getChild("UserHandle").getData();
      putUserHandle(data);

      // Aliases is optional; the private put overload stores only the element's text, and only
      // when the element exists.
      put("aliases", tmp.getOptChild("Aliases"));

      tmp = tmp.getChild("IdentityToken");
      DHPublicValue spv = new DHPublicValue(tmp.getChild("dh-public-value"));
      put("identitytoken", spv);

    } catch (NoSuchElementException nsee) {
      throw new IllegalArgumentException("Invalid NameAssertion: " + nsee);
    }

    xml = new StringBuffer();
    operational = new StringBuffer();

    // Starts as valid, so with validate false both checks below pass for the assertion and every
    // entitlement.
    TrustKernel.ValidityOutcome validity = TrustKernel.DOCUMENT_VALID;
    XPath nameAssertion = new XPath(n);
    // This canonical text becomes the start of m_xml.
    data = nameAssertion.getCanonicalXML();

    if (validate) {
      validity = m_kernel.checkValidity(nameAssertion);
    }

    if (validity.equals(TrustKernel.DOCUMENT_INVALID)) {
      throw new NAInvalidSignatureException(
          "The Name Assertion was possibly tampered with.");
    } else if (validity.equals(TrustKernel.UNABLE_TO_DETERMINE_VALIDITY)) {
      throw new NAUnknownSignatureException(
          "Can not validate or refute signature on Name Assertion.");
    }

    xml.append(data);
    xml.append("\n");

    // validity keeps the last outcome between iterations. With validate false it remains
    // DOCUMENT_VALID, so no entitlement is rejected.
    if (nlist != null) {
      nal = new XMLElement[nlist.length];
      for (i = 0; i < nlist.length; i++) {
        XPath entitlement = new XPath(nlist[i]);

        if (validate) {
          validity = m_kernel.checkValidity(entitlement);
        }

        if (validity.equals(TrustKernel.DOCUMENT_INVALID)) {
          throw new NAInvalidSignatureException(
              "The Entitlement was possibly tampered with.");
        } else if (validity.equals(TrustKernel.UNABLE_TO_DETERMINE_VALIDITY)) {
          throw new NAUnknownSignatureException(
              "Can not validate or refute signature on Entitlement.");
        }

        // Entitlements holding ks-info or trustpoints go only into the operational text; the
        // others are appended to the main XML after a blank line, the same layout createXml
        // produces.
        if (entitlement.exists("/Entitlement/AzData/ks-info")
            || entitlement.exists("/Entitlement/AzData/trustpoints")) {
          operational.append(entitlement.getCanonicalXML());
          operational.append("\n");
        } else {
          xml.append("\n");
          xml.append(entitlement.getCanonicalXML());
          xml.append("\n");
        }

        // Needs "id" to be stored already, which happened in the try block above.
        nal[i] = parseEntitlement(nlist[i], entitlement);
      }
      // Stores the first child of each AzData, not the Entitlement elements themselves.
      put("azdata", nal);
    }
    m_xml = xml.toString();
    m_operationalXml = operational.toString();
    m_elements = null;
  }

  /**
   * Accepts an entitlement only if its DependsOn equals this assertion's id. It copies the full
   * name, groups or trust points into the fields and returns the first child of AzData; any
   * failure is rethrown as IllegalArgumentException.
   */
  private XMLElement parseEntitlement(XMLElement n, XPath entitlement) {
    if ((n == null) || (!n.getElementName().equalsIgnoreCase("Entitlement"))) {
      throw new IllegalArgumentException("NameAssertion required.");
    }

    if (!m_xmlns.equals(n.getNamespace())) {
      throw new IllegalArgumentException(
          "Invalid namespace- expected '" + m_xmlns + "' but found '"
              + n.getNamespace() + "'.");
    }

    XMLElement nt = null;

    try {
      if (!getString("id").equals(n.getChild("DependsOn").getData())) {
        throw new IllegalArgumentException(
            "Entitlement does not match Name Assertion.");
      }
      nt = n.getChild("AzData").getChild(0);

      // The Attributes and TrustPoints branches are exclusive; Attributes wins when both are
      // present.
      if (entitlement.exists("/Entitlement/AzData/Attributes")) {
        put("fullname", entitlement.getStringOptValue(
            "child::Subject/NameIdentifier"));

        if (entitlement.exists("/Entitlement/AzData/Attributes/Attribute")) {
          /* Collect group memberships */
          String attrName =
              entitlement.getStringValue("@attributename");
          // Only the attribute name "member" yields groups, one per AttributeValue, so three
          // values give a three-element "groups" array.
          if (attrName.equals("member")) {
            Vector groups = new Vector();
            for (Enumeration values =
                    entitlement.enumerate("/Entitlement/AzData/Attributes/Attribute/AttributeValue");
                values.hasMoreElements();) {
              XPath attributeValue =
                  (XPath)values.nextElement();
              groups.add(attributeValue.getStringValue());
            }
            // An empty list stores nothing, so get("groups") returns null rather than an empty
            // array.
            if (groups.size() > 0) {
              String[] l = new String[groups.size()];
              groups.copyInto(l);
              put("groups", l);
            }
          }
        }
      } else if (entitlement.exists("/Entitlement/AzData/TrustPoints")) {
        Vector trustpoints = new Vector();
        for (Enumeration values =
                entitlement.enumerate("/Entitlement/AzData/TrustPoints/TrustPoint");
             values.hasMoreElements();) {
          XPath trustPoint = (XPath)values.nextElement();
          // Each trust point is kept as its own canonical XML text.
          trustpoints.add(trustPoint.getCanonicalXML("."));
        }
        if (trustpoints.size() > 0) {
          String[] trustpointArray = new String[trustpoints.size()];
          trustpoints.copyInto(trustpointArray);
          put("trustpoints", trustpointArray);
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid Entitlement: " + e);
    }

    return nt;
  }

  /**
   * Synchronized on the class, so concurrent constructors never receive the same counter value.
   */
  private static synchronized String nextId() {
    String id = Integer.toHexString(m_nextId++);
    return id;
  }

  private static synchronized void initStatics() {
    BigInteger p, q, g;

    /* Group parameters shared by signatures and challenges */
    p = new BigInteger(Base64.decode(
        "AOmstRClilTNQ8sbRHIrhVxcBK6SAYWdlMMIyR6MJKrS"
            + "iU/qhZcfYTWSGb0ni9MBDsnkdVBsa+/DA6PpjI45YhsC"
            + "Li/ZExOMbqKSwLx2wp84Hu+s5Sa9XA+yTcA/WgzRTF+h"
            + "jErU1fSImgyYWd7326zA01D/WMhubYh+XM7nYgKv"));

    q = new BigInteger(Base64.decode("ANnezYYG5JOCcSNre+pJztsNA2n9"));
    g = new BigInteger(Base64.decode(
        "AKWsWEe8wT1KkMIi+u05wZhODK4U0ZnutBGSY+4LtL"
            + "l++EW6E5AcEy8dbR9V4HWU32tQUyZwIikvChkfRXnjRP"
            + "1/kPsNiAXUCU1AqxL6f1YZlW5zztXZCBs8iSLqF3EOz"
            + "oUXm5Kqx5TfoTmCvZiM2nYxL6Q9hRZKwgJpC3AnzFbu"));

    // DSA and DH below share modulus p; DH uses generator 2.
    m_dsa = new DSAParams(p, q, g);
    m_dh = new DHParams(p, BigInteger.valueOf(2), 128);

    m_kernel = new TrustKernel();
  }

  /**
   * Decodes the base64 integer and registers it as a trust point in the current kernel under one
   * fixed name, reusing that name on every call.
   */
  public static void setDSAPublicValue(String value) {
    String transientName = "TRANSIENT.LANDAVIO.COM";
    BigInteger pubval = new BigInteger(Base64.decode(value));
    DSAPublicValue key = new DSAPublicValue(m_dsa, pubval);
    m_kernel.addTrustPoint(transientName, key.getXml(0), null, null);
  }

  /**
   * Replaces the signing key and publickey; identitytoken and the stored XML keep their earlier
   * values.
   */
  public void setSecret(BigInteger secret) {
    m_dsakey = new DSAKey(m_dsa, secret);
    put("publickey", new DHPublicKey(m_dh, m_dsakey.getSecret()));
  }

  /**
   * Null values are ignored, so put can never remove a key, and an earlier value stays in place.
   */
  public void put(String key, Object value) {
    if (value != null) {
      m_fields.put(key, value);
    }
  }

  /**
   * Chosen at compile time whenever the argument is typed XMLElement, so the element's text is
   * stored, not the element.
   */
  private void put(String key, XMLElement value) {
    if (value != null) {
      put(key, value.getData());
    }
  }

  public Object get(String key) {
    return m_fields.get(key);
  }

  /**
   * Returns null both for absent keys and for values of other types such as Calendars.
   */
  public String getString(String key) {
    Object r = m_fields.get(key);
    if (r instanceof String) {
      return (String)r;
    } else {
      return null;
    }
  }

  private void putUserHandle(String handle) {
    int index = handle.lastIndexOf("@");
    if ((index >= 1) && ((handle.length() - index) != 1)) {
      put("name", handle.substring(0, index));
      put("realm", handle.substring(index + 1));
    } else {
      throw new IllegalArgumentException("Invalid " + "UserHandle: " + handle);
    }
  }

  private String createXml(landavio.security.DSAKey key, Random r) {
    Calendar date, notBefore, notAfter;

    String issuer = getString("issuer");
    String id = getString("id");
    date = (Calendar)get("date");
    notBefore = (Calendar)get("notbefore");
    notAfter = (Calendar)get("notafter");
    String name = getString("name");
    String realm = getString("realm");
    String aliases = getString("aliases");
    DHPublicValue spv = (DHPublicValue)get("identitytoken");
    XMLElement[] nlist = (XMLElement[])get("azdata");
    // Built assertions always set renewalcount, so the parse has a value to read.
    int renewalCount = Integer.parseInt(getString("renewalcount"));

    StringBuffer xml = new StringBuffer();
    XMLElement root = new XMLElement(m_xmlns, "NameAssertion");

    root.addChild(new XMLElement(m_xmlns, "ID", id));
    root.addChild(new XMLElement(m_xmlns, "Issuer", issuer));
    root.addChild(new XMLElement(m_xmlns, "Date", UTC.getString(date)));
    root.addChild(new XMLElement(m_xmlns, "Audiences", "urn:*"));

    XMLElement validity = new XMLElement(m_xmlns, "ValidityInterval");
    validity.addChild(new XMLElement(m_xmlns, "NotBefore", UTC
        .getString(notBefore)));
    validity.addChild(new XMLElement(m_xmlns, "NotAfter", UTC
        .getString(notAfter)));
    root.addChild(validity);

    XMLElement authdata = new XMLElement(m_xmlns, "AuthData");
    authdata.addChild(new XMLElement(m_xmlns, "AuthType", "Login"));
    authdata.addChild(new XMLElement(m_xmlns, "UserHandle", name + "@"
        + realm));

    if (aliases != null) {
      authdata.addChild(new XMLElement(m_xmlns, "Aliases", aliases));
    }

    XMLElement elemtkn = new XMLElement(m_xmlns, "IdentityToken");
    elemtkn.addChild(spv.getXml());
    authdata.addChild(elemtkn);
    // RenewalCount is written only when positive, so zero and negative counts leave no element.
    if (renewalCount > 0) {
      authdata.addChild(new XMLElement(m_xmlns, "RenewalCount",
                                       getString("renewalcount")));
    }
    root.addChild(authdata);

    XPath xpath = new XPath(root);
    try {
      // Indentation runs before signing, so any signature is computed over the indented tree that
      // is then emitted.
      xpath.indent("/", 0);
      if (key != null) {
        XMLSignature.sign(xpath, key, r);
      }
    } catch (Exception ex) {
      // Indentation or signing failures are ignored
    }

    xml.append(xpath.getCanonicalXML());
    xml.append("\n");

    if (nlist != null) {
      for (int i = 0; i < nlist.length; i++) {
        XMLElement entitlement = new XMLElement(m_xmlns, "Entitlement");

        // The entitlement id is the assertion id plus the index, so the third of "urn:iss:0" is
        // "urn:iss:0:2". DependsOn carries the bare assertion id that parseEntitlement compares.
        entitlement.addChild(new XMLElement(m_xmlns, "ID", id + ":" + i));
        entitlement.addChild(new XMLElement(m_xmlns, "Issuer", issuer));
        entitlement.addChild(new XMLElement(m_xmlns, "Date", UTC
            .getString(date)));
        entitlement.addChild(new XMLElement(m_xmlns, "Audiences", "urn:*"));

        validity = new XMLElement(m_xmlns, "ValidityInterval");
        validity.addChild(new XMLElement(m_xmlns, "NotBefore", UTC
            .getString(notBefore)));
        validity.addChild(new XMLElement(m_xmlns, "NotAfter", UTC
            .getString(notAfter)));
        entitlement.addChild(validity);
        entitlement.addChild(new XMLElement(m_xmlns, "DependsOn", id));

        XMLElement azdata = new XMLElement(m_xmlns, "AzData");
        // Each authorization element becomes the sole AzData child, which parseEntitlement returns
        // as child 0.
        azdata.addChild(nlist[i]);
        entitlement.addChild(azdata);

        xpath = new XPath(entitlement);
        try {
          xpath.indent("/", 0);
          if (key != null) {
            XMLSignature.sign(xpath, key, r);
          }
        } catch (Exception ex) {
          // Indentation or signing failures are ignored
        }

        xml.append("\n");
        xml.append(xpath.getCanonicalXML());
        xml.append("\n");
      }
    }
    return xml.toString();
  }

  /**
   * Wraps m_xml in a dummy root because it holds several top-level elements. It is synchronized,
   * so concurrent callers parse once and share the cached array.
   */
  private synchronized XMLElement[] createElements() {
    if (m_elements == null) {
      XMLMessage msg = null;
      try {
        msg = XMLMessage.parse("<A>" + getXml() + "</A>");
        XMLElement root = msg.getDocumentRoot();
        int size = root.getNumChildren();
        XMLElement[] elements = new XMLElement[size];
        int i;
        for (i = 0; i < size; i++) {
          elements[i] = root.getChild(i);
        }
        m_elements = elements;
      } catch (XMLSyntaxException synex) {
        throw new IllegalStateException("Invalid NameAssertion: " + synex);
      }
    }
    return m_elements;
  }

  public String getKeyServerURL() throws NoSuchElementException {
    XMLElement[] entls = (XMLElement[])get("azdata");
    for (int i = 0; entls != null && i < entls.length; i++) {
      XMLElement n = entls[i];
      if (n.getElementName().equalsIgnoreCase("ks-info")) {
        n = n.getChild("key-server");
        String host = n.getOptAttribute("host");
        if (host != null) {
          return "http://" + host + "/dks10/dks";
        }
        host = n.getOptAttribute("id");
        if (host != null) {
          return host;
        }
      }
    }
    throw new NoSuchElementException("No key-server element found");
  }

  public String getXml() {
    return m_xml;
  }

  public String getOperationalXml() {
    return m_operationalXml;
  }

  public XMLElement[] getXMLElements() {
    if (m_elements != null) {
      return m_elements;
    } else {
      return createElements();
    }
  }

  public String getXml(int gen) {
    return m_xml;
  }

  /**
   * Comparisons are strict, so a time exactly at either bound counts as outside.
   */
  public boolean withinValidityInterval() {
    Calendar notBefore = (Calendar)get("notbefore");
    Calendar notAfter = (Calendar)get("notafter");
    Calendar now = Calendar.getInstance();
    return now.after(notBefore) && now.before(notAfter);
  }

  public long getExpirationTime() {
    Calendar notAfter = (Calendar)get("notafter");
    return notAfter.getTimeInMillis();
  }

  public static DSAParams getDSAParams() {
    return m_dsa;
  }

  public static DHParams getDHParams() {
    return m_dh;
  }

  public static TrustKernel getTrustKernel() {
    return m_kernel;
  }

  public static void setTrustKernel(TrustKernel trustKernel) {
    m_kernel = trustKernel;
  }

  public String sign(String xml, Random r) {
    return XMLSignature.sign(xml, m_dsakey, r);
  }

  public void sign(SignedZipFile zip, Random r) throws IOException {
    zip.sign(m_dsakey, r);
  }

  public boolean verify(String xml) {
    return XMLSignature.verify(xml, getPublicValue());
  }

  public boolean verify(XMLElement nz) {
    return XMLSignature.verify(nz, getPublicValue());
  }

  public boolean verify(SignedZipFile zip) {
    return zip.verify(getPublicValue());
  }

  /**
   * Unlike withinValidityInterval, a time exactly at a bound throws nothing here.
   */
  public void checkValidityInterval() throws NAOutsideValidityException {
    Calendar notBefore = (Calendar)get("notbefore");
    Calendar notAfter = (Calendar)get("notafter");
    Calendar now = Calendar.getInstance();
    String nowstring = UTC.getString(now);
    if (now.before(notBefore)) {
      throw new NABeforeValidityException("Current Time: " + nowstring + "\n"
          + "Name Assertion Validity Starts: " + UTC.getString(notBefore) + "\n"
          + "Name Assertion Validity Ends: " + UTC.getString(notAfter));
    } else if (now.after(notAfter)) {
      throw new NAAfterValidityException("Current Time: " + nowstring + "\n"
          + "Name Assertion Validity Started: " + UTC.getString(notBefore) + "\n"
          + "Name Assertion Validity Ended: " + UTC.getString(notAfter));
    }
  }

  /**
   * Checks the cached value first, then the private key, and otherwise derives the value from the
   * identity token; every path caches the result.
   */
  public PublicValue getPublicValue() {
    if (m_dsapv != null) {
      return m_dsapv;
    } else if (m_dsakey != null) {
      m_dsapv = m_dsakey.getPublicValue();
      return m_dsapv;
    } else {
      /*
       * Synthesize the DSA public value from the DH public
       * value. This may be a DSAKey for which we don't have the
       * private component, so we can't simply use
       * DSAKey.getPublicValue().
       */
      DHPublicValue dhvalue = (DHPublicValue)get("identitytoken");
      // Raises the DH value to (p-1)/q mod p, which maps it into the order-q subgroup DSA uses.
      // With p=23 and q=11 the exponent is 2, so 5 becomes 25 mod 23 = 2.
      BigInteger pubval =
          dhvalue.getPublicValue().modPow(
              m_dsa.getP().subtract(BigInteger.valueOf(1)).divide(
                  m_dsa.getQ()), m_dsa.getP());
      m_dsapv = new DSAPublicValue(m_dsa, pubval);
      return m_dsapv;
    }
  }

  public PrivateKey getPrivateKey() {
    return m_dsakey;
  }
}
