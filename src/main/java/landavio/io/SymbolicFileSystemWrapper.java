/*
 * Layers one symbolic file system over another: roots are registered only in this layer, and each
 * lookup or translation first tries this layer's own roots, then repeats the same call on the
 * wrapped system when that fails. Registration checks duplicates only against this layer, so a
 * name or tag here can shadow one in the wrapped system.
 */
package landavio.io;

import java.io.File;

/**
 * A class allowing wrapping of SymbolicFileSystems
 * to provide layered namespaces. Lookups that fail in
 * this file system fall back to the wrapped one.
 */
public class SymbolicFileSystemWrapper extends SymbolicFileSystem {
	private SymbolicFileSystem m_wrapped;

	public SymbolicFileSystemWrapper(SymbolicFileSystem wrapped) {
		m_wrapped = wrapped;
	}
	
	/**
	 * Replaces the fallback layer for later lookups; roots registered in this layer are kept.
	 */
	public void setWrapped(SymbolicFileSystem wrapped) {
		m_wrapped = wrapped;
	}
	
	public SymbolicFileSystem getWrapped() {
		return m_wrapped;
	} 

	public synchronized SymbolicFileRoot registerSymbolicFileRoot(
		String symbolicName,
		Object tag,
		String[] aka, 
		File file)
		throws DuplicateSymFileTagException, DuplicateSymFileNameException {
		return super.registerSymbolicFileRoot(symbolicName, tag, aka, file);
	}

	public boolean rootExists(String symbol) {
		if (!super.rootExists(symbol)) {
			return m_wrapped.rootExists(symbol);
		} else {
			return true;
		}
	}

	public SymbolicFileRoot getRootBySymbol(String symbol)
		throws NoSuchSymFileRootNameException {
			try {
				return super.getRootBySymbol(symbol);
			} catch (NoSuchSymFileRootNameException ex) {
				return m_wrapped.getRootBySymbol(symbol);
			}
	}

	public SymbolicFileRoot getRootByTag(Object tag)
		throws NoSuchSymFileRootTagException {
		try {
			return super.getRootByTag(tag);
		} catch (NoSuchSymFileRootTagException ex) {
			return m_wrapped.getRootByTag(tag);
		}
	}
	
	/**
	 * A null from this layer means no local root contains file, so the wrapped system translates
	 * the whole file.
	 */
	public SymbolicFile toSymbolicFile(File file) {
		SymbolicFile ret = super.toSymbolicFile(file);
		if (ret == null) {
			ret = m_wrapped.toSymbolicFile(file);
		}
		return ret;
	}

	public File toFile(SymbolicFile sym)
		throws NoSuchSymFileRootNameException {
			try {
				return super.toFile(sym);
			} catch (NoSuchSymFileRootNameException ex) {
				return m_wrapped.toFile(sym);
			}
	}

}
