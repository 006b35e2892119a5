package landavio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Vector;

/**
 * Write a byte buffer as a cabinet file.
 * This does not support multiple cabinets.
 */
public class Cab {

    /*
     * Attributes fields for CFFILE entries
     */
    public static final int ATTRIBUTE_RDONLY = 0x01;
    /**
     * Attribute bits are ORed together into the attribs argument; only the low 16 bits are
     * written.
     */
    public static final int ATTRIBUTE_HIDDEN = 0x02;
    public static final int ATTRIBUTE_SYSTEM = 0x04;
    public static final int ATTRIBUTE_ARCH = 0x20;
    public static final int ATTRIBUTE_EXEC = 0x40;
    public static final int ATTRIBUTE_NAME_IS_UTF = 0x80;

    /** Output channel for the cabinet; null once finalized */
    private FileChannel m_channel;

    /** True when the channel was opened here from a pathname */
    private boolean m_ownsChannel;

    /** Cached vector of Cabinet File entries */
    private Vector m_files;

    /**
     * Running total of file bytes added so far; each CFFILE records the value before its own
     * length is added, so it is that file's offset in the data.
     */
    private int m_dataLength;
    /**
     * XOR of every file's bytes, folded in as files are added; close() also folds in the CFDATA
     * length fields.
     */
    private int m_checksum;

    public Cab(String pathname) throws IOException {
	this(new FileOutputStream(pathname).getChannel());
	m_ownsChannel = true;
    }

    public Cab(FileChannel channel) throws IOException {
	m_channel = channel;
	m_files = new Vector();
	m_dataLength = 0;
	m_checksum = 0;
    }

    /**
     * Convert a file to a CFFile and add it to the Cabinet file list.
     */
    public void addFile(String name, int attribs, String pathname)
	throws IOException {
	long lastModified = new File(pathname).lastModified();
	// The file is read through a read-only mapping; File.lastModified gives 0 for a missing file.
	ByteBuffer bytes = MappedFiles.mapReadOnly(pathname);
	addFile(name, attribs, lastModified, bytes);
    }

    /**
     * Convert something that was written to a ByteBuffer into a CFFile.
     */
    public void addFile(String name, int attribs, long lastModified,
			ByteBuffer bytes)
	throws IOException {
	if (m_channel == null)
	    throw new IllegalStateException("Cabinet has already been finalized.");
	// The CFFILE entry, its offset and its checksum share are fixed here, so cabinet order is the
	// order of addFile calls.
	m_files.add(new CFFile(name, attribs, lastModified, bytes));
    }

    /**
     * Wrap up and write the output.
     */
    public void close() throws IOException {
	if (m_channel == null)
	    throw new IllegalStateException("Cabinet has already been finalized.");

	CFFile[] files = new CFFile[m_files.size()];
	// The snapshot keeps add order, which the offsets were computed against.
	m_files.copyInto(files);

	/*
	 * Generate the CFDATA before the CFHEADER so we can get values
	 *  first to update the CFHEADER with.
	 */
	if (files.length == 0)
	    throw new IllegalStateException("Cabinet is empty.");
	// All files share one uncompressed CFDATA block: checksum, stored length, uncompressed length.
	// Only the low 16 bits of m_dataLength fit in each length field.
	ByteBuffer CFData = ByteBuffer.allocate(8);
	CFData.order(ByteOrder.LITTLE_ENDIAN);
	CFData.putInt(0);	// checksum b0 - b3
	CFData.putShort((short) m_dataLength);	// data length (entire CFDATA)
	CFData.putShort((short) m_dataLength); // data length (decompressed)
	// Checksums the two length shorts (bytes 4 to 7). updateChecksum then rewinds to 0, so the
	// next putInt overwrites the zero placeholder at offset 0.
	updateChecksum(CFData, 4);
	CFData.putInt(m_checksum);
	CFData.rewind();

	// 36 bytes of CFHEADER plus one 8-byte CFFOLDER (the last three fields below). The "length of
	// header" field therefore holds 44.
	ByteBuffer CFHeader = ByteBuffer.allocate(44);
	CFHeader.order(ByteOrder.LITTLE_ENDIAN);

	int length = CFHeader.limit();

	// sum lengths of CFFILE entries to get offset to CFDATA.
	for (int i = 0; i < files.length; i++)
	    length += files[i].entry.limit();
	// Example: one file named "a.txt" has an entry of 16+5+1 = 22 bytes, so CFDATA starts at 44+22
	// = 66.
	int offsetCFData = length;

	// add the length of the CFDATA block for the total cab length.
	length += CFData.limit() + m_dataLength;

	CFHeader.put("MSCF".getBytes());	// MSCF
	CFHeader.putInt(0);	// reserved1
	CFHeader.putInt(length);	// entire length of cabinet
	CFHeader.putInt(0);	// reserved2
	CFHeader.putInt(CFHeader.limit()); // length of header
	CFHeader.putInt(0);	// reserved3

	CFHeader.put((byte) 3);	// cabinet version 3.1
	CFHeader.put((byte) 1);
	CFHeader.putShort((short) 1);	// 1 CFFOLDER
	CFHeader.putShort((short) files.length); // number of CFFILE entries
	CFHeader.putShort((short) 0);	// flags
	CFHeader.putShort((short) 0);	// setID
	CFHeader.putShort((short) 0);	// cabinet number (1st)

	CFHeader.putInt(offsetCFData);	// offset to 1st CFDATA
	CFHeader.putShort((short) 1);	// 1 CFDATA block
	CFHeader.putShort((short) 0);	// no compression
	CFHeader.rewind();

	// Write order must match the offsets computed above: header, CFFILE entries, CFDATA header,
	// then file bytes in add order.
	m_channel.write(CFHeader);

	// write the CFFILE entries
	for (int i = 0; i < files.length; i++) {
	    m_channel.write(files[i].entry);
	}

	// write each data block header segment along with its data
	m_channel.write(CFData);
	for (int i = 0; i < files.length; i++) {
	    // Each buffer was rewound by updateChecksum, so the whole file is written from position 0.
	    m_channel.write(files[i].bytes);
	}

	/*
	 * Finalized one way or another, which is as we want it.
	 */
	if (m_ownsChannel)
	    m_channel.close();
	m_channel = null;
    }

    /**
     * This is the catcher of last resort and is not guaranteed to run,
     *  so you should always close explicitly.
     */
    protected void finalize() throws Throwable {
	// Writes the cabinet only if close() never ran; a finalized cabinet is left alone.
	try {
	    if (m_channel != null)
		close();
	} finally {
	    super.finalize();
	}
    }

    /**
     * XORs the little-endian 32-bit words from offset to limit into m_checksum. The buffer's byte
     * order is restored and its position reset to 0.
     */
    private void updateChecksum(ByteBuffer bytes, int offset)
	throws IOException {
	int length = bytes.limit() - offset;
	int nInts = length / 4;
	bytes.position(offset);
	ByteOrder savedOrder = bytes.order();
	bytes.order(ByteOrder.LITTLE_ENDIAN);
	while (nInts-- > 0)
	    m_checksum ^= bytes.getInt();
	int word = 0;
	switch (length % 4) {
	// Fall-through is intended: leftover bytes pack high-first, so trailing 01 02 03 become word
	// 0x010203.
	case 3:
	    word  |= (bytes.get() & 0xff) << 16;
	case 2:
	    word |= (bytes.get() & 0xff) << 8;
	case 1:
	    word |= bytes.get() & 0xff;
	case 0:
	default:
	    break;
	}
	m_checksum ^= word;
	bytes.order(savedOrder);
	bytes.rewind();
    }

    /**
     * One CFFILE entry: 16 fixed bytes, the name, then a terminating NUL.
     */
    private class CFFile {
	ByteBuffer entry;
	ByteBuffer bytes;

	CFFile(String name, int attribs, long lastModified, ByteBuffer bytes)
	    throws IOException {
	    this.bytes = bytes;
	    updateChecksum(bytes, 0);

	    //pad with null terminator
	    byte[] bName = name.getBytes();
	    // 16 = length 4 + offset 4 + folder 2 + date 2 + time 2 + attribs 2.
	    entry = ByteBuffer.allocate(16 + bName.length + 1);
	    entry.order(ByteOrder.LITTLE_ENDIAN);
	    
	    int length = bytes.limit();
	    entry.putInt(length);	// file length
	    // First file of 100 bytes gets offset 0, the next gets offset 100.
	    entry.putInt(m_dataLength);	// uncompressed offset
	    m_dataLength += length;
	    entry.putShort((short) 0);	// folder index
	    
	    //Compute date and time bit strings
	    Calendar cal = Calendar.getInstance();
	    // Calendar.getInstance uses the default time zone, so date and time are local.
	    cal.setTimeInMillis(lastModified);
	    
	    //Date is stored bitwise (msb --> lsb)
	    //7 bits to represent years since 1980
	    //4 bits to represent month of year (1 - 12)
	    //5 bits to represent day of month (1 - 31)
	    short lastModifiedDate =
		(short)((((cal.get(Calendar.YEAR) - 1980) << 4) 
			 + (cal.get(Calendar.MONTH) + 1) << 5) 
			+ cal.get(Calendar.DAY_OF_MONTH));
	    
	    //Time is stored bitwise (msb --> lsb)
	    //5 bits to represent hours of day (assuming 24 hr clock)
	    //6 bits to represent minutes (0 - 59)
	    //5 bits to represent seconds which are stored in 2-sec incr. (0-29)
	    short lastModifiedTime =
		(short)((cal.get(Calendar.HOUR_OF_DAY) << 11) 
			+ (cal.get(Calendar.MINUTE) << 5) 
			+ (cal.get(Calendar.SECOND) / 2));
	    // Example time: 13:45:30 gives (13<<11)+(45<<5)+15 = 28079.
	    entry.putShort(lastModifiedDate);
	    entry.putShort(lastModifiedTime);
	    entry.putShort((short) attribs);
	    entry.put(bName);
	    entry.put((byte) 0);
	    entry.rewind();
	}
    }
}
