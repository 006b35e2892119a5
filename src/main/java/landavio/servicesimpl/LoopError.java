/*
 * Fixed SigError with code "100", facility "core" and severity 3, whose system message reports a
 * cyclic error chain; it ends any chain because it has no chained error.
 */
package landavio.servicesimpl;

import landavio.LString;
import landavio.Localizer;
import landavio.SigError;

class LoopError implements SigError
 {
	public String getErrorCode() {return "100";}
	public String getFacility() {return "core";}
	public int getSeverity() {return 3;}
	public LString getLocalizedMessage(Localizer loc) {return null;}
	public String getSystemMessage() {return "Cyclic loop in chained errors (supressed here)";}
	public SigError getChainedError() {return null;}
	public boolean hasChainedError() {return false;}
	public boolean isStackSignificant() {return false;}
 }
