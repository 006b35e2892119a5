/*
 * Carries the outcome of a remote call as XML: either a Payload element holding the return value,
 * or one failure of three kinds, namely a SigRException, a wrapped RuntimeException or a wrapped
 * Error. Each constructor sets at most one of these. toXML writes a RespCode number and the
 * matching payload, and the package constructor used by SigRResponseReader switches on that code
 * to choose the right reader. A response built by a failure constructor has no return element, so
 * getReturn gives null.
 */
package landavio.roep;

import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

/**
 * Response message sent by the server to the client.
 */

public final class SigRResponse extends SigRMessage
		implements XMLSerializableWriter {

	private static final String RESP_DM = "Response";

	/**
	 * Codes written under RespCode; writer and reader must agree on these four values.
	 */
	private static final int NO_ERROR = 0;

	private static final int SIG_RE = 1;

	private static final int SIG_RUNTIME_RE = 2;

	private static final int SIG_ERR = 3;

	private static final String PROTOCOL_VER_DM = "RProtocolVersion";

	private static final String PAYLOAD_DM = "Payload";

	private static final String RESP_TYPE_DM = "RespCode";

	private XMLElement m_return;

	private SigRException m_sigRException;

	private SigRRuntimeException m_sigRRuntimeException;

	private SigRError m_sigRError;

	public SigRResponse() {
		m_return = new XMLElement(null, PAYLOAD_DM);
	}

	public SigRResponse(SigRException sre) {
		m_sigRException = sre;
	}

	public SigRResponse(RuntimeException sre) {
		m_sigRRuntimeException = new SigRRuntimeException(sre);
	}

	public SigRResponse(Error sre) {
		m_sigRError = new SigRError(sre);
	}

	/**
	 * The exception is wrapped in a SigRException whose message names e's class and message, and
	 * its stack is kept as text.
	 */
	public SigRResponse(Exception e, boolean difSig) {
		this(new SigRException(e));
	}

	public XMLElement getReturn() {
		return m_return;
	}

	/**
	 * True when any of the three failure fields is set.
	 */
	public boolean hadException() {
		return wasRuntimeException() || wasError() || wasNormalException();
	}

	public SigRException getSigRException() {
		return m_sigRException;
	}

	public SigRRuntimeException getSigRRuntimeException() {
		return m_sigRRuntimeException;
	}

	public SigRError getSigRError() {
		return m_sigRError;
	}

	public boolean wasRuntimeException() {
		return m_sigRRuntimeException != null;
	}

	public boolean wasError() {
		return m_sigRError != null;
	}

	public boolean wasNormalException() {
		return m_sigRException != null;
	}

	SigRResponse(boolean difSig, XMLElement container)
			throws XMLSerializationException {

		// An absent RespCode defaults to 10, which matches no case and so ends in the exception
		// below.
		int respCode = XMLSerialization.readInt(container, RESP_TYPE_DM, 10);
		switch (respCode) {
			case NO_ERROR:
				// With a null fallback, a success response that lacks a Payload element leaves
				// getReturn null.
				m_return = XMLSerialization.readXML(container,
						PAYLOAD_DM,
						null);
				break;
			case SIG_RE:
				m_sigRException = (SigRException) XMLSerialization.readObject(container,
						PAYLOAD_DM,
						SigRException.getReader(),
						null);
				break;
			case SIG_RUNTIME_RE:
				m_sigRRuntimeException = (SigRRuntimeException) XMLSerialization.readObject(container,
						PAYLOAD_DM,
						SigRRuntimeException.getReader(),
						null);
				break;
			case SIG_ERR:
				m_sigRError = (SigRError) XMLSerialization.readObject(container,
						PAYLOAD_DM,
						SigRError.getReader(),
						null);
				break;
			default:
				throw new XMLSerializationException("Unknown response code: "
						+ respCode);
		}

	}

	/**
	 * Writes the response as a "Response" child of a throwaway element named "a" and serializes
	 * only that child. On any failure it prints the trace and returns null.
	 */
	public static String toXMLString(SigRResponse resp) {
		XMLElement ret = new XMLElement(null, "a");
		XMLSerialization.writeObject(ret, RESP_DM, resp);

		try {
			return ret.getChild(0).toXMLString();
		} catch (Exception canNotHappen) {
			canNotHappen.printStackTrace();
			return null;
		}
	}

	/**
	 * If several failure fields were set, the runtime exception wins over the error, and the error
	 * over the checked exception; the constructors set only one.
	 */
	public void toXML(XMLElement container) {
		if (hadException()) {
			XMLSerializableWriter payload = null;
			int respType = -1;
			if (wasRuntimeException()) {
				respType = SIG_RUNTIME_RE;
				payload = m_sigRRuntimeException;
			} else if (wasError()) {
				respType = SIG_ERR;
				payload = m_sigRError;
			} else if (wasNormalException()) {
				respType = SIG_RE;
				payload = m_sigRException;
			}
			XMLSerialization.writeInt(container, RESP_TYPE_DM, respType);
			XMLSerialization.writeObject(container, PAYLOAD_DM, payload);
		} else {
			// The literal 0 is the NO_ERROR code that the reading constructor expects for a normal
			// return.
			XMLSerialization.writeInt(container, RESP_TYPE_DM, 0);
			XMLSerialization.writeXML(container, PAYLOAD_DM, m_return);
		}
	}

	public final static SigRResponseReader s_reader = new SigRResponseReader();

	public final static XMLSerializableReader getReader() {
		return s_reader;
	}
}
