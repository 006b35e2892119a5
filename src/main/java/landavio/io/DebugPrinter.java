/*
 * Prints each file it is handed, with its reason code, to the given stream, and always returns
 * true.
 */
package landavio.io;

import java.io.PrintStream;

class DebugPrinter implements SymbolicFileSetVisitor {
	DebugPrinter(PrintStream ps) {
		m_ps = ps;
	}
	
	public boolean interestingFileEncountered(SymbolicFile file, SymbolicFileSet thisSet, int interestingBecause) {
		m_ps.println("****DEBUG**** [SymbolicFileSet][$DebugPrinter][interestingFileEncountered()]  found " + file.toPathString() + " and is interesting because " + interestingBecause);
		return true;
	}
	PrintStream m_ps;
}
