package landavio.install;

/**
* This interface is implemented on the native side.
*/

public interface InstallerInterface {
	/**
	* @return status code matching statuses in InstallerHost
	*/
	public int install(String registryPath, 
								String srcRoot,
								String destRoot,
								String extraFilesRoot,
								String fingerPrintPath,
								int destRelative,
								String platformID,
								InstallerHost callback);
}
