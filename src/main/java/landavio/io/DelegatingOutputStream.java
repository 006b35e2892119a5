package landavio.io;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingOutputStream
extends OutputStream
{

   /**
    * This may be null until set. Each method dereferences it without a check.
    */
   private OutputStream m_delegate;

   public DelegatingOutputStream() {
      this(null);
   }

   public DelegatingOutputStream(OutputStream delegate) {
      m_delegate = delegate;
   }

   public OutputStream getDelegate() {
      return m_delegate;
   }

   /**
    * The previous delegate is neither flushed nor closed. Bytes still buffered in it stay there.
    */
   public void setDelegate(OutputStream delegate) {
      m_delegate = delegate;
   }

   /**
    * Closes this output stream and releases any system resources 
    * associated with the stream.
    *
    * @throws IOException  if an I/O error occurs.
    */
   public void close()
      throws IOException
   {
      m_delegate.close();
   }

   /**
    * Flushes this output stream and forces any buffered output bytes 
    * to be written out.
    *
    * @throws IOException  if an I/O error occurs.
    */
   public void flush()
      throws IOException
   {
      m_delegate.flush();
   }

   /**
    * Writes <code>b.length</code> bytes to the delegate.
    *
    * @param      b   the data to pass to the delegate.
    *
    * @throws IOException  if an I/O error occurs.
    * @see        DelegatingOutputStream#write(byte[],int,int)
    */
   public void write(byte b[])
      throws IOException
   {
      // Passes the whole array to the delegate in one call. It does not break the write into
      // per-byte write(int) calls, so a subclass overriding only write(int) will not see these
      // bytes.
      m_delegate.write(b);
   }

   /**
    * Writes <code>len</code> bytes of data to the delegate.
    * The bytes are of a
    * buffer <code>data</code> beginning at offset <code>off</code>
    * up: to byte <code>data[off+len-1]</code>.
    *
    * The <code>write</code> method of <code>DelegatingOutputStream</code>
    * passes the whole range on to the <code>write</code> method of the
    * delegate.
    *
    * @param      b     the data. 
    * @param      off   the start offset in the data.
    * @param      len   the number of bytes to write.
    *
    * @throws IOException  if an I/O error occurs.
    * @see        DelegatingOutputStream#write(int)
    */
   public void write(byte b[], int off, int len)
      throws IOException
   {
      m_delegate.write(b, off, len);
   }

   /**
    * Writes a single byte (0-255) to the delegate.
    * <p>
    * The <code>write</code> method of <code>DelegatingOutputStream</code>
    * actually calls the <code>write</code> method on the delegate.
    *
    * @param      b   the <code>byte</code> to write to the delegate.
    *
    * @throws IOException  if an I/O error occurs.
    */
   public void write(int b)
      throws IOException
   {
      // Only the low 8 bits reach the output, as the OutputStream contract requires of the
      // delegate.
      m_delegate.write(b);
   }

}
