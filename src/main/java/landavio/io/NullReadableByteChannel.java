/*
 * A readable channel whose read always returns 0, never -1, and leaves the buffer untouched.
 */
package landavio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

class NullReadableByteChannel extends NullChannel implements ReadableByteChannel
{
   public int read(ByteBuffer dst)
      throws IOException
   {
      return 0;
   }
}
