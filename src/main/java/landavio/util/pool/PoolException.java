/*
 * An exception for the object pool that can carry another throwable. When printing to a stream or
 * writer, it prints the carried throwable's trace after its own.
 */
package landavio.util.pool;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception thrown by the object pool, optionally wrapping another exception.
 */
public class PoolException extends Exception
{
     Throwable m_embedded = null;

     public PoolException() {
          super();
     }
     public PoolException(String s) {
          super(s);
     }

     public PoolException( Throwable embed )
     {
          // Takes the message from the carried throwable, so embed must not be null.
          this( embed, embed.getMessage() );
     }

     public PoolException( Throwable embed,
               String message )
     {
          super( message );
          m_embedded = embed;
     }

     public void printStackTrace( PrintStream ps )
     {
          super.printStackTrace(ps);
          // Adds the carried throwable's trace under a marker line, so both traces show in one
          // output.
          if ( m_embedded != null ) {
               ps.println( "[Embedded exception]" );
               m_embedded.printStackTrace( ps );
          }
     }

     public void printStackTrace( PrintWriter pw )
     {
          super.printStackTrace(pw);
          if ( m_embedded != null ) {
               pw.println( "[Embedded exception]" );
               m_embedded.printStackTrace( pw );
          }
     }
}
