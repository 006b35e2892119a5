/*
 * Copies the bytes passing through wrapped input and output streams, or bytes handed in directly,
 * into a trace file opened in append mode. A header naming the direction is inserted whenever the
 * writer changes. The wrappers from tapInputStream and tapOutputStream pass each transferred chunk
 * to the synchronized tapWrite, which opens the file lazily, writes any header through
 * writeSwitchIfRequired and then writes the data. m_last is shared by all writes, so consecutive
 * chunks from one side share one header. suspendTraceFile closes the file so that the next write
 * reopens it; closeTraceFile also detaches the wrappers and clears the error flags.
 */
package landavio.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import landavio.Log;
import landavio.UnexpectedJavaException;

public class StreamTrace {

    private static final String DEF_IN_NAME = "IN";
    private static final String DEF_OUT_NAME = "OUT";

    /**
     * Line terminator used around the header block; CR LF is used if the property is absent.
     */
    private String s_term = System.getProperty("line.separator", "\r\n");
    private String s_sep  = "--------------------------------------------------------------------------------";

    private Log m_log;
    private String m_inName;
    private String m_outName;

    /**
     * Last writer that got a header, compared by identity with a wrapper or a marker. Each open
     * resets it to null, so the first write after an open always writes a header.
     */
    private Object     m_last;
    /**
     * These markers identify the direction of bytes appended directly while no wrapper exists for
     * that side.
     */
    private final Object m_inMarker = new Object();
    private final Object m_outMarker = new Object();
    /**
     * Keeps error logging to a single report until closeTraceFile resets it.
     */
    private boolean    m_reportedError = false;
    private FileOutputStream m_fos = null;
    private BufferedOutputStream m_bos = null;
    private String     m_fileName;
    /**
     * The banner and start time are written only at the first successful open, not when reopening
     * after suspendTraceFile.
     */
    private boolean    m_firstOpen = true;
    /**
     * Set when opening fails; openTraceFile then returns at once, so nothing is traced until
     * closeTraceFile clears it.
     */
    private boolean    m_traceFileHosed = false;
    private String     m_startingBanner;
    private TappedOutputStream m_tappedOut;
    private TappedInputStream  m_tappedIn;

    public StreamTrace(File writeTo, String startingBanner, Log log) {
        this(writeTo, startingBanner, log, DEF_IN_NAME, DEF_OUT_NAME);
    }

    public StreamTrace(File writeTo, String startingBanner, Log log, String inName, String outName) {
        m_log = log;
        m_inName = inName;
        m_outName = outName;
        m_fileName = writeTo.getAbsolutePath();
        m_startingBanner = startingBanner;
    }

    public StreamTrace(File writeTo, String startingBanner, Log log, String inName, String outName, InputStream in, OutputStream out) {
        this(writeTo, startingBanner, log, inName, outName);
        tapInputStream(in);
        tapOutputStream(out);
    }

    public void setInName(String inName) {
        m_inName = inName;
    }

    public String getInName() {
        return m_inName;
    }

    public void setOutName(String outName) {
        m_outName = outName;
    }

    public String getOutName() {
        return m_outName;
    }

    public InputStream tapInputStream(InputStream in) {

        // The previous wrapper only stops tracing; it keeps passing data to its own stream.
        if (m_tappedIn != null) {
            m_tappedIn.stopTapping();
        }

        // If the replaced wrapper was the last writer, the new one takes its place so no extra
        // header appears. Before any wrapper exists, both values are null, so this is also true.
        boolean makeLast = m_last == m_tappedIn;
        m_tappedIn = new TappedInputStream(this, in);
        if (makeLast) {
            m_last = m_tappedIn;
        }
        return m_tappedIn;
    }

    public OutputStream tapOutputStream(OutputStream out) {

        if (m_tappedOut != null) {
            m_tappedOut.stopTapping();
        }

        boolean makeLast = m_last == m_tappedOut;
        m_tappedOut = new TappedOutputStream(this, out);
        if (makeLast) {
            m_last = m_tappedOut;
        }
        return m_tappedOut;
    }

    public void suspendTraceFile() {
        // close and explicitly flush the output stream
        IOUtils.flush(m_bos);
        // The buffered stream is flushed first so pending trace bytes reach the file stream before
        // it closes. Nulling both streams makes the next write reopen the file in append mode.
        IOUtils.flush(m_fos);
        IOUtils.close(m_fos);
        m_fos = null;
        m_bos = null;
    }

    public void closeTraceFile() {
        // stop tapping the streams and close the trace file
        if (m_tappedOut != null) {
            m_tappedOut.stopTapping();
        }
        if (m_tappedIn != null) {
            m_tappedIn.stopTapping();
        }

        suspendTraceFile();

        m_tappedOut = null;
        m_tappedIn = null;
        // Clearing both flags lets the next write try to open the file again and log a fresh
        // error.
        m_reportedError = false;
        m_traceFileHosed = false;
    }

    public OutputStream getTappedOutputStream(){
        return m_tappedOut;
    }

    public InputStream getTappedInputStream() {
        return m_tappedIn;
    }

    public void appendToTraceFile(boolean in, int b) {
        // The bytes are attributed to the current wrapper of that side, or to its marker, so
        // direct appends share headers with tapped traffic.
        tapWrite(getApppriateStream(in), b);
    }

    public void appendToTraceFile(boolean in, byte[] bytes) {
        appendToTraceFile(in, bytes, 0, bytes.length);
    }

    public void appendToTraceFile(boolean in, byte[] bytes, int start, int len) {
        tapWrite(getApppriateStream(in), bytes, start, len);
    }
    
    private void openTraceFile() {

        if ((m_fos != null && m_bos != null) || m_traceFileHosed) {
            return;
        }

        m_last = null;

        try {
            // Opening in append mode means a reopen after suspendTraceFile keeps earlier trace
            // data.
            m_fos = new FileOutputStream(m_fileName, true);
            m_bos = new BufferedOutputStream(m_fos);

            if (m_firstOpen) {
                m_bos.write(m_startingBanner.getBytes());
                // No terminator follows the banner; the first header begins with one.
                m_bos.write(new StringBuffer().append(" Initialized on ").append(new Date().toString()).toString().getBytes());
                m_firstOpen = false;
            }
        } catch (Exception ex) {
            m_traceFileHosed = true;
            if (!m_reportedError) {
                m_log.error(new UnexpectedJavaException(ex));
                m_reportedError = true;
            }
        }
    }

    private Object getApppriateStream(boolean in) {

        if (in) {
            return m_tappedIn != null ? m_tappedIn : m_inMarker;
        }

        return m_tappedOut != null ? m_tappedOut : m_outMarker;
    }

    /**
     * Synchronized so that bytes from both wrappers and from direct appends never interleave
     * inside one header block. If the file cannot be opened, the data is dropped without any error
     * being thrown.
     */
    private synchronized void tapWrite(Object source, int data) {
        if (m_bos == null) {
            openTraceFile();
            if (m_bos == null) {
                return;
            }
        }

        try {
            writeSwitchIfRequired(source);

            m_bos.write(data);
        } catch (Exception ex) {
            if (!m_reportedError) {
                m_reportedError = true;
                m_log.error(new UnexpectedJavaException(ex));
            }
        }
    }

    private synchronized void tapWrite(Object source, byte[] data, int start, int len) {
        if (m_bos == null) {
            openTraceFile();
            if (m_bos == null) {
                return;
            }
        }

        try {
            writeSwitchIfRequired(source);

            m_bos.write(data, start, len);
        } catch (Exception ex) {
            if (!m_reportedError) {
                m_reportedError = true;
                m_log.error(new UnexpectedJavaException(ex));
            }
        }
    }

    /**
     * Writes a separator, the direction name and a separator when the writer changes. Any writer
     * other than m_tappedIn or the input marker is labelled m_outName.
     */
    private void writeSwitchIfRequired(Object thisWriter)throws IOException {

        if (m_bos == null) {
            openTraceFile();
            if (m_bos == null) {
                return;
            }
        }

        if (m_last == thisWriter) {
            return;
        }

        m_bos.write(s_term.getBytes());
        m_bos.write(s_sep.getBytes());
        m_bos.write(s_term.getBytes());
        m_bos.write(thisWriter == m_tappedIn || thisWriter == m_inMarker ? m_inName.getBytes() : m_outName.getBytes());
        m_bos.write(s_term.getBytes());
        m_bos.write(s_sep.getBytes());
        m_bos.write(s_term.getBytes());
        // Flushing after the header pushes it into the file stream even while the data that
        // follows is still buffered.
        m_bos.flush();

        m_last = thisWriter;
    }

    static class TappedInputStream extends DelegatingInputStream {
        
        private boolean m_stopTapping;
        private final StreamTrace streamTrace;

        TappedInputStream(StreamTrace streamTrace, InputStream in) {
            super(in);
            this.streamTrace = streamTrace;
            m_stopTapping = false;

        }

        public int read() throws IOException {
            int ret = super.read();

            // End of stream is passed through without tracing.
            if (ret == -1) {
                return -1;
            }

            // Tracing happens after the read and covers only the bytes actually returned.
            if (!m_stopTapping) {
                streamTrace.tapWrite(this, ret);
            }

            return ret;
        }

        public int read(byte[] b) throws IOException {
            int ret = super.read(b);

            if (ret == -1){
                return -1;
            }

            if (!m_stopTapping) {
                streamTrace.tapWrite(this, b, 0, ret);
            }

            return ret;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int ret = super.read(b, off, len);

            if (ret == -1) {
                return -1;
            }

            if (!m_stopTapping) {
                // Only the ret bytes placed at off are traced, not the whole requested length.
                streamTrace.tapWrite(this, b, off, ret);
            }

            return ret;
        }

        /**
         * Stops tracing but not delegation; this is set when the wrapper is replaced or the trace
         * is closed.
         */
        void stopTapping() {
            m_stopTapping = true;
        }
    }

    static class TappedOutputStream extends DelegatingOutputStream {

        private boolean m_stopTapping;
        private final StreamTrace streamTrace;

        TappedOutputStream(StreamTrace streamTrace, OutputStream out) {
            super(out);
            this.streamTrace = streamTrace;
            m_stopTapping = false;
        }

        public void write(byte[] b) throws IOException {
            // Tracing happens before delegation, so bytes appear in the trace even if the wrapped
            // write then throws.
            if (!m_stopTapping){
                streamTrace.tapWrite(this, b, 0, b.length);
            }
            super.write(b);
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
            if (!m_stopTapping) {
                streamTrace.tapWrite(this, b, off, len);
            }
            super.write(b, off, len);
        }

        public void write(int b) throws IOException {
            if (!m_stopTapping){
                streamTrace.tapWrite(this, b);
            }
            super.write(b);
        }
          
        void stopTapping() {
            m_stopTapping = true;
        }
    }
}
