package landavio.install;

/**
* This interface is implemented on the native side.
*/

public interface InstallerHost {
	/**
	 * Message kinds for the type argument of displayMessage.
	 */
	public static final int TYPE_INFO = 0;
	public static final int TYPE_ERR = 1;
	public static final int TYPE_YESNO = 2;

	/**
	 * Return codes a host hands back to tell the installer whether to stop or go on.
	 */
	public static final int RC_INSTALL_CANCEL		= 1;
	public static final int RC_INSTALL_CONTINUE	= 2;

	/*Think: (StatusString,installStep,rc)*/
	public int statusCallback(String m, int step, int rc);

	public int displayMessage(String m, int type);
}
