/*
 * Wraps a "policy" element holding an optional restart-windows group and two timeout values. The
 * timeout keys are slash paths under a "timeouts" child; getters resolve them with searchValue and
 * setters pass the same path to setElementValue.
 */
package landavio.ssim.config.elements;

import landavio.ssim.config.ConfigDb;
import landavio.ssim.config.ConfigElement;

public class Policy extends BaseElement {
	public static final String KEYNAME = "policy";
	public static final String KEY_CONTROL_TO = "timeouts/control";
	public static final String KEY_MESSAGE_TO = "timeouts/message";	
	
	public Policy( ConfigElement e ) { 
		super( KEYNAME, e ); 
		} 
	public Policy( ) { 
		super( KEYNAME, new ConfigDb( KEYNAME ) ); 
		} 
	
	public RestartWindows getRestartWindows() {
		RestartWindows windows = null;
		// Yields null when no restart-windows element is found; otherwise a wrapper sharing that
		// element, so edits through it change this policy.
		ConfigElement e = m_element.searchElement( RestartWindows.KEYNAME );
		
		if( e != null ) { 
			windows = new RestartWindows( e );
			}
		
		return windows;
		}
		
	/**
	 * Put in a new set of restart windows, replacing the previous set
	 * if there is one.
	 */	
	public void setRestartWindows( RestartWindows e ) {
		// e must not be null, as getElement is called on it.
		m_element.findAndReplaceOrAdd( e.getElement() );
		}

	public String getControlTimeout() {
		return m_element.searchValue( KEY_CONTROL_TO );
		}
		
	public void setControlTimeout(String to) {
		m_element.setElementValue( KEY_CONTROL_TO, to );
		}


	public String getMessageTimeout() {
		return m_element.searchValue( KEY_MESSAGE_TO );
		}
		
	public void setMesageTimeout(String to) {
		m_element.setElementValue( KEY_MESSAGE_TO, to );
		}
}
