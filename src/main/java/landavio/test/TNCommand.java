/*
 * Encodes and decodes the commands of the test networking protocol as length-prefixed frames.
 * write builds the payload in a Buffer, with the command code first and then the fields that code
 * carries, and sends a four-byte big-endian length ahead of it. read takes the length, collects
 * exactly that many bytes and rebuilds a command from the same field order. Client and server both
 * call these two statics on their socket streams, so the per-code field lists in write and read
 * must stay in step.
 */
package landavio.test;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import landavio.io.Buffer;
import landavio.io.BufferUtil;

public class TNCommand implements TNConstants
{
    /**
     * Shared instances that carry only a code, since BYE, ACK and NACK frames hold no fields.
     */
    public static TNCommand TERMINATION_CMD = new TNCommand(BYE);
    public static TNCommand ACK_CMD = new TNCommand(ACK);
    public static TNCommand NACK_CMD = new TNCommand(NACK);

    public TNCommand(int command)
    {
        m_command = command;
    }

    private TNCommand(int command, long numBytes, int bufSize, long time)
    {
        this(command);
        setNumBytes(numBytes);
        setBufSize(bufSize);
        setTime(time);
    }

    private TNCommand(int command, long time)
    {
        this(command);
        setTime(time);
    }

    private TNCommand(int command, String msg)
    {
        this(command);
        setMessage(msg);
    }

    public int getCommand()
    {
        return m_command;
    }

    public void setCommand(int command)
    {
        m_command = command;
    }

    public long getNumBytes()
    {
        return m_numBytes;
    }

    public void setNumBytes(long numBytes)
    {
        m_numBytes = numBytes;
    }

    public int getBufSize()
    {
        return m_bufSize;
    }

    public void setBufSize(int bufSize)
    {
        m_bufSize = bufSize;
    }

    public void setTime(long time)
    {
        m_time = time;
    }

    public long getTime()
    {
        return m_time;
    }

    public void setMessage(String msg)
    {
        m_string = msg;
    }

    public String getMessage()
    {
        return m_string;
    }

    public static void write(TNCommand command, OutputStream out)
        throws IOException
    {
        Buffer buf = new Buffer();
        BufferUtil.writeInt(buf, command.getCommand());

        // Codes not listed here, such as HANG, BYE, ACK and NACK, send only the code.
        switch (command.getCommand())
        {
        case CL_SEND:
        case CL_RECEIVE:
            BufferUtil.writeLong(buf, command.getNumBytes());
            BufferUtil.writeInt(buf, command.getBufSize());
            BufferUtil.writeLong(buf, command.getTime());
            break;

        case LOG:
        case HI:
            BufferUtil.writeString(buf, command.getMessage());
            break;

        case DIE:
            BufferUtil.writeLong(buf, command.getTime());
            break;
        }

        // The length prefix counts only the payload, not its own four bytes, and is written
        // straight to the stream rather than into buf.
        writeInt(out, buf.length());
        out.write(buf.bytes, buf.tail, buf.length());
    }

    public static TNCommand read(InputStream in)
        throws IOException
    {
        int len = readInt(in);
        // A negative length is rejected before anything is allocated.
        if (len < 0)
            throw new IOException("Invalid command length: " + len);
        // The chunk is capped at 1024 bytes so a large declared length is not allocated in full
        // before the bytes arrive. A length of 2500 is read in requests of at most 1024, 1024 and
        // 452 bytes, and a short read just loops again.
        byte[] chunk = new byte[Math.min(len, 1024)];
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunk.length);
        while (collected.size() < len)
        {
            int n = in.read(chunk, 0, Math.min(chunk.length, len - collected.size()));
            // A stream that ends mid-frame fails here instead of yielding a partial command.
            if (n == -1)
                throw new EOFException("Stream ended before command was complete");
            collected.write(chunk, 0, n);
        }
        byte[] bytes = collected.toByteArray();
        Buffer buf = new Buffer(bytes, 0, len);

        int command = BufferUtil.readInt(buf);
        TNCommand ret = null;
        switch (command)
        {
        case CL_SEND:
        case CL_RECEIVE:
            // Java evaluates arguments left to right, so the long, int and long reads consume the
            // payload in the order write produced them.
            ret = new TNCommand(command,
                                         BufferUtil.readLong(buf),
                                         BufferUtil.readInt(buf),
                                         BufferUtil.readLong(buf));
            break;

        case LOG:
        case HI:
            ret = new TNCommand(command, BufferUtil.readString(buf));
            break;

        case HANG:
        case BYE:
        case ACK:
        case NACK:
            ret = new TNCommand(command);
            break;

        case DIE:
            ret = new TNCommand(command, BufferUtil.readLong(buf));
            break;
        }

        // Any code not matched above leaves ret null, and that null is returned as is.
        return ret;
    }

    static final int readInt(InputStream in)
        throws IOException
    {
        // Combines four bytes with the high byte first, mirroring writeInt; for example, the bytes
        // 0, 0, 1, 44 give 1 << 8 | 44 = 300.
        return ((byte)in.read() & 0xFF) << 24 |
               ((byte)in.read() & 0xFF) << 16 |
               ((byte)in.read() & 0xFF) << 8 |
               ((byte)in.read() & 0xFF);
    }

    static final void writeInt(OutputStream out, int val)
        throws IOException
    {
        // Writes the value big-endian, most significant byte first, with one write call per byte.
        out.write((byte)((val >> 24) & 0xFF));
        out.write((byte)((val >> 16) & 0xFF));
        out.write((byte)((val >> 8) & 0xFF));
        out.write((byte)(val & 0xFF));
    }


    private int m_command = 0;
    private long m_numBytes = 0L;
    private long m_time = 0L;
    private int m_bufSize = 0;
    private String m_string = null;
}
