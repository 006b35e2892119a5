package landavio.util;

/**
 Used to observe progress of an FBWS builder.

*/
public interface FBWSBuilderObserver
{
	/**
	 * Every callback returns void, so an observer can watch progress but not steer it.
	 */
	public void rawListRead();
	public void rawListSorted();
	public void setNumFilesToCreate( int numFiles );
	public void fileCreated( int fileNum );
	public void dataFilesComplete();
	public void indexComplete();
}
