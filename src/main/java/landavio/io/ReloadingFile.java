package landavio.io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
*Reloading file class 
*/
public class ReloadingFile
{
	// -1 means that we have never loaded
	protected long 	m_fileTimeStamp 	= -1;
	// -1 also says the file never needs reloading
	protected long 	m_stalePeriod 	= -1;
	/**
	 * Time of the last successful reload; fileIsStale measures the stale period from here, not
	 * from the file's own timestamp.
	 */
	protected long 	m_lastReloadCheck 	= -1;
	protected byte [] m_fileBytes 	= null;
	protected String m_fileName;

	/**
	*this is just a convenient way of referring to a file, rather than just a filename
	*@param f File pointing to a file
	*/
	public ReloadingFile( File f) throws FileNotFoundException
	{
		this( f.getPath() );
	}
	/**
	*constructor
	*@param filename of the file we want to store
	*@throws FileNotFoundException
	*/
	public ReloadingFile( String filename) throws FileNotFoundException
	{
		this(filename, -1);
	}
	/**
	*this is just a convenient way of referring to a file, rather than just a filename
	*@param f File pointing to a file
	*@param stalePeriod long to be used to check to see if the stored file is incorrect
	*/
	public ReloadingFile( File f, long stalePeriod) throws FileNotFoundException
	{
		this(  f.getPath() , stalePeriod);
	}
	/**
	*construct a new file object
	*@param filename String filename to store
	*@param stalePeriod - long to be compared to the stored record to
	*see if the file has been changed
	*@throws FileNotFoundException 
	*/
	public ReloadingFile( String filename, long stalePeriod) throws FileNotFoundException
	{
		m_fileName 	= filename;
		m_stalePeriod 	= stalePeriod;

		try 
		{
			reload();
		} 
		catch( IOException io) 
		{ 
			throw new FileNotFoundException( io.getMessage());
		}
	}
	/**
	*getter method for the bytes of the file
	*@return byte [] of the file, basically
	*/
	public byte [] getBytes() throws IOException 
	{
		reloadIfStale();
		return m_fileBytes;
	}
	/**
	*check to see if the file has changed, and if it has reload the information in it
	*/
	protected void reloadIfStale() throws FileNotFoundException, IOException
	{
		if (fileNeedsReloading())
			reload();
	}
	/**
	*is the stored copy stale and has the file changed since we last stored it?
	*@return boolean 
	*/
	public boolean fileNeedsReloading()
	{
		// Both must hold, so the disk timestamp is only read once the stale period has passed, and
		// never when the period is -1.
		return fileIsStale() && fileHasChanged();
	}
	/**
	*is the file stale?
	*@return boolean
	*/
	public boolean fileIsStale()
	{
		if( m_stalePeriod == -1 )
			return false;

		long now = System.currentTimeMillis();
		// E.g. a period of 5000 with a reload at 10000 skips the disk check for every call up to
		// 15000.
		return now - m_lastReloadCheck > m_stalePeriod;
	}
	/**
	*has the file changed?
	*@return boolean
	*/
	public boolean fileHasChanged()
	{
		File f = new File( m_fileName );
		long newStamp = f.lastModified();

		// Any difference counts as a change, including an older stamp or the 0 that lastModified
		// gives for a missing file.
		if (newStamp != m_fileTimeStamp) 
			return true;
		else 
			return false;
	}
	/**
	*reload the timestamp and the contents of the file
	*@throws FileNotFoundException, IOException
	*/
	protected void reload()	throws FileNotFoundException, IOException
	{
		File f = new File( m_fileName );
		// The stamp is taken before the read; if the open or read then throws, it already holds
		// the new value while the bytes stay old.
		m_fileTimeStamp = f.lastModified();

		FileInputStream 	fis = new FileInputStream( m_fileName );
		try
		{
		DataInputStream 	dis = new DataInputStream( fis );

		m_fileBytes = new byte[ dis.available() ];

		dis.readFully( m_fileBytes );		
		}
		finally
		{
			fis.close();
		}
		m_lastReloadCheck = System.currentTimeMillis();
	}
}
