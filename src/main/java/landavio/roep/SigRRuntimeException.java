/*
 * An unchecked exception that stands in for a RuntimeException from the other side. It holds that
 * exception's class name, message and stack as plain strings rather than the object itself, so
 * reading it back from XML loads no class by name. toXML and the package constructor use the same
 * three element names, and getMessage and the printStackTrace overloads show this carried text
 * next to the local trace.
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

public class SigRRuntimeException extends RuntimeException
		implements XMLSerializableWriter {
	/**
	 * Same element name as CLASS_NAME_DM in SigRExceptionConst, declared here because this class
	 * does not implement that interface.
	 */
	private static final String CLASS_NAME_DM = "ClassName";

	private static final String STACK_DM = "Stack";

	private static final String REMOTE_MSG_DM = "Message";

	private String m_remoteExceptionClassName;

	private String m_remoteStack;

	private String m_remoteMessage;

	/**
	 * t must be non-null. Its stack is captured as text at this point, and t itself is neither
	 * kept nor set as the cause.
	 */
	public SigRRuntimeException(RuntimeException t) {
		this(t.getClass().getName(), t.getMessage(), StackUtils.stackToString(t));
	}

	/**
	 * No message is passed to super; getMessage builds its text from these fields instead.
	 */
	public SigRRuntimeException(String className, String msg, String stack) {
		m_remoteExceptionClassName = className;
		m_remoteStack = stack;
		m_remoteMessage = msg;
	}

	/**
	 * The fields start null, so an element missing from the XML leaves that field null.
	 */
	SigRRuntimeException(XMLElement container)
			throws XMLSerializationException {
		m_remoteExceptionClassName = XMLSerialization.readString(container,
				CLASS_NAME_DM,
				m_remoteExceptionClassName);
		m_remoteStack = XMLSerialization.readString(container,
				STACK_DM,
				m_remoteStack);
		m_remoteMessage = XMLSerialization.readString(container,
				REMOTE_MSG_DM,
				m_remoteMessage);
	}

	/**
	 * @param remoteExceptionClassName The remoteExceptionClassName to set.
	 */
	public void setRemoteExceptionClassName(String remoteExceptionClassName) {
		this.m_remoteExceptionClassName = remoteExceptionClassName;
	}

	/**
	 * @return Returns the remoteExceptionClassName.
	 */
	public String getRemoteExceptionClassName() {
		return m_remoteExceptionClassName;
	}

	/**
	 * @param remoteStack The remoteStack to set.
	 */
	public void setRemoteStack(String remoteStack) {
		this.m_remoteStack = remoteStack;
	}

	/**
	 * @return Returns the remoteStack.
	 */
	public String getRemoteStack() {
		return m_remoteStack;
	}

	/**
	 * @param remoteMessage The remoteMessage to set.
	 */
	public void setRemoteMessage(String remoteMessage) {
		this.m_remoteMessage = remoteMessage;
	}

	/**
	 * @return Returns the remoteMessage.
	 */
	public String getRemoteMessage() {
		return m_remoteMessage;
	}

	/**
	 * Null parts print as "null". For example, class java.lang.IllegalStateException with no
	 * message gives "Remoted exception of class: java.lang.IllegalStateException, remote message:
	 * null".
	 */
	public String getMessage() {
		return "Remoted exception of class: " + m_remoteExceptionClassName
				+ ", remote message: " + m_remoteMessage;
	}

	/**
	 * The local trace shows where this wrapper was created; the remote stack, when present, is
	 * printed after it. The two overloads below do the same on the given stream.
	 */
	public void printStackTrace() {
		super.printStackTrace(System.err);
		if (m_remoteStack != null) {
			System.err.println("(chained remote)");
			System.err.println(m_remoteStack);
		}
	}

	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (m_remoteStack != null) {
			s.println("(chained remote)");
			s.println(m_remoteStack);
		}
	}

	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (m_remoteStack != null) {
			s.println("(chained remote)");
			s.println(m_remoteStack);
		}
	}

	/**
	 * Only the three carried strings are written; this wrapper's own local stack is not included.
	 */
	public void toXML(XMLElement container) {
		XMLSerialization.writeString(container,
				CLASS_NAME_DM,
				m_remoteExceptionClassName);
		XMLSerialization.writeString(container, STACK_DM, m_remoteStack);
		XMLSerialization.writeString(container,
				REMOTE_MSG_DM,
				m_remoteMessage);
	}

	/**
	 * One shared reader serves every call to getReader.
	 */
	private static final SigRRuntimeExceptionReader s_reader
			= new SigRRuntimeExceptionReader();

	public final static XMLSerializableReader getReader() {
		return s_reader;
	}

}
