/*
 * Provides per-category loggers that all write into one rolling set of journal files, with a level
 * threshold and an optional echo to standard output. init registers a configuration container
 * under the system root, creates the log directory, opens the journal using the directory, base
 * name, size limit and file count read at that moment, and writes a start marker. init must run
 * before getLog or any logging, because it creates both the category cache and the journal. getLog
 * hands out one LogWithCategory per category name; each logging call on it maps to a level from 0
 * to 4 and goes through a threshold test into logImpl. logImpl formats the entry with the calling
 * thread's mail id, appends it, optionally prints it, and flushes at level 2 and above. The mail
 * id is held in a static thread-local, so setting it through any category's log changes it for
 * every category used on that thread.
 */
package landavio.servicesimpl;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import landavio.BooleanElement;
import landavio.ConfigurationManager;
import landavio.ContainerElement;
import landavio.Element;
import landavio.IntegerElement;
import landavio.Log;
import landavio.LongElement;
import landavio.MailLoggingContext;
import landavio.SigError;
import landavio.SigException;
import landavio.StringElement;
import landavio.UnexpectedJavaException;

/**
 * LogFactory whose loggers share a single QADJournal and a single threshold element, so changing
 * the threshold in configuration affects every category at once.
 */
public class JournalLogFactory3 implements LogFactory
{


	private static final char  OB = '[';
	private static final char  CB = ']';
	private static final String s_lineSep = System.getProperty( "line.separator", "\n" );

	/**
	 * Names of the child elements created under this factory's configuration container; they are
	 * the keys a configuration reader sees.
	 */
	private static final String LOG_THRESHOLD_EN  = "LogThreshold";
	private static final String LOG_BASENAME_EN   = "LogFileBaseName";
	private static final String LOG_DIR_EN	      = "LogDirectory";
	private static final String MAX_LOG_BYTES_EN  = "LogFileMaxSize";
	private static final String TEE_TO_CONSOLE_EN = "TeeToConsole";
	private static final String MAX_PAGES_EN	  = "MaxNumLogFiles";

	private static final String DEF_LOG_FILE      = "landavio";
	private static final String DEF_LOG_DIR       = "logs";
	private static final String DEF_LOG_EXT       = ".log";
	/**
	 * 1024 * 1024 gives 1,048,576 bytes as the default size a log file may reach before the
	 * journal starts a new one.
	 */
	private static final long DEF_FILE_SIZE       = 1024 * 1024;
	/**
	 * Default count of log files kept; it is passed to the journal together with the size limit.
	 */
	private static final int DEF_NUM_LOGS         = 10;
	
	/**
	 * Created in init and null until then; every entry, including the start marker, is appended
	 * here.
	 */
	private QADJournal        m_journal;
	
	/**
	 * Maps each category name to its LogWithCategory, so repeated getLog calls for one name return
	 * the same instance.
	 */
	private Hashtable		  m_logs;

	/**
	 * Read again on every logging call rather than cached, so a new threshold value applies to the
	 * next message. The default of 1 means debug (0) is dropped and info (1) and above are
	 * written.
	 */
	protected IntegerElement    m_logThreshold;
	/**
	 * Also read per message, so the console echo can be switched on or off while running.
	 */
	private BooleanElement  m_teeToConsole;


	
	/**
	 * Builds the configuration elements, attaches them to the system root, prepares the directory
	 * and opens the journal. Each element is created with its default, and later code reads its
	 * value through getValue.
	 */
	public void init( ConfigurationManager conMan )
		throws SigException
	{
		// Created first so the category cache exists even if opening the journal below fails and
		// throws.
		m_logs = new Hashtable();

		// The container built below is hung under this root, so the factory's settings appear
		// beside the rest of the system configuration.
		Element systemRoot = conMan.getRoot( "LandavioSystemRoot" );

		ContainerElement ourRoot = new ContainerElement("JournalLogFactory", "Properties for the read/write Journaling log implementation");

		//
		// Create our configuration elements and add the Container.
		//

		m_logThreshold = new IntegerElement(ourRoot, LOG_THRESHOLD_EN, "The logging threshold.  Valid values from 0 (debug) to 4 (panic)", 1);

		// The four elements marked CACHED are read only once, when the journal is built below. A
		// change made to them after init does not reach the journal; the threshold and tee
		// elements, kept as fields, are the only ones read again later.
		StringElement logFileName = new StringElement( ourRoot, LOG_BASENAME_EN, "(CACHED) Base name (eg. landavio) of the logs", DEF_LOG_FILE );

		StringElement logDirectory = new StringElement( ourRoot, LOG_DIR_EN, "(CACHED) Name of directory to hold the logs", DEF_LOG_DIR );

		// LongElement holding the 1,048,576-byte default, handed to the journal as its per-file
		// limit.
		LongElement logFileMaxSize = new LongElement( ourRoot, MAX_LOG_BYTES_EN, "(CACHED) The maximum size of a Log before a new one is created (in bytes)", DEF_FILE_SIZE );

		// Passed to the journal as the cap on how many files exist; the description says older
		// files are deleted to keep to it.
		IntegerElement maxLogFiles = new IntegerElement( ourRoot, MAX_PAGES_EN, "(CACHED) The maximum number of Log files.  Older files are deleted to comply with this value", DEF_NUM_LOGS );

		// BooleanElement, should logs be echoed out to Console?
		m_teeToConsole = new BooleanElement( ourRoot, TEE_TO_CONSOLE_EN, "Instructs the logger to echo all messages to System.out", false );

		// Attach our Container to the SystemRoot
		systemRoot.addChild( ourRoot );		
				
		// Create the log directory if we have to.
		File logDir = new File( logDirectory.getValue() );
		// mkdirs also creates any missing parent directories, so a nested value such as a path
		// with several levels works. Its boolean result is not checked here.
		if(!logDir.exists())
			logDir.mkdirs();
			
		try 
		{
			// The directory value is read again into a new File, and the fixed extension ".log" is
			// added to the configurable base name.
			m_journal = new QADJournal(new File (logDirectory.getValue()), logFileName.getValue(), DEF_LOG_EXT, logFileMaxSize.getValue(), maxLogFiles.getValue());
		}
		catch(IOException ioEx)
		{
			// An I/O failure is rethrown wrapped, and m_journal stays null. Logging after such a
			// failure reaches append on a null journal, and the resulting exception is caught and
			// printed inside logImpl.
			throw new UnexpectedJavaException( ioEx );
		}
			
		// Written with appendBreak rather than through logImpl, so it is stored whatever the
		// threshold is. It is not echoed to the console and not flushed here.
		m_journal.appendBreak("Log Service Started".getBytes());
		
	}


	/**
	 * Returns the cached logger for the category, creating and storing one on first request. A
	 * null category makes Hashtable throw NullPointerException.
	 */
	public Log getLog( String catagory )
	{
		// A hit returns the same instance each time, so callers may hold on to it or call getLog
		// again with no difference in behavior.
		Log ret = (Log)m_logs.get( catagory );
		if( ret != null )
			return ret;
		// The new logger keeps only the name; all of its state beyond that is in the outer
		// factory.
		ret = new LogWithCategory( catagory );
		m_logs.put( catagory, ret );
		return ret;
	}
	
	/**
	 * Returns exactly what the one-argument form returns, including the same cached instance for a
	 * category already seen.
	 */
	public Log getLog( String catagory, String logFileName )
	{
		// The file name is ignored; all categories share one journal.
		return getLog( catagory );
	}


	/**
	 * Drops a message whose level is below the current threshold. For example, with a threshold of
	 * 2, info (1) is skipped, while warning (2) and error (3) pass to logImpl.
	 */
	protected void logThroughFilter( int level, String category, String msg, SigError t )
	{
		if( level >= m_logThreshold.getValue() )
		{
			logImpl( level, category, msg, t );
		}
	}

	
	/**
	 * Writes one entry without checking the threshold, so every caller must filter first. The
	 * Append methods call it directly after doing their own test.
	 */
	private void logImpl( int level, String category, String msg, SigError t )
	{
		// The entry is built from the level, the calling thread's mail id, the category, the
		// message and the error, and either of the last two may be null. Any Throwable, including
		// a failure in the journal, is caught and only printed, so a logging call never throws
		// back to its caller.
		try
		{				
			// Turn thread local stored data into buffer
			String entry = JournalLogFactoryEntry.toDataString( level, getMailId(), category, msg, t );

			// Write buffer using journaling code.
			m_journal.append( entry.getBytes() );

			// The console receives the same string that was appended to the journal. Levels below
			// 2 are not flushed here, so debug and info entries can stay buffered in the journal
			// until a later flush.
			if( m_teeToConsole.getValue() )
				System.out.println( entry );

			// Warnings or greater are flushed automatically 
			if( level >= 2 )
				m_journal.flush();
		}
		catch( Throwable e )
		{
			// This really shouldn't happen
			e.printStackTrace();
		}        
	}

//--------------------------------------------------------
//	Inner instance handles mailID
//--------------------------------------------------------

	private static final String NULL_MAIL_ID = "0";

	/**
	 * One value per thread, shared by every instance of this factory because the field is static.
	 * A thread that never sets it reads "0".
	 */
	private static ThreadLocal m_mailid = new ThreadLocal()
	{
		// Runs the first time a thread calls get, giving that thread the "0" default.
		protected synchronized Object initialValue()
		{
			return NULL_MAIL_ID;
		}
	};



	/**
	 * Returns the current thread's id, which is "0" if the thread never set one or last set null.
	 */
	private String getMailId()
	{
		return (String)m_mailid.get();
	}


	/**
	 * Inner class, so each instance uses the enclosing factory's threshold, journal and logImpl.
	 * Through MailLoggingContext it also sets the thread's mail id, and that id is shared with
	 * every other category logged from the same thread.
	 */
	class LogWithCategory implements Log, MailLoggingContext
	{
	    /**
	     * A null id resets the thread to "0", so entries never carry a null id. Any other value is
	     * stored as a new String built from it.
	     */
	    public void setMailId( String id )
	    {
	    	if( id == null )
		    	m_mailid.set( NULL_MAIL_ID );
		    else
		    	m_mailid.set( new String( id ) );
    	} 

	    /**
	     * Delegates to the factory, so every category on a thread reports the same id.
	     */
	    public String getMailId()
	    {
	    	return JournalLogFactory3.this.getMailId();
    	}

		/**
		 * Category name passed with every entry this logger writes; it is set once by the
		 * constructor.
		 */
		private String m_cat;
		LogWithCategory( String cat )
		{
			m_cat = cat;
		}

        /**
         * The level numbers used throughout are debug 0, info 1, warning 2, error 3 and panic 4,
         * matching the range given in the threshold element's description.
         */
        public void debug( String msg )   { logThroughFilter( 0,   m_cat, msg, null ); }
        public void info( String msg )    { logThroughFilter( 1,    m_cat, msg, null ); }

        /**
         * Same level as debug(String), with the error passed on so the entry formatter can include
         * it.
         */
        public void debug( String msg, SigError err )
        { 
            logThroughFilter( 0, m_cat, msg, err ); 
        }
        public void info( String msg, SigError err )
		{ 
			logThroughFilter( 1, m_cat, msg, err );
		}
		
        /**
         * Warning is the lowest level that logImpl flushes at once.
         */
        public void warning( String msg ) { logThroughFilter( 2, m_cat, msg, null ); }
        /**
         * Passes a null message, so the entry carries only the error.
         */
        public void warning( SigError err )  { logThroughFilter( 2, m_cat, null, err ); }

        public void error( String msg )   { logThroughFilter( 3,   m_cat, msg, null ); }

		/**
		 * Level 3, also flushed immediately, and with a null message as in warning(SigError).
		 */
		public void error( SigError err )
		{
			logThroughFilter( 3, m_cat, null, err );
		}

        /**
         * Level 4 is the top of the described range, so it is written for any threshold of 4 or
         * less.
         */
        public void panic( SigError err )
        {
			logThroughFilter( 4, m_cat, null, err );
		}

		/**
		 * Tracing is a no-op: the flag is ignored, and isThisThreadTracing always answers false.
		 */
		public void   setThisThreadTracing( boolean setTrace ) { /* not implemented */ }
		public boolean isThisThreadTracing()                   { return false;        }

		// Now we start the appends,
		public void debugAppend ( Object part1 , Object part2 )   
		{ 
            // The threshold test comes before any toString call, so when debug is off, none of the
            // parts are converted at all. The condition 0 >= threshold holds only for a threshold
            // of 0 or below, which matches logThroughFilter for level 0.
            if( 0 >= m_logThreshold.getValue() )
            { 
                // The buffer is local to this call and not shared with other threads.
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                {
                    // A null part is written as the text "null", and parts are joined with no
                    // separator: ("count=", 3) produces "count=3".
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                }
                // Calls logImpl directly because the threshold was already tested above; the error
                // argument is always null for the Append methods.
                logImpl( 0, m_cat, sb.toString(), null );
            } 
        }
		/**
		 * Same pattern with three parts; ("a", null, 5) gives "anull5".
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 )   
		{
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
        }
		/**
		 * Four parts, concatenated in argument order.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Five parts; as in every overload, each non-null part's toString result is appended
		 * exactly as returned.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Six parts, handled in the same way.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Seven parts, same threshold test and concatenation.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Eight parts, same as the smaller overloads.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Nine parts, same pattern.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Ten parts, same pattern.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Eleven parts, same pattern.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Twelve parts, same pattern.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Thirteen parts, same pattern.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 , Object part13 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                    sb.append( part13 == null ? "null" : part13.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Fourteen parts, the largest debug overload; a message with more pieces must be combined
		 * by the caller first.
		 */
		public void debugAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 , Object part13 , Object part14 )   
		{ 
            if( 0 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                    sb.append( part13 == null ? "null" : part13.toString() );
                    sb.append( part14 == null ? "null" : part14.toString() );
                }
                logImpl( 0, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Info counterpart of debugAppend: the test 1 >= threshold lets the message through for a
		 * threshold of 0 or 1, and a threshold of 2 or more skips it without converting any part.
		 */
		public void infoAppend ( Object part1 , Object part2 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                }
                // Written at level 1, so logImpl does not flush it.
                logImpl( 1, m_cat, sb.toString(), null );
            } 
        }
		/**
		 * Three parts, with the same null-to-"null" rule and no separator.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Four parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Five parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Six parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Seven parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Eight parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Nine parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Ten parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Eleven parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Twelve parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Thirteen parts, same pattern.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 , Object part13 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                    sb.append( part13 == null ? "null" : part13.toString() );
                }
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
		/**
		 * Fourteen parts, the largest info overload, matching the largest debug overload.
		 */
		public void infoAppend ( Object part1 , Object part2 , Object part3 , Object part4 , Object part5 , Object part6 , Object part7 , Object part8 , Object part9 , Object part10 , Object part11 , Object part12 , Object part13 , Object part14 )   
		{ 
		    if( 1 >= m_logThreshold.getValue() )
            { 
                StringBuffer sb = new StringBuffer();
                synchronized( sb )
                { 
                    sb.append( part1 == null ? "null" : part1.toString() ); 
                    sb.append( part2 == null ? "null" : part2.toString() );
                    sb.append( part3 == null ? "null" : part3.toString() );
                    sb.append( part4 == null ? "null" : part4.toString() );
                    sb.append( part5 == null ? "null" : part5.toString() );
                    sb.append( part6 == null ? "null" : part6.toString() );
                    sb.append( part7 == null ? "null" : part7.toString() );
                    sb.append( part8 == null ? "null" : part8.toString() );
                    sb.append( part9 == null ? "null" : part9.toString() );
                    sb.append( part10 == null ? "null" : part10.toString() );
                    sb.append( part11 == null ? "null" : part11.toString() );
                    sb.append( part12 == null ? "null" : part12.toString() );
                    sb.append( part13 == null ? "null" : part13.toString() );
                    sb.append( part14 == null ? "null" : part14.toString() );
                }
                // The joined string goes to logImpl as the message, with the category of this
                // logger and no error.
                logImpl( 1, m_cat, sb.toString(), null );
            }
		}
    }
}
