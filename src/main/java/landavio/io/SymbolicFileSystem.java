package landavio.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The <em>SymbolicFileSystem</em> lets users assign symbolic names
 * (and aliases) to root directories of a file system, and translates
 * between <em>SymbolicFiles</em> (a root name plus a path below it)
 * and real <code>File</code>s.<br/>
 * Registering a root replaces the internal lookup structures with
 * updated copies rather than changing them in place.
 */
public class SymbolicFileSystem {
	private HashMap m_byTag = new HashMap();
	private HashMap m_byName = new HashMap();
	private ArrayList m_allSymRoots = new ArrayList();

	/**
	 * Create a new System which will contain no symbolic roots. Simple.
	 */
	public SymbolicFileSystem() {
		
	}

	/**
	 * Registers a new file system directory with the given tag and symbolic name.
	 * @param symbolicName The new symbolic name (unique)
	 * @param tag The globally unique tag.
	 * @param aka Alternative names for the root, may be null.
	 * @param file A reference to the associated data.
	 */
	public synchronized SymbolicFileRoot registerSymbolicFileRoot(
		String symbolicName, 
		Object tag,
		String[] aka, 
		File file)
		throws DuplicateSymFileTagException, DuplicateSymFileNameException {
			// A duplicate tag is reported before a duplicate name, and neither case registers
			// anything.
			if (m_byTag.containsKey(tag)) 	{
				throw new DuplicateSymFileTagException(tag);
			}
			// names are stored lower-cased
			if (m_byName.containsKey(symbolicName.toLowerCase())) {
				throw new DuplicateSymFileNameException(symbolicName);
			}
			// The copies are filled before the fields are reassigned. A reader that already holds
			// a map or list keeps a complete, unchanged one.
			HashMap newByTag = new HashMap(m_byTag);
			HashMap newByName = new HashMap(m_byName);
			ArrayList newAllSymRoots = new ArrayList(m_allSymRoots);			
			SymbolicFileRoot newRoot =
				new SymbolicFileRoot(symbolicName, tag, file, aka);
			newByTag.put(tag, newRoot);
			newByName.put(symbolicName.toLowerCase(), newRoot);
			newAllSymRoots.add(newRoot);

			m_byTag = newByTag;
			m_byName = newByName;
			m_allSymRoots = newAllSymRoots;
			return newRoot;
	}
	
	/**
	 * Update the contents of an existing root.
	 * @param sym The symbolic file to update, which must exist.
	 * @param newFile The new file.
	 */
	public void updateSymbolicFileRoot(SymbolicFileRoot sym, File newFile) {
		sym.setFile(newFile);
	}

	/**
	 * Check to see if a particular root name exists.
	 */
	public boolean rootExists(String symbol) {
		// This matches the stored lower-cased names exactly and ignores aliases.
		// rootExistsWithVariations covers both.
		return m_byName.containsKey(symbol);
	}

	/**
	 * Checks for a root by name or alias, ignoring case.
	 */
	public boolean rootExistsWithVariations(String symbol) {
		// Any exception, including NullPointerException for a null symbol, counts as not found.
		try {
			return (getRootBySymbol(symbol) != null);
		} catch (Exception ignore) {
			return false;
		}
	}

	public boolean rootExistsByTag(Object tag) {
		return m_byTag.get(tag) != null;
	}
	
	/**
	 * Looks up a root by name, falling back to the aliases.
	 */
	public SymbolicFileRoot getRootBySymbol(String symbol)
		throws NoSuchSymFileRootNameException {

		symbol = symbol.toLowerCase();

		SymbolicFileRoot ret =
			(SymbolicFileRoot) m_byName.get(symbol);
		if (ret == null) {
			// Reading the list once keeps the loop on a single list, even if a registration swaps
			// m_allSymRoots meanwhile. The first matching alias in registration order wins.
			final ArrayList allRoots = m_allSymRoots;
			for (int i = 0; i < allRoots.size(); i++) {
				if (((SymbolicFileRoot) allRoots.get(i)).isAKA(symbol)) {
					return (SymbolicFileRoot) allRoots.get(i);
				}
			}
			throw new NoSuchSymFileRootNameException(symbol);
		} else 
			return ret;
	}

	public SymbolicFileRoot getRootByTag(Object tag)
		throws NoSuchSymFileRootTagException {

		SymbolicFileRoot ret = (SymbolicFileRoot) m_byTag.get(tag);
		if (ret == null) {
			throw new NoSuchSymFileRootTagException(tag);
		} else {
			return ret;
		}
	}
	
	/**
	 * Returns the SymbolicFile corresponding to the pathinfo associated with the
	 * File being translated, or null if the given File references a location
	 * that is not currently indexed as a SymbolicRoot.
	 */
	public SymbolicFile toSymbolicFile(File file) {
		return toSymbolicFileImpl(
			file, 
			m_allSymRoots, 
			new ArrayList()
		);
		
	}
	
	/*
	 * Walks up from current until a registered root is found,
	 * collecting the names passed on the way.
	 */
	private SymbolicFile toSymbolicFileImpl(
		File current, ArrayList allRoots, List pathSoFar) {
		// Roots are compared with File.equals on abstract paths. Walking upward, the deepest
		// registered ancestor wins. Example: with roots /a and /a/b, the file /a/b/c maps to root
		// /a/b with path [c].
		int len = allRoots.size();
		SymbolicFileRoot guessRoot;
		for (int i = 0; i < len; i++) {
			guessRoot = (SymbolicFileRoot)allRoots.get(i);
			if (current.equals(guessRoot.getFile())) {
				return new SymbolicFile(
					guessRoot,
					(String[])pathSoFar.toArray(new String[pathSoFar.size()])
				);
			}
		}
		File parent = current.getParentFile();
		if (parent == null) {
			return null;
		}
		// Names are prepended so the path reads from the root down.
		pathSoFar.add(0, current.getName());
		return toSymbolicFileImpl(parent, allRoots, pathSoFar);
	}
	
	public File toFile(SymbolicFile sym)
		throws NoSuchSymFileRootNameException {
		SymbolicFileRoot root = getRootBySymbol(sym.getRoot());
		// The path is joined with the platform separator. A root file with path [x, y] gives
		// root/x/y.
		if (sym.getPath().length == 0) {
			return root.getFile();
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sym.getPath().length; i++) {
				if (i != 0)
					sb.append(File.separator);
				sb.append(sym.getPath()[i]);
			}
			return new File(root.getFile(), sb.toString());
		}
	}
	
	public File toFile(String serSym) throws NoSuchSymFileRootNameException {
		return toFile(SymbolicFile.fromPathString(serSym));
	}

}
