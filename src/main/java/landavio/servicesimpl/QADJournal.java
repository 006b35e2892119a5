/*
 * Append-only journal spread over numbered files in one directory, each named prefix + zero-padded
 * sequence number + suffix. The constructor resumes at the highest-numbered existing file in
 * append mode. Each append writes a line separator and then a JournalRecord, and first rolls to
 * the next number when the estimated size would pass m_newFileAt. Rolling deletes the
 * lowest-numbered files until at most m_maxFiles remain. Appends and flushes synchronize on the
 * journal because they share the open stream and the length counter.
 */
package landavio.servicesimpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import landavio.io.journal.JournalRecord;

public class QADJournal
 {
	/**
	 * Ten digits, the width of Integer.MAX_VALUE, so any non-negative int fits and padded names
	 * sort the same way as their numbers.
	 */
	private static final int PAD_TO_LENGTH =
	 Integer.toString(Integer.MAX_VALUE).length();
	private static final byte[] LINE_SEP_BYTES =
	 System.getProperty("line.separator", "\n").getBytes();
	private static final int LINE_SEP_BYTES_LENGTH =
	 LINE_SEP_BYTES.length;
	
	private static final String DEF_TIMESTAMP_FORMAT = "MM/dd/yy HH:mm:ss:S zzz";


	private File m_rootDir;
	private String m_prefix;
	private String m_suffix;
	private long m_newFileAt;
	private int m_maxFiles;

	/**
	 * Record IDs come from this in-memory counter, which restarts at 0 for each instance whatever
	 * the files already hold.
	 */
	private long m_fakeSLR = 0;

	private int m_currentFileSeq;
	/**
	 * Starts from the file size and then adds only separator and payload lengths; it feeds the
	 * rollover estimate.
	 */
	private long m_currentFileLength;
	private FileOutputStream m_fOut;
	private QADPageFileFilter m_fileFilter;

	private SimpleDateFormat m_dateFormat;


	public QADJournal(File rootDir, String prefix, String suffix,
						 long newFileAt, int maxFiles)
		 throws IOException
	 {
		m_rootDir = rootDir;

		m_prefix = prefix;
		m_suffix = suffix;

		m_newFileAt = newFileAt;
		m_maxFiles = maxFiles;

		m_dateFormat = new SimpleDateFormat(DEF_TIMESTAMP_FORMAT);
		m_fileFilter = new QADPageFileFilter(this);

		// check for existing set of files...
		List existingFiles = listFiles();

		// listFiles sorts ascending, so the last element holds the highest number; with no files
		// the journal starts at 0.
		final int existingHighestSeq = (existingFiles.size() <= 0) ? 0 :
		 ((QADFileWrapper) existingFiles.get(existingFiles.size() - 1)).seqNum;

		m_currentFileSeq = existingHighestSeq;

		String firstFileName = this.getFileNameFromSeqNum(m_currentFileSeq);

		final File startAtFile = new File(m_rootDir, firstFileName);
		// Append mode keeps earlier records in the resumed file.
		this.m_fOut = new FileOutputStream(startAtFile.getAbsolutePath(), true);
		this.m_currentFileLength = startAtFile.length();
	 }

	
	public void setNewFileAt(long newFileAt) {m_newFileAt = newFileAt;}
	public long getNewFileAt() {return m_newFileAt;}

	public void appendBreak(byte[] bytes)
	 {this.appendImpl(bytes, true);}
	public void append(byte[] bytes)
	 {this.appendImpl(bytes, false);}

	public synchronized void appendImpl(byte[] bytes, boolean isBreak)
	 {

		// Rolls before writing when payload + tracked length + separator + a fixed 23 exceeds the
		// limit, e.g. limit 1000, tracked 950, payload 30 and a one-byte separator give 1004 >
		// 1000, so the record goes to a new file.
		if(bytes.length + m_currentFileLength +
			LINE_SEP_BYTES_LENGTH + 23 > m_newFileAt)
		 {this.roll();}


		try
		 {
			this.m_fOut.write(LINE_SEP_BYTES);
			m_currentFileLength += LINE_SEP_BYTES_LENGTH;

			JournalRecord.toStream(this.m_fakeSLR++, this.m_dateFormat.format(new Date()),
								   bytes, 0, bytes.length, this.m_fOut, isBreak);

			m_currentFileLength += bytes.length;
		 }
		 
		catch(final Exception ex)
		 {
			// A failed write is printed and not retried or rethrown, so the caller does not learn
			// the record was lost.
			System.out.println("Exception writing: "+new String(bytes));
			ex.printStackTrace();
		 }
	 }


	public synchronized void flush()
	 {
		try
		 {
			this.m_fOut.flush();
		 }
		catch(final Exception ex)
		 { ex.printStackTrace(); }
	 }


	public synchronized void close()
	 {
	 }


	private void roll()
	 {
		final int newFileNum = this.incrementSeqNum();
		final File newFile =
		 new File(this.m_rootDir, this.getFileNameFromSeqNum(newFileNum));

		try
		 {
			// The new stream is opened before the old one is closed, so if opening fails m_fOut
			// still points at the old file, though the sequence number has already advanced.
			final FileOutputStream oldOut = m_fOut;
			m_fOut = new FileOutputStream(newFile);
			m_currentFileLength = 0;
			oldOut.flush();
			oldOut.close();
		 }
		catch(final Exception ex)
		 {
			ex.printStackTrace();
		 }

		// The listing includes the new file, so it counts toward m_maxFiles; index 0 is the lowest
		// number, so the oldest files go first.
		List existingFiles = listFiles();
		
		// Remove the oldest files until only m_maxFiles remain
		while(existingFiles.size() > m_maxFiles)
		 {
			final QADFileWrapper wrapper =
			 (QADFileWrapper) existingFiles.get(0);
			wrapper.delete();
			existingFiles.remove(0);
		 }
	 }

	private List listFiles()
	 {
		ArrayList ret = new ArrayList();

		String[] logFileNames = m_rootDir.list(m_fileFilter);
		if(logFileNames == null)
		 { return(ret); }

		for(int i = 0; i < logFileNames.length; i++)
		 {
			ret.add(new QADFileWrapper(
				new File(m_rootDir, logFileNames[i]),
				this.getSeqNumFromFileName(logFileNames[i])));
		 }
		 
		Collections.sort(ret);

		return(ret);
	 }

	private int incrementSeqNum()
	 { return(++m_currentFileSeq); }

	static final boolean isMyIntGreater(int myNumber, int otherNumber)
	 { if(myNumber > otherNumber) { return(true); } return(false); }
	static final boolean isMyIntLessThan(int myNumber, int otherNumber)
	 { if(myNumber < otherNumber) { return(true); } return(false); }

	/**
	 * E.g. prefix "j", suffix ".log" and 42 give "j0000000042.log".
	 */
	final String getFileNameFromSeqNum(int num)
	 {
		String numString = Integer.toString(num);

		while(numString.length() < PAD_TO_LENGTH)
		 { numString = "0"+numString; }

		return(m_prefix + numString + m_suffix);
	 }

	/**
	 * Inverse of getFileNameFromSeqNum; returns -1 when the prefix or suffix is missing or the
	 * middle is not an integer, which the file filter treats as not part of the journal.
	 */
	final int getSeqNumFromFileName(String fileName)
	 {
		if(!(fileName.startsWith(m_prefix) && fileName.endsWith(m_suffix)))
		 { return(-1); }

		final String seqStr =
		 fileName.substring(m_prefix.length(),
							fileName.length() - m_suffix.length());

		return(aToI(seqStr));
	 }

	static final int aToI(String str)
	 {
		try{return(Integer.parseInt(str));}
		catch(final Exception ex) { return(-1); }
	 }
 }
