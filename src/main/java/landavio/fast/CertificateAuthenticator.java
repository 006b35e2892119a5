package landavio.fast;

import java.util.Random;

import landavio.XmlProtocol;
import landavio.security.CertificateStore;
import landavio.security.XMLSignature;
import landavio.xml.XPath;

public class CertificateAuthenticator extends Authenticator
{
	/** RCS ID. */
	private static final String m_rcsid =
		"@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/CertificateAuthenticator.java#1 $";
	private CertificateStore m_store;
	/**
	 * -1 means no certificate is selected. _getSecret and _sign read this field, so an instance
	 * runs one authenticate at a time.
	 */
	private int m_certificate;




	public CertificateAuthenticator (String name, XmlProtocol proxy, Random random, CertificateStore store)
	{
		super (name, proxy, random);
		m_store = store;
		m_certificate = -1;
	}




	/**
	 * A negative index is rejected. The index stays set only for the length of _authenticate, and
	 * is reset only when it returns normally.
	 */
	public NameAssertion authenticate(String name, int certificate, String realm) throws
		MechanismUnavailableException, CredentialsInvalidException, IllegalArgumentException, NAOutsideValidityException, NAInvalidSignatureException
	{
		// validate calling parameters
        if (certificate < 0)
            throw new IllegalArgumentException("Certificate number must be specified");

		// store the certificate number as a member
        m_certificate = certificate;

		// call Authenticator._authenticate() and let it do all the heavy
        // lifting we have methods for it to call
        NameAssertion result = _authenticate(name, realm);

        // clear certificate data and return
        m_certificate = -1;
        return result;
    }




	// throws MechanismUnavailableException because this class can only extract
	// certificate-type credentials.  Not being able to provide an appropriate
	// password-based response is tantamount to being unable to authenticate the user.
	protected byte[] _getDerivedSecret(String fnName, String parameterSalt) throws MechanismUnavailableException
	{
		// Always fails, so a server asking for a password-derived secret ends a certificate login.
		throw new MechanismUnavailableException("The server requires a password not a certificate.");
	}




	// we expect the server to ask us for the public certificate
	protected byte[] _getSecret() throws MechanismUnavailableException
	{
		// Sends the selected certificate's DER bytes, which _authenticate Base64-encodes into the
		// encrypted options.
		return m_store.getCertificate(m_certificate).getDER();
	}




	// sign the request document with the selected certificate
	protected void _sign(XPath doc) throws IllegalArgumentException, MechanismUnavailableException
	{
		XMLSignature.sign(doc, m_store, m_certificate);
	}
}
