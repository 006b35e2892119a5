/*
 * Describes one page of a file-backed word set by its starting hash and raw file name, and holds
 * static helpers that write and read page word lists and the XML page index. Word data is framed
 * as a 4-byte big-endian count followed by the entries, either as modified UTF-8 strings or as
 * text lines, and each reader must match its writer. Index pages sort ascending by startHash
 * through compareTo.
 */
package landavio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import landavio.io.IOUtils;
import landavio.xml.XMLElement;

class FBWSPage implements Comparable
{
	FBWSPage( int startHash, String rawFileName )
	{
		super();
		this.startHash = startHash;
		this.rawFileName = rawFileName;
	}

	public int compareTo( Object o )
	{
		FBWSPage other = (FBWSPage)o;
		// Explicit comparisons rather than subtraction keep the sign right for any pair of int
		// hashes, even ones far apart.
		return startHash < other.startHash ? -1 : startHash > other.startHash ? 1 : 0;
	}

	// Writes page data (i.e. words) to a file.
	static final void writePageData( ArrayList pageData, File outputFile ) throws Exception
	{
		FileOutputStream fos = new FileOutputStream( outputFile );
		try
		{
			BufferedOutputStream bos = new BufferedOutputStream( fos );
			
			// The buffered stream is flushed and closed before the finally block closes the file
			// stream, so buffered bytes reach the file.
			writePageData( pageData, bos );

			bos.flush();
			bos.close();
		}
		finally
		{
			fos.close();
		}
	}
	
	static final void writePageData( ArrayList pageData, OutputStream out ) throws Exception
	{
		int sz = pageData.size();

		// The count goes straight to out before the DataOutputStream wraps it, so it precedes
		// every string; writeUTF then writes a 2-byte length and the modified UTF-8 bytes.
		writeInt( out, sz );
		DataOutputStream dos = new DataOutputStream( out );
		
		for( int i=0; i < sz; i++ )
		{
			dos.writeUTF( pageData.get(i).toString() );
		}
		
		dos.flush();
	}

	// Reads page data (i.e. words) from a file.
	static final String[] readPageData( File inputFile ) throws Exception
	{
		String[] ret = null;
		
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream( inputFile );
			BufferedInputStream bis = new BufferedInputStream( fis );
			// readInt consumes exactly four bytes from the buffered stream, so the DataInputStream
			// over the same stream starts at the first string.
			int len = readInt( bis );

			ret = new String[len];

			DataInputStream dis = new DataInputStream( bis );

			for(int i=0; i < len; i++)
			{
				ret[i] = dis.readUTF();
			}

			// Closing the DataInputStream closes the buffered and file streams beneath it; on
			// failure the file stream is passed to IOUtils.close and the exception is rethrown.
			dis.close();
		}
		catch( Exception ex )
		{
			IOUtils.close( fis );
			throw ex;
		}
		
		return ret;
	}

	// Writes page data (i.e. words) to a file, one per line.
	static final void writePageDataLINES( ArrayList pageData, File outputFile ) throws Exception
	{
		FileOutputStream fos = new FileOutputStream( outputFile );
		BufferedOutputStream bos = new BufferedOutputStream( fos );
		
		int sz = pageData.size();
		
		writeInt( bos, sz );

		// Lines use the platform default charset and line separator; closing the PrintWriter also
		// closes the buffered and file streams.
		OutputStreamWriter osw = new OutputStreamWriter( bos );
		PrintWriter pw = new PrintWriter(osw);
		for( int i=0; i < sz; i++ )
		{
			pw.println( pageData.get(i).toString() );
		}
		pw.flush();
		pw.close();
	}

	// Reads page data (i.e. words) from a file, one per line.
	static final String[] readPageDataLINES( File inputFile ) throws Exception
	{
		String[] ret = null;
		
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream( inputFile );
			BufferedInputStream bis = new BufferedInputStream( fis );

			int len = readInt( bis );
			
			ret = new String[len];
			
			InputStreamReader isReader = new InputStreamReader( bis );
			BufferedReader reader = new BufferedReader( isReader );

			for( int i=0; i < len; i++ )
			{
				// Reads exactly the counted number of lines; if the stream holds fewer, readLine
				// returns null for the rest.
				ret[i] = reader.readLine();
			}
			
			fis.close();
		}
		catch( Exception ex )
		{
			IOUtils.close( fis );
			throw ex;
		}
		
		return ret;
	}

	// Helper function to pull in index information.
	static final FBWSPage[] readIndex( File file ) throws Exception
	{
		XMLElement rootElement = XMLElement.fromFile( file );
		int numChildren = rootElement.getNumChildren();

		FBWSPage[] pages = new FBWSPage[numChildren];

		for( int i=0; i < numChildren; i++ )
		{
			XMLElement child = rootElement.getChild( i );
			// Each Page child needs a Hash attribute that parses as an int, or parseInt throws and
			// no index is returned.
			int hash = Integer.parseInt( child.getAttribute( "Hash" ) );
			String rawName = child.getAttribute( "RawName" );

			pages[i] = new FBWSPage( hash, rawName );
		}

		// Ascending start hashes, the order FileBackedWordSet searches.
		Arrays.sort( pages );

		return pages;
	}

	// Helper function to write index information to a file.
	static final void toFile( FBWSPage[] pages, File outputFile ) throws Exception
	{
		XMLElement root = new XMLElement( null, "Index" );

		for( int i=0; i < pages.length; i++ )
		{
			XMLElement child = new XMLElement( null, "Page" );

			child.setAttribute( "Hash", Integer.toString( pages[i].startHash ) );
			child.setAttribute( "RawName", pages[i].rawFileName );
			root.addChild( child );
		}

		root.toFile( outputFile );
	}

	// Helper function to write index information to a stream.
	static final void toStream( FBWSPage[] pages, OutputStream stream ) throws Exception
	{
		PrintWriter pw = new PrintWriter( new OutputStreamWriter(stream) );
		XMLElement root = new XMLElement( null, "Index" );

		for( int i=0; i < pages.length; i++ )
		{
			XMLElement child = new XMLElement( null, "Page" );

			child.setAttribute( "Hash", Integer.toString( pages[i].startHash ) );
			child.setAttribute( "RawName", pages[i].rawFileName );
			root.addChild( child );
		}

		root.printXML( pw );
		
		pw.flush();
	}

	private static final void writeInt( OutputStream out, int val ) throws IOException
	{
		// Writes the high byte first; for example 300 becomes bytes 0, 0, 1, 44.
		out.write( (val >>> 24) & 0xFF );
		out.write( (val >>> 16) & 0xFF );
		out.write( (val >>>  8) & 0xFF );
		out.write( (val >>>  0) & 0xFF );
	}

	private static final int readInt( InputStream in ) throws IOException
	{
		// Rebuilds the value in the same high-byte-first order that writeInt uses.
		return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
	}

	final int startHash;
	final String rawFileName;

	private static void reverse( FBWSPage[] array )
	{
		int len = array.length;

		FBWSPage temp = null;

		for( int i=0; i < len; i++ )
		{
			// Stops once the front index meets or passes the back index, so each pair swaps once;
			// for length 5, pairs (0,4) and (1,3) swap and index 2 stays.
			if ( len-1-i <= i )
				return;

			temp = array[i];
			array[i] = array[len-1-i];
			array[len-1-i] = temp;
		}
	}
}
