/*
 * A gathering channel that accepts nothing: both array writes return 0 without touching the
 * buffers, and single-buffer writes inherit the same behaviour.
 */
package landavio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;

class NullGatheringByteChannel 
   extends NullWritableByteChannel
   implements GatheringByteChannel
{
   public long write(ByteBuffer[] srcs)
      throws IOException
   {
      return 0;
   }

   public long write(ByteBuffer[] srcs, int offset, int length)
      throws IOException
   {
      return 0;
   }
}
