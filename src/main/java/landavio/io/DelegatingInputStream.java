package landavio.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple input stream that passes every call on to a delegate.
 */
public abstract class DelegatingInputStream
extends InputStream
{

   /**
    * This may be null until setDelegate is called. Every method below dereferences it, so a
    * delegate must be set before any use.
    */
   private InputStream m_delegate;

   /**
    * Leaves the delegate null. The class is abstract, so a subclass has to supply or set one.
    */
   public DelegatingInputStream() {
      this(null);
   }

   public DelegatingInputStream(InputStream delegate) {
      m_delegate = delegate;
   }

   public InputStream getDelegate() {
      return m_delegate;
   }

   /**
    * Swapping the delegate mid-stream drops any mark, position or buffering held by the old one,
    * because all such state lives in the delegate. The old delegate is not closed here.
    */
   public void setDelegate(InputStream delegate) {
      m_delegate = delegate;
   }

   /**
    * Closes this input stream and releases any system resources 
    * associated with the stream.
    *
    * @throws IOException  if an I/O error occurs.
    */
   public void close()
      throws IOException
   {
      // Closes only the current delegate. A delegate replaced earlier through setDelegate stays
      // open.
      m_delegate.close();
   }

   /**
    * Returns an estimate of the number of bytes that can be read (or
    * skipped over) from this input stream without blocking by the next 
    * caller of a method for this input stream. The next caller might be 
    * the same thread or or another thread.
    *
    * <p> This method returns the 
    * result of <code>in.available()</code>.
    *
    * @throws  IOException  if an I/O error occurs.
    */
   public int available()
      throws IOException
   {
      return m_delegate.available();
   }

   /**
    * Marks the current position in this input stream. A subsequent 
    * call to the <code>reset</code> method repositions this stream at 
    * the last marked position so that subsequent reads re-read the same bytes.  
    *
    * <p> The <code>readlimit</code> arguments tells this input stream to 
    * allow that many bytes to be read before the mark position gets
    * invalidated.  This stream may then remember the mark and attempt to cache
    * an amount of data equal to readlimit, though the size of the cache may be
    * smaller or larger if the implementation decides
    *
    * @see DelegatingInputStream#reset()
    */
   public void mark(int readlimit)
   {
      // The mark is held by the delegate. It survives only as long as that delegate stays in
      // place.
      m_delegate.mark(readlimit);
   }

   /**
    * Reports the delegate's capability. It does not use InputStream's default of false, so reset
    * works whenever the delegate supports it.
    */
   public boolean markSupported()
   {
      return m_delegate.markSupported();
   }

   /**
    * Reads the next byte of data from the input stream. The value byte is 
    * returned as an <code>int</code> in the range 
    * <code>0</code> to <code>255</code>. If no byte is available 
    * because the end of the stream has been reached, the value 
    * <code>-1</code> is returned. This method blocks until input data
    * is available, the end of the stream is detected, or an exception 
    * is thrown.  
    *
    * @return     the next byte of data, or <code>-1</code> if the end of the
    *             stream is reached.
    * @exception  IOException  if an I/O error occurs.
    */
   public int read()
      throws IOException
   {
      return m_delegate.read();
   }

   /**
    * Reads some number of bytes from the input stream and stores them into
    * the buffer array <code>b</code>. The number of bytes 
    * actually read is returned as an integer.  This method blocks until input 
    * data is available, end of file is detected, or an exception is thrown.  
    *
    * <p> If the length of <code>b</code> is zero, then no bytes are 
    * read and <code>0</code> is returned; otherwise, there is an attempt to
    * read at least one byte. If no byte is available because the stream is at 
    * end of file, the value <code>-1</code> is returned; otherwise, at least 
    * one byte is read and stored into <code>b</code>.  
    * The first byte read is stored into element <code>b[0]</code>, the next
    * one into <code>b[1]</code>, and so on.  
    * The number of bytes read is, 
    * at most, equal to the length of <code>b</code>. Let <code>k</code> be the
    * number of bytes actually read; these bytes will be stored in elements
    * <code>b[0]</code> through <code>b[k-1]</code>, leaving elements
    * <code>b[k]</code> through <code>b[b.length-1]</code> uneffected.  
    *
    * <p> If the first byte cannot be read for any reason other than end of 
    * file, then an <code>IOException</code> is thrown (with the same text
    * that would be thrown out of supplied InputStream in that case).  
    * In 
    * particular, an <code>IOException</code> is thrown if the supplied input 
    * stream is closed.
    *
    * @param     b   the buffer into which the data is read.
    * @return    the total number of bytes read into the buffer, or
    *             <code>-1</code> is there is no more data because the end of
    *             the stream has been reached.
    * @exception  IOException  If the first byte cannot be read for any reason
    * other than end of file, or if the supplied input stream has been closed.
    * @exception  NullPointerException  If <code>b</code> is <code>null</code>.
    * @see        DelegatingInputStream#read(byte[], int, int)
    */
   public int read(byte b[])
      throws IOException
   {
      // Goes straight to the delegate's bulk read rather than through this class's read(). A
      // subclass that overrides only read() will not see bytes read through this method.
      return m_delegate.read(b);
   }

   /**
    * Reads up to <code>len</code> bytes of data from this input stream into
    * an array of bytes.  The number of bytes actually read is returned as 
    * an integer.  This method blocks until input 
    * data is available, end of file is detected, or an exception is thrown.  

    * <p> If <code>len</code> is zero, then no bytes are read and 
    * <code>0</code> is returned; otherwise, there is an attempt to read at 
    * least one byte. If no byte is available because the stream is at end of 
    * file, the value <code>-1</code> is returned; otherwise, at least one byte 
    * is read and stored into <code>b</code>.  

    * <p> The first byte read is stored into element <code>b[off]</code>, the 
    * next one into <code>b[off+1]</code>, and so on. The number of bytes read
    * is, at most, equal to <code>len</code>. Let <
    * k</code> be the number of bytes actually read; these bytes will be stored
    * in elements 
    * <code>b[off]</code> through 
    * <code>b[off+</code><ivar>k</ivar><code>-1]</code>, 
    * leaving elements 
    * <code>b[off+</code><ivar>k</ivar><code>]</code>
    * through <code>b[off+len-1]</code> uneffected.  
    *
    * <p> If the first byte cannot be read for any reason other than end of 
    * file, then an <code>IOException</code> is thrown.  In particular, an 
    * <code>IOException</code> is thrown if the supplied input stream is 
    * closed.
    *
    * @param     b     the buffer into which the data is
    * read.
    * @param     off   the start offset in array <code>b</code>
    * at which the data is written.
    * @param     len   the maximum number of bytes to read.
    * @return    the total number of bytes read into the buffer, or
    *             <code>-1</code> if there is no more data because 
    *             the end of
    *             the stream has been reached.
    * @exception  IOException  if the first byte cannot be read for any reason
    * other than the end of the file, if the supplied input stream has been 
    * closed.
    * @exception  IndexOutOfBoundsException  if <code>off</code> is negative, 
    * <code>len</code> is negative, or <code>len</code> is greater than 
    * <code>b.length-off</code>
    * @exception  NullPointerException  If <code>b</code> is <code>null</code>.
    */
   public int read(byte b[], int off, int len)
      throws IOException
   {
      // Bypasses read() like read(byte[]) does. Bounds checking and the result come entirely from
      // the delegate.
      return m_delegate.read(b, off, len);
   }

   /**
    * Repositions this stream to the position at the time the
    * <code>mark</code> method was last called on this input stream.  The
    * call is passed through to the delegate, so whether this works depends
    * on the delegate supporting mark/reset.
    *
    * @exception  IOException if an I/O error occurs.
    * @see        DelegatingInputStream#mark(int)
    */
   public void reset()
      throws IOException
   {
      m_delegate.reset();
   }

   /**
    * Skips over and discards <code>n</code> bytes of data from the 
    * input stream. The <code>skip</code> method may, for a variety of 
    * reasons, end up skipping over some smaller number of bytes, 
    * possibly <code>0</code>. The actual number of bytes skipped is 
    * returned.  
    *
    * @param      n   the number of bytes to be skipped.
    * @exception  IOException  if an I/O error occurs.
    */
   public long skip(long n)
      throws IOException
   {
      // The delegate decides how far to skip. The result can be smaller than n, so callers must
      // loop if they need an exact skip.
      return m_delegate.skip(n);
   }

}
