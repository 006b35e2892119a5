/*
 * Reads a byte stream and collects each distinct word of two or more characters made of ASCII
 * letters, digits, '-' and '_', lowercased unless case-sensitive. It writes the words sorted, one
 * per line. readWord calls consumeLWS to skip separators, then gathers token bytes up to the next
 * separator; main connects standard streams or files to buildSet.
 */
package landavio.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import landavio.io.ASCIIHelper;

public class ExclusiveWordSetBuilder
{

    public static void buildSet( InputStream in, OutputStream out, boolean caseSensitive ) throws Exception
    {
        HashSet set = new HashSet();

        String aWord = readWord( in );
        while( aWord != null )
        {
            // Single-character words are dropped and reading moves on to the next word.
            if ( aWord.length() <= 1 )
            {
                aWord = readWord( in );
                continue;
            }
            if ( caseSensitive )
                set.add( aWord );
            else
                set.add( aWord.toLowerCase() );
            aWord = readWord( in );
        }

        // The HashSet has already removed duplicates, so sorting the copied list yields each word
        // once in natural String order.
        ArrayList list = new ArrayList( set );
        Collections.sort( list );

        PrintWriter pw = new PrintWriter( out );
        Iterator it = list.iterator();
        while( it.hasNext() )
        {
            pw.println( it.next() );
        }
        pw.flush();
    }

    private static String readWord( InputStream in ) throws Exception
    {
        StringBuffer ret = new StringBuffer();
        byte b = consumeLWS( in );
        // A byte of 128 or more turns negative after the cast, so it ends the word just as end of
        // stream (-1) does.
        while( b >= 0 )
        {
            if ( !isTokenByte( b ) )
            {
                return ret.toString();
            }
            ret.append( (char)b );
            b = ((byte)in.read());
        }
        // a word cut short by the end of the stream still counts
        return ret.length() == 0 ? null : ret.toString();
    }

    private static final byte consumeLWS( InputStream in ) throws Exception
    {
        // Returns the first token byte, skipping every other byte, or -1 if the stream ends first;
        // the c < 128 test keeps high bytes out of the token check.
        int c = in.read();
        while( c >= 0 )
        {
            if ( c < 128 && isTokenByte( (byte)c ) )
                return (byte)c;
            c = in.read();
        }
        return -1;
    }

    private static final boolean isTokenByte( byte b )
    {
        return ASCIIHelper.isAlpha( b ) || ASCIIHelper.isDigit( b ) || (b == '-') || (b == '_');
    }

    public static void main( String args[] ) throws Exception
    {
        InputStream in = System.in;
        boolean usedFileIn = false;
        if ( CommandLineUtils.getOpt( "i", args ) != null )
        {
            usedFileIn = true;
            in = new FileInputStream( CommandLineUtils.getOpt( "i", args ) );
        }
        OutputStream out = System.out;
        boolean usedFileOut = false;
        if ( CommandLineUtils.getOpt( "o", args ) != null )
        {
            usedFileOut = true;
            out = new FileOutputStream( CommandLineUtils.getOpt( "o", args ) );
        }
        boolean caseSensitive = CommandLineUtils.hasOpt( "c", args );
        buildSet( in, out, caseSensitive );

        // Only streams opened from the i and o options are closed; standard input and output stay
        // open.
        if ( usedFileIn )
            in.close();
        if ( usedFileOut )
        {
            out.flush();
            out.close();
        }
    }
}
