package landavio.install;

/**
* This class is implemented on the native side.
* You probably only want to implement this if you're
* using JNI to implement InstallerInterface
*/

public class NativeInstallerHost implements InstallerHost {
	/*For JNI*/
	private int m_peer;
	/*stop java from constructing, only C can make these guys*/
	private NativeInstallerHost() { }

	/**
	 * These calls go to native code, so the matching native library must be loaded before any of
	 * them run.
	 */
	public native int statusCallback(String m, int step, int rc);
	public native int displayMessage(String m, int type);
	public native void release();
	
	/*this is not 100% reliable, since a GC is not necessarily
 	guaranteed to happen */
	public void finalize()
	{
		release();
	}
}
