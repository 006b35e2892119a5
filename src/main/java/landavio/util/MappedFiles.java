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
        RandomAccessFile raf = new RandomAccessFile(filename, "r");
        try {
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, (int)channel.size());
            channel.close();
            return buf;
        } finally {
            raf.close();
        }
    }

    public static ByteBuffer mapPrivate(String filename) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(filename, "rw");
        try {
            FileChannel channel = raf.getChannel();
            // PRIVATE mode: writes through the buffer change a private copy and never reach the file.
            MappedByteBuffer buf = channel.map(FileChannel.MapMode.PRIVATE, 0, (int)channel.size());
            channel.close();
            return buf;
        } finally {
            raf.close();
        }
    }

    public static ByteBuffer mapReadWrite(String filename) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(filename, "rw");
        try {
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_WRITE, 0, (int)channel.size());
            channel.close();
            return buf;
        } finally {
            raf.close();
        }
    }

    public static ByteBuffer mapCreate(String filename, int size) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(filename, "rw");
        try {
            // Writing one byte at size-1 grows the file to size bytes so the mapping covers it; size
            // must be at least 1.
            raf.seek(size - 1);
            raf.write(0);
            FileChannel channel = raf.getChannel();
            MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_WRITE, 0, (int)channel.size());
            channel.close();
            return buf;
        } finally {
            raf.close();
        }
    }

    public static ByteBuffer mapAnonymous(int size) throws IOException {
        File file = File.createTempFile("landavio", null);
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        MappedByteBuffer buf;
        try {
            raf.seek(size - 1);
            raf.write(0);
            FileChannel channel = raf.getChannel();
            buf = channel.map(FileChannel.MapMode.READ_WRITE, 0, (int)channel.size());
            channel.close();
        } finally {
            raf.close();
        }
        // Deleting after mapping leaves the buffer usable; the temp file only backs the memory.
        file.delete();
        return buf;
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
