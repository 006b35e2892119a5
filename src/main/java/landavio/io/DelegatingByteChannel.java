/*
 * Forwards every channel, read, write, gathering-write and scattering-read call to one replaceable
 * delegate Channel. setDelegate runs from the constructor and again on any later swap, and sorts
 * the delegate by interface into four typed fields. Each interface the delegate lacks is filled
 * with a shared no-op channel that returns 0. A null delegate becomes a NullChannel, so isOpen and
 * close never dereference null, and isOpen reports closed.
 */
package landavio.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;

public class DelegatingByteChannel
implements ByteChannel, ScatteringByteChannel, GatheringByteChannel
{

   /**
    * One instance of each no-op channel is shared by every wrapper, since the no-op classes hold
    * no state.
    */
   public static final ReadableByteChannel NOOP_READ_CHANNEL
      = new NullReadableByteChannel();

   public static final WritableByteChannel NOOP_WRITE_CHANNEL
      = new NullWritableByteChannel();

   public static final GatheringByteChannel NOOP_GATHERING_CHANNEL
      = new NullGatheringByteChannel();

   public static final ScatteringByteChannel NOOP_SCATTERING_CHANNEL
      = new NullScatteringByteChannel();

   private Channel m_delegate;
   private ReadableByteChannel m_readDelegate;
   private WritableByteChannel m_writeDelegate;
   private GatheringByteChannel m_gatheringDelegate;
   private ScatteringByteChannel m_scatteringDelegate;

   public DelegatingByteChannel(Channel delegate) {
      setDelegate(delegate);
   }

   public Channel getDelegate() {
      return m_delegate;
   }

   /**
    * Final because the constructor calls it, so a subclass override cannot run before its own
    * fields are set.
    */
   public final void setDelegate(Channel delegate) {
      if (delegate == null) {
         delegate = new NullChannel();
      }
      m_delegate = delegate;

      // For example, a delegate that is only a ReadableByteChannel gets reads forwarded, while
      // write, gathering and scattering calls go to no-ops that return 0.
      if (delegate instanceof ReadableByteChannel) {
         m_readDelegate = (ReadableByteChannel)delegate;
      } else {
         m_readDelegate = NOOP_READ_CHANNEL;
      }

      if (delegate instanceof WritableByteChannel) {
         m_writeDelegate = (WritableByteChannel)delegate;
      } else {
         m_writeDelegate = NOOP_WRITE_CHANNEL;
      }

      if (delegate instanceof GatheringByteChannel) {
         m_gatheringDelegate = (GatheringByteChannel)delegate;
      } else {
         m_gatheringDelegate = NOOP_GATHERING_CHANNEL;
      }

      if (delegate instanceof ScatteringByteChannel) {
         m_scatteringDelegate = (ScatteringByteChannel)delegate;
      } else {
         m_scatteringDelegate = NOOP_SCATTERING_CHANNEL;
      }
   }

// Channel API

   public boolean isOpen()
   {
      return m_delegate.isOpen();
   }

   public void close()
      throws IOException
   {
      // Closes only the current delegate; when a null delegate was replaced by a NullChannel, this
      // does nothing.
      m_delegate.close();
   }

// Reading

   public int read(ByteBuffer dst)
      throws IOException
   {
      // When the no-op fallback is in place this returns 0, never -1, so end of stream is never
      // reported.
      return m_readDelegate.read(dst);
   }

// Writing

   public int write(ByteBuffer src)
      throws IOException
   {
      return m_writeDelegate.write(src);
   }

   public long write(ByteBuffer[] srcs)
      throws IOException
   {
      return m_gatheringDelegate.write(srcs);
   }

   public long write(ByteBuffer[] srcs, int offset, int length)
   throws IOException
   {
      return m_gatheringDelegate.write(srcs, offset, length);
   }

// Scattering reads

   public long read(ByteBuffer[] dsts, int offset, int length)
   throws IOException
   {
      return m_scatteringDelegate.read(dsts, offset, length);
   }

   public long read(ByteBuffer[] dsts)
   throws IOException
   {
      return m_scatteringDelegate.read(dsts);
   }

}
