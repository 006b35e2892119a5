package landavio.io.journal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One record of a journal file. A record is a text header followed by its payload:
 * <pre>
 * #recordId timestamp|B|payload      (a break record, such as "Log Service Started")
 * #recordId timestamp|R|payload      (an ordinary record)
 * </pre>
 * The timestamp is the text the journal formatted; the payload bytes are written as
 * they are. The journal writes the line separator that comes before each record.
 */
public class JournalRecord
 {
	private static final byte SEP = (byte) '|';

	/**
	 * Writes one record to the stream.
	 * @return the number of bytes written
	 */
	public static int toStream(long recordId, String timestamp, byte[] data,
								int offset, int length, OutputStream out, boolean isBreak)
		 throws IOException
	 {
		final byte[] header = ("#" + recordId + " " + timestamp).getBytes();
		out.write(header);
		out.write(SEP);
		out.write(isBreak ? 'B' : 'R');
		out.write(SEP);
		out.write(data, offset, length);
		return header.length + 3 + length;
	 }
 }
