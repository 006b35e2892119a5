/*
 * A writable channel whose write always returns 0 and leaves the source buffer's position
 * unchanged.
 */
package landavio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

class NullWritableByteChannel extends NullChannel implements WritableByteChannel
{
   public int write(ByteBuffer src)
      throws IOException
   {
      return 0;
   }
}
