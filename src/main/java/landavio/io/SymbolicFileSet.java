/*
 * Keeps an in-memory tree of symbolic directories and files below named roots, with the root nodes
 * held in m_roots under lower-cased root names. Adding goes through getDir and getFile, which walk
 * the path down from the root and create missing nodes when asked, so adding a deep path also
 * creates its ancestors; queries call the same walkers without creating anything. The tree can be
 * filled from a real directory or from XML written by writeTo. visitInterestingFiles walks it
 * depth first, reporting directories and files to a visitor that can stop the walk by returning
 * false.
 */
package landavio.io;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.HashMap;

import landavio.sigobj.SigSerObject;
import landavio.sigobj.SigSerObjectFactory;
import landavio.sigobj.SigSerialization;
import landavio.sigobj.SigSerializationException;
import landavio.xml.XMLElement;

/**
 * A set of symbolic files and directories, kept as trees
 * below named roots. The set can be populated from the
 * real file system or from XML, written back to XML, and
 * traversed with a {@link SymbolicFileSetVisitor}, which is
 * told for each directory whether it holds only files, only
 * directories, both, or nothing.
 */
public class SymbolicFileSet implements SigSerObject, SigSerObjectFactory {
	/**
	 * Classification codes; the visitor interface reuses SINGLE_FILE_VAL, SINGLE_DIR_VAL and
	 * MIXED_VAL for LEAF_FILE, LEAF_DIR and DIR_WITH_MIXED_CHILDREN.
	 */
	public static final int SINGLE_FILE_VAL = 0;
	public static final int SINGLE_DIR_VAL = 1;
	public static final int MANY_FILES_VAL = 2;
	public static final int MANY_DIRS_VAL = 3;
	public static final int MIXED_VAL = 4;
	public static final int EMPTY_VAL = 5;
	
	/* our FilenameFilter which only allows directories,
	 * basically the anti-file filter
	 */
	public static final FilenameFilter DIRECTORY_ONLY_FILTER = new DirOnlyFilter();
	/* root directory wrappers, keyed by lower-cased root name */
	private HashMap m_roots = new HashMap();
	
	/**
	 * Creates an empty SymbolicFileSet.
	 */
	public SymbolicFileSet() {
		
	}

	public boolean isSetEmpty() {
		return m_roots.isEmpty();
	}
	
	/**
	 * Creates the directory and every missing ancestor; adding a directory that already exists
	 * changes nothing except caching dir as its SymbolicFile when none was cached.
	 */
	public void addDirectory(SymbolicFile dir) {
		/* the underlying method automagically creates
		 * what it needs so not much to do here.
		 */
		getDir(dir, true);
	}
	
	public void addDirectory(SymbolicFile dir, String name) {
		addDirectory(new SymbolicFile(dir, name));	
	}
	
	/**
	 * Creates the parent chain if needed, then adds the named file under it.
	 */
	public void addFile(SymbolicFile dir, String fileName) {
		WrapperDir parent = getDir(dir, true);
		parent.createChildFile(fileName);
	}

	public void addFile(SymbolicFile file) {
		// same as directory argument, simple
		getFile(file, true);
	}
	
	public boolean fileExists(SymbolicFile file) {
		return getFile(file, false) != null;
	}
		
	public boolean dirExists(SymbolicFile dir) {
		return getDir(dir, false) != null;
	}
	
	/**
	 * Both this and containesDir return false when dir is not in the set.
	 */
	public boolean containsFile(SymbolicFile dir, String child) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? false : wd.containsFile(child));
	}

	public boolean containesDir(SymbolicFile dir, String child) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? false : wd.containsDir(child));
	}
	
	public SymbolicFile[] listRootsSF() {
		return wrapperArrayToSFArray(
			(WrapperBase[])m_roots.values().toArray(new WrapperBase[m_roots.size()])
		);
	}
	
	public String[] listRoots() {
		return wrapperArrayToStringArray(
			(WrapperBase[])m_roots.values().toArray(new WrapperBase[m_roots.size()])
		);		
	}
	
	/**
	 * Returns null, not an empty array, when dir is not in the set; the other list methods below
	 * follow the same rule.
	 */
	public SymbolicFile[] listFilesSF(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? null : wrapperArrayToSFArray(wd.listChildFiles())); 
	}
	
	public SymbolicFile[] listSubDirsSF(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? null : wrapperArrayToSFArray(wd.listChildDirs()));
	}
	
	public String[] listFiles(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? null : wrapperArrayToStringArray(wd.listChildFiles())); 
	}
	
	public String[] listSubDirs(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? null : wrapperArrayToStringArray(wd.listChildDirs()));
	}

	/**
	 * Also true when dir is not in the set, because both helpers return false for a missing
	 * directory.
	 */
	public boolean isEmpty(SymbolicFile dir) {
		return (!containsChildFiles(dir) && !containsChildDirs(dir));
	}
	
	public boolean containsChildFiles(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? false : wd.hasChildFiles());
	}
	
	public boolean containsChildDirs(SymbolicFile dir) {
		WrapperDir wd = getDir(dir, false);
		return (wd == null ? false : wd.hasChildDirs());
	}
	
	/**
	 * A root is dropped from m_roots by its lower-cased name; any other directory is unlinked from
	 * its parent, so its whole subtree can no longer be reached. A missing directory is ignored.
	 */
	public void removeDirectory(SymbolicFile dir) {
		WrapperDir doomed = getDir(dir, false);
		if (doomed != null) {
			if (doomed.isRoot()) {
				m_roots.remove(doomed.name.toLowerCase());
			} else {
				((WrapperDir)doomed.parent).removeChildDir(doomed.name);
			}
		}
	}
	
	public void removeDirectory(SymbolicFile parent, String name) {
		WrapperDir doomedParent = getDir(parent, false);
		if (doomedParent != null) {
			doomedParent.removeChildDir(name);
		}
	}

	/**
	 * getFile is called without creation, so a missing file or parent does nothing; otherwise the
	 * file's own name is removed from its parent directory.
	 */
	public void removeFile(SymbolicFile file) {
		WrapperBase doomed = getFile(file, false);
		if (doomed != null) {
			((WrapperDir)doomed.parent).removeChildFile(file.getName());
		}
	}
	
	public void removeFile(SymbolicFile parent, String name) {
		WrapperDir doomedParent = getDir(parent, false);
		if (doomedParent != null) {
			doomedParent.removeChildFile(name);
		}
	}
	
	/**
	 * The code comes from SetClassifier after it has seen every node the traversal reports.
	 */
	public int classifySet() {
		SetClassifier sc = new SetClassifier();
		visitInterestingFiles(sc);
		return sc.getClassification();
	}

	/**
	 * Returns 0 and adds nothing when dir is missing or is not a directory; otherwise the count
	 * includes symDir itself. Example: two files plus a subdirectory holding one file gives 3 from
	 * the top level, 1 from the subdirectory and 1 for symDir, so 5.
	 */
	public int populateFrom(SymbolicFile symDir, File dir, FilenameFilter filter) {
		if (!dir.exists() || !dir.isDirectory())
			return 0;
		addDirectory(symDir);
		return populateFromImpl(symDir, dir, filter) + 1;
	}
	
	public int populateFrom(SymbolicFile symDir, File dir) {
		return populateFrom(symDir, dir, null);
	}	

	private int populateFromImpl(SymbolicFile symDir, File dir, FilenameFilter filter) {
		int ret = 0;
		File[] children;
		// The filter is applied at every level, so a directory it rejects is skipped together with
		// its whole subtree.
		if (filter != null) {
			// listFiles gives null if the directory cannot be read; such a directory adds no
			// entries.
			children = dir.listFiles(filter);
		} else {
			children = dir.listFiles();
		}
		if (children == null)
			return ret;
		for (int i = 0; i < children.length; i++) {
			ret++;
			// Each child's symbolic path is the parent's symbolic path plus the real entry name.
			SymbolicFile childAsSym = new SymbolicFile(symDir, children[i].getName());
			if (children[i].isDirectory()) {
				this.addDirectory(childAsSym);
				ret += populateFromImpl(childAsSym, children[i], filter);
			} else {
				addFile(childAsSym);
			}
		}
		return ret;
	}

	/**
	 * The files are gathered by InterestingFileFinder from the same traversal that
	 * visitInterestingFiles performs.
	 */
	public SymbolicFile[] getInterestingFiles() {
		InterestingFileFinder iff = new InterestingFileFinder();
		visitInterestingFiles(iff);
		return iff.getFiles();
	}
	
	public void debugPrint(PrintStream ps) {
		visitInterestingFiles(new DebugPrinter(ps));
	}
	
	/**
	 * Roots are visited in HashMap value order, which is not defined; a false result from any
	 * nested call ends the whole traversal.
	 */
	public void visitInterestingFiles(SymbolicFileSetVisitor visitor) {
		WrapperDir[] roots = 
			(WrapperDir[])m_roots.values().toArray(new WrapperDir[m_roots.size()]);
		for (int i = 0; i < roots.length; i++) {
			if (!visitInterestingFilesImpl(visitor, roots[i])) {
				return;
			}
		}
	}
	
	public int getVersion() {
		return 1;
	}
	public String getFactoryClassName() {
		return getClass().getName();
	}
	/**
	 * Each root becomes a Root element holding its serialized SymbolicFile under the SymFile key
	 * plus a Contents element with the tree below it, the shape the XML constructor reads back.
	 */
	public void writeTo(XMLElement container) {
		SymbolicFile[] symFiles = listRootsSF();
		for (int i = 0; i < symFiles.length; i++) {
			XMLElement symFileRoot = new XMLElement(null, ROOT_EN);
			SigSerialization.writeObject(
				symFileRoot,
				"SymFile",
				symFiles[i]	
			);
			XMLElement contents = new XMLElement(null, CONTENTS_EN);
			symFileRoot.addChild(contents);
			drainSymFile(symFiles[i], contents);
			container.addChild(symFileRoot);
		}
	}
	
	/**
	 * Files are written before directories; each Dir element carries its name as data and holds
	 * its own File and Dir children, so directory b holding file c becomes a Dir b element
	 * containing a File c element.
	 */
	private void drainSymFile(SymbolicFile symFile, XMLElement into) {
		SymbolicFile[] files = listFilesSF(symFile);
		for (int i = 0; i < files.length; i++) {
			XMLElement childFile = new XMLElement(null, FILE_EN);
			childFile.setData(files[i].getName());
			into.addChild(childFile);
		}
		SymbolicFile[] dirs = listSubDirsSF(symFile);
		for (int i = 0; i < dirs.length; i++) {
			XMLElement childDir = new XMLElement(null, DIR_EN);
			childDir.setData(dirs[i].getName());
			into.addChild(childDir);
			drainSymFile(dirs[i], childDir);
		}		
	}
	/**
	 * The set acts as its own factory: restore builds a new set through the XML constructor,
	 * matching getFactoryClassName.
	 */
	public SigSerObject restore(XMLElement container, ClassLoader loader) 
		throws SigSerializationException {
			return new SymbolicFileSet(container);
	}
	
	/**
	 * Only Root elements are read; a root whose SymFile entry reads back as null is skipped, and a
	 * missing Contents element leaves that root empty.
	 */
	SymbolicFileSet(XMLElement container) 
		throws SigSerializationException {
			this();
			int numChildren = container.getNumChildren();
			for (int i = 0; i < numChildren; i++) {
				XMLElement child = container.getChild(i);
				// elements other than roots are ignored
				if (child.getElementName().equalsIgnoreCase(ROOT_EN)) {
					SymbolicFile sf = 
						(SymbolicFile)SigSerialization.readObject(child, "SymFile", null);
					if (sf != null) {
						this.addDirectory(sf);
						XMLElement contents = child.getOptChild(CONTENTS_EN);
						if (contents != null) {
							populateFromXML(sf, contents);
						}
					}
				}
			}			
	}	
	
	/**
	 * Names come from trimmed element data, so surrounding whitespace is dropped; child elements
	 * other than File and Dir are ignored.
	 */
	private void populateFromXML(SymbolicFile dir, XMLElement contents) {
		int numChildren = contents.getNumChildren();
		for (int i = 0; i < numChildren; i++) {
			XMLElement child = contents.getChild(i);
			if (child.getElementName().equalsIgnoreCase(FILE_EN)) {
				SymbolicFile sf = new SymbolicFile(dir, child.getTrimmedData());
				this.addFile(sf);
			} else if (child.getElementName().equalsIgnoreCase(DIR_EN)) {
				SymbolicFile sf = new SymbolicFile(dir, child.getTrimmedData());
				this.addDirectory(sf);
				populateFromXML(sf, child);
			}
		}
	}
	
	// variant of populateFromImpl which can leave out plain files
	private int populateFromImpl(SymbolicFile symDir, boolean includeFiles, File dir) {
		int ret = 0;
		File[] children = dir.listFiles();
		for (int i = 0; i < children.length; i++) {
			ret++;
			SymbolicFile childAsSym = new SymbolicFile(symDir, children[i].getName());
			if (children[i].isDirectory()) {
				this.addDirectory(childAsSym);
				ret += populateFromImpl(childAsSym, includeFiles, children[i]);
			} else if (includeFiles) {
				addFile(childAsSym);
			}
		}
		return ret;
	}
	
	/**
	 * Returns false once the visitor asks to stop, and every caller passes that up at once.
	 * Example: for a chain a/b/c where only c holds files, a and b each have a single child
	 * directory and are not reported; c is reported as DIR_WITH_ONLY_CHILD_FILES, then each of its
	 * files as LEAF_FILE.
	 */
	private boolean visitInterestingFilesImpl(SymbolicFileSetVisitor visitor, WrapperDir dir) {
		if (dir.hasChildDirs()) {
			if (dir.hasChildFiles()) {
			/* files and directories: report this directory, then
			 * recurse into the child directories and report each
			 * child file.
			 */
				if (!visitor.interestingFileEncountered(dir.toSymbolicFile(), this, SymbolicFileSetVisitor.DIR_WITH_MIXED_CHILDREN))
					return false;
				WrapperDir[] children = dir.listChildDirs();
				for (int i = 0; i < children.length; i++) {
					if (!visitInterestingFilesImpl(visitor, children[i])) {
						return false;
					}
				}
				WrapperBase[] childFiles = dir.listChildFiles();
				for (int i = 0; i < childFiles.length; i++) {
					if (!visitor.interestingFileEncountered(
						childFiles[i].toSymbolicFile(), 
						this, 
						SymbolicFileSetVisitor.LEAF_FILE
					)) {
						return false;
					}
				}
				return true;
			} else {
			/* only directories: recurse into each of them; this
			 * directory is reported only when it has more than
			 * one child directory.
			 */
				WrapperDir[] children = dir.listChildDirs();
				// With a single child directory this directory is passed over silently; with more
				// it is reported first, and a false answer there ends the traversal rather than
				// skipping only this subtree.
				if (children.length == 1 || visitor.interestingFileEncountered(dir.toSymbolicFile(), this, SymbolicFileSetVisitor.DIR_WITH_ONLY_CHILD_DIRS)) {
					for (int i = 0; i < children.length; i++) {
						if (!visitInterestingFilesImpl(visitor, children[i])) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			}
		} else if (dir.hasChildFiles()) {
		/* only files: report this directory, then each
		 * of its files.
		 */
			if (!visitor.interestingFileEncountered(dir.toSymbolicFile(), this, SymbolicFileSetVisitor.DIR_WITH_ONLY_CHILD_FILES))
				return false;
			WrapperBase[] childFiles = dir.listChildFiles();
			for (int i = 0; i < childFiles.length; i++) {
				if (!visitor.interestingFileEncountered(childFiles[i].toSymbolicFile(), this, SymbolicFileSetVisitor.LEAF_FILE))
					return false;
			}
			return true;
		} else {
		/* empty leaf directory; let the visitor decide
		 * whether it is interesting.
		 */
			return visitor.interestingFileEncountered(dir.toSymbolicFile(), this, SymbolicFileSetVisitor.LEAF_DIR);
		}
	}
	
	/**
	 * Uses each node's cached SymbolicFile, or builds one from the node's path when none is
	 * cached; null in gives null out.
	 */
	SymbolicFile[] wrapperArrayToSFArray(WrapperBase[] wb) {
		if (wb == null) return null;
		SymbolicFile[] ret = new SymbolicFile[wb.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = wb[i].toSymbolicFile();
		}
		return ret;
	}
	
	String[] wrapperArrayToStringArray(WrapperBase[] wb) {
		if (wb == null) return null;
		String[] ret = new String[wb.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = wb[i].name;
		}
		return ret;
	}

	private static final String ROOT_EN = "Root";
	private static final String CONTENTS_EN = "Contents";
	private static final String FILE_EN = "File";
	private static final String DIR_EN = "Dir";


	/**
	 * Roots are matched by lower-cased name, so Docs and docs share one root; a new root caches
	 * file as its SymbolicFile only when file.isRoot() is true.
	 */
	private WrapperDir getRoot(SymbolicFile file, boolean autoAdd) {
		WrapperDir ret =
			(WrapperDir)m_roots.get(file.getRoot().toLowerCase());
		if (autoAdd && ret == null) {
			ret =
				new WrapperDir(
					null,
					file.getRoot(),
					(file.isRoot() ? file : null)
				);
			m_roots.put(ret.name.toLowerCase(), ret);
		}
		return ret;
	}

	/**
	 * Returns null when file has no parent, or when the parent directory or the file itself is
	 * missing and autoCreate is false.
	 */
	private WrapperBase getFile(SymbolicFile file, boolean autoCreate) {
		SymbolicFile parent = file.getParent();
		if (parent == null) return null;

		WrapperDir parentWrapper = getDir(parent, autoCreate);
		if (parentWrapper == null) return null;

		WrapperBase child = parentWrapper.getChildFile(file.getName());
		if (child == null) {
			if (!autoCreate) return null;
			child = parentWrapper.createChildFile(file.getName());
		}
		if (child.sym == null) {
			child.sym = file;
		}
		return child;
	}

	private WrapperDir getDir(SymbolicFile dir, boolean autoCreate) {
		WrapperDir root = getRoot(dir, autoCreate);
		if (root == null)
			return null;
		WrapperDir ret = getDirImpl(root, dir.getPath(), 0, autoCreate);
		if (ret != null && ret.sym == null) {
			ret.sym = dir;
		}
		return ret;
	}

	/**
	 * Consumes one path segment per call. Example: path [a, b] goes from the root to a at pos 0,
	 * from a to b at pos 1, and returns b when pos reaches 2; an empty path returns the root
	 * itself.
	 */
	private WrapperDir getDirImpl(
		WrapperDir parent,
		String[] path,
		int pos,
		boolean autoCreate) {

		if (pos >= path.length)
			return parent;
		WrapperDir child = parent.getChildDir(path[pos]);
		if (child == null) {
			if (!autoCreate)
				return null;
			child = parent.createChildDir(path[pos]);
		}
		pos++;
		return getDirImpl(child, path, pos, autoCreate);
	}

}
