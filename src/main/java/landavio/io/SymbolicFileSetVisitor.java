package landavio.io;

/**
 * A visitor interface used to traverse the interesting
 * files of a SymbolicFileSet. Each reported file comes
 * with a constant describing why it was reported.
 */
public interface SymbolicFileSetVisitor {

	/**
	 * The literals 2 and 3 equal MANY_FILES_VAL and MANY_DIRS_VAL but are not tied to them. The
	 * other three codes follow SymbolicFileSet.
	 */
	public static final int 
		LEAF_FILE = 
			SymbolicFileSet.SINGLE_FILE_VAL,
		LEAF_DIR = 
			SymbolicFileSet.SINGLE_DIR_VAL,
		DIR_WITH_ONLY_CHILD_DIRS = 
			2,
		DIR_WITH_ONLY_CHILD_FILES = 
			3,
		DIR_WITH_MIXED_CHILDREN = 
			SymbolicFileSet.MIXED_VAL;
	
	/**
	 * Notifies the implementing listener that the given File
	 * is interesting and the kind of interest is described
	 * by int.
	 * 
	 * @param toCheck
	 *            The File encountered
	 * @param parent
	 *            the SymbolicFileSet containing this file
	 * @param reason
	 *            The constant int which classes why an interesting file was
	 *            encountered
	 * @return false to stop the traversal
	 */
	public boolean interestingFileEncountered(
		SymbolicFile toCheck,
		SymbolicFileSet parent,
		int reason);
	
}
