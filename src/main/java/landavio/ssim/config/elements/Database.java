/*
 * Wraps a "database" configuration element holding a type value and two groups of settings, one
 * under a "flat" child and one under an "sql" child. Getters read by slash path through
 * searchValue, so "sql/driver" names the driver element inside sql. Setters fetch the element at
 * that same path with getElement and set its value in place. All values are plain strings and
 * nothing is parsed or checked here.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class Database extends BaseElement {
	public static final String KEYNAME = "database";
	public static final String KEY_TYPE = "type";
	/**
	 * Under this element will be sql specific configuration
	 * elements.
	 */
	public static final String KEY_SQL = "sql";
	/**
	 * Under this element will be flat file specific configuration
	 * elements.
	 */
	public static final String KEY_FLAT = "flat";
	public static final String KEY_SQLCLASS = "class";
	public static final String KEY_SQLVENDER = "dbvender";
	public static final String KEY_SQLDRIVER = "driver";
	public static final String KEY_SQLCON = "connectURL";
	public static final String KEY_SQLUSR = "username";
	public static final String KEY_SQLPWD = "password";
				


	public Database() {
		super( KEYNAME, new ConfigDb( KEYNAME ) );
		}
	
	public Database( ConfigElement e ) {
		super( KEYNAME, e );
		}		
	
	/**
	 * The type is a direct child key, not a slash path, unlike the flat and sql settings below.
	 */
	public String getType() {
		return m_element.getElementValue( KEY_TYPE );
		}
		
	public void setType(String type) {
		m_element.setElementValue( KEY_TYPE, type );
		}
		
	public String getFlatClass() {
		return m_element.searchValue( "flat/class" );
		}
		
	public void setFlatClass(String classname) {
		// Each setter writes through the element returned for the path and needs getElement to
		// return one, since setValue is called on it without a null check.
		ConfigElement e = m_element.getElement( "flat/class" );

		e.setValue( classname );
		}

	public String getFsRoot() {
		return m_element.searchValue( "flat/fsroot" );
		}
		
	public void setFsRoot(String rootpath) {
		ConfigElement e = m_element.getElement( "flat/fsroot" );

		e.setValue( rootpath );
		}

	
	/**
	 * The sql accessors repeat the KEY_SQL and KEY_SQLCLASS style names as literal paths, so a
	 * renamed key constant does not change these paths.
	 */
	public String getSqlClass() {
		return m_element.searchValue( "sql/class" );
		}
		
	public void setSqlClass(String classname) {
		ConfigElement e = m_element.getElement( "sql/class" );

		e.setValue( classname );
		}
		
	public String getSqlVender() {
		return m_element.searchValue( "sql/dbvender" );
		}
		
	public void setSqlVender(String name) {
		ConfigElement e = m_element.getElement( "sql/dbvender" );

		e.setValue( name );
		}

	public String getSqlDriver() {
		return m_element.searchValue( "sql/driver" );
		}
		
	public void setSqlDriver(String name) {
		ConfigElement e = m_element.getElement( "sql/driver" );

		e.setValue( name );
		}
		
	public String getSqlConnectURL() {
		return m_element.searchValue( "sql/connectURL" );
		}
		
	public void setSqlConnectURL(String url) {
		ConfigElement e = m_element.getElement( "sql/connectURL" );

		e.setValue( url );
		}

	public String getSqlUser() {
		return m_element.searchValue( "sql/username" );
		}
		
	public void setSqlUser(String user) {
		ConfigElement e = m_element.getElement( "sql/username" );

		e.setValue( user );
		}

	public String getSqlPass() {
		return m_element.searchValue( "sql/password" );
		}
		
	public void setSqlPass(String pass) {
		ConfigElement e = m_element.getElement( "sql/password" );

		e.setValue( pass );
		}
	
	/**
	 * The checkpoint path starts with "file", so this value lives under a "file" child rather than
	 * under "flat" or "sql".
	 */
	public String getFileCheckpoint() {
		return m_element.searchValue( "file/checkpoint" );
		}
		
	public void setFileCheckpoint( String checkpoint ) {
		ConfigElement e = m_element.getElement( "file/checkpoint" );
		
		e.setValue( checkpoint );
		}
	}
