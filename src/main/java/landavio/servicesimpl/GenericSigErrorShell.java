/*
 * Presents a SigErrorLogEntry as a SigError by delegating each query to the wrapped entry, except
 * the localized message, which is always null.
 */
package landavio.servicesimpl;

import landavio.LString;
import landavio.Localizer;
import landavio.SigError;

class GenericSigErrorShell implements SigError {
	private SigErrorLogEntry m_wrapped = null;

	GenericSigErrorShell (SigErrorLogEntry wrapped) {
		m_wrapped = wrapped;
	}
	
	public String getErrorCode() {
		return m_wrapped.getErrorCode();
	}

	public String getFacility() {
		return m_wrapped.getFacility();
	}

	public int getSeverity() {
		return m_wrapped.getSeverity();
	}

	public LString getLocalizedMessage(Localizer localizer) {
		return null;
	}

	public String getSystemMessage() {
		return m_wrapped.getSystemMessage();
	}

	/**
	 * Wraps the chained entry in a fresh shell on each call, so the chain is walked one level at a
	 * time.
	 */
	public SigError getChainedError() {
		return m_wrapped.hasChainedError() ? new GenericSigErrorShell(m_wrapped.getChainedWith()) : null;
	}

	public boolean hasChainedError() {
		return m_wrapped.hasChainedError();
	}

	public boolean isStackSignificant() {
		return m_wrapped.getStack() != null;
	}
	
	String getStack() {
		return m_wrapped.getStack();
	}
}
