package landavio.util;

import java.io.OutputStream;

/**
 * An output stream that ignores everything.
 * This is like <tt>/dev/null</tt>: everything written to
 * this stream is discarded.
 */
class NullOutputStream extends OutputStream {
    /**
     * OutputStream's other write methods end up calling this one, so they discard their data too.
     */
    public void write(int b) {}
}
