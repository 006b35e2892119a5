/*
 * Implements FBWSBuilderObserver by printing one console line for each progress callback. This
 * lets a build's steps be followed as they happen. It keeps no state.
 */
package landavio.util;

class SysOutObserver implements FBWSBuilderObserver 
{
	public void rawListRead()
	{
		System.out.println("Raw List Read");
	}

	public void rawListSorted()
	{
		System.out.println("Raw List sorted");
	}

	public void setNumFilesToCreate( int num )
	{
		System.out.println("Will create " 
				+ num + " data files" );
	}

	public void fileCreated( int num )
	{
		System.out.println("Created file " + 
				num );
	}

	public void dataFilesComplete()
	{
		System.out.println("Data files complete");
	}

	public void indexComplete()
	{
		System.out.println("Index complete");
	}
}
