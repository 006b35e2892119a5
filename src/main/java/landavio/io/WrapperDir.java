package landavio.io;

import java.util.HashMap;

/**
 * A directory node of a SymbolicFileSet. Its child files and child directories are kept
 * apart, each by name; children are created with this directory as their parent.
 */
class WrapperDir extends WrapperBase {
	private HashMap m_files = new HashMap();
	private HashMap m_dirs = new HashMap();

	WrapperDir(
		WrapperBase parent,
		String name,
		SymbolicFile sym) {

		super(parent, name, sym);
	}

	/**
	 * Returns the child file of that name, created when it is not there yet.
	 */
	WrapperBase createChildFile(String name) {
		WrapperBase child = getChildFile(name);
		if (child == null) {
			child = new WrapperBase(this, name, null);
			m_files.put(name, child);
		}
		return child;
	}

	/**
	 * Returns the child directory of that name, created when it is not there yet.
	 */
	WrapperDir createChildDir(String name) {
		WrapperDir child = getChildDir(name);
		if (child == null) {
			child = new WrapperDir(this, name, null);
			m_dirs.put(name, child);
		}
		return child;
	}

	WrapperBase getChildFile(String name) {
		return (WrapperBase)m_files.get(name);
	}

	WrapperDir getChildDir(String name) {
		return (WrapperDir)m_dirs.get(name);
	}

	boolean containsFile(String name) {
		return m_files.containsKey(name);
	}

	boolean containsDir(String name) {
		return m_dirs.containsKey(name);
	}

	boolean hasChildFiles() {
		return !m_files.isEmpty();
	}

	boolean hasChildDirs() {
		return !m_dirs.isEmpty();
	}

	WrapperBase[] listChildFiles() {
		return (WrapperBase[])m_files.values().toArray(new WrapperBase[m_files.size()]);
	}

	WrapperDir[] listChildDirs() {
		return (WrapperDir[])m_dirs.values().toArray(new WrapperDir[m_dirs.size()]);
	}

	void removeChildDir(String name) {
		m_dirs.remove(name);
	}

	void removeChildFile(String name) {
		m_files.remove(name);
	}
}
