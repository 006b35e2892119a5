package landavio.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Each method closes its channel and file before returning. A mapping stays usable after that
 * until the buffer is garbage collected.
 */
public class MappedFiles {
    //opens and closes the file...
    public static ByteBuffer mapReadOnly(String filename) throws IOException {
        return map(new RandomAccessFile(filename, "r"), FileChannel.MapMode.READ_ONLY);
    }

    public static ByteBuffer mapPrivate(String filename) throws IOException {
        // PRIVATE mode: writes through the buffer change a private copy and never reach the file.
        return map(new RandomAccessFile(filename, "rw"), FileChannel.MapMode.PRIVATE);
    }

    public static ByteBuffer mapReadWrite(String filename) throws IOException {
        return map(new RandomAccessFile(filename, "rw"), FileChannel.MapMode.READ_WRITE);
    }

    public static ByteBuffer mapCreate(String filename, int size) throws IOException {
        return mapGrown(new RandomAccessFile(filename, "rw"), size);
    }

    public static ByteBuffer mapAnonymous(int size) throws IOException {
        File file = File.createTempFile("landavio", null);
        MappedByteBuffer buf = mapGrown(new RandomAccessFile(file, "rw"), size);
        // Deleting after mapping leaves the buffer usable; the temp file only backs the memory.
        file.delete();
        return buf;
    }

    // Maps the whole file, and closes it whether or not the mapping succeeds.
    private static MappedByteBuffer map(RandomAccessFile raf, FileChannel.MapMode mode) throws IOException {
        try {
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buf = channel.map(mode, 0, (int)channel.size());
            channel.close();
            return buf;
        } finally {
            raf.close();
        }
    }

    // Writing one byte at size-1 grows the file to size bytes so the mapping covers it; size
    // must be at least 1. The file is closed if that write fails.
    private static MappedByteBuffer mapGrown(RandomAccessFile raf, int size) throws IOException {
        try {
            raf.seek(size - 1);
            raf.write(0);
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        return map(raf, FileChannel.MapMode.READ_WRITE);
    }

    //reads the whole file into a string using the default charset
    public static String mapIntoString(String filename) throws IOException {
        ByteBuffer map = MappedFiles.mapReadOnly(filename);
        // The limit equals the file size, so this copies the whole file.
        byte[] buf = new byte[map.limit()];
        map.get(buf);
        return new String(buf);
    }

}
