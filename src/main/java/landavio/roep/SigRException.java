/*
 * A checked exception that can travel as XML. toXML writes the concrete class name, the combined
 * message and this exception's stack text, then calls subTOXML. SigRExceptionReader later creates
 * the named class with its no-argument constructor and calls restore, which fills the remote
 * message and stack and then calls subRestore, so subclasses add their own fields after the base
 * ones in each direction. The wrapping constructors keep the wrapped throwable only as text: its
 * stack goes into m_localStack and is printed after this exception's own trace.
 */
package landavio.roep;

import java.io.PrintStream;
import java.io.PrintWriter;

import landavio.util.StackUtils;
import landavio.xml.XMLElement;
import landavio.xml.XMLSerializableReader;
import landavio.xml.XMLSerializableWriter;
import landavio.xml.XMLSerialization;
import landavio.xml.XMLSerializationException;

public class SigRException extends Exception
		implements XMLSerializableWriter, SigRExceptionConst {

	private static final String MESSAGE_DM = "Message";

	private static final String STACK_DM = "Stack";

	/**
	 * Message read back by restore; getMessage puts it in front of this instance's own message.
	 */
	private String m_remotedMessage;

	private String m_remoteStack;

	/**
	 * Stack text of a wrapped throwable; it stays null unless one of the two wrapping constructors
	 * ran.
	 */
	private String m_localStack;

	public SigRException() {
		super();
	}

	public SigRException(String msg) {
		super(msg);
	}

	/**
	 * ex must be non-null because its class is read. It is folded into the message and
	 * m_localStack but not passed to super as a cause.
	 */
	public SigRException(Throwable ex) {
		super("Chained exception: " + ex.getClass().getName()
				+ " with message: " + ex.getMessage());
		m_localStack = StackUtils.stackToString(ex);
	}

	public SigRException(String msg, Throwable ex) {
		super(msg + ", Chained exception: " + ex.getClass().getName()
				+ " with message: " + ex.getMessage());
		m_localStack = StackUtils.stackToString(ex);
	}

	/**
	 * Runs on a freshly built instance, so the fields passed as fallbacks are still null and stay
	 * null when an element is absent.
	 */
	final void restore(XMLElement container)
			throws XMLSerializationException {
		m_remotedMessage = XMLSerialization.readString(container,
				MESSAGE_DM,
				m_remotedMessage);
		m_remoteStack = XMLSerialization.readString(container,
				STACK_DM,
				m_remoteStack);
		subRestore(container);
	}

	protected void subRestore(XMLElement container)
			throws XMLSerializationException {
		// Nothing for default implementation.
	}

	public final void toXML(XMLElement container) {
		// The class name lets the reader reconstitute the concrete exception type.
		XMLSerialization.writeString(container, CLASS_NAME_DM, getClass()
				.getName());
		// getMessage already includes any restored remote message, so an exception that is
		// restored and sent on carries the joined text.
		XMLSerialization.writeString(container, MESSAGE_DM, getMessage());
		XMLSerialization.writeString(container,
				STACK_DM,
				StackUtils.stackToString(this));
		subTOXML(container);
	}

	protected void subTOXML(XMLElement container) {
		// Nothing by default
	}

	/**
	 * Joins the two parts with no separator and treats null as empty. For example, remote "A" and
	 * own "B" give "AB", and the result is never null.
	 */
	public String getMessage() {
		String own = super.getMessage();
		return (m_remotedMessage == null ? "" : m_remotedMessage)
				+ (own == null ? "" : own);
	}

	/**
	 * Prints the normal trace, then the wrapped local stack, then the remote stack, skipping
	 * whichever is null; the two overloads below do the same on the given stream.
	 */
	public void printStackTrace() {
		super.printStackTrace(System.err);
		if (m_localStack != null) {
			System.err.println("(chained with)");
			System.err.println(m_localStack);
		}
		if (m_remoteStack != null) {
			System.err.println("(chained remote)");
			System.err.println(m_remoteStack);
		}
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (m_localStack != null) {
			s.println("(chained with)");
			s.println(m_localStack);
		}
		if (m_remoteStack != null) {
			s.println("(chained remote)");
			s.println(m_remoteStack);
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (m_localStack != null) {
			s.println("(chained with)");
			s.println(m_localStack);
		}
		if (m_remoteStack != null) {
			s.println("(chained remote)");
			s.println(m_remoteStack);
		}
	}

	/**
	 * One shared reader serves every call to getReader.
	 */
	private static final SigRExceptionReader s_reader
			= new SigRExceptionReader();

	public final static XMLSerializableReader getReader() {
		return s_reader;
	}
}
