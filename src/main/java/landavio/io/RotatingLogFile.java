/*
 * Appends log output to a file named base name plus .log in a chosen directory and, once a running
 * byte count reaches the size limit, renames that file to a dated backup and starts a fresh one.
 * All output funnels into the two write overrides: the print and println overrides pass their
 * value to m_ps, a PrintStream built over this object, whose encoded bytes come back through
 * write, which checks the limit, writes to m_fOut and adds to m_bytesWritten. m_bytesWritten
 * starts at the existing file's length and is reset by initializeLog whenever the file is
 * reopened. When a write fails, the file is reopened and the write tried once more; if that also
 * fails, m_ps is switched to System.err, later printing goes there, and the print methods then do
 * their own counting. The superclass holds a ByteArrayOutputStream, while the write, flush and
 * close overrides here work on m_fOut.
 */
package landavio.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

/**
*code for a logfile that rotates after it reaches a certain specified size
*/
public class RotatingLogFile extends PrintStream 
{
	/**
	same file extension for all files
	*/
	private static final String EXTENSION 	= ".log";
	/**
	max size, around 500k
	*/
    public static final long DEF_SIZE 	    = 524228;
	/**
	*base name of the log file
	*/
	String 				m_logBaseName 	    = null;
	/**
	*max size before files are rotated
	*/
	long 				m_rotateSize = DEF_SIZE;
	/**
	*file output stream
	*/
	FileOutputStream 	m_fOut;
	/**
	*number of bytes written to the file
	*/
	long 				m_bytesWritten;
	/**
	*PrintStream object
	*/
	PrintStream 		m_ps = null;
	/**
	*Abstract representation of the directory path
	*/
	File 				m_root = null;
	/**
	 * Length of the platform line separator in characters, added per println once output goes
	 * straight to System.err; it stays 2 when the line.separator property is absent and becomes 1
	 * for a separator of "\n".
	 */
	private int		m_separatorLength = 2;

	/**
	*construct a log file with the default size limit
	*@param directory a String for the name of the directory
	*@param logBaseName a String for the name of the file
	*@throws IOException
	*/
	public RotatingLogFile( String directory, String logBaseName ) throws IOException
	{
		// Delegates with DEF_SIZE as the limit, so rotation happens once m_bytesWritten reaches
		// 524228.
		this(directory, logBaseName, DEF_SIZE);
	}
	/**
	*construct a file that is capped off after a certain size limit
	*@param dirAndFileName a String for the file and directory name
	*@param sizeLimit size of the file
	*@throws IOException
	*/
	public RotatingLogFile( String dirAndFileName, long sizeLimit) throws IOException
	{
		// The superclass needs an OutputStream before any other statement can run; bytes printed
		// through this class are sent to m_fOut by the write overrides instead.
		super( new ByteArrayOutputStream() );

		// Defaults for an argument with no separator: "app" becomes directory "." and base name
		// "app", giving ./app.log.
		String directory = ".";
		String fileName  = dirAndFileName;

		// A forward slash wins when present; only a name with none is split at its last backslash,
		// so "a/b\c" gives directory "a" and base name "b\c".
		int slash = dirAndFileName.lastIndexOf('/');
		if (slash == -1) // Backslash for a lark
			slash = dirAndFileName.lastIndexOf('\\');

		// lastIndexOf never returns a value at or past the length, so this holds exactly when a
		// separator was found. For "logs/app" slash is 4, giving directory "logs" and base name
		// "app".
		if (slash > -1 && slash < dirAndFileName.length()) 
		{
			directory 	= dirAndFileName.substring( 0, slash );
			fileName  	= dirAndFileName.substring( slash + 1);
		}

		// Shares the remaining setup with the three-argument constructor; the superclass call
		// above had to come first.
		completeConstructor(directory, fileName, sizeLimit);	
	}
	/**
	*construct a file that is capped off after a certain size limit
	*@param directory a String for the name of the directory
	*@param logBaseName a String for the name of the file
	*@param sizeLimit the size limit at which to cut off logging to a file
	*@throws IOException
	*/
	public RotatingLogFile( String directory, String logBaseName, long sizeLimit) throws IOException
	{
		super( new ByteArrayOutputStream() );
		// Same setup as the split-path constructor, with directory and base name already separate.
		completeConstructor(directory, logBaseName, sizeLimit);
	}
	/**
	*part of the construction 
	*@param directory String for the directory
	*@param logBaseName String for the filename
	*@param sizeLimit long for the limit before rotation
	*@throws IOException
	*/
	private void completeConstructor(String directory, String logBaseName, long sizeLimit) throws IOException
	{
		m_rotateSize 	= sizeLimit;
		m_logBaseName 	= logBaseName;
		// Read so the print methods can count a line ending on the System.err fallback path in the
		// same characters that println emits.
		String sepStr = System.getProperties().getProperty("line.separator");
		if (sepStr != null)
			m_separatorLength = sepStr.length();
		m_root          = new File(directory);

		// Creates any missing directories so the FileOutputStream in initializeLog can be opened;
		// the result of mkdirs is not checked, so a failure shows up as an IOException from
		// initializeLog.
		if(!m_root.exists())
			m_root.mkdirs();
		// Must run before m_ps exists and before any write, since the write overrides use the
		// m_fOut and m_bytesWritten set here.
		initializeLog();
		// m_ps wraps this object, so every print or println routed through it encodes text and
		// returns to this class's write methods, which do the rotation check, the file write and
		// the counting. Until this line runs, getPrintStream returns null.
		m_ps = new PrintStream( this );		
	}
	/**
	*getter method for the PrintStream output stream
	*@return PrintStream object
	*/
	public PrintStream getPrintStream()
	{
		// Returns the stream printing should go through; after a failed reopen this is System.err
		// rather than the wrapper over this log.
		return m_ps;
	}
	/**
	*set up a log file for program output
	*/
	private void initializeLog() throws IOException
	{
			// The live log is always base name plus .log in m_root; backupLog moves it to a
			// different name, so this path is free again after a rotation.
			File f = new File( m_root, new StringBuffer().append( m_logBaseName ).append( EXTENSION ).toString());
			// Starting the count at the current length makes appended runs share one limit: with
			// the default size, an existing 600000-byte app.log makes the very next write rotate.
			// A file that does not exist gives 0.
			m_bytesWritten = f.length();
			// Closes the stream from any earlier open, ignoring failures, so a reopen after an
			// error or rotation does not keep the old handle.
			if ( m_fOut != null )
				try { m_fOut.close(); } catch ( IOException ignore ) { }
			// true opens in append mode, so reopening keeps what is already in the file, which
			// matches the count taken above.
			m_fOut 		= new FileOutputStream( f.getAbsolutePath(), true );	
	}
	/**
	*if the log file is too big
	*@return boolean
	*/
	boolean logTooBig()
	{
		// Checked before a write rather than after, so a file can end above the limit by one
		// write: with a limit of 100 and 99 bytes written, a 50-byte write lands in full, leaving
		// 149, and the next write rotates.
		return ( m_bytesWritten >= m_rotateSize );
	}
	/**
	*rename the current log file to a dated backup name, then start a new log file
	*/
	void backupLog()
	{
		// Reads the clock once, so the year, month, day and millisecond stamp in the backup name
		// all come from the same moment.
		Calendar cal 	= Calendar.getInstance();
		int year 	= cal.get( Calendar.YEAR );
		// Calendar months count from 0, hence the +1 to give 1 to 12.
		int month 	= cal.get( Calendar.MONTH ) + 1;
		int date	= cal.get( Calendar.DATE );

		// The name has the form base.Y-M-D.T.log with unpadded month and day and T the epoch time
		// in milliseconds, so two rotations on the same day still get different names unless they
		// fall in the same millisecond.
		String backupName = new StringBuffer()
									.append( m_logBaseName ).append( '.' )
									.append( year ).append( '-' ).append( month ).append( '-' ).append( date )
									.append( '.' ).append( cal.getTime().getTime() )
									.append( EXTENSION ).toString();

		try
		{
			File original = new File( m_root, new StringBuffer().append( m_logBaseName ).append( EXTENSION).toString());
			File renameTo = new File( m_root, backupName );

			// The stream is flushed and closed before the rename so the file handle is released
			// before the file is moved.
			m_fOut.flush();
			m_fOut.close();

			// renameTo reports failure only by returning false; in that case initializeLog reopens
			// the same file, m_bytesWritten is again its full length, and the following write
			// tries to rotate again.
			original.renameTo( renameTo );
			// Opens a fresh base.log, whose length of 0 resets m_bytesWritten.
			initializeLog();
		}
		catch (Exception e)
		{
			// Any failure in close, rename or reopen is reported here, headed by the Calendar's
			// own string form, and swallowed; if m_fOut was left closed, the write that follows
			// fails and takes its own reopen path.
			System.err.println( new StringBuffer().append( cal )
										.append( ": RotatingLogFile:  Error backing up previous log file")
										.toString() );	
			e.printStackTrace();
		}
	}
	/**
	*Flush the log file to disk
	*/
	public synchronized void sigFlush()
	{
		// Failures are swallowed, so a caller gets no sign that the flush did not happen.
		try
		{
			// m_ps goes first so anything it holds reaches m_fOut through the write overrides
			// before m_fOut itself is flushed.
			m_ps.flush();		
			m_fOut.flush();
		}
		catch (Exception flushException)
		{
		}
	}
	/**
	*Sync the log file
	*/
	public synchronized void sigSync()
	{
		try
		{
			sigFlush();
			// Asks the operating system to force the file's bytes to the storage device after the
			// flush above; calling sigFlush while holding this object's lock works because Java
			// monitors are reentrant.
			m_fOut.getFD().sync();		
		}
		catch (Exception ignoreForNow)
		{
			;	
		}
	}
	/**
	*Flush the log file
	*/
	public void flush()
	{	  
		try
		{
			// Overrides PrintStream.flush to flush only m_fOut; m_ps.flush and the superclass's
			// checkError both arrive here.
			m_fOut.flush();
		}
		catch ( Exception flushException )
		{ 
		}
	}
	/**
	*close the FileOutputStream
	*/
	public void close()
	{	
		try
		{
			// Closes only the file; m_ps and the superclass stream stay open. A later write then
			// fails on the closed m_fOut and takes the recovery path, which reopens the log in
			// append mode.
			m_fOut.close();
		}
		catch ( Exception closeException )
		{ 
		}
	}
	/**
	*check to see if there has been an error
	*@return boolean
	*/
	public boolean checkError()
	{
        // Reports this object's own error flag; the flag of m_ps, which receives the print calls,
        // is separate and not consulted here.
        return super.checkError();
	}
	/**
	*set this as an error
	*/
    protected void setError()
	{
		// Raises the same flag that checkError reads.
		super.setError();
	}
	/** 
	*write a byte to the output stream
	*@param b int to be written to the file
	*/
	public void write(int b)
	{
		// Rotation is checked before the byte goes out; backupLog swaps m_fOut for a new stream,
		// so the write below lands in the fresh file.
		if ( logTooBig() )
			backupLog();

		try
		{
			m_fOut.write( b );
		}
		catch (Throwable io)
		{
			// Any Throwable, errors included, is reported on System.err, and then the file is
			// reopened and the byte written once more.
			System.err.println( new StringBuffer().append( "RotatingLogFile:  Error writing data: " )
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				// The retry writes straight to the reopened m_fOut, so a second failure falls to
				// the catch below.
				m_fOut.write( b );
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: " )
																				.append( e.getMessage())
																				.toString()); 
				e.printStackTrace(System.err);
				// From here on getPrintStream returns System.err, so print calls bypass this
				// object and its file; no method in this class points m_ps back at the log.
				m_ps = System.err;
				// The byte is sent to System.err so it still appears somewhere.
				getPrintStream().write( b );
			}
		}
		// Counted whichever path delivered the byte, System.err included, so the counter keeps
		// moving towards the limit.
		m_bytesWritten++;
	}
	/**
	*write a byte array to the stream
	*@param buf byte array you want to write to the output stream
    *@param off offset of the first byte to write
    *@param len number of bytes to write
	*/
    public void write(byte[] buf, int off, int len)
	{
		// Same check-then-write order as write(int); the whole span of len bytes goes into the
		// current file even if it crosses the limit.
		if (logTooBig())
			backupLog();

		try
		{
			m_fOut.write(buf, off, len );
		}
		catch ( Throwable io )
		{
			System.err.println( new StringBuffer().append( "RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				m_fOut.write( buf, off, len);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: ")
																				.append( e.getMessage())
																				.toString());
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().write(buf, off, len);
			}
		}
		// len is added once on every path, whatever off is: a 10-byte buf written with off 2 and
		// len 5 adds 5.
		m_bytesWritten += len;
	}
	/**
	*print a boolean value to the output stream
	*@param b boolean to write to the output stream
	*/
	public void print(boolean b)
	{
		// This check covers the System.err path; while m_ps still wraps this object, write repeats
		// the check for each chunk of encoded bytes it receives.
		if (logTooBig())
			backupLog();

		try
		{
			// Encodes b as text and, while m_ps wraps this object, hands the bytes back to write,
			// which counts them.
			getPrintStream().print(b);	
		}
		catch(Throwable io)
		{
			System.err.println(new StringBuffer().append("RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				// The retry still goes through m_ps, which remains the wrapper over this object
				// until the fallback below replaces it.
				initializeLog();
				getPrintStream().print(b);	
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append("RotatingLogFile:  Error reinitializing log: ")
																				.append(e.getMessage())
																				.toString()); 
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(b);		
			}
		}
		// Output through m_ps is counted in write; once m_ps is System.err the length of the
		// printed text is added here in characters, e.g. true adds 4, false adds 5.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(b).length();
	}

	/**
	*print a character to the output stream
	*@param c char
	*/
	public void print(char c)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(c);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append( "RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				getPrintStream().print(c);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: ")
																				.append( e.getMessage())
																				.toString()); 
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(c);
			}
		}
		// One char is counted even though System.err may encode it as more than one byte, so on
		// this path the count is in characters.
		if (m_ps == System.err)
			m_bytesWritten ++;
	}
	/**
	*print an integer value to the log
	*@param i int you want to write to the log
	*/
	public void print(int i)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(i);	
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer()
											.append("RotatingLogFile:  Error writing data: ")
											.append(io.getMessage())
											.append('\n')
											.append("Reinitializing log")
											.toString());
			try
			{
				initializeLog();
				getPrintStream().print(i);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer()
												.append( "RotatingLogFile:  Error reinitializing log: ")
												.append( e.getMessage())
												.toString()); 
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(i);
			}
		}
		// For example -120 prints as "-120" and adds 4.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(i).length();
	}
	/**
	*print a long
	*@param l long you want to write
	*/
	public void print(long l)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(l);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append( "RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage())
																		.append('\n')
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				getPrintStream().print(l);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: ")
																								.append( e.getMessage())
																								.toString()); 
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(l);
			}
		}
		// For example 1234567890123L prints 13 digits and adds 13.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(l).length();
	}
	/**
	*print a float
	*@param f float you want to print
	*/
	public void print(float f)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(f);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append("RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append('\n')
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				getPrintStream().print(f);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: " )
																				.append(e.getMessage())
																				.toString()); 
				e.printStackTrace( System.err );
				m_ps = System.err;
				getPrintStream().print(f);
			}
		}
		// Counts the characters of String.valueOf, the same text print writes: 2.5f adds 3.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(f).length();
	}
    /**
    *print a double
    */
	public void print(double l)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(l);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append("RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				getPrintStream().print(l);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append("RotatingLogFile:  Error reinitializing log: ")
																				.append(e.getMessage())
																				.toString());
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(l);
			}
		}
		// For example 0.1 prints "0.1" and adds 3.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(l).length();
	}
	/**
	*print a character array
	*@param s char[]
	*/
	public void print(char[] s)
	{
		if (logTooBig())
			backupLog();

		try
		{
			getPrintStream().print(s);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append( "RotatingLogFile:  Error writing data: ")
																		.append( io.getMessage()).append( '\n' )
																		.append( "Reinitializing log")
																		.toString());
			try
			{
				initializeLog(); 
				getPrintStream().print(s);
			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append( "RotatingLogFile:  Error reinitializing log: " )
																				.append( e.getMessage())
																				.toString()); 
				e.printStackTrace(System.err);
				m_ps = System.err;
				getPrintStream().print(s);
			}	
		}
		// A char array adds its length, so a two-element array adds 2.
		if (m_ps == System.err)
			m_bytesWritten += s.length;
	}
	/**
	*method for printing strings
	*@param s String you want to write to the output stream
	*/
	public void print(String s)
	{
		if (logTooBig())
			backupLog();			
 
		try
		{
			// While m_ps wraps this object, write counts encoded bytes, so one non-ASCII character
			// may count as several; on the System.err path below the count is in chars instead.
			getPrintStream().print(s);
		}
		catch(Throwable io)
		{
			System.err.println( new StringBuffer().append("RotatingLogFile:  Error writing data: ")
																		.append(io.getMessage()).append('\n')
																		.append( "Reinitializing log")
																		.toString()); 
			try
			{
				initializeLog();
				getPrintStream().print(s);

			}
			catch ( Exception e )
			{
				System.err.println( new StringBuffer().append("RotatingLogFile:  Error reinitializing log: " )
																				.append( e.getMessage())
																				.toString()); 
				e.printStackTrace( System.err );
				m_ps = System.err;
				getPrintStream().print(s);
			}
		}
		// Counted here only when m_ps is System.err; a null s is then printed as "null" but adds nothing.
		if (s != null && m_ps == System.err) 
			m_bytesWritten += s.length();
	}
	/**
	*print an object
	*@param obj Object to be printed
	*/
	public void print(Object obj)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
           		// print turns obj into text itself, and the count after the catch calls
           		// obj.toString() again to measure it.
           		getPrintStream().print(obj);
        	} 
        	catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
                                                .                     append(io.getMessage())
                                                .                     append('\n')
                                                .                     append("Reinitializing log")
                                                .                     toString());
            		try
            		{
                		initializeLog();
                		getPrintStream().print(obj);
            		} 
            		catch ( Exception e )
            		{
                		System.err.println( new StringBuffer()
													.append("RotatingLogFile:  Error reinitializing log: ")
                                                    .                          append(e.getMessage())
                                                    .                          toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().print(obj);
            		}
        	}
	        if (obj!= null && m_ps == System.err) 
        		m_bytesWritten += obj.toString().length();
	}

    /**
     * Same rotation check, retry and fallback as the print methods, but for a line ending alone.
     */
    public void println()
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println();
	            	
        	}
        	catch(Throwable io)
	        {
        	    	System.err.println( new StringBuffer()
											.append("RotatingLogFile:  Error writing data: ")
                                            .                     append(io.getMessage())
                                            .                     append('\n')
                                            .                     append("Reinitializing log")
                                            .                     toString());
	            	try
        	    	{
            			initializeLog();
            			getPrintStream().println();
	                	
        		} 
        		catch ( Exception e )
        		{
            			System.err.println( new StringBuffer()
													.append("RotatingLogFile:  Error reinitializing log: ")
                                                    .                        append(e.getMessage())
                                                    .                        toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().println();
        		}
        	}

		// A bare line ending adds m_separatorLength: 1 for "\n", 2 for "\r\n".
		if (m_ps == System.err)
			m_bytesWritten += m_separatorLength;
	}

	/**
	 * Works like print(boolean) followed by a line ending; on the System.err path both parts are
	 * counted at the end.
	 */
	public void println(boolean x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);
        	}
        	catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
                                                                                .                     append(io.getMessage())
                                                                                .                     append('\n')
                                                                                .                     append("Reinitializing log")
                                                                                .                     toString());
            		try
            		{
                		initializeLog();
                		getPrintStream().println(x);
            		}
            		catch ( Exception e )
            		{
                		System.err.println( new StringBuffer()
													.append("RotatingLogFile:  Error reinitializing log: ")
	                                                                         .                     append(e.getMessage())
	                                                                         .                     toString());
        	        	e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().println(x);
	            	}
        	}

		// Value plus separator: true on a "\r\n" platform adds 4 + 2 = 6.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;
	}

	public void println(char x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
       			getPrintStream().println(x);
        	} 
        	catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
											.append("RotatingLogFile:  Error writing data: ")
	                                        .                     append(io.getMessage())
	                                        .                     append('\n')
	                                        .                     append("Reinitializing log")
	                                        .                     toString());
        		try
        		{
                		initializeLog();
                		getPrintStream().println(x);
            		} 
            		catch ( Exception e )
            		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
						                                         .                     append(e.getMessage())
						                                         .                     toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
		                getPrintStream().println(x);
        		}
        	}

		// A char always adds 1 + m_separatorLength, for example 3 with "\r\n".
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;	
	}

	public void println(int x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);	
        	}
        	catch(Throwable io)
        	{
	            	System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
	                                            .                     append(io.getMessage())
	                                            .                     append('\n')
	                                            .                     append("Reinitializing log")
	                                            .                     toString());
        	    	try
        	    	{
        			initializeLog();
	                getPrintStream().println(x);
	        	}
        		catch ( Exception e )
        		{
                	System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
			                                             .                     append(e.getMessage())
			                                             .                     toString());
                	e.printStackTrace(System.err);
                	m_ps = System.err;
                	getPrintStream().println(x);
        		}
        	}

		// For example 42 with a one-character separator adds 2 + 1 = 3.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;
	}

	public void println(long x)
	{
		if(logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);		
        	}
        	catch(Throwable io)
	        {
        	    	System.err.println( new StringBuffer()
											.append("RotatingLogFile:  Error writing data: ")
       		                                     .                     append(io.getMessage())
               		                             .                     append('\n')
                       		                     .                     append("Reinitializing log")
                               		             .                     toString());
	            	try
        	    	{
            			initializeLog();
            			getPrintStream().println(x);
        		}
	        	catch ( Exception e )
        		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
        	                                             .                     append(e.getMessage())
                	                                     .                     toString());
                		e.printStackTrace(System.err);
	                	m_ps = System.err;
        	        	getPrintStream().println(x);
        		}
        	}

		// For example -5L adds 2 + m_separatorLength.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;
	}

	public void println(float x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);
        	}
        	catch(Throwable io)
	        {
        	    	System.err.println( new StringBuffer()
											.append("RotatingLogFile:  Error writing data: ")
	                                             .                     append(io.getMessage())
        	                                     .                     append('\n')
                	                             .                     append("Reinitializing log")
                        	                     .                     toString());
	            	try
        	    	{
            			initializeLog();
        			getPrintStream().println(x);
        		} 
        		catch ( Exception e )
        		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
       		                                          .                     append(e.getMessage())
               		                                  .                     toString());
	                	e.printStackTrace(System.err);
        	        	m_ps = System.err;
                		getPrintStream().println(x);
        	    	}
        	}

		// For example 3.0f prints "3.0" and adds 3 + m_separatorLength.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;
	}

	public void println(double x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);
        	}
	        catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
                                                 .                     append(io.getMessage())
                                                 .                     append('\n')
                                                 .                     append("Reinitializing log")
                                                 .                     toString());
	                try
        	    	{
            			initializeLog();
                		getPrintStream().println(x);
        		} 
        		catch ( Exception e )
        		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
        	                                             .                     append(e.getMessage())
                	                                     .                     toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().println(x);
        		}
        	}

		// For example 12.5 adds 4 + m_separatorLength.
		if (m_ps == System.err)
			m_bytesWritten += String.valueOf(x).length() + m_separatorLength;
	}

	public void println(char x[])
	{
		if (logTooBig())
			backupLog();

        	try
        	{
            		getPrintStream().println(x);
        	}
	        catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
    	                                         .                     append(io.getMessage())
                    	                         .                     append('\n')
			                                     .                     append("Reinitializing log")
            			                         .                     toString());

	            	try
        	    	{
        			initializeLog();
            			getPrintStream().println(x);
        		}	
        		catch ( Exception e )
        		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
						                                         .                     append(e.getMessage())
						                                         .                     toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().println(x);
        		}
        	}

		// An array of 3 chars printed with "\r\n" adds 3 + 2 = 5.
		if (m_ps == System.err)
			m_bytesWritten += x.length+ m_separatorLength;
	}

	public void println(String x)
	{
		if (logTooBig())
			backupLog();

	        try
        	{
            		getPrintStream().println(x);
        	}
	        catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
	                                            .                     append(io.getMessage())
	                                            .                     append('\n')
	                                            .                     append("Reinitializing log")
	                                            .                     toString());
	                try
	        	{
        			initializeLog();
                		getPrintStream().println(x);
        		} 
        		catch ( Exception e )
        		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
		                                             .                     append(e.getMessage())
		                                             .                     toString());
		                e.printStackTrace(System.err);
        		        m_ps = System.err;
                		getPrintStream().println(x);
        		}
        	}

        	// Counted here only when m_ps is System.err; a null x then prints "null" and a separator but adds nothing.
        	if (x != null && m_ps == System.err) 
			m_bytesWritten += x.length() + m_separatorLength;
	}

	/**
	 * Same pattern for any object; m_ps turns x into text with String.valueOf before the line
	 * ending.
	 */
	public void println(Object x)
	{
		if (logTooBig())
			backupLog();

        	try
        	{
           		getPrintStream().println(x);
        	}
        	catch(Throwable io)
        	{
            		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error writing data: ")
                                                .                     append(io.getMessage())
                                                .                     append('\n')
                                                .                     append("Reinitializing log")
                                                .                     toString());
            		try
            		{
                		initializeLog();
                		getPrintStream().println(x);
            		}	
            		catch ( Exception e )
            		{
                		System.err.println( new StringBuffer()
												.append("RotatingLogFile:  Error reinitializing log: ")
        	                                         .                     append(e.getMessage())
                	                                 .                     toString());
                		e.printStackTrace(System.err);
                		m_ps = System.err;
                		getPrintStream().println(x);
            		}
        	}

	        // Counted here only when m_ps is System.err; a null x then prints "null" and a separator but adds nothing.
	        if (x != null && m_ps == System.err) 
        		m_bytesWritten += x.toString().length() + m_separatorLength;
	}
}
