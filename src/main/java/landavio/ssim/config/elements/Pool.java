/*
 * Wraps a configuration element named "Pool" with four string settings: min, initSize, max and
 * BackLog. Each accessor passes its key to the wrapped element; no numeric parsing, and no check
 * that min stays at or below max, is done here.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class Pool extends BaseElement {
	/**
	 * Matching is case-insensitive through BaseElement, so an element named "pool" is accepted,
	 * while the no-argument constructor passes "Pool" as the new element's name.
	 */
	public static final String KEYNAME = "Pool";
	public static final String KEY_MIN = "min";
	public static final String KEY_INITSIZE = "initSize";
	public static final String KEY_MAX = "max";
	public static final String KEY_BACKLOG = "BackLog";	
	
	public Pool( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public Pool( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 
	
	public String getMin() {
		return m_element.getElementValue( KEY_MIN );
		}
		
	public void setMin(String min) {
		m_element.setElementValue( KEY_MIN, min );
		}
	
	public String getMax() {
		return m_element.getElementValue( KEY_MAX );
		}
		
	public void setMax(String max) {
		m_element.setElementValue( KEY_MAX, max );
		}
		
	public String getInitSize() {
		return m_element.getElementValue( KEY_INITSIZE );
		}
		
	public void setInitSize(String initsize) {
		m_element.setElementValue( KEY_INITSIZE, initsize );
		}

	public String getBackLog() {
		return m_element.getElementValue( KEY_BACKLOG );
		}
		
	public void setBackLog(String backlog) {
		m_element.setElementValue( KEY_BACKLOG, backlog );
		}
	}
