/*
 * Collects written bytes in memory without copying on growth. Writes fill one ByteBuffer, and when
 * it lacks room, new ByteBuffers are allocated and kept in write order in a list that is created
 * only once a second buffer is needed. toByteBuffer flips the buffers and either returns the
 * single buffer or copies them all into one buffer of exactly streamLength bytes.
 */
package landavio.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

final public class SmartBufferOutputStream extends OutputStream {

    /**
     * Stays null while only the first buffer exists; once created it holds every buffer in write
     * order, the first one included.
     */
    private ArrayList m_bufs;
    private ByteBuffer m_currentBuf;
    private final int m_growBy;
    /**
     * Total bytes held, including any that were already before the supplied initial buffer's
     * position.
     */
    private int m_sz;

    public SmartBufferOutputStream() {
        this(8192, 1024);
    }

    public SmartBufferOutputStream(int initSz, int growBy) {
        this(ByteBuffer.allocate(initSz), growBy);
    }

    public SmartBufferOutputStream(ByteBuffer initBuf, int growBy) {
        m_growBy = growBy;
        m_currentBuf = initBuf;
        // Bytes already in a supplied buffer count toward the length, and toByteBuffer keeps them
        // because flip starts from zero.
        m_sz = m_currentBuf.position();
    }

    public void write(int b) throws IOException {
        // we're guaranteed one at least
        if (!m_currentBuf.hasRemaining()) {
            // we're using at least two, init our first item
            ensureList();

            // need to allocate new buf
            m_currentBuf = ByteBuffer.allocate(m_growBy);
            m_bufs.add(m_currentBuf);

        }

        // we have one
        m_currentBuf.put((byte)b);

        m_sz++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {

        // A buffer too small for the whole chunk is left with unused space at its end, and flip
        // later copies only its written part. For example, with the defaults, writing 2000 bytes
        // into a full buffer exceeds growBy 1024, so those bytes get a dedicated 2000-byte buffer
        // and a fresh 1024-byte buffer becomes current.
        if (m_currentBuf.remaining() < len) {

            // gotta grow
            ensureList();

            if (len > m_growBy) {
                // make a buffer for just them
                ByteBuffer bb = ByteBuffer.allocate(len);
                bb.put(b,off,len);

                m_bufs.add(bb);

                m_currentBuf = ByteBuffer.allocate(m_growBy);
                m_bufs.add(m_currentBuf);
            } else {
                m_currentBuf = ByteBuffer.allocate(m_growBy);
                m_bufs.add(m_currentBuf);
                m_currentBuf.put(b,off,len);
            }

        } else {
            // we have room
            m_currentBuf.put(b,off, len);
        }

        m_sz += len;
    }

    public void flush() throws IOException { }
    public void close() throws IOException { }

    private void ensureList() {
        if (m_bufs == null) {
            m_bufs = new ArrayList();
            m_bufs.add(m_currentBuf);
        }
    }

    public int streamLength() {
        return m_sz;
    }

    public ByteBuffer toByteBuffer() {
        return toByteBuffer(false);
    }

    public ByteBuffer toByteBuffer(boolean direct) {
        if (m_bufs == null) {
            // Returns this buffer itself, flipped, not a copy, unless a direct buffer is asked for
            // and this one is not direct.
            m_currentBuf.flip();

            if (direct && !m_currentBuf.isDirect()){
                ByteBuffer ret = ByteBuffer.allocateDirect(m_sz);
                ret.put(m_currentBuf);
                ret.flip();
                return ret;
            }

            return m_currentBuf;
        } else {
            ByteBuffer ret = (direct ? ByteBuffer.allocateDirect(m_sz) : ByteBuffer.allocate(m_sz));
            for (int i=0; i<m_bufs.size();i++) {
                ByteBuffer buf = (ByteBuffer) m_bufs.get(i);
                buf.flip();
                ret.put(buf);
            }
            ret.flip();
            return ret;
        }
    }
}
