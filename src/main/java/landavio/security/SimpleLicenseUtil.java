package landavio.security;

import landavio.util.Base64;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSyntaxException;

/**
 * The SimpleLicenseUtil class is a utility class used to
 * create and verify licenses. The license format (used internally by the
 * <code>LicenseEntry</code> class) is simple and can be easily
 * extracted or merged with info from another source.
 * <p>The license consists of an XML document tagged with an XML digital
 * signature. The signed tags are as follows:</p>
 * <pre>
 * <License>contents go here</License>
 * </pre>
 * <p>The contents themselves consist of a &lt;ResourceName&gt; tag holding
 * the name of the license, and a &lt;RedirectURI&gt; tag holding the
 * remote URL. A generated License looks like this:
 * <pre>
 * <?xml version="1.0" encoding="UTF-8"?>
 * <License>
 *   <signature xmlns="http://www.w3.org/2000/09/xmldsig#">
 *     <signedInfo>
 *       <canonicalizationMethod
 *           algorithm="http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"/>
 *       <signatureMethod algorithm="http://www.w3.org/2000/09/xmldsig#dsa-sha1"/>
 *       <reference>
 *         <transforms>
 *           <transform algorithm="http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"/>
 *         </transforms>
 *         <digestMethod algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
 *         <digestValue>...base 64 of digest...</digestValue>
 *       </reference>
 *     </signedInfo>
 *     <signatureValue>
 *       ...base 64 of signature...
 *     </signatureValue>
 *   </signature>
 *   <ResourceName>...</ResourceName>
 *   <RedirectURI>...</RedirectURI>
 * </License>
 * </pre>
 * <p>A product's license file is handled by the SimpleLicenseSet class.</p>
 */
public final class SimpleLicenseUtil {

	/**
	 * The name of the XML element that holds a license.
	 */
	public static final String LICENSE_ENTITY_NAME = "License";

	/**
	 * Flag checked before initialization.
	 */
	private static boolean s_initialized = false;

	/**
	 * The DSA parameters we sign/verify with.
	 */
	private static DSAParams s_dsaParams;

	/**
	 * The DSA public value to verify with.
	 */
	private static DSAPublicValue s_publicValue;

	/**
	 * The encoded public value.
	 */
	private static final String ENCODED_PUBLIC_VALUE =
			"";


	/**
	 * Sign the specified license with the specified secret. <i>This
	 * method is to be used by the utility software that generates license
	 * files, not my the application.</i>
	 *
	 * @param  entry   The license to sign.
	 * @param  secret  The Base64-encode DSA secret as an exponent.
	 * @return The XML descriptor of the signed license.
	 * @see    #verifyLicense
	 */
	public static XMLElement signLicense(LicenseEntry entry, String secret)
			throws XMLSyntaxException {
		return signLicense(entry, encodedSecretToKey(secret));
	}

	/**
	 * Sign the specified license with the specified secret. <i>This
	 * method is to be used by the utility software that generates license
	 * files, not my the application.</i>
	 * 
	 * @param  entry   The license to sign.
	 * @param  secret  The DSA secret as an exponent.
	 * @return The XML descriptor of the signed license.
	 * @see    #verifyLicense
	 */
	public static XMLElement signLicense(LicenseEntry entry,
			BigInteger secret) throws XMLSyntaxException {
		return signLicense(entry, new DSAKey(getDSAParams(), secret));
	}

	/**
	 * Sign the specified license with the specified DSAKey. <i>This
	 * method is to be used by the utility software that generates license
	 * files, not my the application.</i>
	 *
	 * @param  entry   The license to sign.
	 * @param  key     The key to sign with.
	 * @return The XML descriptor of the signed license.
	 * @see    #verifyLicense
	 */
	public static XMLElement signLicense(LicenseEntry entry, DSAKey key)
			throws XMLSyntaxException {
		XMLElement root = new XMLElement(null, LICENSE_ENTITY_NAME);
		XMLSerialization.writeObject(root, LICENSE_ENTITY_NAME, entry);
		return XMLMessage.parse(XMLSignature.sign_dsa(
				root.getChild(0).toXMLString(), key, new AESPRNG()))
					.getDocumentRoot();
	}

	/**
	 * Verify the signature on the specified license.
	 *
	 * @param  licenseElement  The XML element holding the signed license. 
	 * @return True if the signature verified, false otherwise.
	 * @see    #signLicense
	 */
	public static boolean verifyLicense(XMLElement licenseElement) {
		return XMLSignature.verify_dsa(licenseElement.toXMLString(),
				getPublicValue());
	}

	/**
	 * Convert a Base64-encoded string into a <code>DSAKey</code> that
	 * we can use for signing.
	 */
	public static DSAKey encodedSecretToKey(String secret) {
		return new DSAKey(
				getDSAParams(),
				new BigInteger(Base64.decode(secret)));
	}


	/**
	 * Get the DSA parameters we use to sign and verify licenses.
	 */
	private static DSAParams getDSAParams() {
		if(!s_initialized) {
			init();
		}
		return s_dsaParams;
	}

	/**
	 * Get the DSA public value we use to verify licenses.
	 */
	private static DSAPublicValue getPublicValue() {
		if(!s_initialized) {
			init();
		}
		return s_publicValue;
	}

	/**
	 * One-time initialization code.
	 */
	private static synchronized void init() {
		// This method may be re-entered.
		if(s_initialized) {
			return;
		}
		// Ok, create the shared sign/verify vars.
		BigInteger p = new BigInteger(Base64.decode(
				""));
		BigInteger q = new BigInteger(Base64.decode(
				""));
		BigInteger g = new BigInteger(Base64.decode(
				""));
		s_dsaParams = new DSAParams(p, q, g);
		s_publicValue = new DSAPublicValue(s_dsaParams, new BigInteger(
				Base64.decode(
						"")));
		s_initialized = true;
	}

	/**
	 * Entry point; does nothing.
	 */
	public static void main(String[] args) throws Exception {
	}

}
