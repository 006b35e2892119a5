package landavio.fast;

import java.util.Random;

import landavio.XmlProtocol;
import landavio.security.AESPRNG;
import landavio.security.Cipher;
import landavio.security.DHPublicKey;
import landavio.security.ESRP;
import landavio.security.SHA1;
import landavio.security.SHA1PRNG;
import landavio.security.XMLSignature;
import landavio.util.Base64;
import landavio.util.UTC;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XPath;

/**
 * Runs a two-round-trip ESRP login over m_proxy. Subclasses supply the secret, derived secret and
 * signature.
 */
public abstract class Authenticator {
	/** RCS ID. */
	private static final String m_rcsid =
		"@(#)$Id: //depot/sigabanet/fast/common/main/src/java/landavio/fast/Authenticator.java#1 $";

	/** NameAssertion namespace. */
	protected static final String m_xmlns =
	 "http://landavio.com/2000/12/sigabanet/fast";
	/** ESRP S2ML-namespaced constructs. */
	protected static final String m_xmlnsS2ML =
	 "http://ns.s2ml.org/s2ml";
	protected String m_name;
	protected int m_requestCounter;
	protected XmlProtocol m_proxy;
	protected StringBuffer m_log;
	protected Random      m_random;
	/**
	 * 8*60*60 = 28800 seconds, sent as Lifetime in the encrypted options.
	 */
	protected int m_naLifetime = 8*60*60; // 8 hours, in seconds
	protected boolean m_naRenewable = true;
	protected boolean m_allowPasswordSending = true;
	protected boolean m_allowTrustPointDownload = true;




	public Authenticator (String name, XmlProtocol proxy, Random random)
	{
		// The start time in hex makes request IDs differ between instances. Name "app" at 4096 ms
		// gives "app:1000", and the first ID is "urn:app:1000:1".
		m_name = name + ":" + java.lang.Long.toString(System.currentTimeMillis(), 16);
		m_requestCounter = 0;
		m_proxy = proxy;
		m_log = null;
		m_random = random;
	}




	/**
	 * Name and realm are checked before the try, so their IllegalArgumentException is thrown as is
	 * and not wrapped.
	 */
	protected NameAssertion _authenticate(String name, String realm)
		 throws MechanismUnavailableException, CredentialsInvalidException,
		IllegalArgumentException, NAOutsideValidityException, NAInvalidSignatureException
	{
		// ------------------------------------------------
		// snag parameters
		// ------------------------------------------------

		if (name == null || name.equals(""))
			throw new IllegalArgumentException("Name must be specified");
		if (realm == null || realm.equals(""))
			throw new IllegalArgumentException("Realm must be specified");


		// ------------------------------------------------
		// initiate ESRP by telling the Authenticator
		// what our native DH params are and the specific
		// command we want to whip up a public value for.
		// ------------------------------------------------


		ESRP esrp = null;
		ESRPprotocol esrpProtocol = null;
		try
		{
			// create an ESRP and an ESRP protocol
			esrp = new ESRP(NameAssertion.getDHParams(), true, m_random);
			esrpProtocol = new ESRPprotocol(esrp);


			// create the first AuthRequest with the following format:
			//<AuthRequest xmlns="http://ns.s2ml.org/s2ml">
			//  <ID>urn:realm.example:randomstuff:1234567</ID>
			//  <Date>2001-01-15T12:01:15Z</Date>
			//  <Credentials xmlns="http://landavio.com/2000/12/sigabanet/fast">
			//  <SecureLogin>
			//    <Name>user</Name>
			//    <Realm>realm.example</Realm>
			//      <Command>getlogin</Command>
			//      <DF>pbkdf2</DF>
			//      <DH>
			//        <G><base64></G>
			//        <P><base64></P>
			//        <X><base64></X>
			//      </DH>
			//    </SecureLogin>
			//  </Credentials>
			//</AuthRequest>
			//

			XMLElement credentials = new XMLElement(m_xmlnsS2ML, "Credentials");
			XMLElement login = new XMLElement(m_xmlns, "SecureLogin");
			credentials.addChild(login);
			login.addChild(new XMLElement(m_xmlns, "Name", name));
			login.addChild(new XMLElement(m_xmlns, "Realm", realm));
			login.addChild(esrpProtocol.getXml());


			String authRequest = createRequest(null, null, credentials, true);


			if (m_log != null)
				m_log.append(authRequest + "\n");



			// ------------------------------------------------
			// send it to the server and parse its response
			// ------------------------------------------------


			String strResponse = m_proxy.process(authRequest);

			if (m_log != null)
				m_log.append(strResponse.toString() + "\n");


			XPath response = new XPath(strResponse);


			if (response.getStringValue("/authresponse/result").equalsIgnoreCase("Failure"))
				throw new CredentialsInvalidException("Credentials rejected.");



			// ------------------------------------------------
			// generate a SHA1 password hash using the parameters
			// received in the "getlogin" response.
			// ------------------------------------------------


			String id = response.getStringValue("preceding-sibling::id");

			// With no credentials attribute a password-derived secret is used. "explicit" needs
			// m_allowPasswordSending, "certificate" is accepted, and any other value ends the
			// login.
			String requestedCredentialsType = response.getStringOptValue("/authresponse/secureloginchallenge/@credentials");

			boolean usePassword = true;

			if (requestedCredentialsType != null)
			{
				usePassword = false;

				if (requestedCredentialsType.equalsIgnoreCase("explicit"))
				{
					if (!m_allowPasswordSending)
						throw new MechanismUnavailableException("Authentication server is requesting the user password but password sending is denied locally.");
				}
				else if (!requestedCredentialsType.equalsIgnoreCase("certificate"))
					throw new MechanismUnavailableException("Authentication server is requesting an unknown credential type, " + requestedCredentialsType + ", consider upgrading your client.");
			}

			byte[] secret;

			// Without a password, the bytes of "none" are hashed into the DH key instead, and the
			// credentials from _getSecret go in the encrypted options.
			if (usePassword)
				secret = _getDerivedSecret(response.getStringValue("/authresponse/secureloginchallenge/esrp/passwordderivative/function"), response.getStringOptValue("following-sibling::salt"));
			else
				secret = "none".getBytes();



			// ------------------------------------------------
			// calculate the shared secret.
			// ------------------------------------------------

			esrp.update(new DHPublicKey(esrp.getDHParams(), SHA1.hash(secret)));



			// ------------------------------------------------
			// update the ESRP state with data from "getlogin" response
			// ------------------------------------------------


			if (!esrpProtocol.update(response))
				throw new MechanismUnavailableException("ESRP Protocol Error: " + esrpProtocol.getErrorMessage());


			// The peer's name assertion must have a name starting with "mechanism/", or the login
			// stops here.
			if (!esrpProtocol.getNameAssertion().getString("name").startsWith("mechanism/"))
				throw new MechanismUnavailableException("Warning! The other party is not an authentication server.");


			byte[] sessionKey = esrp.getSessionKey();
			byte[] longSessionKey = esrp.getLongSessionKey();
			// Only AESPRNG and SHA1PRNG instances take the new seed; see reseedRandom.
			reseedRandom(m_random, longSessionKey);


			// ------------------------------------------------
			// create getname request
			// (do not sign it, we are MACing it with the HMAC key)
			// ------------------------------------------------

			/*
			<AuthRequest>
			<id>
			<date>
			<credentials>
			<secureloginresponse>
			secret options (encrypted): lifetime, renewable(t/f), trustpoints, azdata, encryption, ldapdata,
			<encrypted>
			*/

			XMLElement secureLoginResponse = new XMLElement(m_xmlnsS2ML, "Credentials");
			XMLElement secureLoginResponse2 = new XMLElement(m_xmlns, "SecureLogin");
			secureLoginResponse.addChild(secureLoginResponse2);
			secureLoginResponse2.addChild(esrpProtocol.getXml());


			StringBuffer responseOptions = new StringBuffer();
			responseOptions.append("<Options>\n");
			responseOptions.append("  <Lifetime>");
			responseOptions.append(Integer.toString(m_naLifetime));
			responseOptions.append("</Lifetime>\n");
			responseOptions.append("  <Renewable>");
			responseOptions.append(m_naRenewable ? "true" : "false");
			responseOptions.append("</Renewable>\n");

			if (!usePassword)
			{
				byte[] credentialData = _getSecret();

				responseOptions.append("  <Credentials>");
				responseOptions.append(Base64.encode(credentialData));
				responseOptions.append("</Credentials>");
			}

			responseOptions.append("</Options>\n");

			// encrypt the responseOptions using the long session key (mode 0)
			Cipher cipher = Cipher.getInstance(m_random);
			// Mode 0 encrypts here; the reply is decrypted below with mode 1 and the same long
			// session key.
			cipher.init(0, longSessionKey);
			byte[] encryptedOptions = cipher.transform(responseOptions.toString().getBytes());

			XMLElement encryptedXml = new XMLElement(m_xmlns, "encrypted", Base64.encode(encryptedOptions, 4));
			encryptedXml.addAttribute("cipher", cipher.getAlgorithm());
			secureLoginResponse2.addChild(encryptedXml);

			// The server's id is sent as InResponseTo. A non-null session key makes createRequest
			// HMAC the request and not call _sign.
			String authRequest2 = createRequest(id, sessionKey, secureLoginResponse, false);

			if (m_log != null)
			{
				m_log.append(authRequest2);
				m_log.append("\n");
			}

			String strResponse2 = m_proxy.process(authRequest2);


			if (m_log != null)
			{
				m_log.append(strResponse2.toString());
				m_log.append("\n");
			}


			XPath response2 = new XPath(strResponse2);

			if (response2.getStringValue("/authresponse/result").equalsIgnoreCase("Failure"))
				throw new CredentialsInvalidException("Credentials rejected.");


			// ------------------------------------------------
			// verify the HMAC
			// ------------------------------------------------


			boolean hmacValid = true;
			try
			{
				// Any exception during verification counts the same as a bad HMAC.
				if (!XMLSignature.verify_hmac(response2, sessionKey))
					hmacValid = false;
			}
			catch (Exception e)
			{
				hmacValid = false;
			}

			if (!hmacValid)
				throw new MechanismUnavailableException("Encountered invalid HMAC signature.");


			// update the ESRP state with data from "getname" response
			response2.getStringValue("/authresponse/id");

			if (!esrpProtocol.update(response2))
				throw new MechanismUnavailableException("ESRP Protocol Error: " + esrpProtocol.getErrorMessage());


			// read the encrypted name assertion data
			String encryptedNA = response2.getStringValue("/authresponse/encrypted");


			// establish state-less cipher and decrypt name assertion data (mode 1)
			cipher.init (1, longSessionKey);

			byte[] naBytes = Base64.decode(encryptedNA);
			// A null result means decryption failed and is reported as rejected credentials.
			byte[] naData = cipher.transform(naBytes);

			if (naData == null)
				throw new CredentialsInvalidException("Credentials rejected.");


			reseedRandom(m_random, naData);


			String naString = new String(naData);

			if (m_log != null)
			{
				m_log.append(naString);
				m_log.append("\n");
			}



			// parse the returned name assertion and trust point data
			XMLElement nameresponse = XMLMessage.parse("<results>\n" + naString + "</results>\n").getDocumentRoot();


			// Now create a new name assertion and return it
			int naCount = nameresponse.getNumChildren() - 1;
			// The first child is the name assertion and the rest are trust point data. Three
			// children give one assertion and two trust points; a single child leaves
			// trustPointData null.
			XMLElement na = nameresponse.getChild(0);
			XMLElement[] trustPointData = null;


			if (naCount > 0)
			{
				trustPointData = new XMLElement[naCount];
				for (int i=0; i<naCount; i++)
					trustPointData[i] = nameresponse.getChild(i+1);
			}


			NameAssertion ass = null;


			// A bad signature on the returned assertion is reported as
			// MechanismUnavailableException, not passed on as NAInvalidSignatureException.
			try
			{
				ass = new NameAssertion(na, trustPointData, false);
			}
			catch (NAInvalidSignatureException ex)
			{
				throw new MechanismUnavailableException("ESRP Protocol Error: " + ex);
			}


			ass.setSecret(esrp.getSharedSecret());


			// process trust points!
			String[] trustPointsStrs = (String[])ass.get("trustpoints");
			// Trust points are added to the shared trust kernel only when downloading them is
			// allowed.
			if (trustPointsStrs != null && m_allowTrustPointDownload)
			{
				TrustKernel trustKernel = NameAssertion.getTrustKernel();
				for (int i=0; i<trustPointsStrs.length; i++)
					trustKernel.addTrustPoint(new XPath(trustPointsStrs[i]));
			}


			return ass;
		}
		catch (CredentialsInvalidException ex)
		{
			throw ex;
		}
		catch (NAOutsideValidityException ex)
		{
			throw ex;
		}
		catch (NAInvalidSignatureException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// These three exception types pass through unchanged. Any other exception is wrapped
			// with an "ESRP Protocol failure:" message.
			throw new MechanismUnavailableException("ESRP Protocol failure: " + ex);
		}
	}




	protected abstract byte[] _getDerivedSecret(String fnName, String parameterSalt) throws MechanismUnavailableException;
	protected abstract byte[] _getSecret() throws MechanismUnavailableException;
	protected abstract void _sign(XPath doc) throws IllegalArgumentException, MechanismUnavailableException;




	/**
	 * A secret selects an HMAC. With no secret, guessSig selects _sign, and with neither the
	 * request goes out unsigned.
	 */
	protected String createRequest(String prefixHack, byte[] secret, XMLElement body,
		boolean guessSig)
	{
		// create the AuthRequest root tag
		XMLElement req = new XMLElement(m_xmlnsS2ML, "AuthRequest");

		// add the ID
		m_requestCounter++;
		// The counter is raised first, so the first request ID ends in 1.
		req.addChild(new XMLElement(m_xmlnsS2ML, "ID", "urn:" + m_name + ":" + m_requestCounter));

		// add the date
		req.addChild(new XMLElement(m_xmlnsS2ML, "Date", UTC.getString()));

		// add in-response-to, if specified
		if (prefixHack != null)
			req.addChild(new XMLElement(m_xmlnsS2ML, "InResponseTo", prefixHack));

		// body is its own AuthRequest child element, which makes it easy
		// to do straight XPath w/o worrying about namespace
		req.addChild(body);


		// digitally sign the request, if specified properly
		XPath d = new XPath(req);
		try
		{
			d.indent("/", 0);

			if (secret != null)
			{
				// we have a "user secret key" so hash it into an hmac
				XMLSignature.sign_hmac(d, secret);
			}
			else if (guessSig)
			{
				// ask the user for a digital signature
				_sign(d);
			}
		}
		catch (Exception e)
		{
			// A signing failure is only logged, and the request is still returned without a
			// signature.
			log("Unknown Error: Signature Generation Failed: " + e);
		}


		// return it
		return d.getCanonicalXML();
	}




	/**
	 * Returns null until clearHistory has been called once.
	 */
	public String getHistory()
	{
		if (m_log != null)
			return m_log.toString();
		else
			return null;
	}




	public void clearHistory()
	{
		// Also turns logging on, because m_log starts as null.
		m_log = new StringBuffer();
	}




	public void setNameAssertionLifetime(int lifetime)
	{
		// In seconds, and used by later _authenticate calls.
		m_naLifetime = lifetime;
	}




	public void setNameAssertionRenewable(boolean renewable)
	{
		m_naRenewable = renewable;
	}




	public void setAllowPasswordSending(boolean ok)
	{
		m_allowPasswordSending = ok;
	}




	public void setAllowTrustPointDownload(boolean ok)
	{
		m_allowTrustPointDownload = ok;
	}




	protected static void reseedRandom(Random random, byte[] entropy)
	{
		// Any other Random type keeps its state; the entropy is ignored.
		if (random instanceof AESPRNG)
		{
			((AESPRNG)random).setSeed(entropy);
		}
		else if (random instanceof SHA1PRNG)
		{
			((SHA1PRNG)random).setSeed(entropy);
		}
	}




	protected void log(String s)
	{
		// No newline is added here, unlike the other history entries.
		if (m_log != null)
			m_log.append(s);
	}
}
