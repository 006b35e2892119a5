package landavio.io;

class SetClassifier implements SymbolicFileSetVisitor {
	int leafDirCount = 0;
	int leafFileCount = 0;

	// 0 = single file, 1 = single directory, 2 = multiple files,
	// 3 = multiple directories, 4 = files and directories, 5 = nothing found
	int getClassification()	{
		if (leafDirCount > 0) {
			if (leafFileCount > 0)
				return 4;
			else
				return (leafDirCount == 1) ? 1 : 3;
		}
		if (leafFileCount > 0)
			return (leafFileCount == 1) ? 0 : 2;
		return 5;
	}

	// why: 0 = leaf file, 1 = leaf directory
	public boolean interestingFileEncountered(SymbolicFile file, SymbolicFileSet currentSet, int why) {
		if (why == 0)
			leafFileCount++;
		if (why == 1)
			leafDirCount++;
		// Returns false only once both counts exceed 1; from then on getClassification stays 4
		// whatever else is found.
		return (leafDirCount <= 1 || leafFileCount <= 1);
	}
}
