/*
 * Wraps a "logger" configuration element holding logging settings: level, file size limit, file
 * count, format, prefix and file name pattern. Each accessor passes a fixed child key to the
 * wrapped element and reads or writes its string value, leaving the parsing of sizes and counts to
 * callers.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class LogConfig extends BaseElement {
	/**
	 * The key constant is named LOGKEY rather than KEYNAME, so ElementContainer.getChildren cannot
	 * read it and would return null for this class.
	 */
	public static final String LOGKEY = "logger";
	public static final String K_LEVEL = "loglevel";
	public static final String K_LIMIT = "loglimit";
	public static final String K_MAXFILES = "logcount";
	public static final String K_FORMAT = "logformat";
	public static final String K_PREFIX = "logprefix";
	public static final String K_PATTERN = "lognamepattern";

	public LogConfig( ConfigElement e ) {
		super( LOGKEY, e );
		}	
	
	public LogConfig() {
		super( LOGKEY, new ConfigDb( LOGKEY ) );
		}	

	public String getLevel() {
		return m_element.getElementValue( K_LEVEL );
		}
		
	public void setLevel(String level) {
		m_element.setElementValue( K_LEVEL, level );
		}

	/**
	 * The accessor names differ from the stored keys: size maps to "loglimit" and count to
	 * "logcount", which matters when matching code to configuration files.
	 */
	public String getMaxLogFileSize() {
		return m_element.getElementValue( K_LIMIT );
		}
		
	public void setMaxLogFileSize(String  size) {
		m_element.setElementValue( K_LIMIT, size );
		}
		
	
	public String getMaxLogFileCount() {
		return m_element.getElementValue( K_MAXFILES );
		}
		
	public void setMaxLogFileCount(String  count) {
		m_element.setElementValue( K_MAXFILES, count );
		}
	
	public String getLogFormat() {
		return m_element.getElementValue( K_FORMAT );
		}
		
	public void setLogFormat(String   format) {
		m_element.setElementValue( K_FORMAT, format );
		}
	
	public String getLogPrefix() {
		return m_element.getElementValue( K_PREFIX );
		}
		
	public void setLogPrefix(String   prefix) {
		m_element.setElementValue( K_PREFIX, prefix );
		}

	public String getLogFileNamePattern() {
		return m_element.getElementValue( K_PATTERN );
		}
		
	public void setLogFileNamePattern(String   pattern) {
		m_element.setElementValue( K_PATTERN, pattern );
		}

	}
