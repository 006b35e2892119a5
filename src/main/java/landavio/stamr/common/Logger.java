/*
 * Extends the standard logger with short level aliases and a factory, make, that builds a logger
 * from a Parameters record and attaches a file handler when the level is not OFF. Parameters
 * starts from fixed defaults, which its Properties, Preferences or XML Configuration constructors
 * then override key by key. make reads the record only once, so later changes to it do not affect
 * a logger already built. The constructor is protected, so outside this class and its subclasses
 * loggers come from make, and close() closes every attached handler.
 */
package landavio.stamr.common;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import landavio.xml.XMLElement;

/**
 * Wrapper for java.util.logging.Logger
 * 
 */
public class Logger extends java.util.logging.Logger {
	/**
	 * ERROR and DEBUG are aliases that map onto standard levels (SEVERE and FINER), so config
	 * files and callers can use either naming.
	 */
	public static final Level OFF = Level.OFF;
	public static final Level ERROR = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level DEBUG = Level.FINER;
	public static final Level ALL = Level.ALL;
	
	public static final Level FINE = Level.FINE;
	public static final Level FINER = Level.FINER;
	public static final Level FINEST = Level.FINEST;
	public static final Level CONFIG = Level.CONFIG;
	
	/**
	 * With level OFF, no directory is created and no handler is added. With the defaults, the path
	 * is root "." plus "logs" plus pattern "sig%u_%g.log", which gives "./logs/sig%u_%g.log" on a
	 * '/' platform.
	 */
	public static Logger make(Parameters parms, String packageName) throws IOException {
		Logger logger = new Logger(packageName);
		logger.setLevel(parms.getLevel());
		if (parms.getLevel() != Level.OFF) {
			String fileSep = System.getProperty("file.separator");
			StringBuffer tname = new StringBuffer();
			tname.append(parms.getRootDir()).append(fileSep);
			tname.append(parms.getLogDir());
			File logdir = new File(tname.toString());
			if (!logdir.exists()) {
				// A failure to create the directory is only reported on standard error, and
				// construction goes on to open the handler anyway.
				if (!logdir.mkdirs()) {
					System.err.println("Failed to create log directory " + tname);
				}
			}
			tname.append(fileSep);
			tname.append(parms.getNamePattern());
			String namePattern = tname.toString();
			FileHandler logFile;
			// A positive limit gives rotating files of at most limit bytes across count
			// generations; otherwise one handler without a size limit is used and count is
			// ignored.
			if (parms.getLimit() > 0) {
				logFile = new FileHandler(namePattern, parms.getLimit(), parms
						.getCount());
			} else {
				logFile = new FileHandler(namePattern);
			}
			// A format other than "simple" or "simple-brief", compared case-insensitively, leaves
			// the handler's default formatter in place.
			if (parms.getFormat().equalsIgnoreCase("simple")) {
				logFile.setFormatter(new SimpleFormatter());
			} else if (parms.getFormat().equalsIgnoreCase("simple-brief")) {
				logFile.setFormatter(new SimpleBriefFormatter());
			}
			logger.addHandler(logFile);
		}
		return logger;
	}
	
	public void close() {
		Handler[] handlers = getHandlers();
		for (int i = 0; i < handlers.length; ++i) {
			handlers[i].close();
		}
	}

	/**
	 * Builds one placeholder per argument, so three objects give the pattern "{0} {1} {2} " with a
	 * trailing space. The isLoggable check skips building the pattern when the level is filtered
	 * out, and an empty array logs an empty message.
	 */
	public void log(Level level, Object[] objs) {
		if (isLoggable(level)) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < objs.length; ++i) {
				buf.append('{').append(i).append("} ");
			}
			log(level, buf.toString(), objs);
		}
	}

	/**
	 * Only logs at SEVERE when the condition is false; it does not throw or stop execution.
	 */
	public void enforce(boolean exp, String msg) {
		if (!exp) {
			severe(msg);
		}
	}

	/**
	 * Construct a logger instance.
	 * 
	 * @param name
	 *            Hierarchical name of logger.
	 */
	protected Logger(String name) {
		super(name, null);
	}

	/**
	 * Plain ol' data class.
	 * 
	 */
	public static class Parameters {
		/** Creates a default object with level ERROR. */
		public Parameters() {
			// The default pattern is "sig%u_%g.log", where %u and %g are the handler's
			// unique-number and generation placeholders.
			StringBuffer t = new StringBuffer();
			t.append(DEFAULT_LOG_PREFIX).append("%u").append("_%g");
			t.append(LOG_FILE_SUFFIX);
			m_namePattern = t.toString();
		}

		/**
		 * Initializes the record from a set of properties.
		 * 
		 * @param properties
		 */
		public Parameters(java.util.Properties properties) {
			this();
			String val;
			// A non-numeric limit or count makes parseInt throw NumberFormatException, and an
			// unknown level name makes setLevel throw.
			if ((val = properties.getProperty(KEY_LOGLEVEL)) != null) {
				setLevel(val);
			}
			if ((val = properties.getProperty(KEY_LOGLIMIT)) != null) {
				m_limit = Integer.parseInt(val);
			}
			if ((val = properties.getProperty(KEY_LOGCOUNT)) != null) {
				m_count = Integer.parseInt(val);
			}
			if ((val = properties.getProperty(KEY_LOGFORMAT)) != null) {
				m_format = val;
			}
			if ((val = properties.getProperty(KEY_LOGROOTDIR)) != null) {
				m_rootDir = val;
			}
			if ((val = properties.getProperty(KEY_LOGDIR)) != null) {
				m_logDir = val;
			}
			// The prefix matters only when no explicit name pattern is given; otherwise the
			// pattern is used exactly as supplied.
			String defaultLogFilePrefix;
			if ((val = properties.getProperty(KEY_LOGPREFIX)) != null) {
				defaultLogFilePrefix = val;
			} else {
				defaultLogFilePrefix = DEFAULT_LOG_PREFIX;
			}
			if ((val = properties.getProperty(KEY_LOGNAMEPATTERN)) != null) {
				m_namePattern = val;
			} else {
				StringBuffer t = new StringBuffer();
				t.append(defaultLogFilePrefix).append("%u").append("_%g");
				t.append(LOG_FILE_SUFFIX);
				m_namePattern = t.toString();
			}
		}

		/**
		 * Initializes the record from a Preferences object.
		 * 
		 * @param prefs
		 */
		public Parameters(Preferences prefs) {
			this();
			// Each missing key falls back to the value this() already set, so an empty Preferences
			// node reproduces the defaults.
			String val = prefs.get(KEY_LOGLEVEL, m_level.getName());
			setLevel(val);
			m_limit = prefs.getInt(KEY_LOGLIMIT, m_limit);
			m_count = prefs.getInt(KEY_LOGCOUNT, m_count);
			m_format = prefs.get(KEY_LOGFORMAT, m_format);
			m_rootDir = prefs.get(KEY_LOGROOTDIR, m_rootDir);
			m_logDir = prefs.get(KEY_LOGDIR, m_logDir);
			String defaultLogFilePrefix = prefs.get(KEY_LOGPREFIX,
					DEFAULT_LOG_PREFIX);
			m_namePattern = prefs.get(KEY_LOGNAMEPATTERN, null);
			if (m_namePattern == null) {
				StringBuffer t = new StringBuffer();
				t.append(defaultLogFilePrefix).append("%u").append("_%g");
				t.append(LOG_FILE_SUFFIX);
				m_namePattern = t.toString();
			}
		}

		/**
		 * Initializes the record from a Configuration object.
		 * 
		 * @param configRoot
		 *            the root from which to get the logger configuration.
		 */
		public Parameters(Configuration configRoot) {
			this();
			String defaultLogFilePrefix = DEFAULT_LOG_PREFIX;
			// Without a "logger" element, the level is forced to OFF, so make creates neither a
			// directory nor a file for this configuration.
			if (configRoot.configKeyExists(BOOT_LOG_KEY)) {
				XMLElement logRoot = configRoot.getConfigElement(BOOT_LOG_KEY);
				XMLElement levelElm = logRoot.getOptChild(KEY_LOGLEVEL);
				if (levelElm != null) {
					String levelName = levelElm.getTrimmedData();
					setLevel(levelName);
				}
				XMLElement maxSize = logRoot.getOptChild(KEY_LOGLIMIT);
				if (maxSize != null) {
					m_limit = Integer.parseInt(maxSize.getTrimmedData());
				}
				XMLElement maxFiles = logRoot.getOptChild(KEY_LOGCOUNT);
				if (maxFiles != null) {
					m_count = Integer.parseInt(maxFiles.getTrimmedData());
				}
				XMLElement formatElm = logRoot.getOptChild(KEY_LOGFORMAT);
				if (formatElm != null) {
					m_format = formatElm.getTrimmedData();
				}
				XMLElement logFilePrefixElm = logRoot
						.getOptChild(KEY_LOGPREFIX);
				if (logFilePrefixElm != null) {
					defaultLogFilePrefix = logFilePrefixElm.getTrimmedData();
				}
				XMLElement namePatternElm = logRoot
						.getOptChild(KEY_LOGNAMEPATTERN);
				if (namePatternElm != null) {
					m_namePattern = namePatternElm.getTrimmedData();
				} else {
					StringBuffer t = new StringBuffer();
					t.append(defaultLogFilePrefix).append("%u").append("_%g");
					t.append(LOG_FILE_SUFFIX);
					m_namePattern = t.toString();
				}
			} else {
				m_level = Level.OFF;
			}

		}

		public Level getLevel() {
			return m_level;
		}

		public int getLimit() {
			return m_limit;
		}

		public int getCount() {
			return m_count;
		}

		public String getNamePattern() {
			return m_namePattern;
		}

		public String getFormat() {
			return m_format;
		}

		public String getRootDir() {
			return m_rootDir;
		}

		public String getLogDir() {
			return m_logDir;
		}

		public void setLevel(String levelName) {
			// The argument is used as a regular expression matched against the literal "DEBUG", so
			// "DEBUG" maps to FINER. Every other name goes to Level.parse, which also accepts
			// numeric values such as "800".
			if ("DEBUG".matches(levelName)) { // Level has no "DEBUG" level
				m_level = Logger.DEBUG;
			} else {
				m_level = Level.parse(levelName);
			}
		}

		public void setLimit(int limit) {
			m_limit = limit;
		}

		public void setCount(int count) {
			m_count = count;
		}

		public void setFormat(String format) {
			m_format = format;
		}

		public void setNamePattern(String namePattern) {
			m_namePattern = namePattern;
		}

		public void setRootDir(String path) {
			m_rootDir = path;
		}

		public void setLogDir(String dirName) {
			m_logDir = dirName;
		}

		/**
		 * Defaults are level SEVERE, no size limit, count 1, "simple" format, root "." and
		 * directory "logs".
		 */
		private Level m_level = Logger.ERROR;
		// -1 means no size limit as long as we don't change it and don't make a
		// file count
		private int m_limit = -1;
		/**
		 * Read only when the limit is positive; it then sets how many rotated files are kept.
		 */
		private int m_count = 1;
		private String m_namePattern;
		private String m_format = "simple";
		private String m_rootDir = ".";
		private String m_logDir = "logs";
		public static final String KEY_LOGLEVEL = "loglevel";
		public static final String KEY_LOGLIMIT = "loglimit";
		public static final String KEY_LOGCOUNT = "logcount";
		public static final String KEY_LOGFORMAT = "logformat";
		public static final String KEY_LOGROOTDIR = "logrootdir";
		public static final String KEY_LOGDIR = "logdir";
		public static final String KEY_LOGPREFIX = "logprefix";
		public static final String KEY_LOGNAMEPATTERN = "lognamepattern";
		private static final String BOOT_LOG_KEY = "logger";
		/** The suffix added to log file names. */
		private static final String LOG_FILE_SUFFIX = ".log";
		/** The default prefix used for log file names. */
		private static final String DEFAULT_LOG_PREFIX = "sig";
	}
	
	/**
	 * Concatenates with no separator. A null element is written as "null".
	 */
	public static String arrayToString(Object[] args) {
		// For example, {"a", 1} gives "a1". A null array throws NullPointerException on its
		// length.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<args.length; i++)
			sb.append(args[i]);
		return sb.toString();
	}
}
