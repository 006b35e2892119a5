/*
 * Formats log records as bracketed text and parses such text back into a mutable entry holding
 * level, category, message, thread, timestamp and an optional error. The toDataString overloads
 * build "[level][mailID][thread][category]", then an optional "(With Error)" marker, the message
 * and, after a line separator, the serialized SigError. assignFrom walks the same layout byte by
 * byte with one moving pointer bounded by start + len. It checks the mailID's brackets but does
 * not keep the mailID, and it takes the timestamp from a separate string rather than from the
 * bytes.
 */
package landavio.servicesimpl;

import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;

import landavio.Log;
import landavio.SigError;
import landavio.io.IOUtils;

public class JournalLogFactoryEntry
 {

	private int m_level;
	private String m_category;
	private String m_msg;
	/**
	 * Error parsed from the record tail, or null when the record has no marker or the error fails
	 * to parse.
	 */
	private SigErrorLogEntry m_sigError;
	/**
	 * Null when the supplied timestamp string does not parse with the given format.
	 */
	private Date m_timestamp;
	private String m_threadID;
	
	
	
	
	public void setLevel(int level) {m_level = level;}
	public int getLevel() {return m_level;}
	
	public void setCategory(String category) {m_category = category;}
	public String getCategory() {return m_category;}
	
	public void setMsg(String msg) {m_msg = msg;}
	public String getMsg() {return m_msg;}
	
	public void setSigError(SigErrorLogEntry sigError) {m_sigError = sigError;}
	public SigErrorLogEntry getSigError() {return m_sigError;}
	
	public void setTimestamp(Date timestamp) {m_timestamp = timestamp;}
	public Date getTimestamp() {return m_timestamp;}
	
	public void setThreadID(String threadID) {m_threadID = threadID;}
	public String getThreadID() {return m_threadID;}
	
	
	
	
	
	
	
	/**
	 * Bracket delimiters written by toDataString; the _BYTE pair is compared against raw record
	 * bytes in assignFrom.
	 */
	private static final char OB = '[';
	private static final char CB = ']';
	private static final char OB_BYTE = '[';
	private static final char CB_BYTE = ']';
	private static final String s_lineSep = System.getProperty("line.separator", "\n");
	private static final String DEF_DATE_FORMAT = "MM/dd/yy HH:mm:ss:S";
	
	/**
	 * Marker placed between category and message when an error follows; its byte form, in the
	 * platform default charset, is what assignFrom matches to decide whether to parse an error.
	 */
	private static final String WITH_SIG_ERROR = "(With Error)";
	private static final byte[] WITH_SIG_ERROR_BYTES = WITH_SIG_ERROR.getBytes();
	private static final int WITH_SIG_ERROR_BYTES_LENGTH = WITH_SIG_ERROR_BYTES.length;
	
	
	
	
	
	
	
	
	/**
	 * Uses the calling thread's name as the thread ID and attaches no error.
	 */
	public static String toDataString(int level, String mailId, 
							  String category, String msg)
	 {
		return toDataString(level, mailId, Thread.currentThread().getName(), category, msg, (SigError)null);
	 }
	
	/**
	 * Same as the full overload, with the calling thread's name as the thread ID.
	 */
	public static String toDataString(int level, String mailID, 
									  String category, String msg, SigError t)
	 {
		return toDataString(level, mailID, Thread.currentThread().getName(), category, msg, t);
	 }
	
	/**
	 * level indexes Log.LOG_LEVELS_FW directly, so it must be a valid index into that table; a
	 * null mailID, threadID or category is appended as the text "null", while a null msg becomes
	 * empty, e.g. mailID "m1", thread "main", category "db", msg "hi", no error gives "[<level
	 * text>][m1][main][db]hi".
	 */
	public static String toDataString(int level, String mailID, String threadID, 
									  String category, String msg, SigError t)
	 {
		StringBuffer sb = new StringBuffer();
		synchronized(sb)
		 {
			sb.append(OB).append(Log.LOG_LEVELS_FW[level]).append(CB);
			sb.append(OB).append(mailID).append(CB);
			sb.append(OB).append(threadID).append(CB);
			sb.append(OB).append(category).append(CB);
			if(t != null) sb.append(WITH_SIG_ERROR);
			sb.append(msg == null ? "" : msg);
			// The error goes after a line separator so the message stays on the first line, right
			// after the marker.
			if(t != null)
			 {
				sb.append(s_lineSep);
				SigErrorLogEntry.toStringBuffer(t, sb);
			 }
		 }
		return sb.toString();
	 }
	
	
	
	
	/**
	 * Fills entry from bytes[start, start + len) and throws StreamCorruptedException when a
	 * required bracket or a known level is missing; recordID is not read.
	 */
	public static void assignFrom(JournalLogFactoryEntry entry, long recordID,
							String timestampString, SimpleDateFormat format,
							byte[] bytes, int start, int len) throws java.io.StreamCorruptedException
	 {
		int pointer = start;	// Start at the indicated start location
		final int lastValidRead = start + len;
		int tokenStart = 0;
		int tokenEnd = 0;
		
		
		// Original line: [Level][mailID][thread class][category][msg][Exception or null]
		 
		 // First, find the open bracket:
		 do {if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Incomplete or corrupted entry.  No opening \"["
				+"\"");}  while(bytes[pointer++] != OB_BYTE);
		 // After the scan the pointer sits just past '['; this skips one more byte so it rests on
		 // the second character of the level text, which is the byte the lookup compares.
		 ++pointer;  // Not checking for bounds, we know (non-evilly) that there's sufficient length to read
		 
		 // Second, get the Log_Level:
		 int level = -1;
		 if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Incomplete or corrupted entry.  No log level String");
		 // Only that second byte is matched against index 1 of each level's bytes and the first
		 // match wins, so those bytes must differ between levels.
		 for(int i = 0; i < Log.LOG_LEVELS_FW_BYTES.length; ++i)
		  {if(bytes[pointer] == Log.LOG_LEVELS_FW_BYTES[i][1])
			 {
				level = i; break;	
			 }
		  }
		 if(level == -1) throw new java.io.StreamCorruptedException("Unknown log level String");
		 entry.setLevel(level);
		 // Moves over the rest of the level text; the next checks require the byte there to be ']'
		 // followed by '['.
		 pointer += 5;  // Advance the pointer past the level string
		 
		 
		 // Now we are wanting "[mailID][thread class][category]"
		 if(pointer + 2 >= lastValidRead) throw new java.io.StreamCorruptedException("Unexpected end-of-record after log level");
		 if(bytes[pointer++] != CB_BYTE) throw new java.io.StreamCorruptedException("Expected \"]\" after log level.  Got "+(bytes[pointer-1]));
		 if(bytes[pointer++] != OB_BYTE) throw new java.io.StreamCorruptedException("Expected \"[\" starting mailID.  Got "+(bytes[pointer-1]));
		 // Consumes the mailID up to and including its ']' without storing it.
		 do
		  {
			if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Incomplete or corrupted entry.  No close to the mailID (\""+CB+"\")");
		  } while(bytes[pointer++] != CB_BYTE);
		 if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Unexpected end-of-record after mailID");
		 if(bytes[pointer++] != OB_BYTE) throw new java.io.StreamCorruptedException("Expected \"[\" starting thread.  Got "+(bytes[pointer-1]));
		 // Third, we should be now before the thread class
		 tokenStart = pointer;
		 do
		  {
			if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Incomplete or corrupted entry.  No close to the threadID (\""+CB+"\")");
		  } while(bytes[pointer++] != CB_BYTE);
		 // pointer is one past ']', so the length excludes the bracket, e.g. "[main]" with
		 // tokenStart on 'm' and pointer after ']' gives 5 - 1 = 4 bytes.
		 entry.setThreadID(new String(bytes, tokenStart, pointer - 1 - tokenStart));
		 // Skips the '[' that opens the category without checking it.
		 ++pointer;
		
		
		// Fourth, we parse the String after the thread class
		 if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Unexpected end-of-record after threadID");
		 tokenStart = pointer;
		 do
		  {
			if(pointer >= lastValidRead) throw new java.io.StreamCorruptedException("Incomplete or corrupted entry.  No close to the catagory (\""+CB+"\")");
		  } while(bytes[pointer++] != CB_BYTE);
		 entry.setCategory(new String(bytes, tokenStart, pointer - 1 - tokenStart));
		 
		 
		 // Fifth, parse the timestamp
		 try{entry.setTimestamp(format.parse(timestampString));}
		 catch(Exception ex) {entry.setTimestamp(null);}
		 
		 
		 // Sixth, parse the Message and SigError
		 if(pointer >= lastValidRead)
		  {
			entry.setSigError(null);
			entry.setMsg("");
		  }
		 else if(IOUtils.regionMatches(WITH_SIG_ERROR_BYTES, 0, WITH_SIG_ERROR_BYTES_LENGTH, bytes, pointer, lastValidRead - pointer))
		  {
			pointer += WITH_SIG_ERROR_BYTES_LENGTH;
			// We know the next few bytes are going to be a SigError entry, we need to scan for it
			int endOfMessage = SigErrorLogEntry.scanForErrorStart(bytes, pointer, lastValidRead - pointer);
			if(endOfMessage == pointer)  // Error happens to start with no leading Message
			 {
				entry.setMsg("");
			 }
			else
			 {
				entry.setMsg(new String(bytes, pointer, endOfMessage - pointer));
				pointer = endOfMessage; // Now our pointer is at the beginning of the error
			 }
			
			// Both branches leave pointer equal to endOfMessage, so the length passed spans from
			// the error start to the record end; if parsing fails the error is dropped but the
			// message is kept.
			try{entry.setSigError(SigErrorLogEntry.parse(bytes, endOfMessage, lastValidRead - pointer));}
			catch(Exception ex)
			 {
				entry.setSigError(null);
			 }
		  }
		 else
		  {
			// Without the marker the whole remainder is the message.
			entry.setMsg(new String(bytes, pointer, lastValidRead - pointer));
			entry.setSigError(null);
		  }
	 }
	
	
	
}
