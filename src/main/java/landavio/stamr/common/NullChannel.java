package landavio.stamr.common;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Equivalent of the null device.
 * 
 * 
 */
public class NullChannel implements WritableByteChannel {
	/**
	 * Reports every remaining byte as written and moves the position to the limit.
	 */
	public int write(ByteBuffer src) {
		int wrote = src.remaining();
		// Consume the rest of buffer from source
		src.position(src.position() + src.remaining());
		return wrote;
	}
	public void close() {
		// Nothing to do
	}
	public boolean isOpen() {
		return true;
	}
}
