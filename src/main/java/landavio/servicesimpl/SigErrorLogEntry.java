package landavio.servicesimpl;

import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import landavio.SigError;
import landavio.io.ASCII;
import landavio.io.BuffTokenizer;
import landavio.io.IOUtils;
import landavio.util.StackUtils;

/** A log entry for a SigError. Knows how to store an error
 *  (and its chain) to a string.
 */
public class SigErrorLogEntry implements ASCII {
	private static final String s_lineSep = 
		System.getProperty("line.separator", "\n");
	private static final String OPEN_TOKEN = "BEGIN_SIG_ERROR";
	private static final byte [] OPEN_TOKEN_BYTES = OPEN_TOKEN.getBytes();
	private static final int OPEN_TOKEN_BYTES_LENGTH = OPEN_TOKEN_BYTES.length;
	private static final String CHAINED_WITH = "CHAINED_WITH_ERROR";
	private static final String FACILITY = "Facility:";
	private static final String SEVERITY = "Severity:";
	private static final String ERROR_CODE = "ErrorCode:";
	private static final String SYSTEM_MESSAGE = "SystemMessage:";
	private static final String NO_STACK = "NoStackTrace";
	private static final String BEGIN_STACK = "BEGIN_STACK_TRACE";
	private static final String END_STACK = "ENDOF_STACK_TRACE";
	private static final String CLOSE_TOKEN = "ENDOF_SIG_ERROR";
	
	private static final LoopError s_loopInChainError  = new LoopError();

	private String m_facility;
	private String m_errorCode;
	private int m_severity;
	private String m_systemMessage;
	private String m_stack;
	private SigErrorLogEntry m_chainedWith;
	private BuffTokenizer m_tokenizer;

	void setFacility(String facility) {
		m_facility = facility;
	}

	/** @return Identifies what pile of software is responsible
	 *          for the error.
	 */
	public String getFacility() {
		return m_facility;
	}

	void setErrorCode(String errorCode) {
		m_errorCode = errorCode;
	}

	/** @return Identifies the specific problem.
	 */
	public String getErrorCode() {
		return m_errorCode;
	}

	void setSeverity(int severity) {
		m_severity = severity;
	}

	/** @return Integer representing the severity of the error.
	 */
	public int getSeverity() {
		return m_severity;
	}

	void setSystemMessage(String systemMessage) {
		m_systemMessage = systemMessage;
	}

	/** @return What happened, in short, descriptive terms.
	 */
	public String getSystemMessage() {
		return m_systemMessage;
	}

	/**
	 *  Store a stack trace like that produced by Throwable.printStackTrace()
	 */
	void setStack(String stack) {
		m_stack = stack;
	}

	/** @return The stack where the error occurred (if applicable), as
	 *          a String which looks like the output of Throwable.printStackTrace()
	 *          or null if this error has no stack component.
	 */
	public String getStack() {
		return m_stack;
	}

	void setChainedWith(SigErrorLogEntry chainedWith) {
		m_chainedWith = chainedWith;
	}

	public SigErrorLogEntry getChainedWith() {
		return m_chainedWith;
	}

	public boolean hasChainedError() {
		return m_chainedWith != null;
	}

	public void setStateFrom(String bufferedInput, SimpleDateFormat sdf) throws StreamCorruptedException {
		setStateFrom(bufferedInput.getBytes(), sdf);
	}

	public void setStateFrom(byte [] bufferedInput, SimpleDateFormat sdf) throws StreamCorruptedException {
		//STUB
	}

	/** (May return null.)
	 */
	public static final SigErrorLogEntry parse(byte[] buffer, int offset, int len) throws StreamCorruptedException {
		return null;
	}
	
	/** Encode a SigError and its chained errors into a String.
	 */
	public static String toString(SigError t) {
		StringBuffer sb = new StringBuffer();
		synchronized (sb) {
		  toStringBuffer(t, sb);
		}
		return sb.toString();
	}

	public static void toStringBuffer(SigError t, StringBuffer sb) {
		sb.append(OPEN_TOKEN).append(s_lineSep);
		printErrorNoDelims(sb, t);
		if (t.hasChainedError()) {
			ArrayList chain = new ArrayList();
			chain.add(t); // avoid mutually recursive issues!
			for (t = t.getChainedError(); t != null; t = t.getChainedError()) {
				sb.append(CHAINED_WITH).append(s_lineSep);
				if (chain.contains(t)) {
					t = s_loopInChainError;
				}
				chain.add(t);
				printErrorNoDelims(sb, t);
			}
		}
		sb.append(CLOSE_TOKEN).append(s_lineSep);
	}

    /**
     *  Implemented as a linear search. Returns the position of
     *  the open token, or -1 if it is not found.
     */
	public static final int scanForErrorStart(byte [] buff, int offset, int len) {
		int pointer = offset;
		int lastReadableByte = offset + len;

		while (pointer + OPEN_TOKEN_BYTES_LENGTH <= lastReadableByte) {
			if (buff[pointer] != OPEN_TOKEN_BYTES[0]) {
				pointer++;
				continue;
			}
			if (IOUtils.regionMatches(OPEN_TOKEN_BYTES, 0, OPEN_TOKEN_BYTES_LENGTH, buff, pointer, lastReadableByte)) {
				return pointer;
			}
			pointer++;
		}
		return -1;
	}
	
	private static void printErrorNoDelims(StringBuffer sb, SigError t) {
		sb.
			append(FACILITY).append(' ').append(t.getFacility()).append(s_lineSep);
		sb.
			append(ERROR_CODE).append(' ').append(t.getErrorCode()).append(s_lineSep);
		sb.
			append(SEVERITY).append(' ').append(t.getSeverity()).append(s_lineSep);
		sb.
			append(SYSTEM_MESSAGE).append(' ').append(t.getSystemMessage()).append(s_lineSep);
		if ((t instanceof Throwable && t.isStackSignificant())
				|| (t instanceof GenericSigErrorShell && t.isStackSignificant()))
		{
			sb.
				append(BEGIN_STACK).append(s_lineSep);
			if (t instanceof GenericSigErrorShell) {
				sb.
					append(((GenericSigErrorShell)t).getStack()).append(s_lineSep);
			}
			else {
				sb.
					append(StackUtils.stackToString((Throwable)t)).append(s_lineSep);
			}
			sb.
				append(END_STACK).append(s_lineSep);
		}
		else {
			sb.
				append(NO_STACK).append(s_lineSep);
		}
	}
}
