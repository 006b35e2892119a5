package landavio.im;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import landavio.fast.NAInvalidSignatureException;
import landavio.fast.NameAssertion;
import landavio.im.common.HeaderValue;
import landavio.im.common.NotDecryptedException;
import landavio.im.common.Protocol;
import landavio.security.XMLSignature;
import landavio.util.ASCIIString;
import landavio.xml.XMLElement;
import landavio.xml.XMLMessage;
import landavio.xml.XMLSyntaxException;
import landavio.xml.XPath;
import landavio.xml.XPathNotFoundException;
import landavio.xml.XPathSyntaxException;

/**
 * A signature block represents a particular region of a conversation
 * agreed to by several principals on a roster.  This class can be instantiated
 * in two ways.  The first is to have it wrap a signature turn
 * received from a client.  The second is to have a calling client
 * instantiate it explicitly and present its contents for signature.
 */
public class SignatureBlock {

	/**
	 * Passed as the namespace of every element this class builds.
	 */
	static final public String s_xmlns = null;

	/**
	 * NONE means no response yet. Only NONE moves to DROPPED, DECLINED, SIGNED or INVALID on
	 * incoming events. NOT_ON_ROSTER is only returned by getStatus and is never stored.
	 */
	static public final int SIGNED       = 1;
	static public final int DECLINED     = 2;
	static public final int INVALID      = 3;
	static public final int DROPPED      = 4;
	static public final int NONE         = 5;
	static public final int NOT_ON_ROSTER = 6;

	private SigIMClient m_client;
	private MessageContainer m_mc;
	private ASCIIString m_server;
	private ASCIIString m_callid;

	/**
	 * m_firstTurn and m_lastTurn are inclusive indexes into m_region. m_region is null when a
	 * received block's region could not be found.
	 */
	private Turn[] m_region;
	private int m_firstTurn;
	private int m_lastTurn;

	private ASCIIString m_requestor;
	/**
	 * m_isNew is true only for a locally created block before it is signed, and it gates region
	 * and roster edits. m_signed means this client has already signed or declined.
	 */
	private boolean m_isNew;
	private boolean m_signed;

	private HashMap m_roster;

	private ASCIIString m_source;
	private String m_uri;
	private Turn m_turn;

	/**
	 * checkLoaded waits on this flag; only a successful loadTurn sets it.
	 */
	private boolean m_loaded;


	/**
	 * Get the message container associated with this signature block.
	 *
	 * @return message container associated with this signature block
	 */
	public MessageContainer getMessageContainer() {
		return m_mc;
	}

	/**
	 * Get an array of the turns from the first to the last turn of the region.
	 *
	 * @return array of turns, <CODE>null</CODE> if there is no region
	 */
	public synchronized Turn[] getRegion() {
		checkLoaded();
		if (m_region == null) {
			return null;
		} else {
			// Bounds are inclusive: first 2 and last 4 give 3 turns. A copy is returned, so
			// callers cannot reorder the internal array.
			int len = m_lastTurn - m_firstTurn + 1;
			Turn[] copy = new Turn[len];
			System.arraycopy(m_region, m_firstTurn, copy, 0, len);
			return copy;
		}
	}

	/**
	 * Set the first turn in the signature block.
	 * This cannot be invoked once a signature is acquired.
	 */
	public void setFirstTurn(Turn t) {
		if (!m_isNew) {
			throw new IllegalStateException("region not modifiable");
		}

		// Searches by identity from 0 up to m_lastTurn, so the first turn can never pass the last.
		int i = 0;
		while (i <= m_lastTurn && m_region[i] != t) {
			i++;
		}

		if (i > m_lastTurn) {
			throw new IllegalArgumentException("not a valid turn");
		}

		m_firstTurn = i;
	}

	/**
	 * Set the last turn in the signature block.
	 * This cannot be invoked once a signature is acquired.
	 */
	public void setLastTurn(Turn t) {
		if (!m_isNew) {
			throw new IllegalStateException("region not modifiable");
		}

		// Searches backwards down to m_firstTurn, so the last turn cannot precede the first. With
		// length 5 and first 2, indexes 4, 3 and 2 are tried.
		int i = m_region.length - 1;
		while (i >= m_firstTurn && m_region[i] != t) {
			i--;
		}

		if (i < m_firstTurn) {
			throw new IllegalArgumentException("not a valid turn");
		}

		m_lastTurn = i;
	}

	/**
	 * Get the roster.
	 *
	 * @return roster
	 */
	public synchronized String[] getRoster() {
		checkLoaded();
		String[] names = new String[m_roster.size()];
		int j = 0;
		// HashMap order is unspecified, so roster order is not stable.
		Iterator i = m_roster.keySet().iterator();
		while (i.hasNext()) {
			ASCIIString pid = (ASCIIString) i.next();
			names[j++] = pid.toString();
		}
		return names;
	}

	/**
	 * Check if a particular principal requested this signative block.
	 *
	 * @param pid the principal
	 * @return <CODE>true</CODE> if the principal is the requestor, <CODE>false</CODE> otherwise
	 */
	public boolean isRequestor(String pid) {
		return m_requestor.equals(pid);
	}

	/**
	 * Remove the principal from the roster.
	 * This cannot be invoked once a signature is acquired.
	 *
	 * @param pid principal to remove
	 */
	public void removePrincipal(String pid) {
		if (!m_isNew) {
			throw new IllegalStateException("region not modifiable");
		}
		// Removing this client's own pid makes a later sign fail with "not on the roster".
		m_roster.remove(new ASCIIString(pid));
	}

	/**
	 * Get the signature status for a particular principal.
	 *
	 * @param pid principal name
	 * @return one of SIGNED, DECLINED, INVALID, DROPPED, NONE, NOT_ON_ROSTER
	 */
	public synchronized int getStatus(String pid) {
		checkLoaded();
		PrincipalSignature ps = lookupPrincipal(pid);
		return (ps == null) ? NOT_ON_ROSTER : ps.getStatus();
	}

	/**
	 * Get name assertion used to make the signature.
	 *
	 * @param pid principal name
	 * @return name assertion, <CODE>null</CODE> if the principal is not on the roster or has not signed
	 */
	public synchronized NameAssertion getNameAssertion(String pid) {
		checkLoaded();
		PrincipalSignature ps = lookupPrincipal(pid);
		return (ps == null) ? null : ps.getNameAssertion();
	}

	/**
	 * Get the full source for this region of conversation.
	 * This cannot be invoked before the block has been signed.
	 *
	 * @return formatted source of signature block
	 */
	public synchronized String getSource() {
		checkLoaded();
		// A received block is never new, so this holds once it is loaded. A local block must first
		// be signed.
		if (m_isNew) {
			throw new IllegalStateException("not signed yet");
		}

		String src = m_source.toString();

		// If the source cannot be parsed or indented, it is returned unformatted.
		try {
			XMLElement r = XMLMessage.parse(src).getDocumentRoot();
			XPath xp = new XPath(r);
			xp.indent("/", 0);
			return xp.getCanonicalXML();
		} catch (XMLSyntaxException e) {
			return src;
		} catch (XPathSyntaxException e) {
			return src;
		} catch (XPathNotFoundException e) {
			return src;
		}
	}

	/**
	 * Approve and render a signature.
	 *
	 * @param creds name assertion to use for signature
	 * @return signature witness turn which can be fed to a MessageContainer object
	 * @exception CommunicationException the communication exception
	 */
	public synchronized Turn sign(NameAssertion creds) throws CommunicationException {
		checkLoaded();
		try {
			ASCIIString pid = m_client.getMyPid();
			PrincipalSignature ps = lookupPrincipal(pid);
			if (ps == null) {
				throw new IllegalStateException("not on the roster");
			}
			if (m_signed) {
				throw new IllegalStateException("already signed or declined");
			}

			// The credentials are parsed before the state flips, so malformed assertion XML leaves
			// the block still editable.
			XMLElement naElem = XMLMessage.parse(creds.getXml()).getDocumentRoot();

			// The bytes signed are the server's script for the exact turn ids of the region, not
			// the local turn objects.
			if (m_region != null) {
				m_source = getXMLScript(m_callid, m_region[m_firstTurn].getTurnId(), m_region[m_lastTurn].getTurnId());
			}

			m_isNew = false;
			m_signed = true;
			XMLElement bodyRoot = XMLMessage.parse(m_source.toString()).getDocumentRoot();
			XMLElement callElem = bodyRoot.getChild("Call");
			// Call id "c1@d" with first 3 and last 7 gives "ssim.d/c1/t?3+7".
			m_uri = makeUri(callElem);

			String signature = XMLSignature.sign(
				m_source.getBytes(),
				m_uri,
				creds.getPrivateKey(),
				m_client.getRandomNumberGenerator()
			);

			XMLElement signElem = XMLMessage.parse(signature).getDocumentRoot();

			// The local signature is recorded as SIGNED without verifying it.
			ps.setStatus(SIGNED);
			ps.setNameAssertion(creds);
			ps.setSignature(signature);

			XMLElement sbElem = new XMLElement(s_xmlns, "SignatureBlock");
			sbElem.addChild(naElem);
			sbElem.addChild(signElem);

			String ctype;
			// m_turn is null only for the requestor's own block. Its request carries Call and
			// Roster so other clients can load it. A reply instead cites the request's turn id.
			if (m_turn == null) {
				ctype = "x-ssim-signature/request";
				sbElem.addChild(callElem);
				sbElem.addChild(makeRoster());
			} else {
				ctype = "x-ssim-signature/signed";
				XMLElement tidElem = new XMLElement(s_xmlns, "Turn");
				tidElem.addAttribute("id", String.valueOf(m_turn.getTurnId()));
				sbElem.addChild(tidElem);
			}

			XPath xp = new XPath(sbElem);
			Turn t = new Turn(null, ctype, xp.getCanonicalXML());
			if (m_turn == null) {
				m_turn = t;
			}
			m_mc.sendMessage(t);

			return t;
		} catch (XMLSyntaxException e) {
			throw new CommunicationException("xml syntax exception");
		}
	}

	/**
	 * Decline a signature request.
	 *
	 * @return signature witness turn which can be fed to a MessageContainer object
	 * @exception CommunicationException the communication exception
	 */
	public synchronized Turn decline() throws CommunicationException {
		checkLoaded();
		ASCIIString pid = m_client.getMyPid();
		PrincipalSignature ps = lookupPrincipal(pid);

		if (ps == null) {
			throw new IllegalStateException("not on the roster");
		}
		if (m_signed) {
			throw new IllegalStateException("already signed or declined");
		}
		// m_turn is null only while this client is the requestor and has sent nothing.
		if (m_turn == null) {
			throw new IllegalStateException("cannot decline your own request");
		}

		m_signed = true;

		XMLElement sbElem = new XMLElement(s_xmlns, "SignatureBlock");
		XMLElement tidElem = new XMLElement(s_xmlns, "Turn");
		tidElem.addAttribute("id", String.valueOf(m_turn.getTurnId()));
		sbElem.addChild(tidElem);

		ps.setStatus(DECLINED);

		String ctype = "x-ssim-signature/declined";

		XPath xp = new XPath(sbElem);
		Turn t = new Turn(null, ctype, xp.getCanonicalXML());

		m_mc.sendMessage(t);

		return t;
	}

	/*
	 * Instantiate a new signature block over a region of turns, requested by this client.
	 *
	 * @param client SSIM client
	 * @param mc message container
	 * @param region turns of the region
	 * @param roster principals asked to sign
	 */
	SignatureBlock(SigIMClient client, MessageContainer mc, Turn[] region, Set roster) {
		// Roster elements must be ASCIIString; each starts as NONE.
		m_client = client;
		m_mc = mc;
		m_callid = mc.getCallId();
		m_server = mc.getServer();

		m_region = region;
		m_firstTurn = 0;
		m_lastTurn = region.length - 1;

		m_requestor = m_client.getMyPid();
		m_isNew = true;
		m_signed = false;

		m_loaded = true;

		m_roster = new HashMap();
		Iterator i = roster.iterator();
		while (i.hasNext()) {
			ASCIIString pid = (ASCIIString) i.next();
			PrincipalSignature ps = new PrincipalSignature(pid, NONE);
			m_roster.put(pid, ps);
		}
	}

	/*
	 * Mark a principal that has not yet responded as dropped.
	 *
	 * @param pid principal that dropped
	 */
	void principalDropped(ASCIIString pid) {
		// Only principals still at NONE become DROPPED; later responses from them are then
		// ignored.
		PrincipalSignature ps = (PrincipalSignature) m_roster.get(pid);
		if (ps != null && ps.getStatus() == NONE) {
			ps.setStatus(DROPPED);
		}
	}

	/*
	 * Get the signature turn.
	 *
	 * @return signature turn
	 */
	Turn getTurn() {
		return m_turn;
	}

	/*
	 * Instantiate an empty signature block without anything other than c/s meta information.
	 * @param client SSIM client
	 * @param mc message container
	 */
	SignatureBlock(SigIMClient client, MessageContainer mc) {
		// m_loaded is false, so every checkLoaded caller blocks until loadTurn succeeds.
		m_client = client;
		m_mc = mc;
		m_server = mc.getServer();

		m_isNew = false;
		m_signed = false;

		m_loaded = false;
	}

	/*
	 * Make sure the signature object is loaded.
	 */
	synchronized void checkLoaded() {
		try {
			// wait releases the monitor so that loadTurn can enter. An interrupt surfaces as
			// IllegalStateException.
			while (!m_loaded) {
				this.wait();
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException("interrupted");
		}
	}

	/*
	 * Instantiate a signature block using a signature turn S referring to
	 * a conversation region X:Y sent by principal P.
	 *
	 * @param t signature turn
	 * @return true if successful, false otherwise
	 */
	synchronized boolean loadTurn(Turn t) {
		try {
			m_turn = t;
			// The sender of the signature turn is taken as the requestor.
			m_requestor = new ASCIIString(t.getSender());

			String body = t.getText();
			XMLElement bodyRoot = XMLMessage.parse(body).getDocumentRoot();
			XMLElement callElem = bodyRoot.getChild("Call");
			m_uri = makeUri(callElem);
			m_callid = new ASCIIString(callElem.getAttribute("id"));

			int ftid = Integer.parseInt(callElem.getAttribute("first"));
			int ltid = Integer.parseInt(callElem.getAttribute("last"));

			// The region is left null if the container has no matching turns; getRegion then
			// returns null.
			m_region = m_mc.getSignedRegion(m_callid, ftid, ltid);
			if (m_region != null) {
				m_firstTurn = 0;
				m_lastTurn = m_region.length -1;
			}

			m_roster = new HashMap();

			XMLElement rosterElem = bodyRoot.getChild("Roster");
			for (int i = 0; i < rosterElem.getNumChildren(); i++) {
				ASCIIString pid = new ASCIIString(rosterElem.getChild(i).getData());
				PrincipalSignature ps = new PrincipalSignature(pid, NONE);
				m_roster.put(pid, ps);
			}

			// The source must be fetched before processSigned, because verification runs over
			// these bytes.
			m_source = getXMLScript(m_callid, ftid, ltid);

			// Checks the requestor's own signature embedded in the request; it is ignored if the
			// requestor is not on the roster.
			processSigned(m_requestor, bodyRoot);

			m_loaded = true;
			// Wakes threads blocked in checkLoaded.
			this.notifyAll();

			m_client.getLogger().log(Level.FINEST, "everything ok from load turn");

			return true;
		} catch (XMLSyntaxException e) {
			m_client.getLogger().log(Level.WARNING, "bad signature body");
			return false;
		} catch (CommunicationException e) {
			m_client.getLogger().log(Level.WARNING, "comm error", e);
			return false;
		}

	}

	/*
	 * Process a signed signature.
	 *
	 * @param pid principal that sent it
	 * @param bodyRoot XML root element
	 */
	void processSigned(ASCIIString pid, XMLElement bodyRoot) {
		PrincipalSignature ps = lookupPrincipal(pid);
		// Signature and assertion are stored even when verification fails; the status then becomes
		// INVALID.
		if (ps != null && ps.getStatus() == NONE) {
			try {
				XMLElement signElem = bodyRoot.getChild("Signature");
				XMLElement nameElem = bodyRoot.getChild("NameAssertion");

				String signature = new XPath(signElem).getCanonicalXML();
				NameAssertion creds = new NameAssertion(nameElem);

				ps.setSignature(signature);
				ps.setNameAssertion(creds);

				if (XMLSignature.verify(
					m_source.getBytes(),
					m_uri,
					signature,
					creds.getPublicValue()
				)) {
					ps.setStatus(SIGNED);
				} else {
					ps.setStatus(INVALID);
				}
			} catch (NAInvalidSignatureException e) {
				m_client.getLogger().log(Level.WARNING, "name assertion exception", e);
				ps.setStatus(INVALID);
			}
		}
	}

	/*
	 * Process a declined signature.
	 *
	 * @param pid principal that declined it
	 */
	void processDeclined(ASCIIString pid) {
		PrincipalSignature ps = lookupPrincipal(pid);
		if (ps != null && ps.getStatus() == NONE) {
			ps.setStatus(DECLINED);
		}
	}

	/*
	 * Lookup a principal by name.
	 *
	 * @param pid distinguished principal name
	 * @return signature, <CODE>null</CODE> if PID not on the roster
	 */
	private PrincipalSignature lookupPrincipal(String pid) {
		// Roster keys are ASCIIString, so the name is wrapped before lookup.
		return (PrincipalSignature) m_roster.get(new ASCIIString(pid));
	}

	/*
	 * Lookup a principal by name.
	 *
	 * @param pid distinguished principal name
	 * @return signature, <CODE>null</CODE> if PID not on the roster
	 */
	private PrincipalSignature lookupPrincipal(ASCIIString pid) {
		return (PrincipalSignature) m_roster.get(pid);
	}

	private class PrincipalSignature {
		private ASCIIString m_pid;
		private int m_status;
		private NameAssertion m_na;
		private String m_signature;

		PrincipalSignature(ASCIIString pid, int status) {
			m_pid = pid;
			m_status = status;
			m_na = null;
			m_signature = null;
		}

		int getStatus() { return m_status; }
		void setStatus(int status) { m_status = status; }

		NameAssertion getNameAssertion() { return m_na; }
		void setNameAssertion(NameAssertion na) { m_na = na; }

		String getSignature() { return m_signature; }
		void setSignature(String signature) { m_signature = signature; }
	}


	private ASCIIString getXMLScript(ASCIIString callid, int ftid, int ltid) throws CommunicationException {
		HeaderValue callhv = new HeaderValue();
		callhv.setPrimary(callid);
		callhv.setParameter(Protocol.FIRST_P, ASCIIString.valueOf(ftid));
		callhv.setParameter(Protocol.LAST_P, ASCIIString.valueOf(ltid));

		HeaderValue fmthv = new HeaderValue();
		fmthv.setPrimary(new ASCIIString("text/xml"));
		fmthv.setParameter(Protocol.ATTACHMENTS_P, Protocol.HASH_V);

		RequestManager rm = m_client.getRequestManager();
		Request req = rm.newRequest(m_mc.getServer(), Protocol.SCRIPT_METHOD);
		req.addHeader(Protocol.IM_CALL_ID_H, callhv.format());
		req.addHeader(Protocol.IM_FORMAT_H, fmthv.format());
		req.addHeader(Protocol.IM_DISPOSITION_H, Protocol.INLINE_V);

		try {
			// The wait is longer than the 6000 used for HELLO and NOTE. A non-200 code throws
			// without unbinding the server.
			Response rsp = req.sendSynch(30000);
			if (rsp.getCode() == Protocol.OK) {
				rsp.decrypt(m_client.getKeyResolver());
				return new ASCIIString(rsp.getBody());
			} else {
				throw new CommunicationException("script request failed: " + Protocol.getPhrase(rsp.getCode()));
			}
		} catch (TimedOutException e) {
			// reportException throws CommunicationException and unbinds the client from its
			// server.
			m_client.reportException(Protocol.SCRIPT_METHOD, Protocol.TIMED_OUT);
			return null;
		} catch (NotDecryptedException e) {
			m_client.getLogger().log(Level.WARNING, "decryption failure", e);
			throw new CommunicationException("script request failed: decryption");
		}
	}

	/*
	 * Get the URI for this call
	 */
	private String makeUri(XMLElement callElem) {
		String id = callElem.getAttribute("id");
		String first = callElem.getAttribute("first");
		String last = callElem.getAttribute("last");

		// The id must contain '@'. Otherwise substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int ats = id.indexOf('@');
		String domain = id.substring(ats+1);
		String uid = id.substring(0, ats);

		return new StringBuffer()
			.append("ssim.")
			.append(domain)
			.append("/")
			.append(uid)
			.append("/t?")
			.append(first)
			.append("+")
			.append(last)
			.toString();
	}

	private XMLElement makeRoster() {
		// One Principal element per roster key; loadTurn reads their data back as the roster.
		XMLElement rElem = new XMLElement(s_xmlns, "Roster");
		Iterator i = m_roster.keySet().iterator();
		while (i.hasNext()) {
			ASCIIString pid = (ASCIIString) i.next();
			XMLElement pElem = new XMLElement(s_xmlns, "Principal", pid.toString());
			rElem.addChild(pElem);
		}
		return rElem;
	}
}
