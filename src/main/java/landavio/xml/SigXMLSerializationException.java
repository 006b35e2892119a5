package landavio.xml;

import landavio.BaseSigException;
import landavio.UnexpectedJavaException;

/**
 * Used for any exceptional condition running or testing class XMLSerialization
 */

/*
 * To Do :
 *  - add messages to core
 */

public class SigXMLSerializationException extends BaseSigException {
	public SigXMLSerializationException(String msg) {
		// Even with no cause, a chained UnexpectedJavaException is still set, built from null.
		this(msg, null);
	}

	public SigXMLSerializationException(String msg, XMLSerializationException chainedEx) {
		super("TODO:1INSERT_ERROR_CODE", "core", msg);
		// The cause is wrapped, not stored directly.
		this.setChainedError(new UnexpectedJavaException(chainedEx));
	}

	/**
	 * The system message is the same text as getMessage().
	 */
	public String getSystemMessage() { return getMessage(); }
}
