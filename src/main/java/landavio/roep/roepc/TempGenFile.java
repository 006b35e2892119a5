/*
 * Tracks a generated skeleton and stub that were written to temporary files, together with the
 * paths they should finally occupy. Callers either discard both files with deleteTempFiles or
 * promote both with makePerm. makePerm handles the skeleton first and then the stub, so if the
 * skeleton step throws, the stub stays at its temporary path.
 */
package landavio.roep.roepc;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

class TempGenFile
{
	final File tempSkelFile;
	final File skelRenameTo;
	final File tempStubFile;
	final File stubRenameTo;

	TempGenFile(File tempSkelFile,
		File skelRenameTo,
		File tempStubFile,
		File stubRenameTo)
	{
		this.tempSkelFile = tempSkelFile;
		this.skelRenameTo = skelRenameTo;
		this.tempStubFile = tempStubFile;
		this.stubRenameTo = stubRenameTo;
	}
	
	void deleteTempFiles()
	{
		tempSkelFile.delete();
		tempStubFile.delete();
	}

	void makePerm()
		throws Exception
	{
		// The existing destination is removed first, because File.renameTo can fail when the
		// target already exists.
		if(skelRenameTo.exists())
			skelRenameTo.delete();
		
		try
		{
			// When the rename fails, the content is copied to the destination and the temporary
			// file is deleted instead.
			if(! tempSkelFile.renameTo(skelRenameTo))
				copyAndDelete(tempSkelFile, skelRenameTo);
		}
		catch(Exception e)
		{
			throw new Exception(
				"Unable to rename " + tempSkelFile.getAbsolutePath() +
				" to " + skelRenameTo.getAbsolutePath() +
				": " + e);
		}

		if(stubRenameTo.exists())
			stubRenameTo.delete();
		
		try
		{
			if(! tempStubFile.renameTo(stubRenameTo))
				copyAndDelete(tempStubFile, stubRenameTo);
		}
		catch(Exception e)
		{
			throw new Exception(
				"Unable to rename " + tempStubFile.getAbsolutePath() +
				" to " + stubRenameTo.getAbsolutePath() +
				": " + e);
		}
	}

	final static void copyAndDelete(File src, File dest)
		throws Exception
	{
		FileWriter writer = new FileWriter(dest);
		try
		{
			FileReader reader = new FileReader(src);
			try
			{
				// Copies in chunks of up to 8192 characters through a reader and a writer, so the
				// file is handled as text in the platform default encoding.
				char[] buf = new char[8192];
			
				int i;
				while( (i = reader.read(buf)) != -1)
					writer.write(buf, 0, i);
			}
			finally
			{
				reader.close();
			}
		}
		finally
		{
			writer.close();
		}

		if(! src.delete())
			throw new Exception("Unable to delete " + src.getAbsolutePath());
	}
}
