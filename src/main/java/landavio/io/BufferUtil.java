/*
 * Writes values into a Buffer big-endian and reads them back. Writes append through Buffer.add;
 * reads consume from buf.tail and advance it, with no check against head. Values must therefore be
 * read in the order and types they were written.
 */
package landavio.io;

/**
* Reads and writes primitives and strings to and from a Buffer in big-endian order.
*/
public class BufferUtil 
{	
	public static void main(String[] args)
	{
		Buffer b = new Buffer();
		writeBoolean(b, true);
		writeInt(b, 4);
		writeInt(b, 5);
		writeString(b, "Hello");
		writeInt(b, 6);
		writeString(b, null);
		writeLong(b, 100000000000L);
		writeLong(b, 7L);
		writeString(b, "World");
		writeInt(b, 8);
		writeString(b, "");
		writeInt(b, 9);
		
		System.out.println(readBoolean(b));
		System.out.println(readInt(b));
		System.out.println(readInt(b));
		System.out.println(readString(b));
		System.out.println(readInt(b));
		System.out.println(readString(b));
		System.out.println(readLong(b));
		System.out.println(readLong(b));
		System.out.println(readString(b));
		System.out.println(readInt(b));
		System.out.println(readString(b));
		System.out.println(readInt(b));
	}
	
	/**boolean*/
	public static final void writeBoolean(Buffer buf, boolean bool)
	{
		buf.add(bool ? (byte)0xFF : (byte)0x00);
	}
	
	public static final boolean readBoolean(Buffer buf)
	{
		// Only 0xFF reads as true; any other byte reads as false.
		return buf.bytes[buf.tail++] == (byte)0xFF;
	}
	
	/**int*/
	public static final void writeInt(Buffer buf, int val) 
	{
		buf.add((byte)((val >> 24) & 0xFF));
		buf.add((byte)((val >> 16) & 0xFF));
		buf.add((byte)((val >> 8) & 0xFF));
		buf.add((byte)(val & 0xFF));
	}
	
	public static final int readInt(Buffer buf)
	{
		// Masking each byte with 0xFF stops sign extension, so bytes 00 00 01 02 give 256 + 2 =
		// 258.
		int ret = ((buf.bytes[buf.tail] & 0xFF) << 24) 
				| ((buf.bytes[buf.tail + 1] & 0xFF) << 16)
				| ((buf.bytes[buf.tail + 2] & 0xFF) << 8)
				| (buf.bytes[buf.tail + 3] & 0xFF);
		buf.tail += 4;
		return ret;
	}
	
	/**long*/
	public static final long readLong(Buffer buf)
	{
		int upper = readInt(buf);
		int lower = readInt(buf);
		// The mask keeps the low half's sign from spreading: upper 0 and lower -1 give 4294967295,
		// not -1.
		return ((long)upper << 32) + (lower & 0xFFFFFFFFL);
	}
	
	public static final void writeLong(Buffer buf, long val)
	{
		buf.add((byte)((val >> 56) & 0xFFL));
		buf.add((byte)((val >> 48) & 0xFFL));
		buf.add((byte)((val >> 40) & 0xFFL));
		buf.add((byte)((val >> 32) & 0xFFL));
		buf.add((byte)((val >> 24) & 0xFFL));
		buf.add((byte)((val >> 16) & 0xFFL));
		buf.add((byte)((val >> 8) & 0xFFL));
		buf.add((byte)(val & 0xFFL));
	}
	
	/**Byte*/
	public static final void writeByte(Buffer buf, byte b)
	{
		buf.add(b);
	}
	
	public static final byte readByte(Buffer b)
	{
		return b.bytes[b.tail++];
	}
	
	/**String*/
	public static final void writeString(Buffer buf, String str)
	{
		// The layout is a presence flag, the byte length, then the bytes. An empty string (flag
		// set, length 0) therefore reads back distinct from null.
		writeBoolean(buf, str != null);
		if(str != null)
		{
			// Uses the platform default charset, as readString does.
			byte[] strBytes = str.getBytes();
			writeInt(buf, strBytes.length);
			buf.add(strBytes);
		}
	}
	
	public static final String readString(Buffer buf)
	{
		if(readBoolean(buf))
		{
			int len = readInt(buf);
			String ret = new String(buf.bytes, buf.tail, len);
			buf.tail += len;
			return ret;
		}
		else
			return null;
	}
	
	/**Short */
	public static final void writeShort(Buffer buf, short val)
	{
		buf.add((byte)((val >> 8) & 0xFF));
		buf.add((byte)(val & 0xFF));
	}
	
	public static final short readShort(Buffer buf)
	{
		// The short cast restores the sign: bytes FF FE form 0xFFFE, which becomes -2.
		short ret = (short)(((buf.bytes[buf.tail] & 0xFF) << 8) | (buf.bytes[buf.tail + 1] & 0xFF));
		buf.tail += 2;
		return ret;
	}
}
