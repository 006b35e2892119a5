package landavio.io;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class IOUtils
{

   /**
    * The line separator of this system, as a string and as bytes.  The
    * contents of the byte array should not be changed.
    */
   public static final String NEW_LINE_STRING
      = System.getProperty("line.separator", "\n");
   /**
    * Encoded with the platform default charset. The array is shared, so any change affects every
    * later writeNewLine.
    */
   public static final byte[] NEW_LINE_BYTES = NEW_LINE_STRING.getBytes();
   public static final int NEW_LINE_BYTES_LENGTH = NEW_LINE_BYTES.length;

   /**
    * Buffer size in bytes for renameFile, copyFile and pipe(in, out).
    */
   static final int COPY_BUF_SZ = 8192;

   /**
    * Uppercase hex characters, indexed by nibble value 0 to 15.
    */
   static final char[] HEX_DIGITS = new char[] {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
      'E', 'F'
   };

   public static String toHexString(int num)
   {
      return null;
   }

   /**
    * writes line feed bytes to the output stream in use on this system.
    */
   public final static int writeNewLine(OutputStream out)
      throws IOException
   {
      // Returns the byte count, so callers can keep a running offset without encoding the
      // separator again.
      out.write(NEW_LINE_BYTES, 0, NEW_LINE_BYTES_LENGTH);
      return NEW_LINE_BYTES_LENGTH;
   }

   /**
    * writes line feed bytes to the random access file.
    */
   public final static int writeNewLine(RandomAccessFile raf)
      throws IOException
   {
      raf.write(NEW_LINE_BYTES, 0, NEW_LINE_BYTES_LENGTH);
      return NEW_LINE_BYTES_LENGTH;
   }

   /**
    * Closes a socket, ignores any Exception that might happen when
    * closing it.
    */
   public static void close(Socket s)
   {
      // This catches Throwable, so a null socket is also absorbed through the resulting exception.
      try {
         s.close();
      }
      catch (Throwable t) {
      }
   }

   /**
    * Closes a Writer, ignoring any Exception that might happen when
    * closing it.  This method does nothing if the supplied Writer 
    * is null.
    */
   public final static void close(Writer writer)
   {
      if (writer == null) return;
      try { writer.close(); } catch (IOException ignore) {}
   }

   /**
    * Closes an InputStream, ignoring any Exception that might happen when
    * closing it.  This method does nothing if the supplied InputStream 
    * is null.
    */
   public final static void close(InputStream in)
   {
      if (in == null) return;
      try { in.close(); } catch (IOException ignore) {}
   }

   /**
    * Closes a Reader, ignoring any Exception that might happen when
    * closing it.  This method does nothing if the supplied Reader
    * is null.
    */
   public final static void close(Reader in)
   {
      if (in == null) return;
      try { in.close(); } catch (IOException ignore) {}
   }

   /**
    * Closes an OutputStream, ignoring any Exception that might happen when
    * closing it.  This method does nothing if the supplied OutputStream
    * is null.
    */
   public final static void close(OutputStream out)
   {
      if (out == null) return;
      try { out.close(); } catch (IOException ignore) {}
   }

   /**
    * Closes a RandomAccessFile, ignoring any Exception that might happen when
    * closing it.  This method does nothing if the supplied RandomAccessFile
    * is null.
    */
   public final static void close(RandomAccessFile raf)
   {
      if (raf == null) return;
      try { raf.close(); } catch (IOException ignore) {}
   }

   /**
    * Flush an OutputSteam, ignoring any Exception that might happen 
    * when flushing it.
    */
   public static final void flush(OutputStream out)
   {
      // A null stream is also tolerated, since the resulting exception is caught.
      try {
         out.flush();
      }
      catch (Exception ex) {
         // just ignore exceptions while flushing.
      }
   }


   /**
    * deletes a directory and all it's children
    */
   public static boolean rmDir(File dir)
   {
      // A missing path, or a plain file, counts as success, and a plain file is left in place.
      if (dir.exists() && dir.isDirectory()) {
         return rmDirImpl(dir);
      }
      return true;
   }

   /**
    * Depth first, children before the directory itself. It stops at the first failure, which can
    * leave part of the tree removed.
    */
   private static boolean rmDirImpl(File dir)
   {
      if (!dir.isDirectory()) {
         if (dir.exists()) return dir.delete();
         return true;
      }

      File[] children = dir.listFiles();
      // the directory could not be listed
      if (children == null) return false;
      for (int i = 0; i < children.length; i++) {
         if (children[i].isDirectory()) {
            if (!rmDirImpl(children[i])) return false;
         } else {
            if (!children[i].delete()) return false;
         }
      }

      return dir.delete();
   }

   /**
    * Renames a source file (or directory) to a destination file (or 
    * directory).  
    * If the source file does not exist this will return
    * true since there is nothing to do.  If the destination file exists already
    * it will be overwritten.  If the rename fails, this method does byte by 
    * byte copying (which is fairly 
    * expensive because it is not moving a file around the file system, but 
    * copying a file).
    * @return true if the file was already renamed or if it has successfully
    * been renamed, false otherwise.
    */
   public final static boolean renameFile(File source, File dest)
   {
      if (source == null
         || dest == null) {
         return true;
      }

      if (!source.exists()) return true;
      // The source must be writable before anything is tried, because a copy fallback has to
      // delete it afterwards.
      if (!source.canWrite()) return false;

      boolean destExisted = dest.exists();
      if (destExisted && !dest.canWrite()) return false;

      // renameTo can fail, for example across file systems. Then the bytes are copied and the
      // source is deleted.
      if (!source.renameTo(dest)) {
         FileInputStream fIn = null;
         FileOutputStream fOut = null;
         try {
            fIn = new FileInputStream(source);
            fOut = new FileOutputStream(dest);
            byte[] buf = new byte[COPY_BUF_SZ];
            int i;
            while((i = fIn.read(buf, 0, COPY_BUF_SZ)) != -1) {
               fOut.write(buf, 0, i);
            }
            fOut.close();
            fIn.close();
            // Throwing here sends a failed source delete into the catch block. The copy is removed
            // there only if dest did not exist before.
            if (!source.delete()) throw new Exception("Hack to jump to my cleanup code");
            return true;
         } catch (Exception ex) {
            close(fIn);
            close(fOut);
            // A destination that existed before is left as the failed copy wrote it. Only a newly
            // created one is removed.
            if (!destExisted && dest.exists()) {
               dest.delete();
            }
            return false;
         }
      } else {
         return true;
      }
   }


   /**
    * Writes buf from its position to its limit. An existing file is replaced only after the new
    * content is fully written to a temp file in the same directory and then renamed over it.
    */
   public final static boolean bufferToFile(File f, ByteBuffer buf)
   {
      boolean alreadyExisted = f.exists();
      File writeToFile = null;
      {
         try {
            // When f has no parent, createTempFile uses the default temp directory, so the rename
            // may need the copy fallback.
            writeToFile 
               = alreadyExisted 
               ? File.createTempFile("SigIOUtils", "tmp", f.getParentFile()) 
               : f;
         } catch (Exception ignore) {
            return false;
         }
      }

      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(writeToFile);
         fos.getChannel().write(buf);
         fos.flush();
         fos.close();
         if (!alreadyExisted) return true;
         if (renameFile(writeToFile, f)) {
            return true;
         } else {
            writeToFile.delete();
            return false;
         }
      } catch (Exception ex) {
         close(fos);
         writeToFile.delete();
         return false;
      }
   }

   public static void writeBufferToStream(ByteBuffer buf, OutputStream out)
      throws IOException
   {
      // Example: position 4 and arrayOffset 10 means the write starts at backing-array index 14
      // and covers remaining() bytes.
      if (buf.hasArray()) {
         out.write(
	    buf.array(), 
	    buf.position() + buf.arrayOffset(), 
	    buf.remaining());
      } else {
	 byte[] bytes = new byte[buf.remaining()];
	 buf.get(bytes);
	 out.write(bytes);
      }
      // The array path never moves the position, so the buffer is marked as consumed here. On the
      // copy path, get has already done this.
      buf.position(buf.limit());
   }

   public final static ByteBuffer fileToByteBuffer(File f, boolean directBuffer)
      throws IOException
   {
      if (f.exists()
	 && !f.isDirectory()) {
	 // The file length sampled here sets the buffer size. Any bytes beyond it are not read.
	 int len = (int)f.length();
	 ByteBuffer buf = directBuffer 
	    ? ByteBuffer.allocateDirect(len) 
	    : ByteBuffer.allocate(len);
	 FileInputStream fIn = null;
	 try {
	    fIn = new FileInputStream(f);
	    // The buffer is returned unflipped. Its position sits where reading stopped, so callers
	    // flip before reading it.
	    readInto(fIn.getChannel(), buf);
	    close(fIn);
	    return buf;
	 } catch (IOException ex) {
	    close(fIn);
	    throw ex;
	 }
      } else {
	 return null; // file does not exist or is a directory
      }
   }

   /** 
    * reads all the bytes in from a file into a new byte array.  Of course
    * it will have to use the length of the file to create this, so make
    * sure that the file is not massive.
    */
   public final static byte[] fileToBytes(File f)
      throws IOException
   {
      int len = (int)f.length();
      // A missing file reports length 0, so it yields an empty array rather than an exception.
      if (len <= 0) return new byte[0];
      
      byte[] bytes = new byte[len];

      // The count of unread bytes is ignored. A file that shrank leaves trailing zeros in the
      // array.
      readInto(f, bytes, 0, len);
      
      return bytes;
   }

   public final static boolean bytesToFile(File f, byte[] bytes)
   {
      return bytesToFile(f, bytes, 0, bytes.length);
   }

   /**
    * Uses the same temp-then-rename scheme as bufferToFile. An existing f is untouched unless the
    * full write succeeds.
    */
   public final static boolean bytesToFile(File f, byte[] bytes, int start, int len)
   {
      boolean alreadyExisted = f.exists();
      File writeToFile = null;
      {
         try {
            writeToFile 
               = alreadyExisted 
               ? File.createTempFile("SigIOUtils", "tmp", f.getParentFile()) 
               : f;
         } catch (Exception ignore) {
            return false;
         }
      }

      FileOutputStream fos = null;
      try {
         fos = new FileOutputStream(writeToFile);
         fos.write(bytes, start, len);
         fos.flush();
         fos.close();
         if (!alreadyExisted) return true;
         if (renameFile(writeToFile, f)) {
            return true;
         } else {
            writeToFile.delete();
            return false;
         }
      } catch (Exception ex) {
         close(fos);
         writeToFile.delete();
         return false;
      }
   }

   public final static boolean copyFile(File source, File dest)
   {
      if (!source.exists()) return false;

      boolean targetExisted = dest.exists();
      if (!targetExisted) {
         File parentDir = dest.getParentFile();
         if (parentDir != null && !parentDir.exists()) {
            // Parents are created only for a new destination. The result is not checked, so a
            // failure shows up when the output stream is opened.
            parentDir.mkdirs();
         }
      }

      File writeToFile = null;
      {
         try {
            writeToFile 
               = targetExisted 
               ? File.createTempFile("SigIOUtils", "tmp", dest.getParentFile()) 
               : dest;
         } catch (Exception ignore) {
            return false;
         }
      }
   
       
      FileOutputStream fos = null;
      FileInputStream fis = null;
      long length = source.length();
      try {
         fos = new FileOutputStream(writeToFile);
         fis = new FileInputStream(source);
         byte[] buf = new byte[COPY_BUF_SZ];
         int written = 0;
 
         int read = fis.read(buf);
         while (read > 0) {
            fos.write(buf, 0, read);
            written += read;
 
            // Copying stops once the source length sampled before the copy has been written. Bytes
            // appended during the copy are included only up to the end of the current buffer.
            if (written >= length) break;
            read = fis.read(buf);
         }
 
         fos.flush();
         fos.close();
         fis.close();
 
         if (!targetExisted) {
            return true;
         } else {
            if (renameFile(writeToFile, dest)) {
               return true;
            } else {
               writeToFile.delete();
               return false;
            }
         }
      }
      catch (Exception ex)
      {
         close(fos);
         close(fis);
         writeToFile.delete();
         return false;
      }
   }
 
   /**
    * plumbs an InputStream to an OutputStream for convenience.  Uses the
    * COPY_BUF_SZ for this.
    * The in and out streams are not closed.
    * @return the number of bytes piped
    */
   public static long pipe(InputStream in, OutputStream out)
      throws IOException
   {
      return pipe(in, out, COPY_BUF_SZ);
   }

   /**
    * plumbs an InputStream to an OutputStream for convenience.  Uses a
    * buffer of copyBufSz bytes for this.
    * The in and out streams are not closed.
    * @return the number of bytes piped
    */
   public static long pipe(InputStream in, OutputStream out, int copyBufSz)
      throws IOException
   {
      // The loop ends on the first read returning 0 or -1. An EOFException ends it too, and the
      // count so far is still returned.
      long totalWritten = 0;
      try {
         byte[] buf = new byte[copyBufSz];
         int read = in.read(buf);
         while (read > 0) {
            out.write(buf, 0, read);
            totalWritten += read;
            read = in.read(buf);
         }
         return totalWritten;
      }
      catch (EOFException ex)
      {
         // ignore raw exceptions
      }
      return totalWritten;
   }

   public static String charFileToString(File file)
      throws IOException
   {
      if (!file.exists()
         || file.length() == 0) return null;

      InputStream in = null;
      try {

         in = new FileInputStream(file);
         String ret = charStreamToString(in);
         in.close();
         return ret;
      } catch (IOException ex) {
         close(in);
         throw ex;
      }
   }

   /**
    * reads all the characters from the stream into memory.  The input 
    * stream is read until its end is reached.  Needless to say, this will 
    * block forever if you use it on something that is always sending data 
    * (like a network socket or whatever).
    * @return null if nothing was read otherwise a String that
    * contains what was read
    */
   public static String charStreamToString(InputStream in)
      throws IOException
   {
      // Decodes with the platform default charset. The caller's stream is not closed here.
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      char[] chunk = new char[2048];
      CharArrayWriter caw = new CharArrayWriter();

      int count = 0;
      boolean wroteSomething = false;
      do {
         // Writes the chunk from the previous pass before reading the next one, so the first pass
         // writes nothing.
         caw.write(chunk, 0, count);
         count = br.read(chunk, 0, chunk.length);
         if (count > 0) wroteSomething = true;
      } while (count > 0);

      caw.close();
      // An empty stream gives null, not "". charFileToString also returns null for a missing or
      // empty file.
      return wroteSomething ? caw.toString() : null;
   }

   /**
    * Will fill up the buffer with as much data as is specified.  Of course
    * this can block forever.
    * @param len the length of data to read
    * @return the number of bytes left to read, or 0 if everything was read
    */
   public final static int readInto(File f, byte[] bytes, int start, int len)
      throws IOException
   {
      FileInputStream fIn = null;
      try {
         fIn = new FileInputStream(f);
         int ret = readInto(fIn, bytes, start, len);
         fIn.close();
         return ret;
      } catch (IOException ex) {
         close(fIn);
         throw ex;
      }
   }

   /**
    * returns -1 if the end of the channel was reached, 0 if a read
    * returned no bytes, or 1 if the buffer was filled completely.
    */
   public final static int readInto(ReadableByteChannel in, ByteBuffer buf)
      throws IOException
   {
      int read = 0;
      // Returns 0 as soon as a read transfers nothing, which a non-blocking channel may do. The
      // buffer can then be only partly filled.
      while (buf.hasRemaining()) {
         read = in.read(buf);
         if (read == -1
	    || read == 0) {
            return read;
         }
      }
      return 1;
   }

   /**
    * will fill up the buffer with as much data as is specified.  Of course
    * this can block forever.
    * @param len the length of data to read
    * @return the number of bytes left to read, or 0 if everything was read
    * in successfully
    */
   public final static int readInto(InputStream in, byte[] bytes, int start, int len)
      throws IOException
   {
      int total = 0;
      int read = 0;
      while (total < len) {
         read = in.read(bytes, start + total, len - total);
         if (read == -1) {
            break;
         } else {
            total += read;
         }
      }

      // Example: with len 100 and the stream ending after 60 bytes, this returns 40. The first 60
      // bytes are stored from bytes[start].
      return len - total;
   }

   /**
    * will fill up the buffer with as much data as is specified.  Of course
    * this can block forever.
    * @param len the length of data to read
    * @return the number of bytes left to read, or 0 if everything was read
    * in successfully
    */
   public final static int readInto(RandomAccessFile in, byte[] bytes, int start, int len)
      throws IOException
   {
      int total = 0;
      int read = 0;
      while (total < len) {
         read = in.read(bytes, start + total, len - total);
         if (read == -1) {
            break;
         } else {
            total += read;
         }
      }

      return len - total;
   }

   /**
    * @param refStart the start, inclusive of the byte array to check.
    * @param refLength the length of data to compare
    * @param totalCompareLength the TOTAL length of the compare byte array
    */
   public final static boolean regionMatches(byte[] ref, int refStart, int refLength,
         byte[] compare, int compareStart, int totalCompareLength)
   {
      // Only the total length of compare is checked against refLength. After that, refLength bytes
      // are compared, starting at refStart and at compareStart.
      if (totalCompareLength < refLength) return false;

      // ok, it still may not be the same thing, but we need to check
      for (int i = 0; i < refLength; i++) {
         if (ref[refStart + i] != compare[compareStart + i]) return false;
      }
      return true;
   }

   /**
    * Searches the searchMe buffer to see if findMe exists somewhere inside or
    * not.  If it does not, -1 is returned, otherwise the index of the start of
    * the findMe region is returned as an index into searchMe.
    */
   public final static int indexOf(byte[] findMe, int findMeStart, int findMeLength,
         byte[] searchMe, int searchMeStart, int searchMeLength)
   {
      for (int i = 0; i < searchMeLength; i++) {
         // Stops as soon as fewer than findMeLength bytes remain. A pattern longer than the
         // searched region always gives -1.
         if ((searchMeLength - i) < findMeLength) return -1;

         if (searchMe[searchMeStart + i] == findMe[findMeStart]) {
            boolean found = true;
            for (int j = 0; j < findMeLength; j++) {
               if (searchMe[searchMeStart + i + j] != findMe[findMeStart + j]) {
                  found = false;
                  break;
               }
            }
            // The index is relative to searchMeStart. Example: searching {3..10} for {8, 9, 10}
            // gives 5.
            if (found) return i;
         }
      }
      return -1;
   }

   // Test data for main
   static byte[][] SEARCHES = 
   {
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
      {3, 4, 5, 6, 7, 8, 9, 10},
   };
   static byte[][] PATTERNS = 
   {
      {10},
      {11},
      {8, 9, 11},
      {8, 9, 10},
      {3, 4, 5},
      {3},
      {4},
      {3, 3},
      {4, 4},
      {3, 4, 5, 6, 7, 8, 9, 10, 11}
   };
   /**
    * Holds one flag per row: true where the pattern occurs in the matching row of SEARCHES.
    */
   static boolean[] EXPECTED_RESULTS = 
   {
      true,
      false,
      false,
      true,
      true,
      true,
      true,
      false,
      false,
      false
   };

   /**
    * Prints each expected flag next to the index indexOf returns, where -1 means not found.
    */
   public static void main(String[] args)
   {
      for (int i = 0; i < SEARCHES.length; i++) {
         System.out.println(i + " should return: " 
            + EXPECTED_RESULTS[i] + " and returned: " 
            + indexOf(PATTERNS[i], 0, PATTERNS[i].length, 
               SEARCHES[i], 0, SEARCHES[i].length));
      }
   }
}
