/*
 * Wraps the "ssim-webconfig" element with a getter and setter for each web application setting:
 * the wizard flag, SSL port, address, keystore file and passwords, path, upload temp directory,
 * installer size limit and the local admin user. Each setting lives at a fixed slash-separated
 * path and is stored as a string.
 */
package landavio.ssim.config;

public class SSIMWebAppConfig extends ConfigDb
{
	public static final String KEYNAME = "ssim-webconfig";

	public SSIMWebAppConfig()
	{
		super(KEYNAME);
	}

	public String getWizardFlag()
	{
		return searchValue("wizard/configured");
	}

	public void setWizardFlag(String flag)
	{
		setElementValue( "wizard/configured", flag );
	}

	public void setSSLPort(String port)
	{
		setElementValue("sslport", port);
	}

	/**
	 * Stores the decimal text, so setSSLPort(443) and setSSLPort("443") store the same value.
	 */
	public void setSSLPort(int iPort)
	{
		setElementValue("sslport", Integer.toString(iPort));
	}

	public int getSSLPort()
	{
		// Returns -1 when no sslport value is stored. A stored value that is not a decimal integer
		// makes Integer.parseInt throw NumberFormatException; for example "8443" gives 8443 but
		// "84a3" throws.
		String s = getElementValue("sslport");
		if (s != null)
		{
			int iPort = Integer.parseInt(s);
			return iPort;
		}
		return -1;
	}

	public String getAddress()
	{
		return searchValue("address");
	}

	public void setAddress(String addr)
	{
		setElementValue("address", addr);
	}

	public String getKSPass()
	{
		return searchValue("keystore/storepass");
	}

	public void setKSPass(String pass)
	{
		setElementValue( "keystore/storepass", pass );
	}

	public String getKSKeyPass()
	{
		return searchValue("keystore/keypass");
	}

	public void setKSKeyPass(String pass)
	{
		setElementValue( "keystore/keypass", pass );
	}

	public String getKeyStoreFile()
	{
		return searchValue("keystore/filename");
	}

	public void setKeyStoreFile(String filename)
	{
		setElementValue( "keystore/filename", filename );
	}

	public String getWebAppPath()
	{
		return searchValue("path");
	}

	public void setWebAppPath(String path)
	{
		setElementValue( "path", path );
	}

	public String getTempUploadDir()
	{
		return searchValue("upload/tempdir");
	}

	public void setTempUploadDir(String dirname)
	{
		setElementValue( "upload/tempdir", dirname );
	}

	public String getMaxInstallerSize()
	{
		return searchValue("upload/maxinstaller");
	}

	public void setMaxInstallerSize(String size)
	{
		setElementValue( "upload/maxinstaller", size);
	}

	public void setLocalAdminUser(String username)
	{
		setElementValue("admin/username", username);
	}

	public String getLocalAdminUser()
	{
		return searchValue("admin/username");
	}
}
