package landavio.ssim.install;

import java.io.File;
import java.util.prefs.Preferences;

import landavio.install.InstallerHost;
import landavio.install.InstallerInterface;
import landavio.ssim.config.PrefsConfigDb;
import landavio.ssim.config.TalkClientConfig;
import landavio.ssim.config.XMLConfigDb;

/** 
 * This is the installer class for the clients.
 **/ //---------------------------------------------------
public class TalkClientInstaller
  implements InstallerInterface
{
  //----------------------------------------------------
  /** This will be called to do the install.  The package has already been
   *  unzipped into targetDir.
   *
   *  @param  targetDir      the target directory where the package was unzipped
   *  @param  targetVersion  the version being installed
   *  @param  prevDir        the installation directory of a previous installed
   *  @param  prevVersion    the version just upgraded over
   *  @param  setupType      the type of install being done (normal/upgrade)
   *  @param  totalTicks     the expected total time units for the installation
   *  @param  otherInfo      optional information provided in the packaging
   *                           build for the install
   *  @param  host           a host package that provides some core services (tracing/status)
   *
   *  @return  the status of the installation.
   **/
  public
  int
  install(String targetDir,
			  String targetVersion,
			  String prevDir,
			  String prevVersion,
			  String setupType,
			  int    totalTicks,
			  String otherInfo,
			  InstallerHost host)
  {
	String def;
	String str;
	boolean bDebug;
	// Returned unchanged when no custom file is given or when both the load and the save succeed;
	// either failure lowers it to 1.
	int rc = 2;

	// Debug messages are shown only when the system property install_debug starts with Y or y.
	if ((def = System.getProperty("install_debug")) != null && def.length() > 0 &&
		(def.charAt(0) == 'Y' || def.charAt(0) == 'y'))
	{
	  bDebug = true;
	}
	else
	{
	  bDebug = false;
	}
	if (bDebug)
	{
	  str = "arguments to java installation:\n" + targetDir + " " + otherInfo;
	  host.displayMessage(str, 0);
	}

	// otherInfo names a custom XML configuration file; without it nothing is written.
	if (otherInfo != null)
	{
	  // Test to see if the file exists
	  File customFile = new File(otherInfo);
	  if (!customFile.exists())
	  {
		if (host != null)
		{
		  host.displayMessage("The custom configuration file could not be opened.\n",
			  0);
		}
		return 2;
	  }
	  TalkClientConfig clientConfig = new TalkClientConfig();
	  try
	  {
		XMLConfigDb.loadXMLFile(clientConfig, customFile.getCanonicalPath());
	  }
	  catch (Exception e)
	  {
		str = "The custom configuration file could not be read. " + e.toString();
		host.displayMessage(str, 1);
		rc = 1;
	  }
	  // The save runs even after a failed load, so the preferences receive whatever clientConfig
	  // holds at that point.
	  try
	  {
		// The node path is relative to the user root, so each OS user gets a separate copy.
		PrefsConfigDb.savePrefs(clientConfig,
			Preferences.userRoot().node("landavio/talk"));
	  }
	  catch (Exception e)
	  {
		str = "The custom configuration file could not be saved. " + e.toString();
		host.displayMessage(str, 1);
		rc = 1;
	  }
	}

	if (bDebug)
	{
	  host.displayMessage("I'm all done now", 0);
	}

    return rc;
  } // end method install

} // end class TalkClientInstaller
