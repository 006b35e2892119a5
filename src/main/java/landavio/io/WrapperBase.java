/*
 * Forms one node of a SymbolicFileSet tree: a parent link that is null for a root, a name, and a
 * SymbolicFile that is cached once and built from the names on the way up when first needed.
 */
package landavio.io;

import java.util.ArrayList;

/**
 * Base wrapper class for the nodes of a SymbolicFileSet.
 */
class WrapperBase {
	WrapperBase parent;
	String name;
	SymbolicFile sym;

	WrapperBase(
		WrapperBase parent,
		String name,
		SymbolicFile sym) {

		this.parent = parent;
		this.name = name;
		this.sym = sym;
	}

	public boolean equals(WrapperBase other) {
		return other.name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	boolean isRoot() {
		return parent == null;
	}

	WrapperBase getParent() {
		return parent;
	}

	WrapperBase getRoot() {
		if (isRoot()) {
			return this;
		} else {
			return getParent().getRoot();
		}
	}

	/**
	 * Calling toSymbolicFile first fills sym, so the path is always available here.
	 */
	String[] getPathToRoot() {
		if (sym == null) {
			toSymbolicFile();
		}
		return sym.getPath();
	}

	void buildPathToRoot(ArrayList list) {
		if (isRoot()) {
			return;
		} else {
			list.add(0, name);
			parent.buildPathToRoot(list);
		}
	}

	/**
	 * Example: file b.txt under directory a under root docs gives root docs with path [a, b.txt];
	 * buildPathToRoot inserts at index 0 while climbing, which yields root-to-leaf order.
	 */
	SymbolicFile toSymbolicFile() {
		if (sym == null) {
			ArrayList pathToRoot = new ArrayList();
			buildPathToRoot(pathToRoot);
			sym =
				new SymbolicFile(
					getRoot().name,
					(String[]) (pathToRoot
						.toArray(new String[pathToRoot.size()])));
		}
		return sym;
	}

}
