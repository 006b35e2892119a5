/*
 * A scattering channel that reads nothing: every read overload returns 0 without touching the
 * buffers, and it inherits the closed state and single-buffer read.
 */
package landavio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ScatteringByteChannel;

class NullScatteringByteChannel 
   extends NullReadableByteChannel
   implements ScatteringByteChannel
{
   public long read(ByteBuffer[] dsts, int offset, int length)
      throws IOException
   {
      return 0;
   }

   public long read(ByteBuffer[] dsts)
      throws IOException
   {
      return 0;
   }
}
